/*
 * Keeps one Axis per direction, and both are advanced with the same timestamp and the shared
 * stiffness. springTo*, springBack* and fling only load an axis's start state and clock; nothing
 * moves until computeScrollOffset() runs, either called by the owner on each of its frames or by
 * frameCallback after start(). The callback field ties a start() session to the frame loop. It is
 * set by start(), cleared by abortAnimation() or on settling, and compared after each onUpdate, so
 * a session replaced mid-frame stops itself.
 */
package com.vivo.springkit.spring;

import android.content.Context;
import android.view.Choreographer;
import android.view.animation.AnimationUtils;

/**
 * A two-axis scroller, used like OverScroller: each axis either flings (velocity decaying as
 * exp(-4.2 * t), the law of ScrollMath) or springs toward an end position (a critically damped
 * spring whose angular frequency is stiffness * PI rad/s). The position is advanced by
 * computeScrollOffset() on the animation clock; start(SpringEndCallback) drives those frames
 * itself and reports them.
 */
public class EdgeSpring {

    /**
     * Sets the spring's angular frequency: 4 * PI ≈ 12.57 rad/s.
     */
    private static final float DEFAULT_STIFFNESS = 4.0f;
    private static final float FLING_DECAY = -4.2f;
    private static final float FLING_VELOCITY_THRESHOLD = 46.875f;
    /**
     * A spring axis rests only when both hold: it is within 0.5 px of its end and slower than 10
     * px/s. It then snaps to the end exactly.
     */
    private static final float REST_DISTANCE = 0.5f;
    private static final float REST_VELOCITY = 10f;

    private final Axis x = new Axis();
    private final Axis y = new Axis();
    private float stiffness = DEFAULT_STIFFNESS;
    private SpringEndCallback callback;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            SpringEndCallback cb = callback;
            if (cb == null) {
                return;
            }
            computeScrollOffset();
            cb.onUpdate();
            if (callback != cb) {
                // Restarted or aborted from inside onUpdate.
                return;
            }
            if (isFinished()) {
                // Cleared before onEnd so that a start() called from onEnd installs and keeps its
                // own callback.
                callback = null;
                cb.onEnd();
            } else {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public EdgeSpring(Context context) {
    }

    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    /** Springs the X axis from start to end with the given start velocity (px/s). */
    public void springToX(int start, int end, int velocity) {
        x.spring(start, end, velocity);
    }

    public void springToY(int start, int end, int velocity) {
        y.spring(start, end, velocity);
    }

    public void springBackX(int start, int end, int velocity) {
        springToX(start, end, velocity);
    }

    public void springBackY(int start, int end, int velocity) {
        springToY(start, end, velocity);
    }

    /**
     * Flings both axes from (startX, startY). A position that reaches a bound stops there.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        x.fling(startX, velocityX, minX, maxX);
        y.fling(startY, velocityY, minY, maxY);
    }

    /**
     * Drives the frames itself (on the calling thread's Choreographer) until both axes rest,
     * calling cb.onUpdate() after each frame and cb.onEnd() once at the end.
     */
    public void start(SpringEndCallback cb) {
        // Removing first keeps at most one frame callback pending, and a callback replaced this
        // way gets no onEnd.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        callback = cb;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Advances both axes to the current animation time. Returns false if nothing was moving.
     */
    public boolean computeScrollOffset() {
        if (isFinished()) {
            return false;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        x.update(now, stiffness);
        y.update(now, stiffness);
        return true;
    }

    public int getCurrX() {
        // Rounded half up: 12.5 gives 13, -12.5 gives -12.
        return Math.round(x.position);
    }

    public int getCurrY() {
        return Math.round(y.position);
    }

    public float getCurrVelocityX() {
        return x.velocity;
    }

    public float getCurrVelocityY() {
        return y.velocity;
    }

    public boolean isFinished() {
        return x.mode == Axis.IDLE && y.mode == Axis.IDLE;
    }

    /** Stops both axes where they are; no end callback follows. */
    public void abortAnimation() {
        // Positions and velocities are left as they were, so getCurrVelocity*() still reports the
        // last speed.
        x.mode = Axis.IDLE;
        y.mode = Axis.IDLE;
        callback = null;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    private static final class Axis {
        static final int IDLE = 0;
        static final int FLING = 1;
        static final int SPRING = 2;

        int mode = IDLE;
        float position;
        float velocity;
        float end;
        float min;
        float max;
        /**
         * Set by spring() and fling() too, so the first update measures t from the setup call, not
         * from a frame.
         */
        long lastTime;

        void spring(int start, int endPos, int startVelocity) {
            position = start;
            end = endPos;
            velocity = startVelocity;
            mode = SPRING;
            lastTime = AnimationUtils.currentAnimationTimeMillis();
        }

        void fling(int start, int startVelocity, int minPos, int maxPos) {
            position = start;
            velocity = startVelocity;
            min = minPos;
            max = maxPos;
            // A zero fling velocity leaves the axis idle at start, even if start lies outside
            // [min, max].
            mode = startVelocity == 0 ? IDLE : FLING;
            lastTime = AnimationUtils.currentAnimationTimeMillis();
        }

        void update(long now, float stiffness) {
            if (mode == IDLE) {
                return;
            }
            float t = (now - lastTime) / 1000f;
            lastTime = now;
            if (mode == FLING) {
                float decay = (float) Math.exp(FLING_DECAY * t);
                // Example: velocity 2000 over t = 0.016 s gives decay ≈ 0.935, a move of about
                // 30.9 px and a new velocity of about 1870.
                position += velocity / FLING_DECAY * (decay - 1f);
                velocity *= decay;
                // A bound stops the axis with its velocity kept, since the clamp only touches
                // position.
                if (position <= min || position >= max) {
                    position = Math.max(min, Math.min(max, position));
                    mode = IDLE;
                } else if (Math.abs(velocity) < FLING_VELOCITY_THRESHOLD) {
                    mode = IDLE;
                }
            } else {
                // Critically damped: x(t) = end + (a + b*t) * e^(-w*t), with a = x0 - end and
                // b = v0 + w*a.
                float w = (float) (stiffness * Math.PI);
                // The closed form is restarted from the current offset and velocity at every
                // update, which gives the same curve whatever the frame spacing.
                float a = position - end;
                float b = velocity + w * a;
                float e = (float) Math.exp(-w * t);
                position = end + (a + b * t) * e;
                velocity = (b - w * (a + b * t)) * e;
                // Example with stiffness 4 (w ≈ 12.57), starting 100 px from the end at rest: b ≈
                // 1257. After 0.1 s, e ≈ 0.285, so the offset is about 64 px and the velocity
                // about -449 px/s.
                if (Math.abs(position - end) < REST_DISTANCE && Math.abs(velocity) < REST_VELOCITY) {
                    position = end;
                    velocity = 0f;
                    mode = IDLE;
                }
            }
        }
    }
}
