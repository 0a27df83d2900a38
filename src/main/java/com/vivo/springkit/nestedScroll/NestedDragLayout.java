/*
 * A LinearLayout that acts as a nested-scrolling parent for its first child. It lets the child be
 * pulled past its scroll edges by translating it along the layout's orientation with damping, then
 * springs it back. The nested-scroll callbacks drive it in turn. onNestedPreScroll takes back an
 * existing offset before the child scrolls, onNestedScroll turns unconsumed distance into damped
 * offset, onNestedPreFling starts an EdgeSpring fling that computeScroll watches each frame, and
 * onStopNestedScroll starts a spring back. moveDistance is the shared offset, and translateContent
 * is the only code that writes it and the child's translation. Pulling past dragCallDistance in
 * the direction chosen by dragCallMode fires DragCallback once, and status stays non-default until
 * the scroller finishes or a new touch starts with the child at rest. onFinishInflate must run
 * before any scrolling, since it finds the child, builds the scroller and sets the edge limits.
 */
package com.vivo.springkit.nestedScroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.smartmultiwindow.R;
import com.vivo.springkit.spring.EdgeSpring;
import com.vivo.springkit.debug.Logger;

public class NestedDragLayout extends LinearLayout implements NestedScrollingParent {
    private final String TAG = "NestedDragLayout";
    private final String debugTag = "test>>>";
    /**
     * Direction tags passed to overScroll and springBack; springBack only checks that the tag
     * belongs to the layout's axis, so DOWN and UP lead to the same spring call.
     */
    private final int ORIENTATION_UP = 0;
    private final int ORIENTATION_DOWN = 1;
    private final int ORIENTATION_LEFT = 2;
    private final int ORIENTATION_RIGHT = 3;
    private final int springBackDuration = 700;
    private final int scrollDuration = 500;
    private final float unsetValue = -1f;

    /*用在OrientationType是VERTICAL的时候：
        TO_REFRESH是指在滑动到顶部时继续下滑一段距离需要进行的接口回调
        TO_LOAD是指在滑动到底部时继续上滑一段距离需要进行的接口回调
    * 用在OrientationType是HORIZONTAL的时候：
        TO_RIGHT是指在滑动到最左边时向右滑动一段距离需要进行的接口回调
        TO_LEFT是指在滑动到最右边时向左滑动一段距离需要进行的接口回调*/
    private static final int TO_REFRESH = 1;
    private static final int TO_LOAD = 2;
    private static final int TO_RIGHT = 3;
    private static final int TO_LEFT = 4;


    /**
     * Set by overScroll and onStopNestedScroll and cleared only when computeScroll finds the
     * scroller finished; while set, each frame uses the scroller position directly as the offset.
     */
    private boolean overScrolling = false;    //当正在过度滑动的时候，在computeScroll()方法中切换针对mContentView的平移处理方式
    /**
     * Edge switches; each setter also zeroes that edge's limit when switched off.
     */
    private boolean topEnabled = true;
    private boolean bottomEnabled = true;
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;

    /**
     * Previous scroller position per axis; computeScroll derives per-frame deltas from it, and
     * fling resets the current axis to 0 because every fling starts at 0.
     */
    private int lastX;
    private int lastY;
    /**
     * Per-edge translation limits, taken from ScrollUtils in onFinishInflate and the edge setters,
     * or 0 for a disabled edge.
     */
    private int topDistance;
    private int bottomDistance;
    private int rightDistance;
    private int leftDistance;
    private int maxDistance;

    /**
     * Positive values shift the child down or right, negative up or left, so the sign tells which
     * edge is being pulled.
     */
    private float moveDistance = 0f;     //mMoveDistance记录的是过度滑动的距离，而非本身的距离
    /**
     * Raw screen coordinates of ACTION_DOWN, the origin for the axis comparison that decides
     * whether to claim the gesture from the parent.
     */
    private float downX = 0f;
    private float downY;
    /**
     * The parent-intercept decision is re-evaluated on the first three ACTION_MOVE events of a
     * gesture, then frozen until the next ACTION_DOWN.
     */
    private boolean moveStarted = false;
    private int moveCount = 0;
    /**
     * When false, dispatchTouchEvent reports every event handled without passing it on to
     * children.
     */
    private boolean touchEnabled = true;
    private boolean disallowInterceptEnabled = false;  //为true时在滑动中请求父容器不拦截触摸事件，处理与外部容器的滑动冲突
    /**
     * True from ACTION_DOWN until the first ACTION_MOVE, which uses it to stop a running animation
     * once per gesture.
     */
    private boolean touching = false;

