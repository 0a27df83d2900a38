/*
 * Shows an auto-split demo as a preference whose image cycles through four drawable frames.
 * onCreateView inflates and caches the root view, onBindView looks up the image view and starts
 * the cycle, and the host then drives pauseAnimation, resumeAnimation and reset. A chain of
 * handler messages steps one frame every 800 ms. The animating flag, together with clearing queued
 * messages at each step, keeps at most one frame message pending.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.VivoPreferenceBackground;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.NightModeHelper;

import java.lang.ref.WeakReference;

public class AboutAutoSplitAnimation extends Preference implements VivoPreferenceBackground {
    private static final int MSG_START = 0;
    private static final int MSG_SHOW_NEXT_FRAME = 1;
    private static final int MSG_STOP = 2;

    private Context context = null;
    private ImageView imageView = null;
    private boolean animating = false;
    /**
     * Index into animFrames of the last frame set on the image. Stop does not reset it, so a
     * restarted cycle carries on from that frame.
     */
    private int frameIndex = 0;
    private int backgroundRes = R.drawable.vivo_smartmultiwindow_transparent;
    private TextView hintView = null;
    private boolean paused = false;
    private boolean whiteListOn = true;
    /**
     * The handler holds this preference only weakly, so queued frame messages do not keep it
     * alive. A message for a collected preference is dropped.
     */
    private final AnimationHandler handler = new AnimationHandler(this);
    private View rootView = null;

    private static final int[] animFrames =
        { R.drawable.vivo_autosplit_anim001_rom30,
        R.drawable.vivo_autosplit_anim002_rom30,
        R.drawable.vivo_autosplit_anim003_rom30,
        R.drawable.vivo_autosplit_anim004_rom30
    };

    public AboutAutoSplitAnimation(Context context) {
        this(context, null);
    }
    public AboutAutoSplitAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AboutAutoSplitAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private static final class AnimationHandler extends Handler {
        private final WeakReference<AboutAutoSplitAnimation> animationRef;

        public AnimationHandler(AboutAutoSplitAnimation animation) {
            this.animationRef = new WeakReference<AboutAutoSplitAnimation>(animation);
        }

        @Override
        public void handleMessage(Message msg) {
            AboutAutoSplitAnimation animation = animationRef.get();
            if (animation == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    animation.startAnimation();
                    break;
                case 1:
                    animation.nextFrame();
                    break;
                case 2:
                    animation.stopAnimation();
                    break;
            }
        }
    }

    /**
     * Posts at once when delay is zero or negative, otherwise after delay milliseconds. A null
     * handler or null message makes the call a no-op.
     */
    private void sendDelayedMessage(Handler handler, int what, int delay) {
        if (handler == null)
            return;
        Message msg = handler.obtainMessage(what);
        if (msg == null)
            return;
        if (delay <= 0)
            handler.sendMessage(msg);
        else
            handler.sendMessageDelayed(msg, delay);
    }

    private void startAnimation() {
        if (animating)
            return;
        // Clearing every queued message first leaves the single frame message posted below as the
        // only one pending. The first frame change comes 800 ms after the start.
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_SHOW_NEXT_FRAME);
        handler.removeMessages(MSG_STOP);
        sendDelayedMessage(handler, MSG_SHOW_NEXT_FRAME, 800);
        animating = true;
    }

    private void nextFrame() {
        if (!animating)
            return;
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_SHOW_NEXT_FRAME);
        handler.removeMessages(MSG_STOP);
        // Advance and wrap. With four frames, index 3 becomes 4, which is not below the length, so
        // it goes back to 0.
        frameIndex++;
        if (frameIndex >= animFrames.length)
            frameIndex = 0;
        imageView.setImageResource(animFrames[frameIndex]);
        // Reposting keeps the cycle going at 800 ms per frame until stopAnimation removes the
        // pending message.
        sendDelayedMessage(handler, MSG_SHOW_NEXT_FRAME, 800);
    }

    private void stopAnimation() {
        if (!animating)
            return;
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_SHOW_NEXT_FRAME);
        handler.removeMessages(MSG_STOP);
        animating = false;
    }

    public void pauseAnimation() {
        // Until onBindView has found the image view, pause and resume do nothing. That keeps
        // nextFrame from running before imageView is set.
        if (imageView == null)
            return;
        stopAnimation();
    }

    public void setWhiteListSwitch(String s) {
        if (s == null) {
            LogUtils.logError("AboutAutoSplitAnimation", "setWhiteListSwitch- s is null, return.");
            return;
        }
        // Any value other than exactly "on", including a different case, turns the flag off.
        // Inside this class it is read only by the log line in onCreateView.
        whiteListOn = s.equals("on")? true: false;
    }

    public void resumeAnimation() {
        if (imageView == null)
            return;
        startAnimation();
    }

    public void reset() {
        // Dropping the cached root makes the next onCreateView inflate a fresh layout.
        if (rootView != null)
            rootView = null;
        if (imageView == null)
            return;
        stopAnimation();
    }

    /**
     * Get the background res Id of the inner layout
     */
    @Override
    public int getBackgroundRes() {
        return backgroundRes;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.vivo_smartmultiwindow_auto_split_layout_main_id);
        // If either view is missing from the bound layout, the method returns before wiring the
        // click listener or starting the cycle.
        if(layout==null){
            return;
        }
        imageView = (ImageView) view.findViewById(R.id.vivo_smartmultiwindow_auto_split_animview_id);
        if(imageView==null){
            return;
        }
        imageView.setOnClickListener(clickListener);

        if(SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            NightModeHelper.setNightMode(imageView, 0);
        }

        resumeAnimation();
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is inflated once and returned on later calls until reset clears it, so repeated
        // view creation reuses the same views.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.layout_auto_split_animation, null);

        hintView = (TextView) rootView.findViewById(R.id.vivo_smartmultiwindow_auto_split_hint_textview_id);
        if (hintView != null) {
            if(SmartMultWindowUtils.isSpecificProduct())
                hintView.setTextSize(12);
        }

        LogUtils.logInfo("AboutAutoSplitAnimation", "mIsWhiteListSwitchOn = " +whiteListOn);

        return rootView;
    }

    private View.OnClickListener clickListener;
}
