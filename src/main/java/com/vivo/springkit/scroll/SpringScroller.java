/*
 * Animates a release toward one of four edges (0 left, 1 right, 2 top, 3 bottom) along a main
 * axis. That axis is driven by a SpringAnimation on edgeState (startSpringBack), by the 280 ms
 * settleAnimator (startSettle) or by xEdgeSpring (springTo). In startFling, a SpringAnimation on
 * flingState also moves the cross axis. Update callbacks hand a motion that crosses its limit over
 * to an EdgeSpring. Positions go to OnScrollListeners, with Integer.MAX_VALUE for the unreported
 * axis. When a run ends with isFinished true, OnToggleListeners get onChanged(false), and active
 * blocks repeats until stop, startFling or startEdgeSpring sets it again.
 */
package com.vivo.springkit.scroll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.vivo.springkit.animation.SpringAnimation;
import com.vivo.springkit.animation.SpringStepListener;
import com.vivo.springkit.spring.EdgeSpring;
import com.vivo.springkit.spring.SpringEndCallback;
import com.vivo.springkit.callback.OnScrollListener;
import com.vivo.springkit.callback.OnToggleListener;
import com.vivo.springkit.property.FloatHolder;

import java.util.ArrayList;

public class SpringScroller {

    /**
     * Stop distance from each edge. Targets are min + this for left and top, and max − inset −
     * this for right and bottom; for example, maxX 1080 with rightInset 0 gives 1050.
     */
    private float overscrollDistance;    // 距边界的停靠距离
    /**
     * Used as the friction of the main-axis SpringAnimation in startSpringBack and as the
     * stiffness of xEdgeSpring in springTo.
     */
    private float frictionFactor; // 阻尼系数
    /**
     * Friction of the cross-axis SpringAnimation. springTo lowers it to 0.86 times this value, so
     * 2.6 becomes 2.236.
     */
    private float flingFactor;

    /**
     * Bounds in pixels. initBounds sets them to the real screen size, and setBounds can replace
     * them.
     */
    private float minX, minY;
    private float maxX, maxY;

    /**
     * Main-axis value driven by horizontalAnimation, whichever screen axis that is.
     */
    private final FloatHolder edgeState;    // 边缘回弹state
    /**
     * Cross-axis value driven by verticalAnimation.
     */
    private final FloatHolder flingState;    // fling
    /**
     * horizontalAnimation moves the main axis and verticalAnimation the cross axis, even for the
     * top and bottom edges. Each start replaces the previous instance.
     */
    private SpringAnimation verticalAnimation, horizontalAnimation;    // 修正位置
    /**
     * xEdgeSpring finishes the main axis in springTo. yEdgeSpring pulls the cross axis back in
     * updateSpringEdge.
     */
    private final EdgeSpring xEdgeSpring,yEdgeSpring;

    /**
     * Its updates report with newState 2, while every other path reports 1.
     */
    private final ValueAnimator scrollAnimator;

    /**
     * Decelerating 280 ms tween started by startSettle. scrollDirection chooses which coordinate
     * its values go to.
     */
    private final ValueAnimator settleAnimator; // 校正最终停靠位置动画
    /**
     * Last value produced by settleAnimator or scrollAnimator.
     */
    private float currentPosition;

    /**
     * Set when updateEdgeSnap hands the main axis to xEdgeSpring, so onXSpringEnd leaves the idle
     * notice to the onEnd in springTo. onXSpringEnd clears it.
     */
    private boolean horizontalEdgeHandled = false;
    /**
     * Plays the same role for the cross axis: updateSpringEdge sets it on handoff to yEdgeSpring,
     * and onYSpringEnd clears it.
     */
    private boolean verticalEdgeHandled = false;
    /**
     * Edge index from the last startSettle. Values 0 and 1 report on X, and all others report on
     * Y.
     */
    private int scrollDirection = 0;
    /**
     * Cleared by notifyStateChanged so that a run reports idle only once.
     */
    private volatile boolean active = true;

