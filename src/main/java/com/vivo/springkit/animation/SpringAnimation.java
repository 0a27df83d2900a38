/*
 * Moves a float along a decaying fling, one Choreographer frame at a time. start() reads the
 * holder's value and posts frameCallback. Each frame measures the time since the last one and
 * hands it to step(), which advances value and velocity, writes the value back to the holder,
 * calls the update listeners and then either posts the next frame or ends. end() is the single
 * place that clears running and calls the end listeners; it is reached from step() once the
 * velocity is slow enough, or from cancel().
 */
package com.vivo.springkit.animation;

import android.view.Choreographer;

import com.vivo.springkit.property.FloatHolder;

import java.util.ArrayList;

/**
 * A fling on one float held in a FloatHolder. The velocity decays as exp(-4.2 * friction * t)
 * (the law of ScrollMath.computeFlingPosition) and the value follows it. Every frame writes the
 * value into the holder and calls the update listeners. The animation ends by itself once the
 * speed falls under 46.875 units per second per unit of minimum visible change.
 */
public class SpringAnimation extends SpringStepListener {

    /** Per-frame callback with the current value and velocity. */
    public interface OnUpdateListener {
        void onUpdate(SpringStepListener animation, float value, float velocity);
    }

    /** Called once when the animation ends, by itself or through cancel(). */
    public interface OnEndListener {
        void onEnd(SpringStepListener animation, boolean canceled, float value, float velocity);
    }

    private static final float DECAY_FACTOR = -4.2f;
    private static final float VELOCITY_THRESHOLD = 46.875f;

    private final FloatHolder holder;
    private final ArrayList<OnUpdateListener> updateListeners = new ArrayList<>();
    private final ArrayList<OnEndListener> endListeners = new ArrayList<>();
    /**
     * Scales the stop speed: at 1 the fling ends under 46.875 units/s, at 0.1 under 4.6875.
     */
    private float minimumVisibleChange = 1.0f;
    private float friction = 1.0f;
    private float velocity;
    private float value;
    /**
     * 0 means no frame has come yet since start(), which makes the first frame's step a
     * zero-length one.
     */
    private long lastFrameNanos;
    private boolean running;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) {
                return;
            }
            // The first frame has dt 0, so the decay factor is 1 and value and velocity stay put.
            // The holder is still written and the listeners still run, and a start velocity
            // already under the threshold ends the animation here.
            float dt = lastFrameNanos == 0 ? 0f : (frameTimeNanos - lastFrameNanos) / 1e9f;
            lastFrameNanos = frameTimeNanos;
            step(dt);
        }
    };

    public SpringAnimation(FloatHolder holder) {
        this.holder = holder;
    }

    public SpringAnimation setMinimumVisibleChange(float minimumVisibleChange) {
        this.minimumVisibleChange = minimumVisibleChange;
        return this;
    }

    /**
     * May be changed while running; the next frame decays with the new friction.
     */
    public SpringAnimation setFriction(float friction) {
        this.friction = friction;
        return this;
    }

    public float getFriction() {
        return friction;
    }

    public SpringAnimation setStartVelocity(float startVelocity) {
        this.velocity = startVelocity;
        return this;
    }

    public SpringAnimation addUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
        return this;
    }

    public SpringAnimation addEndListener(OnEndListener listener) {
        endListeners.add(listener);
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts from the holder's current value with the start velocity.
     */
    public void start() {
        if (running) {
            return;
        }
        // velocity is not reset by end(), so a later start() without setStartVelocity() begins
        // from the speed the last run stopped at.
        value = holder.getValue();
        running = true;
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public void cancel() {
        if (!running) {
            return;
        }
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        end(true);
    }

    private void step(float dt) {
        float k = friction * DECAY_FACTOR;
        // Example with friction 1 at 60 fps: k = -4.2, dt ≈ 0.0167 and decay ≈ 0.932, so a
        // velocity of 1000 moves the value by about 16.1 and drops to about 932.
        float decay = (float) Math.exp(k * dt);
        // Distance covered in dt under exponential decay: v/k * (e^(k*dt) - 1).
        value += k == 0f ? velocity * dt : velocity / k * (decay - 1f);
        velocity *= decay;
        holder.setValue(value);
        for (int i = 0; i < updateListeners.size() && running; i++) {
            updateListeners.get(i).onUpdate(this, value, velocity);
        }
        if (!running) {
            // A listener cancelled the animation during this frame.
            return;
        }
        if (Math.abs(velocity) < VELOCITY_THRESHOLD * minimumVisibleChange) {
            end(false);
        } else {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    private void end(boolean canceled) {
        running = false;
        for (int i = 0; i < endListeners.size(); i++) {
            endListeners.get(i).onEnd(this, canceled, value, velocity);
        }
    }
}
