/*
 * Lays out child views on a fixed-column grid in which each child's MiniGrid.LayoutParams holds a
 * cell (cellX, cellY) whose linear index is cellX + cellY * maxColumns. Adding, removing and
 * moving go through addCellView, removeCellView and placeCell, which rewrite cells and then shift
 * or swap neighbours, either directly or through animateChildToCell. onMeasure turns the item
 * size, gaps and offsets into pixel positions stored in each LayoutParams, and onLayout only
 * places children at those stored positions. While a move animates, its LayoutParams is locked, so
 * measuring leaves the animated position alone and the animator writes positions itself.
 * maxColumns must be set to a positive value before any child is added or measured, since it is a
 * divisor throughout.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutIcon;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.HashMap;

public class MiniGrid extends ViewGroup implements View.OnLongClickListener,
        ViewGroup.OnHierarchyChangeListener, CellLayout {
    private static final String TAG = "minilauncher2.MiniGrid";
    /**
     * Tag value stored under R.id.drag_icon_key to mark the invisible placeholder that
     * removeViewInLayout creates; addCellView recognises the placeholder by this value.
     */
    private static final String TAG_ICONDRAG = "drag_icon";
    private boolean enabled = true;
    /**
     * When set, an exactly sized grid shrinks items below their default width so that one row fits
     * the content width.
     */
    private boolean autoSize = false;
    /**
     * Spreads the children over the whole content width with equal side margins; the constructor
     * clears it unless singleRow is set.
     */
    private boolean centerContent = false;
    /**
     * animateSwap enables animated shifting at all, while animating gates it per phase: clearCells
     * sets it, refreshCells clears it, and shiftChildren animates only when both are true.
     */
    private boolean animateSwap = false;

    protected boolean singleRow = false;
    protected int itemWidth = 0;
    protected int itemHeight = 0;
    protected int maxColumns = 0;
    protected int maxRows = 0;
    /**
     * Upper bound on the number of children; addChildToCell refuses further children once it is
     * reached.
     */
    protected int maxItemCounts = 0;
    /**
     * Grid-wide spacing in pixels, recomputed by onMeasure in exact mode and passed into each
     * child's computePosition.
     */
    private int leftOffset = 0;
    private int widthGap = 0;
    private int heightGap = 0;
    private int topOffset = 0;
    protected float scale = 0f;

    private boolean animating = false;
    private int swapAnimDuration = 250;
    protected boolean animateEnabled = false;
    /**
     * Recorded by onMeasure so that setupLp can skip the exact-mode spacing rules while the grid
     * wraps its content.
     */
    private boolean atMostMode = false;

    private Launcher launcher;

    /**
     * At most one position animator per child, keyed by its LayoutParams, so a new move can cancel
     * the one already running.
     */
    private HashMap<LayoutParams, Animator> runningAnimators =
            new HashMap<LayoutParams, Animator>();
    private Rect tempRect = new Rect();

    protected int defaultItemWidth;
    protected int defaultItemHeight;

    /**
     * The latest placeholder made by removeViewInLayout, or a child added with the drag-icon tag.
     */
    protected ItemIcon dragRemoveItem;

    /**
     * Pointers currently down as counted by dispatchTouchEvent; reset on the first down and on up
     * or cancel.
     */
    private int pointerCount = 0;
    private static final int MAX_POINTER_COUNT = 2;

    /**
     * Holds a child's cell, its previous cell and the pixel position derived from them; width and
     * height are overwritten by computePosition, so sizes from XML or the constructor do not
     * survive a measure pass.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        @ViewDebug.ExportedProperty
        public int cellX;
        @ViewDebug.ExportedProperty
        public int cellY;
        public int oldCellX;
        public int oldCellY;

        @ViewDebug.ExportedProperty
        public int posX;
        @ViewDebug.ExportedProperty
        public int posY;

        /**
         * Set while animateChildToCell drives posX and posY, so computePosition leaves position
         * and size unchanged.
         */
        public boolean locked = false;
        public boolean positionChanged = false;

        /**
         * True until the first computePosition call, which copies the starting cell into oldCellX
         * and oldCellY.
         */
        private boolean initialized = true;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int cellX, int cellY) {
            // Both sizes start as MATCH_PARENT (-1) and are replaced by the cell size on the first
            // unlocked computePosition.
            super(-1, -1);
            this.cellX = cellX;
            this.cellY = cellY;
        }

        public int getPosX() {
            return posX;
        }

        public int getPosY() {
            return posY;
        }

        /**
         * Converts the cell into pixels, each column advancing by the cell width plus the width
         * gap. Example: paddingLeft 10, left offset 20, cellX 2, cell width 60 and gap 40 give
         * posX = 10 + 20 + 2 * 100 + leftMargin = 230 + leftMargin.
         */
        public void computePosition(int paddingLeft, int paddingTop,
                int cellwidth, int cellheight,
                int mLeftOffset, int mWidthGap, int mHeightGap, int mTopOffset) {
            if (locked == false) {
                // The height adds topMargin and subtracts bottomMargin, while the width subtracts
                // both side margins.
                height = cellheight + topMargin - bottomMargin;
                width = cellwidth - leftMargin - rightMargin;
                posX = paddingLeft + mLeftOffset + cellX *
                        (cellwidth + mWidthGap) + leftMargin;
                posY = paddingTop + cellY * (cellheight + mHeightGap) +
                        topMargin + mTopOffset;
                if (initialized) {
                    initialized = false;
                    oldCellX = cellX;
                    oldCellY = cellY;
                }
            }
        }

        @Override
        public String toString() {
            return "cell(" + cellX + ", " + cellY + "), oldCell("
                    + oldCellX + ", " + oldCellY + ")," + " postion(" + posX
                    + ", " + posY + ")," + " width = " + width + ", height = "
                    + height + ", positionChanged : " + positionChanged
                    + ", isLocked : " + locked;
        }
    }

    public MiniGrid(Context context) {
        this(context, null);
    }

    public MiniGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the grid's styleable attributes by index, scales each dimension with dpToPxScaled, and
     * derives the starting item size and gaps from them.
     */
    public MiniGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Keeps all pointers of a gesture on one child target instead of splitting them among
        // children.
        setMotionEventSplittingEnabled(false);
        // Registers itself so every added child gets haptic feedback turned off in
        // onChildViewAdded.
        setOnHierarchyChangeListener(this);

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.MiniGrid, defStyleAttr, 0);

        autoSize = array.getBoolean(2, false);
        centerContent = array.getBoolean(1, false);
        singleRow = array.getBoolean(8, false);
        animateSwap = array.getBoolean(0, false);

        defaultItemWidth = SmartMultWindowUtils.dpToPxScaled(context,
                array.getDimensionPixelSize(5, 0));
        defaultItemHeight = SmartMultWindowUtils.dpToPxScaled(context,
                array.getDimensionPixelSize(4, 0));
        itemWidth = defaultItemWidth;

        itemHeight = defaultItemHeight;
        widthGap = SmartMultWindowUtils.dpToPxScaled(context,
                array.getDimensionPixelSize(3, 0));
        heightGap = SmartMultWindowUtils.dpToPxScaled(context,
                array.getDimensionPixelSize(10, 0));
        topOffset = SmartMultWindowUtils.dpToPxScaled(context,
                array.getDimensionPixelSize(9, 0));
        // When the virtual key mask is supported and the secure setting navigation_gesture_on
        // reads 0 (a missing setting also reads 0), the row gap comes from the navigation
        // dimension instead of the attribute.
        if (MultiWindowConfig.getInstance().isVirtualKeyMaskSupported()) {
            int navigationMode = Settings.Secure.getInt(
                    context.getContentResolver(),"navigation_gesture_on", 0);
            if (navigationMode == 0) {
                heightGap = SmartMultWindowUtils.dpToPxScaled(context,
                        getResources().getDimensionPixelSize(
                                R.dimen.workspace_height_gap_has_navigation));
            }
        }

        // The TypedArray goes back to its pool here, so no attribute may be read after this line.
        array.recycle();

        // centering only applies to a single row
        if (!singleRow) {
            centerContent = false;
        }

        // Animated shifting starts enabled exactly when the swap-animation attribute is set.
        animating = animateSwap;
        scale = SmartMultiWindowLauncher.getDensityScale();
    }

    /**
     * Counts every child, including an invisible drag placeholder.
     */
    @Override
    public int getCellCount() {
        return getChildCount();
    }

    /**
     * Returns the row limit set through setMaxMaxRows, not the number of rows currently filled.
     */
    @Override
    public int getCellCountY() {
        return maxRows;
    }

    /**
     * Exchanges the cells of the children found at cell indices index and nextIndex. The first
     * child takes the neighbour's cell at once; the neighbour either animates into the first
     * child's old cell after animDelay milliseconds or is moved there directly. When either index
     * has no child it only logs.
     */
    private void swapChildren(int index, int nextIndex, boolean isAnim,
            int animDelay) {
        View swapChild = getCellAt(index);
        View nextChild = getCellAt(nextIndex);

        if (swapChild == null || nextChild == null) {
            LogUtils.logError(TAG,
                    " swapChild = " + swapChild + " nextChild = " + nextChild);
            return;
        }
        LayoutParams swapLp = (LayoutParams) swapChild.getLayoutParams();
        LayoutParams nextLp = (LayoutParams) nextChild.getLayoutParams();
        // Both old cells are saved before any cell is overwritten, because each new cell is read
        // from the other child's saved value.
        swapLp.oldCellX = swapLp.cellX;
        swapLp.oldCellY = swapLp.cellY;
        nextLp.oldCellX = nextLp.cellX;
        nextLp.oldCellY = nextLp.cellY;
        nextLp.positionChanged = true;
        swapLp.cellX = nextLp.oldCellX;
        swapLp.cellY = nextLp.oldCellY;
        swapLp.positionChanged = true;
        if (isAnim) {
            animateChildToCell(nextChild, swapLp.oldCellX, swapLp.oldCellY,
                    animDelay);
        } else {
            nextLp.cellX = swapLp.oldCellX;
            nextLp.cellY = swapLp.oldCellY;
            nextLp.positionChanged = true;
            nextChild.requestLayout();
        }
    }

    /**
     * Renumbers children after an insert (type 0) or delete (type 1) at fromIndex: every other
     * child at or after fromIndex moves one cell forward or back, while skip is pinned to
     * fromIndex. Any other type maps affected children to -1 and leaves them untouched. Example
     * with maxColumns 4 and an insert at 3: a child at index 5, cell (1, 1), becomes 6, cell (2,
     * 1).
     */
    private void shiftChildren(View skip, int fromIndex, int type) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View nextChild = super.getChildAt(i);
            LayoutParams lp = (LayoutParams) nextChild.getLayoutParams();
            // Index from the child's current cell, not from its position in the child list.
            int nextIndex = lp.cellX + lp.cellY * maxColumns;
            boolean hasChanged = false;

            if (nextChild == skip) {
                nextIndex = fromIndex;
            } else if (nextIndex >= fromIndex) {
                if (type == 0) { // insert
                    nextIndex = nextIndex + 1;
                } else if (type == 1) { // delete
                    nextIndex = nextIndex - 1;
                } else {
                    nextIndex = -1;
                }

                if (nextIndex != -1) {
                    hasChanged = true;
                    lp.oldCellX = lp.cellX;
                    lp.oldCellY = lp.cellY;
                    lp.positionChanged = true;
                }
            }

            // The pinned child is repositioned only while visible, so an invisible drag
            // placeholder keeps the cell it was given.
            if ((nextIndex != -1)
                    && (nextChild != skip || nextChild.getVisibility() == VISIBLE)) {
                // Unchanged children are still reassigned when content is centred, which for the
                // pinned child means being set or animated to fromIndex.
                if (centerContent || hasChanged) {
                    // Without both flags the cell is written directly and takes effect on the next
                    // measure pass.
                    if (animateSwap && animating) {
                        animateChildToCell(nextChild, nextIndex
                                % maxColumns, nextIndex / maxColumns, 0);
                    } else {
                        lp.cellX = nextIndex % maxColumns;
                        lp.cellY = nextIndex / maxColumns;
                    }
                }
            }
        }
    }

    /**
     * Turns haptic feedback off for every child as it is attached.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        child.setHapticFeedbackEnabled(false);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }

    /**
     * Returns the linear index cellX + maxColumns * cellY, or -1 when the child is null, lacks
     * MiniGrid.LayoutParams, or has a parent other than the given non-null parent; a null parent
     * skips the parent check.
     */
    public int indexOfCell(View child, ViewParent parent) {
        int index = -1;
        if (null != child) {
            ViewParent nextChild = child.getParent();
            LayoutParams lp = null;
            ViewGroup.LayoutParams p = child.getLayoutParams();
            int cellIndex = -1;
            if (p instanceof LayoutParams) {
                lp = (LayoutParams) p;
                cellIndex = lp.cellX + maxColumns * lp.cellY;
            }
            if (null == parent || nextChild == parent) {
                index = cellIndex;
            }
        }
        return index;
    }

    /**
     * Finds a child by cell index with a linear scan over all children, returning null when none
     * matches; an index of -1 is logged with a stack trace and returns null at once.
     */
    @Override
    public View getCellAt(int index) {
        View child = null;
        if (index == -1) {
            LogUtils.logErrorWithThrowable(TAG,
                    "MiniGrid, getIndexedChildAt err, input index is -1",
                    new Throwable());
            return child;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View nextChild = super.getChildAt(i);
            int childIndex = getCellIndex(nextChild);
            // A child without MiniGrid.LayoutParams is logged, but the scan goes on.
            if (childIndex == -1) {
                LogUtils.logError(TAG, "MiniGrid, getIndexedChildAt"
                        + " err, get index is " + childIndex
                        + ", input index is " + index);
            }
            if (childIndex == index) {
                child = nextChild;
                break;
            }
        }
        return child;
    }

    public int getCellIndex(View child) {
        return indexOfCell(child, null);
    }

    /**
     * Looks up by position in the child list, which can differ from the cell index, since swaps
     * change cells without reordering children.
     */
    @Override
    public View getCellView(int index) {
        return getChildAt(index);
    }

    /**
     * Only enables animated shifting; no child is removed.
     */
    @Override
    public void clearCells() {
        animating = true;
    }

    /**
     * Moves the child at cell from to cell to by swapping it with each neighbour in turn, so the
     * children in between step one cell toward from. Example: from 2 to 5 swaps 2 and 3, then 3
     * and 4, then 4 and 5, with delays of 0, 15 and 30 ms, finding the moved child again at the
     * next index after each swap. Equal indices do nothing.
     */
    @Override
    public void placeCell(int from, int to, boolean isAnim) {
        if (from < to) {
            int animOrder = 0;
            for (int i = from; i < to; i++) {
                swapChildren(i, i + 1, isAnim, animOrder * 15);
                animOrder++;
            }
        } else if (from > to) {
            int animOrder = 0;
            for (int i = from; i > to; i--) {
                swapChildren(i, i - 1, isAnim, animOrder * 15);
                animOrder++;
            }
        }
    }

    /**
     * Inserts child at a linear index; an index below 0 or past the child count appends instead.
     * Example with maxColumns 4: index 6 becomes cell (2, 1).
     */
    @Override
    public void addCellView(View child, int index) {
        if (null == child) {
            LogUtils.logError(TAG,
                    "addInGrid add child failed, reason : child is null");
            return;
        }

        if (index < 0 || index > getChildCount()) {
            index = getChildCount();
        }

        // A child carrying the placeholder tag becomes the current dragRemoveItem.
        if (TAG_ICONDRAG.equals(child.getTag(R.id.drag_icon_key))) {
            dragRemoveItem = (ItemIcon) child;
        }

        addChildToCell(child, index % maxColumns, index / maxColumns);
    }

    /**
     * This method is used to add the given View into the given cell position.
     *
     * @param child child
     * @param cellX cellX
     * @param cellY cellY
     */
    public void addChildToCell(View child, int cellX, int cellY) {
        if (null == child) {
            return;
        }
        // Insertion is refused once the child count reaches maxItemCounts, so a grid whose
        // maxItemCounts was never set accepts no children.
        if (getChildCount() >= maxItemCounts) {
            LogUtils.logWarn(
                    TAG,
                    "addInGrid add child failed, reason : has reached max counts");
            return;
        }

        // A single-row grid only accepts row 0.
        if (singleRow && cellY != 0) {
            LogUtils.logError(TAG,
                    "addInGrid add child failed, reason : single row"
                            + " is true, but cellY != 0");
            return;
        }

        LayoutParams lp = null;
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // Existing MiniGrid.LayoutParams are reused so their margins survive; params of any other
        // type are replaced by fresh ones.
        if (null == p || !(p instanceof LayoutParams)) {
            lp = new LayoutParams(cellX, cellY);
        } else {
            lp = (LayoutParams) p;
            lp.cellX = cellX;
            lp.cellY = cellY;
        }

        lp.positionChanged = true;
        addChildWithParams(child, lp);
    }

    /**
     * This method is used to animate the given View into the given cell
     * position.
     *
     * @param child child
     * @param cellX cellX
     * @param cellY cellY
     * @param animDelay animDelay
     */
    public void animateChildToCell(final View child,
            int cellX, int cellY, int animDelay) {
        // Returns without effect unless child is attached to this grid.
        int index = indexOfChild(child);
        if (child == null || index == -1) {
            return;
        }
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        LogUtils.logDebug(TAG, "animChildToCell, index is "
                + (lp.cellX + maxColumns * lp.cellY)
                + ", cell is (" + lp.cellX + ", " + lp.cellY + ")"
                + ", toCell is (" + cellX + ", " + cellY + ")");
        // A move already in progress is cancelled first, so its listener neither unlocks nor
        // repositions the child once this move takes over.
        if (runningAnimators.containsKey(lp)) {
            runningAnimators.get(lp).cancel();
            runningAnimators.remove(lp);
        }

        // The start is wherever the child is drawn now, which in the middle of a move is an
        // interpolated position.
        final int startX = lp.posX;
        final int startY = lp.posY;
        lp.cellX = cellX;
        lp.cellY = cellY;
        // setupLp only writes a position while unlocked, so the lock is lifted to compute the
        // target and set again so onMeasure cannot overwrite the animated position; posX and posY
        // are then restored to the start.
        lp.locked = false;
        setupLp(lp);
        lp.locked = true;
        final int endX = lp.posX;
        final int endY = lp.posY;
        lp.posX = startX;
        lp.posY = startY;

        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        runningAnimators.put(lp, a);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = ((Float) animation.getAnimatedValue()).floatValue();
                // Linear interpolation: at x = 0.25, startX 0 and endX 200 give posX 50; the int
                // cast truncates toward zero.
                lp.posX = (int) ((1 - x) * startX + x * endX);
                lp.posY = (int) ((1 - x) * startY + x * endY);
                child.requestLayout();
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a move that ran to its end unlocks the params; a cancelled one stays locked
                // for the move that replaced it.
                if (!cancelled) {
                    lp.locked = false;
                    child.requestLayout();
                }
                if (runningAnimators.containsKey(lp)) {
                    runningAnimators.remove(lp);
                }
            }
        });
        a.setDuration(swapAnimDuration);
        // The stagger delay applies only when animateEnabled is set; otherwise every move starts
        // at once.
        if (animateEnabled) {
            if (animDelay > 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        a.start();
                    }
                }, animDelay);
            } else {
                a.start();
            }
        } else {
            a.start();
        }
    }

    /**
     * This method is used to add the given View into the given cell position,
     * with params.
     *
     * @param child child
     * @param lp lp
     */
    public void addChildWithParams(View child, LayoutParams lp) {
        int childCount = getChildCount();
        // Rows in use: with maxColumns 4, five children give (5 - 1) / 4 + 1 = 2, and zero
        // children give 1 because -1 / 4 truncates to 0.
        int rowCount = Math.max(0, (childCount - 1) / maxColumns + 1);
        // Only cellX is clamped, to the child count, with the requested value kept in oldCellX; a
        // cellY past the row count is only logged.
        if (lp.cellX > childCount) {
            lp.oldCellX = lp.cellX;
            lp.cellX = childCount;
            LogUtils.logError(
                    TAG,
                    "MiniGrid --- addInGrid, the cellX should not bigger then child counts, cellX is "
                            + lp.cellX + ", child count is " + childCount);
        }
        if (lp.cellY > rowCount && !singleRow) {
            LogUtils.logError(
                    TAG,
                    "MiniGrid --- addInGrid, the cellY should not bigger then row counts, cellY is "
                            + lp.cellY + ", row count is " + rowCount);
        }

        // The linear index also serves as the position in the child list passed to addView.
        int insertIndex = lp.cellX + maxColumns * lp.cellY;

        LogUtils.logInfo(TAG, "addInGrid --- child lp = " + lp + ", child = "
                + child + ", insertIndex = " + insertIndex + ", add");
        // A view can have only one parent, so it is detached from any previous parent before
        // addView.
        ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            LogUtils.logInfo(TAG, "addInGrid child has parent!");
            parent.removeView(child);
        }

        addView(child, insertIndex, lp);
        // Pins the new child at insertIndex and moves each other child at or after it one cell
        // forward.
        shiftChildren(child, insertIndex, 0);
    }

    /**
     * Hook for subclasses; the base grid never consumes a long click.
     */
    protected boolean handleLongClick(View v) {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return handleLongClick(v);
    }

    /**
     * Removes child and closes the gap by moving every child after its cell back one index. A null
     * child, foreign params or an index outside 0 to childCount - 1 are logged and ignored.
     */
    @Override
    public void removeCellView(View child) {
        if (null == child) {
            LogUtils.logError(TAG, "removeFromGrid remove child failed,"
                    + " reason : remove child is null");
            return;
        }

        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (!(p instanceof LayoutParams)) {
            LogUtils.logError(TAG, "removeFromGrid remove child failed,"
                    + " reason : LayoutParams is not a MiniGrid.LayoutParams");
            return;
        }

        LayoutParams lp = (LayoutParams) p;
        int removeIndex = lp.cellX + maxColumns * lp.cellY;
        
        if (removeIndex < 0 || removeIndex >= getChildCount()) {
            LogUtils.logError(TAG, "removeFromGrid remove child failed,"
                    + " reason : removeIndex = " + removeIndex);
            return;
        }

        LogUtils.logInfo(TAG, "removeFromGrid , child lp = " 
                        + p + ", index = " + removeIndex + ", remove");

        removeView(child);
        // The removed child is already out of the list, so only the remaining children are
        // shifted.
        shiftChildren(child, removeIndex, 1);
    }

    /**
     * Replaces child with an invisible placeholder icon showing a snapshot of it and taking over
     * its LayoutParams, tag and cell. The removal shifts later children back one cell and the
     * re-insert at the same index shifts them forward again, so their cells end unchanged.
     */
    @Override
    public void removeViewInLayout(View child) {
        child.setDrawingCacheEnabled(true);

        dragRemoveItem = ShortcutIcon.
                inflateIcon(R.layout.shortcut_icon, getContext(), null);
        Bitmap bitmap = captureView(child);
        // The placeholder gets the removed child's params object itself, and so its margins and
        // cell.
        dragRemoveItem.setLayoutParams(child.getLayoutParams());
        dragRemoveItem.setTag(child.getTag());
        dragRemoveItem.setTag(R.id.drag_icon_key, TAG_ICONDRAG);
        if (null != bitmap) {
            dragRemoveItem.setIcon(bitmap);
        }
        child.setDrawingCacheEnabled(false);

        dragRemoveItem.setVisibility(INVISIBLE);
        // The index is read before removal; removeCellView then shifts the others and addCellView
        // puts the placeholder back at that index.
        int removeIndex = getCellIndex(child);
        removeCellView(child);
        addCellView(dragRemoveItem, removeIndex);
    }

    /**
     * Draws the view at its current width and height into a new ARGB_8888 bitmap; a zero width or
     * height makes createBitmap throw.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Ends the animated phase, so later shifts write cells directly.
     */
    @Override
    public void refreshCells() {
        animating = false;
    }

    /**
     * A negative index removes the cell at childCount - 1; an index with no child ends in a
     * logged, ignored null removal.
     */
    @Override
    public void removeCellAt(int index) {
        if (index < 0) {
            index = getChildCount() - 1;
        }
        removeCellView(getCellAt(index));
    }

    /**
     * Reports whether the cell's params are locked, which holds from the start of an
     * animateChildToCell move until it finishes; a view without MiniGrid.LayoutParams throws
     * ClassCastException.
     */
    @Override
    public boolean containsCell(View cell) {
        LayoutParams lp = (LayoutParams) cell.getLayoutParams();
        return lp.locked;
    }

    /**
     * Constant 0 for this grid type.
     */
    @Override
    public int getType() {
        return 0;
    }

    /**
     * Picks the row gap for the new orientation: the landscape dimension, the navigation dimension
     * in portrait when the virtual key mask is supported and the gesture setting reads 0,
     * otherwise the default dimension. launcher must be set beforehand, as it is dereferenced
     * without a check.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int dimen = R.dimen.workspace_height_gap;
        if (!launcher.isPortrait()) {
            dimen = R.dimen.workspace_height_gap_land;
        } else {
            if (MultiWindowConfig.getInstance().isVirtualKeyMaskSupported()) {
                int navigationMode = Settings.Secure.getInt(
                        launcher.getContentResolver(),
                        "navigation_gesture_on", 0);
                if (navigationMode == 0) {
                    dimen = R.dimen.workspace_height_gap_has_navigation;
                }
            }
        }
        heightGap = SmartMultWindowUtils.dpToPxScaled(getContext(),
                getResources().getDimensionPixelSize(dimen));
    }

    /**
     * Places each non-GONE child at the position and size already stored in its params by
     * onMeasure, setupLp or a running animation; no position is computed here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childLeft = lp.getPosX();
            int childTop = lp.getPosY();
            child.layout(childLeft, childTop, childLeft + lp.width,
                    childTop + lp.height);
        }
    }

    /**
     * Computes item size, gaps and offsets, then each child's position, and measures every child
     * exactly at its cell size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An unbounded dimension is rejected with a RuntimeException.
        if (widthMode == MeasureSpec.UNSPECIFIED
                || heightMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException(
                    "MiniCellLayout can not be UNSPECIFIED dimensions");
        }

        // Either dimension at AT_MOST switches to wrap mode.
        if (widthMode == MeasureSpec.AT_MOST
                || heightMode == MeasureSpec.AT_MOST) {
            atMostMode = true;
        } else {
            atMostMode = false;
        }

        int childCount = getChildCount();
        int rowCount = Math.max(0, (childCount - 1) / maxColumns + 1);
        // Rows of a full grid: maxItemCounts 12 with 4 columns gives 3.
        int maxRowCount = Math.max(0, (maxItemCounts - 1) / maxColumns + 1);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int newWidth = widthSize;
        int newHeight = heightSize;
        LogUtils.logDebug(TAG, "onMeasure paddingLeft = " + paddingLeft
                + ", paddingTop = " + paddingTop + ", newWidth = " + newWidth
                + ", newHeight = " + newHeight + ", childCount = " + childCount
                + ", rowCount = " + rowCount + ", maxRowCount = " + maxRowCount);
        // With no children the measured size stays the spec size, since only newWidth and
        // newHeight reach setMeasuredDimension.
        if (childCount == 0) {
            width = 0;
            height = 0;
        } else if (atMostMode) {
            leftOffset = 0;
            width = maxColumns * itemWidth + getPaddingLeft()
                    + getPaddingRight();
            height = rowCount * itemHeight + getPaddingTop()
                    + getPaddingBottom() + (rowCount - 1) * heightGap;
            newWidth = width;
            newHeight = height;
        } else {
            int contentWidth = widthSize - getPaddingLeft() - getPaddingRight();
            int contentHeight = heightSize - getPaddingBottom() - getPaddingTop();
            // Exact mode restarts from the default item size on each pass, so an autoSize shrink
            // does not accumulate.
            itemWidth = defaultItemWidth;
            itemHeight = defaultItemHeight;
            if (autoSize) {
                int frontAndBackSideSpace = leftOffset * 2;
                int maxIconAmountInScreen = singleRow ? childCount : maxColumns;
                int newIconWidth = itemWidth * maxIconAmountInScreen;
                int availableSpaceForIcon = contentWidth - frontAndBackSideSpace;

                // Example: content width 300, 6 columns and default width 60 need 360, so the item
                // width becomes 300 / 6 = 50.
                if (newIconWidth > availableSpaceForIcon) {
                    itemWidth = availableSpaceForIcon / maxIconAmountInScreen;
                    LogUtils.logDebug(TAG,
                            "onmeasure minigrid in auto size, "
                                    + "adjust item width, item width is "
                                    + itemWidth + ", original widh is "
                                    + defaultItemWidth);
                }
            }

            // Each child gets an equal slot of contentWidth / childCount and sits centred in it.
            // Example: width 400 and 4 children of 60 give slots of 100, leftOffset (100 - 60) / 2
            // = 20 and gap (400 - 240 - 40) / 3 = 40, so the last item ends at 380.
            if (centerContent) {
                leftOffset = contentWidth / childCount - itemWidth;
                leftOffset = leftOffset / 2;
                leftOffset = Math.max(0, leftOffset);
                if (childCount == 1) {
                    widthGap = 0;
                } else {
                    widthGap = contentWidth - itemWidth * childCount - leftOffset
                            * 2;
                    widthGap = widthGap / (childCount - 1);
                }
            } else {
                leftOffset = 0;
                // Without a launcher the gaps keep their previous values.
                if (null != launcher) {
                    // When app launch is blocked the free height is spread over the full row count
                    // and the width gap stays as it is; otherwise the free width is spread between
                    // the maxColumns columns.
                    if (launcher.isAppLaunchBlocked()) {
                        if (maxRowCount > 1) {
                            heightGap = (contentHeight - itemHeight * maxRowCount)
                                    / (maxRowCount - 1);
                        } else {
                            heightGap = 0;
                        }
                    } else if (maxColumns > 1) {
                        if (childCount == 1) {
                            widthGap = 0;
                        } else {
                            widthGap = (contentWidth - itemWidth * maxColumns -
                                    leftOffset * 2) / (maxColumns - 1);
                        }
                    } else {
                        widthGap = 0;
                    }
                }

                // Negative gaps, from items wider or taller than the space, are set to zero in
                // this branch only; the centred branch clamps only leftOffset.
                if (widthGap < 0) {
                    LogUtils.logError(TAG, "onMeasure mWidthGap = " + widthGap);
                    widthGap = 0;
                }

                if (heightGap < 0) {
                    LogUtils.logError(TAG, "onMeasure mHeightGap = "
                            + heightGap);
                    heightGap = 0;
                }
            }
        }

        LogUtils.logDebug(TAG, "onMeasure minigrid"
                + ", adjust item width, item childCount is " + childCount
                + ", rowCount is " + rowCount + ", maxRowCount = " + maxRowCount
                + ", newWidth = " + newWidth + ", newHeight = " + newHeight);
        LogUtils.logDebug(TAG, "onMeasure minigrid" +
                ", adjust item width, item width is " + itemWidth +
                ", original widht is " + defaultItemWidth + ", mWidthGap = " +
                widthGap + ", mHeightGap = " + heightGap + ", mItemHeight = " +
                itemHeight);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Locked params keep their animated position and current size here.
            lp.computePosition(paddingLeft, paddingTop, itemWidth, itemHeight,
                    leftOffset, widthGap, heightGap, topOffset);
            // Children are measured exactly at the size computePosition stored in lp.
            int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        setMeasuredDimension(newWidth, newHeight);
    }
    
    /**
     * Counts pointers over the gesture from the masked action, so the pointer index bits do not
     * affect the switch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        action = action & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerCount = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                break;
            case MotionEvent.ACTION_MOVE:
                // a second finger cancels the gesture for the children
                if (pointerCount == MAX_POINTER_COUNT) {
                    // The event's own action is rewritten, so children see a cancel; a third
                    // finger raises the count past two and its moves pass through unchanged.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return super.dispatchTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerCount = 0;
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public int getMaxItemCounts() {
        return maxItemCounts;
    }

    @Override
    public View getDragRemoveItem() {
        return dragRemoveItem;
    }

    @Override
    public void setDragRemoveItem(ItemIcon imageView) {
        dragRemoveItem = imageView;
    }

    /**
     * Computes one params' position from the measured size with the same column and centring rules
     * as onMeasure, without changing the grid's item size or gaps. It starts from the default item
     * size, the current row gap and top offset; with no children or in wrap mode it uses those
     * with the current width gap and no left offset. The launch-blocked row rule of onMeasure is
     * not applied here.
     */
    @Override
    public void setupLp(LayoutParams lp) {
        int childCount = getChildCount();
        int rowCount;
        int maxCounts;
        int childLeftOffset;
        int childWidthGap;
        int childHeightGap;
        int childTopOffset;
        int newWidth;
        int newHeight;
        int childWidth;
        int childHeight;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        childLeftOffset = 0;
        childWidth = defaultItemWidth;
        childHeight = defaultItemHeight;
        childWidthGap = widthGap;
        childHeightGap = heightGap;
        childTopOffset = topOffset;

        if (childCount == 0 || atMostMode) {
        } else {
            rowCount = Math.max(0, (childCount - 1) / maxColumns + 1);
            maxCounts = Math.max(0, (maxItemCounts - 1) / maxColumns + 1);
            newWidth = getMeasuredWidth() - getPaddingLeft()
                    - getPaddingRight();
            newHeight = getMeasuredHeight() - getPaddingTop() -
                    getPaddingBottom();

            if (autoSize) {
                int frontAndBackSideSpace = childLeftOffset * 2;
                int maxIconAmountInScreen = singleRow ? childCount : maxColumns;
                int newIconWidth = childWidth * maxIconAmountInScreen;
                int availableSpaceForIcon = newWidth - frontAndBackSideSpace;

                if (newIconWidth > availableSpaceForIcon) {
                    childWidth = availableSpaceForIcon / maxIconAmountInScreen;
                }
            }

            if (centerContent) {
                childLeftOffset = newWidth / childCount - childWidth;
                childLeftOffset = childLeftOffset / 2;
                childLeftOffset = Math.max(0, childLeftOffset);
                if (childCount == 1) {
                    childWidthGap = 0;
                } else {
                    childWidthGap = newWidth - childWidth * childCount
                            - childLeftOffset * 2;
                    childWidthGap = childWidthGap / (childCount - 1);
                }
            } else {
                childLeftOffset = 0;
                if (maxColumns > 1) {
                    if (childCount == 1) {
                        childWidthGap = 0;
                    } else {
                        childWidthGap = (newWidth - childWidth * maxColumns -
                                childLeftOffset * 2) / (maxColumns - 1);
                    }
                } else {
                    childWidthGap = 0;
                }
            }
        }

        // A locked lp is left unchanged, which is why animateChildToCell unlocks it first.
        lp.computePosition(paddingLeft, paddingTop,
                childWidth, childHeight, childLeftOffset, childWidthGap,
                childHeightGap, childTopOffset);
    }

    /**
     * Must be positive before children are added or measured, and set before setMaxItemCounts,
     * which caps single-row grids by it.
     */
    public void setMaxMaxColumns(int maxCol) {
        maxColumns = maxCol;
        LogUtils.logInfo(TAG, "setMaxItemCounts setMaxMaxColumns = "
                + maxColumns);
    }

    public void setMaxMaxRows(int maxR) {
        maxRows = maxR;
        LogUtils.logInfo(TAG, "setMaxItemCounts setMaxMaxRows = " + maxRows);
    }

    /**
     * Example: a single-row grid with 5 columns asked for 8 items keeps 5.
     */
    public void setMaxItemCounts(int maxItemCounts) {
        this.maxItemCounts = maxItemCounts;
        if (this.maxItemCounts > maxColumns && singleRow) {
            LogUtils.logWarn(TAG, "single row grid, but max app counts larger the" +
                            " max colums, we will just use max colums");
            this.maxItemCounts = maxColumns;
        }
        LogUtils.logInfo(TAG, "setMaxItemCounts maxItemCounts = " + maxItemCounts);
    }

    public void setSwapAnimDuration(int swapAnimDuration) {
        this.swapAnimDuration = swapAnimDuration;
    }

    @Override
    public int getItemWidth() {
        return itemWidth;
    }

    @Override
    public int getItemHeith() {
        return itemHeight;
    }

    @Override
    public int getWidthGap() {
        return widthGap;
    }

    @Override
    public int getHeightGap() {
        return heightGap;
    }

    /**
     * Ignored for single-row grids; an exact measure with a launch-blocked launcher recomputes the
     * row gap anyway.
     */
    public void setHeightGap(int gap) {
        if (singleRow) {
            return;
        }
        heightGap = gap;
    }

    /**
     * onMeasure reads the launcher for its spacing rules, and onConfigurationChanged needs it to
     * be set.
     */
    public void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    public Launcher getLauncher() {
        return this.launcher;
    }
}