    /**
     * Display density. A distance of 37 × density pixels separates far-from-edge releases from
     * near-edge ones.
     */
    private float density;
    /**
     * Pixels subtracted from maxX and maxY before any right or bottom target is computed.
     */
    private int bottomInset,rightInset;
    private final Context context;

    private final ArrayList<OnToggleListener> stateListeners = new ArrayList<>();
    private final ArrayList<OnScrollListener> updateListeners = new ArrayList<>();

    public SpringScroller(Context context,int rightReservedArea,int bottomReservedArea) {
        // context is assigned first because initBounds reads the window service through it.
        this.context = context;
        this.rightInset = rightReservedArea;
        this.bottomInset = bottomReservedArea;
        initBounds();
        initConstants();
        // Linear 220 ms tween whose values are reported on the scrollDirection axis.
        scrollAnimator = new ValueAnimator();
        scrollAnimator.setDuration(220)
                .setInterpolator(new LinearInterpolator());
        scrollAnimator.addUpdateListener(this::onScrollAnimationUpdate);

        edgeState = new FloatHolder();
        flingState = new FloatHolder();
        xEdgeSpring = new EdgeSpring(this.context);
        yEdgeSpring = new EdgeSpring(this.context);

        settleAnimator = new ValueAnimator();
        settleAnimator.setDuration(280)
                .setInterpolator(new DecelerateInterpolator(1.8f));
        settleAnimator.addUpdateListener(this::onSettleAnimationUpdate);
        settleAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The settle may end while springs are still running; in that case their own end
                // callbacks send the notice.
                if (isFinished() && active) {
                    notifyStateChanged(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Update listener of the main-axis spring. It reports the rounded position (X for dimen 0 and
     * 1, else Y), then checks that edge's stop line. For left and top the stop line is min +
     * overscrollDistance; for right and bottom it is max − inset − overscrollDistance. Once the
     * position crosses it, the spring is cancelled and springTo runs from the rounded position to
     * destPos at the current velocity. For example, with minX 0 and overscrollDistance 30,
     * finalPos 27.4 is past 30, so xEdgeSpring starts at 27.
     */
    private void updateEdgeSnap(int dimen,int destPos,
                                SpringStepListener listener,float finalPos,float endVel){
        if ((dimen == 0) || (dimen == 1)) {
            // Adding 0.5 before the int cast rounds a non-negative position to the nearest pixel,
            // so 12.6 gives 13. Integer.MAX_VALUE marks Y as not reported.
            notifyScrollUpdate((int) (finalPos + 0.5F), Integer.MAX_VALUE, 1);
        } else {
            notifyScrollUpdate(Integer.MAX_VALUE, (int) (finalPos + 0.5F), 1);
        }
        // x is read only in case 1 and y only in the default case, so the zero left for other
        // dimensions is never compared.
        float x = 0;
        if (dimen !=0)
        x = (maxX - rightInset - overscrollDistance);
        float y = 0;
        if (dimen!=1)
        y = (maxY  - bottomInset - overscrollDistance);

        switch (dimen){
            case 0:
                if (finalPos < minX + overscrollDistance){
                    // Tells onXSpringEnd that springTo now owns the end notice.
                    horizontalEdgeHandled = true;
                    listener.cancel();
                    springTo( (int) (finalPos+0.5f),destPos,(int)endVel,0);
                }
                break;
            case 1:
                if ( finalPos > x){
                    horizontalEdgeHandled = true;
                    listener.cancel();
                    springTo( (int) (finalPos+0.5f),destPos,(int)endVel,1);
                }
                break;
            case 2:
                if (finalPos < minY + overscrollDistance){
                    horizontalEdgeHandled = true;
                    listener.cancel();
                    springTo( (int) (finalPos+0.5f),destPos,(int)endVel,2);
                }
                break;
            default:
                if (finalPos > y){
                    horizontalEdgeHandled = true;
                    listener.cancel();
                    springTo( (int) (finalPos+0.5f),destPos,(int)endVel,3);
                }
                break;
        }
    }

    /**
     * Update listener of the cross-axis spring; the cross axis is Y for dimen 0 and 1, else X. It
     * reports the rounded value. If the value leaves the raw bounds (below min, or above max minus
     * inset), it cancels the spring and sends yEdgeSpring to the nearer stop line. For example,
     * with maxY 2400, bottomInset 100 and overscrollDistance 30, a value of 2310.2 passes 2300, so
     * yEdgeSpring runs from 2310 to 2270.
     */
    private void updateSpringEdge(final int dimen,
                                  SpringStepListener listener,
                                  float finalPos,float endVel){
        if ((dimen == 0) || (dimen == 1)){
            int i = (int) (finalPos+ 0.5f) ;
            notifyScrollUpdate(Integer.MAX_VALUE,i,1);
            if (finalPos < minY || finalPos > (maxY  - bottomInset)){
                verticalEdgeHandled = true;
                listener.cancel();
                if (finalPos < minY){
                    yEdgeSpring.springToY(i,(int)(minY + overscrollDistance + 0.5f),(int)endVel);
                }else {
                    yEdgeSpring.springToY(i,(int)(maxY  - bottomInset - overscrollDistance + 0.5f),(int)endVel);
                }
                // Uses a fixed stiffness here, while springTo uses frictionFactor.
                yEdgeSpring.setStiffness(4.03f);
                yEdgeSpring.start(new SpringEndCallback() {
                    @Override
                    public void onUpdate() {
                        notifyScrollUpdate(Integer.MAX_VALUE,yEdgeSpring.getCurrY(),1);
                    }

                    @Override
                    public void onEnd() {
                        // Notifies only if nothing else is still running and the run has not
                        // already notified.
                        if (isFinished() && active){
                            notifyStateChanged(false);
                        }
                    }
                });
            }
        }else {
            int i = (int) (finalPos+ 0.5f) ;
            notifyScrollUpdate(i,Integer.MAX_VALUE,1);
            // Same check against the X bounds; the X targets also go through yEdgeSpring.
            if (finalPos < minX || finalPos > (maxX  - rightInset)){
                verticalEdgeHandled = true;
                listener.cancel();
                if (finalPos < minX){
                    yEdgeSpring.springToX(i,(int)(minX + overscrollDistance + 0.5f),(int)endVel);
                }else {
                    yEdgeSpring.springToX(i,(int)(maxX  - rightInset - overscrollDistance + 0.5f),(int)endVel);
                }
                yEdgeSpring.setStiffness(4.03f);
                yEdgeSpring.start(new SpringEndCallback() {
                    @Override
                    public void onUpdate() {
                        notifyScrollUpdate(yEdgeSpring.getCurrX(),Integer.MAX_VALUE,1);
                    }

                    @Override
                    public void onEnd() {
                        if (isFinished() && active){
                            notifyStateChanged(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports each settle value on the axis chosen by scrollDirection, with newState 1.
     */
    private void onSettleAnimationUpdate(ValueAnimator animation) {
        currentPosition = (float) animation.getAnimatedValue();
        if ((scrollDirection == 0) || (scrollDirection == 1)) {
            notifyScrollUpdate((int) (currentPosition + 0.5F),
                    Integer.MAX_VALUE, 1);
        } else {
            notifyScrollUpdate(Integer.MAX_VALUE, (int) (currentPosition + 0.5F),
                    1);
        }
    }

    /**
     * End listener of the main-axis spring. It notifies idle only if no handoff happened, because
     * after a handoff the onEnd of xEdgeSpring does it. The flag is reset for the next run either
     * way.
     */
    private void onXSpringEnd(SpringStepListener listener,
                              boolean canceled, float finalPosition,
                              float endVelocity){
        if (!horizontalEdgeHandled && isFinished() && active){
            notifyStateChanged(false);
        }
        horizontalEdgeHandled = false;
    }

    /**
     * Calls each non-null state listener, prunes nulls, then clears active so that later end
     * callbacks of the same run stay silent.
     */
    private void notifyStateChanged(boolean state){
        for (int i = 0; i < stateListeners.size(); i++) {
            if (stateListeners.get(i) != null) {
                stateListeners.get(i).onChanged(state);
            }
        }
        ScrollMath.removeNulls(stateListeners);
        active = false;
    }

    /**
     * A missing WindowManager or display counts as rotation 0 and is therefore treated as
     * portrait.
     */
    private boolean isPortrait(WindowManager wm) {
        int rotation = 0;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Integer.MAX_VALUE in x or y marks that coordinate as not carried by this update. Null
     * entries are skipped and then pruned.
     */
    private void notifyScrollUpdate(int x, int y, int newState) {
        for (int i = 0; i < updateListeners.size(); i++) {
            if (updateListeners.get(i) != null) {
                updateListeners.get(i).onScrolled(x, y, newState);
            }
        }
        ScrollMath.removeNulls(updateListeners);
    }

    /**
     * Same as onSettleAnimationUpdate but with newState 2.
     */
    private void onScrollAnimationUpdate(ValueAnimator animation) {
        currentPosition = (float) animation.getAnimatedValue();
        if ((scrollDirection == 0) || (scrollDirection == 1)) {
            notifyScrollUpdate((int) (currentPosition + 0.5F),
                    Integer.MAX_VALUE, 2);
        } else {
            notifyScrollUpdate(Integer.MAX_VALUE, (int) (currentPosition + 0.5F),
                    2);
        }
    }

    /**
     * Cross-axis counterpart of onXSpringEnd, using verticalEdgeHandled for the skip and the
     * reset.
     */
    private void onYSpringEnd(SpringStepListener listener,
                              boolean canceled, float finalPosition,
                              float endVelocity) {
        if (!verticalEdgeHandled && isFinished() && active) {
            notifyStateChanged(false);
        }
        verticalEdgeHandled = false;
    }

    /**
     * True only when both SpringAnimations, both EdgeSprings and settleAnimator are idle. A null
     * animation counts as idle.
     */
    private boolean isFinished() {
        return ((horizontalAnimation == null) || !horizontalAnimation.isRunning()) &&
                ((verticalAnimation == null) || !verticalAnimation.isRunning()) &&
                ((xEdgeSpring == null) || xEdgeSpring.isFinished()) &&
                ((yEdgeSpring == null) || yEdgeSpring.isFinished()) &&
                ((settleAnimator == null) || !settleAnimator.isRunning());
    }

    /**
     * Reads the real display size and swaps width and height when they disagree with the rotation,
     * so width lies along the current horizontal axis. For example, rotation 0 with metrics of
     * 2400 × 1080 gives width 1080 and height 2400.
     */
    private void initBounds() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        this.density = dm.density;
        if ((isPortrait(wm) && width > height) || (!isPortrait(wm) && width < height)) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        minX = 0; minY = 0;
        maxX = width; maxY = height;
    }

    /**
     * 初始化边缘停靠距离和阻尼系数
     */
    private void initConstants() {
        // Defaults are a 30 px stop distance, 1.7 main-axis friction and 2.6 cross-axis friction.
        // A non-positive factor is replaced by 0.1.
        overscrollDistance = 30;

        frictionFactor = 1.7f;
        if (frictionFactor <= 0) {
            frictionFactor = 0.1f;
        }
        flingFactor = 2.6f;
        if (flingFactor <= 0) {
            flingFactor = 0.1f;
        }

    }

    /**
     * Read when the next target is computed; an animation already running keeps its target.
     */
    public SpringScroller setOverscrollDistance(float overscrollDistance) {
        this.overscrollDistance = overscrollDistance;
        return this;
    }

    /**
     * Equal bounds on either axis throw, and reversed bounds are swapped. For example, (100, 0, 0,
     * 50) stores minX 0, maxX 100, minY 0, maxY 50.
     */
    public SpringScroller setBounds(float xMin, float yMin, float xMax, float yMax) {
        if (xMin == xMax || yMin == yMax)
            throw new IllegalArgumentException("左右边界不可相同，上下边界不可相同");
        if (xMin > xMax) {
            float tmp = xMin; xMin = xMax; xMax = tmp;
        }
        if (yMin > yMax) {
            float tmp = yMin; yMin = yMax; yMax = tmp;
        }
        this.minX = xMin; this.minY = yMin;
        this.maxX = xMax; this.maxY = yMax;
        return this;
    }


    /**
     * Like setOverscrollDistance, these take effect at the next target computation.
     */
    public SpringScroller setEdgeInsets(int right,int bottom){
        rightInset = right;
        bottomInset = bottom;
        return this;
    }

    /**
     * Duplicates, judged by equals, are ignored. A null listener is stored, then skipped and
     * removed at the next notification.
     */
    public SpringScroller addStateListener(OnToggleListener listener) {
        if(!stateListeners.contains(listener)){
            stateListeners.add(listener);
        }
        return this;
    }

    /**
     * Same duplicate and null handling as addStateListener.
     */
    public SpringScroller addUpdateListener(OnScrollListener listener) {
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
        return this;
    }

    /**
     * Cancels each animation that is still running, then sets active so that the next run can
     * notify.
     */
    public void stop() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        if (horizontalAnimation != null && horizontalAnimation.isRunning()) {
            horizontalAnimation.cancel();
        }
        if (verticalAnimation != null && verticalAnimation.isRunning()) {
            verticalAnimation.cancel();
        }
        if (xEdgeSpring != null && !xEdgeSpring.isFinished()) {
            xEdgeSpring.abortAnimation();
        }
        if (yEdgeSpring != null && !yEdgeSpring.isFinished()) {
            yEdgeSpring.abortAnimation();
        }
        if (settleAnimator != null && settleAnimator.isRunning()) {
            settleAnimator.cancel();
        }
        active = true;
    }

    /**
     * Splits the release into a main axis toward edgeDimen and a cross axis, then picks the
     * main-axis motion from the touch point's distance to that edge. Beyond 37 × density, it
     * springs back with 8.6 × that distance as its speed. Inside that band, it springs back only
     * for a fling faster than 1000 toward the edge. Past the edge, a fast fling toward it goes to
     * springTo at a third of its speed. Every other case settles to the stop line, and the cross
     * axis then coasts from its touch value.
     */
    public void startFling(float x, float y, float vx, float vy, final int edgeDimen) {
        active = true;
        // 按方向区分主轴与副轴的触摸点和速度
        float finalPos = 0.0F;
        float mainVelocity = 0.0F;
        float touchX = 0.0F;
        float touchY = 0.0F;
        // For left and right, the main axis is X with vx, and the cross velocity vy is stored in
        // finalPos. For top and bottom, the pair is swapped.
        if ((edgeDimen == 0) || (edgeDimen == 1)) {
            touchX = x;
            touchY = y;
            mainVelocity = vx;
            finalPos = vy;
        } else {
            touchX = y;
            touchY = x;
            mainVelocity = vy;
            finalPos = vx;
        }
        int edgePos = 0;
        float xLimit = 0;
        final float edgeDis; // 触摸点距离边缘的距离
        switch (edgeDimen) {
            case 0: { // 左侧
                // Positive when the touch is inside the edge and negative when it is past it.
                edgeDis = touchX - minX;
                xLimit = edgeDis;
                // Stop line rounded to a pixel; for example, minX 0 and overscrollDistance 30 give
                // (int) 30.5 = 30.
                edgePos = (int) (minX + overscrollDistance + 0.5f);
                break;
            }
            case 1: { // 右侧
                final float limit = maxX - rightInset;
                edgeDis = limit - touchX;
                xLimit = edgeDis;
                edgePos = (int) (limit - overscrollDistance + 0.5f);
                break;
            }
            case 2: { // 上侧
                edgeDis = touchX - minY;
                xLimit = edgeDis;
                edgePos = (int) (minY + overscrollDistance + 0.5f);
                break;
            }
            // Any other value is treated as the bottom edge.
            default:
            case 3: { // 下侧，底部距离
                final float limit = maxY - bottomInset;
                edgeDis = limit - touchX;
                xLimit = edgeDis;
                edgePos = (int) (limit - overscrollDistance + 0.5f);
                break;
            }
        }
        float hDistance = xLimit * 8.6f;
        // For example, with density 3 and a touch 200 px inside the left edge, 200 > 111, so
        // startSpringBack gets speed 200 × 8.6 = 1720.
        if (xLimit > 37 * density) { // 距边缘较远
            startSpringBack(touchX, hDistance, mainVelocity, edgePos, edgeDimen);
        } else {
            if (xLimit > 0.0F) { // 滑动非常小
                // Left and top need a negative velocity to move toward the edge; right and bottom
                // need a positive one.
                if ((edgeDimen == 0) || (edgeDimen == 2)) {
                    if ((mainVelocity < 0.0F) && (Math.abs(mainVelocity) > 1000.0F)) {
                        startSpringBack(touchX, hDistance, mainVelocity, edgePos, edgeDimen);
                    } else {
                        startSettle((int) (touchX + 0.5F), edgePos, edgeDimen);
                    }
                } else {
                    if ((mainVelocity > 0.0F) && (Math.abs(mainVelocity) > 1000.0F)) {
                        startSpringBack(touchX, hDistance, mainVelocity, edgePos, edgeDimen);
                    } else {
                        startSettle((int) (touchX + 0.5F), edgePos, edgeDimen);
                    }
                }
            } else {
                if (xLimit < 0.0F) {
                    if (((edgeDimen == 0) || (edgeDimen == 2)) && (mainVelocity < 0.0F)
                            && (Math.abs(mainVelocity) > 1000.0F)) {
                        // The velocity is divided by 3.3 and truncated, so −5000 becomes −1515.
                        springTo((int) (touchX + 0.5F), edgePos, (int) (mainVelocity / 3.3F), edgeDimen);
                    } else if (((edgeDimen != 0) && (edgeDimen != 2)) && (mainVelocity > 0.0F)
                            && (Math.abs(mainVelocity) > 1000.0F)) {
                        springTo((int) (touchX + 0.5F), edgePos, (int) (mainVelocity / 3.3F), edgeDimen);
                    } else {
                        startSettle((int) (touchX + 0.5F), edgePos, edgeDimen);
                    }
                } else {
                    // The touch is exactly on the edge, so it settles from the touch point to the
                    // stop line.
                    startSettle((int) (touchX + 0.5F), edgePos, edgeDimen);
                }
            }
        }
        // The cross-axis spring starts from the touch value with the cross velocity and runs
        // alongside whatever the main axis started.
        flingState.setValue(touchY);
        verticalAnimation = new SpringAnimation(flingState)
                .setMinimumVisibleChange(1.0F).setFriction(flingFactor).setStartVelocity(finalPos)
                .addUpdateListener((listener, finalPos1, endVel) -> {
                    updateSpringEdge(edgeDimen, listener, finalPos1, endVel); })
                .addEndListener((listener, canceled, finalPos1, endVel) -> {
                    onYSpringEnd(listener, canceled, finalPos1, endVel); });
        verticalAnimation.start();
    }

    /**
     * velocity is a non-negative speed toward the edge, and finalPos is the fling velocity along
     * the main axis. A fling toward the edge that is faster than that speed raises it to their
     * average. For left and top the result is negated, so the spring moves toward smaller
     * coordinates. For example, with direction 0, velocity 1720 and finalPos −3000, (1720 + 3000)
     * / 2 = 2360, which starts as −2360.
     */
    public void startSpringBack(float touchPos,float velocity,float finalPos,
                                final int destPos,final int direction) {

        if (direction == 0 || direction == 2) {
            if ((finalPos < 0.0F) && (Math.abs(finalPos) > velocity)) {
                velocity = (velocity + Math.abs(finalPos)) / 2f;
            }
            velocity = -velocity;
        } else {
            if ((finalPos > 0.0F) && (Math.abs(finalPos) > velocity)) {
                velocity = (velocity + Math.abs(finalPos)) / 2f;
            }
        }
        // Starts the main-axis spring at the touch position; updateEdgeSnap hands it to springTo
        // once it crosses the stop line.
        edgeState.setValue(touchPos);
        horizontalAnimation = new SpringAnimation(edgeState)
                .setMinimumVisibleChange(1.0f).setFriction(frictionFactor).setStartVelocity(velocity)
                .addUpdateListener((listener, finalPos1, endVel) -> {
                    updateEdgeSnap(direction, destPos, listener, finalPos1, endVel); })
                .addEndListener((listener, canceled, finalPos1, endVel) -> {
                    onXSpringEnd(listener, canceled, finalPos1, endVel); });
        horizontalAnimation.start();
    }

    /**
     * Starts a release with no fling from point toward edge dimen. distance is how far point lies
     * inside the stop line. Beyond 37 × density it springs back at 10 × distance; any other
     * nonzero value settles to the stop line, and exactly zero starts nothing. For example, with
     * density 2.75, left edge, minX 0, overscrollDistance 30 and point 200, distance 170 exceeds
     * 101.75, so it runs from 200 at speed 1700 toward 30.
     */
    public void startEdgeSpring(float point,int dimen){
        active = true;
        float distance = 0,finalPos = 0;
        switch (dimen){
            case 0:{
                // The +0.5 makes the later int cast round the stop line to the nearest pixel.
                finalPos = minX + overscrollDistance + 0.5f;
                distance = point - minX - overscrollDistance;
                break;
            }
            case 1:{
                finalPos = maxX - rightInset - overscrollDistance + 0.5f;
                distance = maxX - rightInset - point - overscrollDistance;
                break;
            }
            case 2:{
                finalPos = minY + overscrollDistance + 0.5f;
                distance = point - minY - overscrollDistance;
                break;
            }
            case 3:
            default:{
                finalPos = maxY - bottomInset - overscrollDistance + 0.5f;
                distance = maxY - bottomInset - point - overscrollDistance;
                break;
            }
        }
        float position = distance;
        if (position >37.0f * density){
            startSpringBack(point,10.0f * position,0.0f,(int)finalPos,dimen);
        }else if (position != 0f){
            startSettle((int)(point +0.5f),(int)finalPos,dimen);
        }
    }


    /**
     * Lowers the cross-axis friction, then moves the main axis with xEdgeSpring from start to
     * destPos at vel truncated to an int, with frictionFactor as stiffness. Its updates report X
     * for dimen 0 and 1, else Y. When it ends, it cancels any cross-axis spring still running and
     * notifies idle if everything else has stopped.
     */
    public void springTo(int start, int destPos,
                         final float vel,
                         final int dimen) {
        // 过渡动画，快速fling之后调用
            if (verticalAnimation != null) {
                // flingFactor × 0.86; for example, 2.6 gives 2.236.
                verticalAnimation.setFriction(flingFactor * 8.6f * 0.1f);
            }

            // then Spring move to meet
        if (dimen == 0 || dimen == 1)
            xEdgeSpring.springToX(start,destPos,(int)vel);
        else
            xEdgeSpring.springToY(start,destPos,(int)vel);

        xEdgeSpring.setStiffness(frictionFactor);
        xEdgeSpring.start(new SpringEndCallback() {
             @Override
             public void onUpdate() {
                 if (dimen == 0 || dimen == 1 ){
                         notifyScrollUpdate(xEdgeSpring.getCurrX(),Integer.MAX_VALUE,1);
                 }else {
                         notifyScrollUpdate(Integer.MAX_VALUE,xEdgeSpring.getCurrY(),1);
                     }
             }

             @Override
             public void onEnd() {
                 if ((verticalAnimation != null) && verticalAnimation.isRunning()){
                         verticalAnimation.cancel();
                 }
                 if (isFinished() && active)
                 {
                     notifyStateChanged(false);
                 }
             }
         });

    }



    public void startSettle(int initPos, int finalPos, int direction) {
        // Records the axis for the update handler, then tweens from initPos to finalPos over 280
        // ms. Its end listener may report idle.
        this.scrollDirection = direction;
        settleAnimator.setFloatValues(initPos, finalPos);
        settleAnimator.start();
    }

    /**
     * Returns the friction of the last main-axis spring, or frictionFactor if startSpringBack has
     * not run yet.
     */
    public float getCurrentVelocity() {
        return horizontalAnimation == null ? frictionFactor :
                (float) horizontalAnimation.getFriction();
    }

}
