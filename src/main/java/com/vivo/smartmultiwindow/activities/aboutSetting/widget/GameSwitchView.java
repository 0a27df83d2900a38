/*
 * Draws a custom on/off switch from three bitmaps: an "off" track, an "on" track and a thumb. The
 * "on" track is clipped to end just past the thumb, so it grows as the thumb slides right. A click
 * flips checked, starts the slide animation and then calls the listener. The programmatic setters
 * change the state without calling it. onMeasure takes all sizes from the bitmaps and resets the
 * thumb to the resting spot for the current state.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.NightModeHelper;

public class GameSwitchView extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged2(GameSwitchView buttonView, boolean isChecked);
    }

    private boolean checked;

    private Rect srcRect;
    private RectF dstRect;
    private int trackWidth, trackHeight, thumbWidth;
    private int verticalPadding, horizontalPadding;
    private int thumbInset;
    /**
     * Horizontal thumb position in pixels, from 0 (off) to trackWidth - thumbWidth (on); the
     * elastic interpolator can briefly push it past the on end.
     */
    private float thumbOffset;

    private Paint paint;
    private Bitmap trackOffBitmap, trackOnBitmap, trackBitmap;
    /**
     * Alpha of the "on" track. It is animated from 0 to 1 only when switching on; turning off
     * leaves it at its last value.
     */
    private float trackAlpha = 1.0f;

    private OnCheckedChangeListener checkedChangeListener;

    /**
     * Only stored and returned through setmIndex/getmIndex; the drawing code never reads it.
     */
    private int index = -1;

    public GameSwitchView(Context context) {
        this(context, null);
    }

    public GameSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.GameSwitchStyle);
        // Reads the first attribute of GameSwitchStyle, and the switch starts checked when the
        // attribute is absent.
        checked = typedArray.getBoolean(0, true);
        typedArray.recycle();
        init(context);
    }

    private void init(Context context) {
        srcRect = new Rect();
        dstRect = new RectF();
        horizontalPadding = SmartMultWindowUtils.dpToPx(context, 6.0f);
        verticalPadding = SmartMultWindowUtils.dpToPx(context, 4.0f);
        thumbInset = SmartMultWindowUtils.dpToPx(context, 3.0f);

        trackOffBitmap = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.game_cube_switch_track_off)).getBitmap();
        trackOnBitmap = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.game_cube_switch_track_on)).getBitmap();

        trackBitmap = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.game_cube_switch_track)).getBitmap();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (MultiWindowConfig.getInstance().isNightModeSupported()){
            NightModeHelper.setNightMode(this, 0);
        }

        // The order is toggle, animate, notify, so the listener already sees the new value through
        // the isChecked argument.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                animateCheck(checked);
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged2(GameSwitchView.this, checked);
                }
            }
        });
    }

    private void animateCheck(boolean checked) {
        ValueAnimator.AnimatorUpdateListener offsetListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                thumbOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        };

        ValueAnimator.AnimatorUpdateListener alphaListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // This listener does not invalidate; the redraws come from the offset listener,
                // which runs on the same frames.
                trackAlpha = (Float) animation.getAnimatedValue();
            }
        };

        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The view is disabled while the thumb slides so a click cannot start an
                // overlapping animation, and enabled again when the slide ends.
                setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setEnabled(false);
            }
        };


        // Example: a 100 px track and a 40 px thumb slide the thumb 0 → 60 when checking and 60 →
        // 0 when unchecking.
        int startOffset = checked ? 0 : trackWidth - thumbWidth;
        int endOffset = checked ? trackWidth - thumbWidth : 0;

        // The fade-in is 200 ms, half the 400 ms slide, so the "on" colour is fully shown before
        // the thumb settles.
        if (checked) {
            ValueAnimator alphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
            PathInterpolator interpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);
            alphaAnim.addUpdateListener(alphaListener);
            alphaAnim.setInterpolator(interpolator);
            alphaAnim.setDuration(200);
            alphaAnim.start();
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startOffset, endOffset);
        // A tension of 0.7 gives a visible overshoot and bounce at the target offset.
        valueAnimator.setInterpolator(new ElasticInterpolator(0.7f));
        valueAnimator.addUpdateListener(offsetListener);
        valueAnimator.addListener(animatorListenerAdapter);
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    private void updateThumbPosition() {
        thumbOffset = checked ? trackWidth - thumbWidth : 0;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getmIndex() {
        return this.index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the origin so every bitmap is drawn inside the padding that onMeasure adds on
        // each side.
        canvas.translate(horizontalPadding, verticalPadding);

        paint.setAlpha(255);
        canvas.drawBitmap(trackOffBitmap, 0.0f, 0.0f, paint);

        // Clips the "on" track to a width of thumbOffset + 20 + horizontalPadding. For example,
        // with offset 60 and 18 px padding it shows 98 px, so only the part behind and left of the
        // thumb is coloured.
        srcRect.set(0, 0, (int) (thumbOffset + 20.0f
                + horizontalPadding), trackHeight);
        dstRect.set(0.0f, 0.0f, thumbOffset + 20.0f + horizontalPadding,
                trackHeight);

        paint.setAlpha((int) (trackAlpha * 255));
        canvas.drawBitmap(trackOnBitmap, srcRect, dstRect, paint);

        paint.setAlpha(255);
        // The thumb is drawn last so it sits on top of both tracks.
        canvas.drawBitmap(trackBitmap, thumbOffset, 0.0f, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size ignores the parent's measure specs and is fixed by the bitmaps. The
        // thumb is reset here because trackWidth is only known after measuring, so a re-measure
        // during an animation snaps the thumb to its end spot.
        trackWidth = trackOffBitmap.getWidth();
        trackHeight = trackOffBitmap.getHeight();
        thumbWidth = trackBitmap.getWidth();
        updateThumbPosition();

        setMeasuredDimension(trackWidth + horizontalPadding * 2, trackHeight
                + verticalPadding * 2);
    }

    /**
     * Jumps to the new state without animation and without calling the listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateThumbPosition();
        invalidate();
    }

    /**
     * Animates to the given state even if it equals the current one, which replays the slide from
     * the opposite end; the listener is not called.
     */
    public void setCheckedWithAnim(boolean checked) {
        this.checked = checked;
        animateCheck(this.checked);
        invalidate();
    }

    public void setOnCheckedChangeListener(
            OnCheckedChangeListener onCheckedChangeListener) {
        this.checkedChangeListener = onCheckedChangeListener;
    }

    public void setmIndex(int index) {
        this.index = index;
    }
}