    /**
     * Scales the scroller's current velocity that springBack hands over when a fling overshoots an
     * edge.
     */
    private float velocityMultiplier = 1.0f;
    //下拉时触发接口的距离，单位 px ，默认600
    private float dragCallDistance = 600f;
    /**
     * Only STATUS_DEFAULT and STATUS_SWIPING_TO_LOAD_MORE are ever assigned; any non-default value
     * blocks further drag callbacks.
     */
    private int status = Status.STATUS_DEFAULT;
    /**
     * A vertical layout reacts only to TO_REFRESH or TO_LOAD, a horizontal one only to TO_RIGHT or
     * TO_LEFT; other pairings never fire.
     */
    private int dragCallMode = TO_REFRESH;
    private final NestedScrollingParentHelper nestedScrollHelper;
    private View contentView;
    /**
     * Shared by fling and spring-back; its position is read each frame in computeScroll.
     */
    private EdgeSpring scroller;
    private DragCallback dragCallback;


    public NestedDragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Only attributes actually present in XML are visited through getIndexCount, so unset ones
     * keep the field defaults.
     */
    public NestedDragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        nestedScrollHelper = new NestedScrollingParentHelper(this);
        // setNestedScrollingEnabled is available on View only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setNestedScrollingEnabled(true);
        }
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.NestedScrollLayout, defStyle, 0);
        final int N = a.getIndexCount();

        try {
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.NestedScrollLayout_disallowintercept_enable) {
                    setDisallowInterceptEnable(a.getBoolean(attr, false));
                } else if (attr == R.styleable.NestedScrollLayout_touch_enable) {
                    setTouchEnable(a.getBoolean(attr, true));
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            a.recycle();
        }
    }

    /**
     * Only the first child is managed, and a layout without children throws here; RecyclerView and
     * NestedScrollView children get the library spring effect switched on when it is reported off.
     */
    private void findContentView() {
        contentView = getChildAt(0);
        if (contentView == null) {
            throw new RuntimeException("NestedScrollLayout must have at least one child!");
        }
        if ((contentView instanceof RecyclerView || contentView instanceof NestedScrollView) && !ScrollViewHelper.isSpringEffectEnabled(getContext(), contentView, true)) {
            SpringEffectHelper.setSpringEffect(getContext(), contentView, true);  //若开发者没有打开默认的带阻尼的滑动效果，则手动打开
        }
    }

    //处理阻尼滑动
    private void applyDamping(float diff) {
        if (diff == 0) {
            return;
        }
        // Damping grows with the current offset relative to the edge limit: 4*(offset/limit)^2 +
        // 2. Example: diff 30 at offset 0 gives damping 2 and a step of 15, so the offset becomes
        // -15. At a full-limit offset the finger moves the child a sixth as far. The int cast
        // drops diffs smaller than the damping.
        float maxScrollDistance;
        if (getOrientation() == VERTICAL) {
            maxScrollDistance = diff > 0 ? bottomDistance : topDistance;
        } else {
            maxScrollDistance = diff > 0 ? rightDistance : leftDistance;
        }
        // A disabled edge has limit 0, which would divide by zero in the ratio, so movement toward
        // it is dropped.
        if (maxScrollDistance == 0) {
            return;
        }
        float damping = 4f * (float) Math.pow((double) (moveDistance / maxScrollDistance), 2d) + 2f;
        diff = (int) (diff / damping);
        Logger.verbose(debugTag, "distance = " + diff + ", mMoveDistance = " + moveDistance + " , damping = " + damping);
        // The callback check sees the proposed offset even if translateContent then refuses it for
        // exceeding the limit.
        checkDragCall(moveDistance + (-1f * diff));
        translateContent(moveDistance + (-1f * diff));
    }

    //处理惯性滑动
    private void fling(float velocityX, float velocityY) {
        // Starts a fling from 0 with an unbounded range on the layout's axis only; computeScroll
        // compares successive positions to detect when the child can scroll no further.
        if (getOrientation() == VERTICAL) {
            lastY = 0;
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else {
            lastX = 0;
            scroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
        invalidate();
    }

    /**
     * Hands the scroller's current velocity, scaled by velocityMultiplier and negated, to a spring
     * on the layout's axis; offset is only logged, and the trailing computeScrollOffset steps the
     * scroller once right away.
     */
    private void springBack(int orientation, float offset) {
        Logger.verbose(TAG, "doSpringBack orientation=" + orientation + " , offset = " + offset);
        if (this.getOrientation() == VERTICAL) {
            int velocity = (int) (scroller.getCurrVelocityY() * velocityMultiplier);
            Logger.verbose(TAG, "doSpringBack velocity=" + velocity);
            if (orientation == ORIENTATION_DOWN || orientation == ORIENTATION_UP) {
                scroller.springBackY(0, 0, -velocity);
            }
        } else if (getOrientation() == HORIZONTAL) {
            int velocity = (int) (scroller.getCurrVelocityX() * velocityMultiplier);
            Logger.verbose(TAG, "doSpringBack velocity=" + velocity);
            if (orientation == ORIENTATION_RIGHT || orientation == ORIENTATION_LEFT) {
                scroller.springBackX(0, 0, -velocity);
            }
        }

        postInvalidateOnAnimation();
        scroller.computeScrollOffset();
    }

    /**
     * Switches computeScroll into overscroll mode, where scroller positions become the offset,
     * then turns the running fling into a spring.
     */
    private void overScroll(int orientation, int offset) {
        Logger.verbose(TAG, "overScroll, orientation = " + orientation + ", offset = " + offset);
        overScrolling = true;
        springBack(orientation, offset);
    }

    /**
     * 在这里消费在NestedDragLayout上的滑动
     */
    private void consumeScroll(int dx, int dy, int[] consumed) {
        // Runs before the child scrolls. While the child is offset and the finger moves back
        // toward rest, the layout takes the movement first. If the move fits inside the offset,
        // all of it is consumed and the offset shrinks. If it overshoots, only the offset's size
        // is consumed and the offset snaps to 0. Example: offset 40 and dy 100 give consumed[1] +=
        // 40 and offset 0, leaving 60 for the child.
        if (this.getOrientation() == VERTICAL) {
            if (dy > 0 && moveDistance > 0) {        //移动时上拉
                if (dy > moveDistance) {
                    consumed[1] = (int) (consumed[1] + moveDistance);
                } else {
                    consumed[1] += dy;                    //使得子view不再发生滑动，同时NestedDragLayout进行滑动
                    translateContent(moveDistance + (-1f * dy));
                    return;
                }
            } else if (dy < 0 && moveDistance < 0) { //移动时下拉
                if (dy < moveDistance) {
                    consumed[1] = (int) (consumed[1] + moveDistance);
                } else {
                    consumed[1] += dy;                    //使得子view不再发生滑动，同时NestedDragLayout进行滑动
                    translateContent(moveDistance + (-1f * dy));
                    return;
                }
            } else {
                return;                                    //滑动事件交给子mContentView消费
            }
        } else {
            if (dx > 0 && moveDistance > 0) {
                if (dx > moveDistance) {
                    consumed[0] = (int) (consumed[0] + moveDistance);
                } else {
                    consumed[0] += dx;                    //使得子view不再发生滑动，同时NestedDragLayout进行滑动
                    translateContent(moveDistance + (-1f * dx));
                    return;
                }
            } else if (dx < 0 && moveDistance < 0) {
                if (dx < moveDistance) {
                    consumed[0] = (int) (consumed[0] + moveDistance);
                } else {
                    consumed[0] += dx;                    //使得子view不再发生滑动，同时NestedDragLayout进行滑动
                    translateContent(moveDistance + (-1f * dx));
                    return;
                }
            } else {
                return;                                    //滑动事件交给子mContentView消费
            }
        }
        //处理完消费的距离后，若还有需要滑动的距离moveDistance，但是mMoveDistance已经为0，NestedScrollLayout就会自己做出相应的消费
        translateContent(0);
    }


    /**
     * handle the first move of a touch
     */
    private void finishTouch() {
        stopScroller();                           //若此时NestedScrollLayout正在惯性滑动或者回弹滑动，则中止这些进程
        // Clearing this makes finishTouch run only on the first move of a gesture.
        touching = false;
    }

    //检查是否需要触发接口并分发
    private void checkDragCall(float distance) {
        // Fires once the proposed offset reaches dragCallDistance in magnitude, only with default
        // status and only in the direction dragCallMode names. Example: with the default 600 and
        // TO_REFRESH, a vertical pull to 600 fires, while -600 does not.
        if (null == dragCallback) {
            return;
        }
        // Regardless of orientation, a disabled left or top edge blocks positive offsets and a
        // disabled right or bottom edge blocks negative ones, matching translateContent.
        if (!leftEnabled || !topEnabled) {
            if (distance > 0) {
                return;
            }
        }
        if (!rightEnabled || !bottomEnabled) {
            if (distance < 0) {
                return;
            }
        }
        if (Status.isDefaultStatus(status) && Math.abs(distance) >= dragCallDistance) {
            Logger.verbose(TAG, "drag distance : " + distance);
            if (getOrientation() == VERTICAL) {
                if ((distance > 0 && dragCallMode == TO_REFRESH) ||
                        (distance < 0 && dragCallMode == TO_LOAD)) {   //根据拖拽的方向进行确认是否要允许分发
                    triggerDragCall();
                }
            } else {
                if ((distance > 0 && dragCallMode == TO_RIGHT) ||
                        (distance < 0 && dragCallMode == TO_LEFT)) {   //根据拖拽的方向进行确认是否要允许分发
                    triggerDragCall();
                }
            }
        }
    }


    private void initScroller() {
        // Creates the scroller on the first call and keeps it afterwards.
        if (scroller != null) {
            return;
        }
        scroller = (contentView instanceof RecyclerView) ? new EdgeSpring(getContext()) : new EdgeSpring(getContext());
    }

    private void moveContent(float distance) {
        // A zero position leaves the current offset untouched.
        if (distance == 0) {
            return;
        }
        translateContent(distance);
    }

    private void stopScroller() {
        // Does nothing when the scroller is missing or already finished.
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();         //将状态恢复到没有fling也没有springBack
        }
    }

    /**
     * A proposed offset is dropped rather than clamped when it points at a disabled edge or
     * exceeds the larger limit on the axis. Example: with vertical limits of 300, 300 is applied
     * and 301 keeps the old offset.
     */
    private void translateContent(float distance) {
        Logger.verbose(debugTag, "transContent : distance = " + distance);

        if ((!leftEnabled || !topEnabled) && distance > 0) {
            return;
        }
        if ((!rightEnabled || !bottomEnabled) && distance < 0) {
            return;
        }
        if (getOrientation() == VERTICAL) {
            if (Math.abs(distance) > Math.max(topDistance, bottomDistance)) {
                return;
            }
        } else if (Math.abs(distance) > Math.max(rightDistance, leftDistance)) {
            return;
        }

        moveDistance = distance;
        if (null != contentView) {
            if (getOrientation() == VERTICAL) {
                contentView.setTranslationY(moveDistance);
            } else {
                contentView.setTranslationX(moveDistance);
            }
        }
    }

    //触发接口后设置到相关的状态中
    private void triggerDragCall() {
        // Moving status off default is what keeps checkDragCall from firing again during the same
        // pull.
        if (dragCallback != null) {
            dragCallback.onDragCall();
            Logger.verbose(TAG, "doDragCall : STATUS_SWIPING_TO_LOAD_MORE");
            setStatus(Status.STATUS_SWIPING_TO_LOAD_MORE);
        }
    }

    private void updateMaxDistance() {
        if (getOrientation() == VERTICAL) {
            maxDistance = Math.max(topDistance, bottomDistance);
        } else {
            maxDistance = Math.max(rightDistance, leftDistance);
        }
        Logger.verbose(TAG, "mMaxDistance=" + maxDistance);
    }

    private void setStatus(int status) {
        Logger.verbose(TAG, "setStatus from:" + this.status + " to:" + status);
        this.status = status;
        Status.printStatus(status);
    }

    @Override
    public void computeScroll() {
        // Outside overscroll mode, position changes become per-frame deltas. Once a delta heads
        // toward an edge the child cannot scroll past, with the offset not on the opposite side,
        // the fling becomes an overscroll spring. In overscroll mode the position itself is the
        // offset. When the scroller stops, status returns to default and overscroll mode ends.
        if (scroller != null && !scroller.isFinished() && scroller.computeScrollOffset()) {

            if (getOrientation() == VERTICAL) {
                int currY = scroller.getCurrY();
                int dy = currY - lastY;
                lastY = currY;
                if (!overScrolling && dy < 0 && moveDistance >= 0 && !ScrollUtils.canScrollUp(contentView)) {
                    Logger.verbose(TAG, "ORIENTATION_DOWN overScroll");
                    overScroll(ORIENTATION_DOWN, dy);
                } else if (!overScrolling && dy > 0 && moveDistance <= 0 && !ScrollUtils.canScrollDown(contentView)) {
                    Logger.verbose(TAG, "ORIENTATION_UP overScroll");
                    overScroll(ORIENTATION_UP, dy);
                } else if (overScrolling) {
                    Logger.verbose(debugTag, "currY=" + currY);
                    moveContent(currY);       //重点，过度滑动状态下控制mContentView滑动
                }
            } else {
                int currX = scroller.getCurrX();
                int dx = currX - lastX;
                lastX = currX;
                if (!overScrolling && dx < 0 && moveDistance >= 0 && !ScrollUtils.canScrollLeft(contentView)) {
                    Logger.verbose(TAG, "ORIENTATION_RIGHT overScroll");
                    overScroll(ORIENTATION_RIGHT, dx);
                } else if (!overScrolling && dx > 0 && moveDistance <= 0 && !ScrollUtils.canScrollRight(contentView)) {
                    Logger.verbose(TAG, "ORIENTATION_LEFT overScroll");
                    overScroll(ORIENTATION_LEFT, dx);
                } else if (overScrolling) {
                    Logger.verbose(debugTag, "currX=" + currX);
                    moveContent(currX);
                }
            }


            // Keeps frames coming until the scroller finishes.
            invalidate();
        } else {
            if (!Status.isDefaultStatus(status)) {
                setStatus(Status.STATUS_DEFAULT);
            }
            Logger.verbose(TAG, "computeScroll finish!");
            overScrolling = false;
        }
    }


    /**
     * Tracks the gesture before normal dispatch. Down records the origin, the first move stops any
     * animation, and the early moves may claim the gesture from the parent when it runs along the
     * layout's axis.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                moveCount = 0;
                moveStarted = false;
                downX = ev.getRawX();
                downY = ev.getRawY();
                // A leftover status is reset only when the child sits at rest, so a pull that
                // fired the callback stays blocked until the offset returns to 0 or the scroller
                // finishes.
                if (moveDistance == 0 && !Status.isDefaultStatus(status)) {
                    setStatus(Status.STATUS_DEFAULT);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    finishTouch();
                }
                float x = ev.getRawX() - downX;
                float y = ev.getRawY() - downY;
                if (!moveStarted && disallowInterceptEnabled) {
                    ViewParent parent = getParent();
                    if (getOrientation() == HORIZONTAL) {
                        // Ties where |x| equals |y| count as horizontal, so a horizontal layout
                        // claims them and a vertical one releases them.
                        if (Math.abs(x) >= Math.abs(y)) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        } else {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                    } else {
                        if (Math.abs(x) < Math.abs(y)) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        } else {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                moveCount++;
                if (moveCount > 2) {
                    moveStarted = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases any claim made on the parent during the moves.
                if (disallowInterceptEnabled) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Aborts any running fling or spring when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroller();
    }

    /**
     * Edge limits come from ScrollUtils per enabled flag, so an edge already switched off keeps
     * limit 0.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findContentView();
        initScroller();
        int verticalDistance = ScrollUtils.getMaxVerticalDistance(getContext());
        int horizontalDistance = ScrollUtils.getMaxHorizontalDistance(getContext());
        topDistance = topEnabled ? verticalDistance : 0;
        bottomDistance = bottomEnabled ? verticalDistance : 0;
        rightDistance = rightEnabled ? horizontalDistance : 0;
        leftDistance = leftEnabled ? horizontalDistance : 0;
        updateMaxDistance();
    }

    /**
     * Places only the first child, at padding plus its margins with its measured size. The cast
     * needs margin-capable params, which LinearLayout's own LayoutParams are.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        contentView.layout(getPaddingLeft() + lp.leftMargin, getPaddingTop() + lp.topMargin, getPaddingLeft()
                + lp.leftMargin + contentView.getMeasuredWidth(), getPaddingTop() + lp.topMargin
                + contentView.getMeasuredHeight()); // 布局contentView
    }

    /**
     * Each child is measured against the full spec with no space counted as used, giving the sizes
     * onLayout reads.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    /**
     * On API 21+ defers to the framework; below that it reports the fling consumed.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY,
                                 boolean consumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.onNestedFling(target, velocityX, velocityY, consumed);
        }
        return true;
    }

    /**
     * With the child at rest, some flings are left to the child: vertically, a disabled top blocks
     * negative and a disabled bottom positive velocity; horizontally, a disabled right blocks
     * negative and a disabled left positive. Otherwise the layout starts its own fling and claims
     * it only when moving back toward rest, e.g. velocityY 2000 with offset 50.
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.verbose(TAG, "onNestedPreFling, velocityX = " + velocityX + ", velocityY = " + velocityY + ", moveDistance = " + moveDistance);
            if (moveDistance == 0) {
                if (getOrientation() == VERTICAL) {          //竖轴滑动
                    if ((!topEnabled && velocityY < 0) || (!bottomEnabled && velocityY > 0)) {
                        return false;
                    }
                } else {
                    if ((!rightEnabled && velocityX < 0) || (!leftEnabled && velocityX > 0)) {
                        return false;
                    }
                }
            }
            fling(velocityX, velocityY);
            if (getOrientation() == VERTICAL) {
                if ((velocityY > 0 && moveDistance > 0) || (velocityY < 0 && moveDistance < 0)) {
                    return true;
                }
            } else {
                if ((velocityX > 0 && moveDistance > 0) || (velocityX < 0 && moveDistance < 0)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Lets consumeScroll take back an existing offset before the child scrolls.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            consumeScroll(dx, dy, consumed);
        }
    }

    /**
     * Only the distance the child left unconsumed on the layout's axis is damped into offset, so
     * the offset grows only once the child is at its edge.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.verbose(debugTag, "onNestedScroll, dyConsumed = " + dyConsumed + ", dyUnconsumed = " + dyUnconsumed);
            float velocity = getOrientation() == VERTICAL ? (float) dyUnconsumed : dxUnconsumed;
            applyDamping(velocity);
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nestedScrollHelper.onNestedScrollAccepted(child, target, nestedScrollAxes);
        }
    }

    /**
     * Accepts nested scrolls only on API 21+ and only when they include this layout's axis.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.getOrientation() == VERTICAL) {
                return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
            } else {
                return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_HORIZONTAL) != 0;
            }
        }
        return false;

    }


    /**
     * A nonzero offset is handed, truncated to int, to the scroller's spring-back. Overscroll mode
     * makes computeScroll apply the spring positions as the offset.
     */
    @Override
    public void onStopNestedScroll(View target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.verbose(TAG, "onStopNestedScroll, mMoveDistance = " + moveDistance);
            if (moveDistance != 0) {
                overScrolling = true;
                if (getOrientation() == VERTICAL) {
                    scroller.springBackY((int) moveDistance, 0, 0);
                } else {
                    scroller.springBackX((int) moveDistance, 0, 0);
                }
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Like the other three edge setters, updates flag and limit together and refreshes
     * maxDistance; an offset already applied is left as is.
     */
    public void setBottomOverScrollEnable(boolean enable) {
        bottomDistance = enable ? ScrollUtils.getMaxVerticalDistance(getContext()) : 0;
        bottomEnabled = enable;
        updateMaxDistance();
    }

    public void setDisallowInterceptEnable(boolean enable) {
        Logger.verbose(TAG, "setDisalowInterceptEnable, enable = " + enable);
        disallowInterceptEnabled = enable;
    }

    /**
     * Compared with the absolute offset and not validated, so 0 or a negative value fires on the
     * first damped move in the enabled direction.
     */
    public void setDragCallDistance(float distance) {
        dragCallDistance = distance;
    }

    //设置滑动边界时触发的接口
    public void setDragCallMode(int mode) {
        // Values outside 1 to 4 are ignored and the previous mode stays.
        if (mode >= TO_REFRESH && mode <= TO_LEFT) {
            dragCallMode = mode;
        }
    }

    public void setLeftOverScrollEnable(boolean enable) {
        leftDistance = enable ? ScrollUtils.getMaxHorizontalDistance(getContext()) : 0;
        leftEnabled = enable;
        updateMaxDistance();
    }


    public void setRightOverScrollEnable(boolean enable) {
        rightDistance = enable ? ScrollUtils.getMaxHorizontalDistance(getContext()) : 0;
        rightEnabled = enable;
        updateMaxDistance();
    }

    public void setTopOverScrollEnable(boolean enable) {
        topDistance = enable ? ScrollUtils.getMaxVerticalDistance(getContext()) : 0;
        topEnabled = enable;
        updateMaxDistance();
    }

    public void setTouchEnable(boolean enable) {
        touchEnabled = enable;
    }

    /**
     * Set the multiplier of velocity passing to spring effect.
     *
     * @param velocityMultiplier Indicates the scalar to apply velocity.
     */
    public void setVelocityMultiplier(float velocityMultiplier) {
        this.velocityMultiplier = velocityMultiplier;
    }

    /**
     * Invoked from checkDragCall at most once per pull, until status returns to default.
     */
    public interface DragCallback {
        void onDragCall();
    }

    /**
     * Refresh codes are negative and load-more codes positive around STATUS_DEFAULT 0;
     * getStatusName maps any other number to an illegal marker for logging.
     */
    private static final class Status {

        private static final int STATUS_REFRESH_RETURNING = -4;
        private static final int STATUS_REFRESHING = -3;
        private static final int STATUS_RELEASE_TO_REFRESH = -2;
        private static final int STATUS_SWIPING_TO_REFRESH = -1;

        //初始状态
        private static final int STATUS_DEFAULT = 0;

        private static final int STATUS_SWIPING_TO_LOAD_MORE = 1;
        private static final int STATUS_RELEASE_TO_LOAD_MORE = 2;
        private static final int STATUS_LOADING_MORE = 3;
        private static final int STATUS_LOAD_MORE_RETURNING = 4;

        private static boolean isDefaultStatus(int status) {
            return STATUS_DEFAULT == status;
        }

        private static String getStatusName(int status) {
            switch (status) {
                case STATUS_REFRESH_RETURNING:
                    return "status_refresh_returning";
                case STATUS_REFRESHING:
                    return "status_refreshing";
                case STATUS_RELEASE_TO_REFRESH:
                    return "status_release_to_refresh";
                case STATUS_SWIPING_TO_REFRESH:
                    return "status_swiping_to_refresh";
                case STATUS_DEFAULT:
                    return "status_default";
                case STATUS_SWIPING_TO_LOAD_MORE:
                    return "status_swiping_to_load_more";
                case STATUS_RELEASE_TO_LOAD_MORE:
                    return "status_release_to_load_more";
                case STATUS_LOADING_MORE:
                    return "status_loading_more";
                case STATUS_LOAD_MORE_RETURNING:
                    return "status_load_more_returning";

                default:
                    return "status_illegal!";
            }
        }

        private static void printStatus(int status) {
            Logger.info("STATUS", "printStatus:" + getStatusName(status));
        }
    }

}
