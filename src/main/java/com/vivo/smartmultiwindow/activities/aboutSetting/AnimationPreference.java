/*
 * Plays an AnimationDrawable frame sequence in a preference row above a hint text. The row view is
 * inflated once from the subclass's layout and cached. onBindView finds the image and hint views
 * in it, sets the hint, and restarts the frames if a start was asked for before the views existed.
 * The animating flag is the shared state: startAnimation sets it even when no drawable is bound
 * yet, so the next bind starts the frames, and stopAnimation and release clear it.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

/**
 * A preference row that shows a frame animation above a hint text. A subclass names the layout
 * (it holds an ImageView animation_preference_image whose drawable is an animation-list, and a
 * TextView animation_preference_hint) and the default hint. The frames run only between
 * startAnimation and stopAnimation.
 */
public abstract class AnimationPreference extends Preference {
    private View rootView = null;
    private ImageView imageView = null;
    private TextView hintView = null;
    /**
     * 0 means no override, so the bind shows getHintTextRes() instead.
     */
    private int hintTextRes = 0;
    /**
     * The requested running state, kept even while no view is bound; onBindView reads it to start
     * the frames on the newly found image.
     */
    private boolean animating = false;

    public AnimationPreference(Context context) {
        this(context, null);
    }

    public AnimationPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract int getLayoutRes();

    public abstract int getHintTextRes();

    /**
     * Shows the string stringResId under the animation instead of the default hint.
     */
    public void setHintText(int stringResId) {
        hintTextRes = stringResId;
        if (hintView != null) {
            hintView.setText(stringResId);
        }
    }

    /**
     * The inflated view is cached, so the animation keeps its frame when the list rebinds.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(getLayoutRes(), parent, false);
        }
        return rootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        imageView = (ImageView) view.findViewById(R.id.animation_preference_image);
        hintView = (TextView) view.findViewById(R.id.animation_preference_hint);
        if (hintView != null) {
            hintView.setText(hintTextRes != 0 ? hintTextRes : getHintTextRes());
        }
        if (animating) {
            // Cleared first because startAnimation returns early while the flag is set; without
            // this the newly bound drawable would never start.
            animating = false;
            startAnimation();
        }
    }

    public void startAnimation() {
        // Repeated calls do nothing while the flag is set, even if the drawable has since changed.
        if (animating) {
            return;
        }
        animating = true;
        AnimationDrawable frames = getFrames();
        if (frames != null) {
            frames.start();
        }
    }

    public void stopAnimation() {
        AnimationDrawable frames = getFrames();
        if (frames != null) {
            frames.stop();
        }
        animating = false;
    }

    /**
     * Stops the frames and drops the views; the next bind inflates the layout again.
     */
    public void release() {
        stopAnimation();
        imageView = null;
        hintView = null;
        rootView = null;
    }

    private AnimationDrawable getFrames() {
        if (imageView == null) {
            return null;
        }
        Drawable drawable = imageView.getDrawable();
        // Null when the image holds any other kind of drawable, so start and stop then only change
        // the flag.
        return drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
    }
}
