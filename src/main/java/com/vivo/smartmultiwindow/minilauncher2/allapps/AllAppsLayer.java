/*
 * Lays out a paged grid of app shortcut icons, keeps it in step with a flat list of shortcut
 * records, and lets the user reorder the icons by dragging. bindAllApps copies the data and calls
 * bindApps, which sizes the pages, sorts the records by cellX and places the icons; after that
 * each record's cellX equals its list position, and that position decides which page and slot show
 * it. The first page may be a predict page or a back-area page that holds one row fewer than a
 * normal page, and every position-to-page calculation changes with it. Single adds, removals and
 * drag moves shift icons across page boundaries one at a time so that earlier pages stay full,
 * while updateItemIndices renumbers the positions and saves them. The icon of the app in the
 * visible top task is drawn pressed and disabled, and mOldPackageName and mLastTopTaskUserID track
 * it across bus events.
 */
package com.vivo.smartmultiwindow.minilauncher2.allapps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.systemui.recents.events.EventBus;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.events.NameIndexEvent;
import com.vivo.smartmultiwindow.minilauncher2.AreaDragScroller;
import com.vivo.smartmultiwindow.minilauncher2.DragController;
import com.vivo.smartmultiwindow.minilauncher2.DropCallback;
import com.vivo.smartmultiwindow.minilauncher2.DropTarget;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.minilauncher2.model.LauncherModel;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemInfo;
import com.vivo.smartmultiwindow.minilauncher2.spirit.MoreAppsIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutInfo2;
import com.vivo.smartmultiwindow.minilauncher2.widget.CellLayout;
import com.vivo.smartmultiwindow.minilauncher2.widget.MiniGrid;
import com.vivo.smartmultiwindow.minilauncher2.widget.PagedView2;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Acts as drag listener, drop target and drop callback together, so it both starts drags of its
 * own icons and receives them; both onDrop overloads below settle the dragged icon into a cell.
 */
public class AllAppsLayer extends PagedView2 implements View.OnClickListener,
        DragController.DragListener, AreaDragScroller, DropCallback,
        DropTarget, ItemInfo.TouchCallback {
    static final String TAG = "minilauncher2.AllAppsLayer";

    // Item at which the save starts
    private int mMinSaveIndex = -1;

    // Item at which the save ends
    private int mMaxSaveIndex = -1;

    private LayoutInflater mInflater;
    private Launcher mLauncher;
    private LauncherModel mShortcutManager;
    /**
     * App records in display order. Some code reads a record's position in this list (drag
     * handling) and some reads its cellX (add, remove, find); the two agree only after
     * updateItemIndices has run.
     */
    private ArrayList<ShortcutInfo2> mAllInfos = new ArrayList<>();
    /**
     * Records shown on the predict page. If this list is non-empty when bindApps runs, page 0 is
     * built as a predict page with reduced capacity.
     */
    private ArrayList<ShortcutInfo2> mPredictInfos = new ArrayList<>();
    /**
     * False until the pages are built. While it is false, addItem and removeItem edit only
     * mAllInfos, and bindApps runs only while it is false.
     */
    private boolean allAppsLoaded = false;
    /**
     * Set by bindAllApps; until then allowTouchInterception returns false, so page swipes are not
     * intercepted.
     */
    private boolean appsBound = false;
    /**
     * Fallback used when the configured grid gives no cells: it yields 12 cells per page and 8 on
     * a reduced first page.
     */
    private final int DEFAULT_CELL_CELL = 10;
    /**
     * Cells on a normal page (columns times rows). mFirstScreenMaxItemCountsBackArea is the
     * capacity of a predict or back-area first page, which loses one row; with a 4 by 3 grid these
     * are 12 and 8.
     */
    private int mScreenMaxItemCounts = 0;
    private int mFirstScreenMaxItemCountsBackArea = 0;
    private boolean mIfWithBackArea = false;
    private boolean mPreviousBackAreaStyle = false;
    private int mCellCountYBackArea = 0;
    /**
     * Pixel shifts for page 0 when it is a back-area or predict page: findTargetView subtracts
     * them from the drag point and moveItemToCell adds them to the drop target point.
     */
    private final int BACK_AREA_OFFSETX = 48;
    private final int BACK_AREA_OFFSETY = 351;
    private ItemCellComparator mCellComparator = new ItemCellComparator();

    private int[] mTempLocation = new int[2];
    /**
     * Cleared after each swap in onDragOver and set again by enableDragOverRunnable, so a held
     * drag swaps at most once per delay.
     */
    private boolean mCanDragOver = true;
    /**
     * Reused on every hit test in findTargetView instead of allocating a Rect per cell.
     */
    private final Rect mHitRect = new Rect();
    private final int[] mHitOffset = new int[2];
    /**
     * mPackageName holds the top-task package from the latest bus event; mOldPackageName names the
     * package whose icon is currently marked pressed and disabled, or null.
     */
    private String mPackageName;
    private String mOldPackageName;
    private int mTitleColor = 0xffffffff;

    private int mSearchViewMargin = 0;
    private int mIndicatorMargin = 0;
    private int mShortcutIconWidth = 0;
    private int mShortcutIconHeight = 0;

    private int mConfigCellCountX = 0;
    private int mConfigCellCountY = 0;
    private int mCurrentCellCountX = 0;
    private int mCurrentCellCountY = 0;
    private boolean mPendingBackAreaFlag = false;
    private int mLastBackAreaIndex = 0;
    private int mLastSelectedPage = 0;
    /**
     * Stays at -1 until the first measure with positive sizes; later size changes compare against
     * it.
     */
    private int mCachedWidth = -1;
    private int mCachedHeight = -1;
    private int mLastWidthSize = 0;
    private int mLastHeightSize = 0;

    private long mCurrentClickTime = 0;
    private long mLastClickTime = 0;

    private int[] mViewLocation = new int[2];
    /**
     * -10000 is the "no user" value; toUserIdForType also returns it for unknown item types.
     */
    private int mTopTaskUserID = -10000;
    private int mLastTopTaskUserID = -10000;
    /**
     * Replaced in init by the double-app user id when such a user exists; otherwise it stays
     * -10000 and onBusEvent tries the lookup again. toShortcutType maps this user id to item type
     * 33.
     */
    private int FLAG_SYSTEM_UID = -10000;
    private boolean mIsDoubleSpaceExist = false;

    private VisibleTaskMonitor mTopTaskMonitor = null;
    private boolean mIfWithPredict = false;
    /**
     * Created on first use and moved to the end of the last page each time updateMoreAppsIcon
     * runs.
     */
    private MoreAppsIcon mMoreAppsIcon = null;
    private int mBackTopMarginGap = 0;
    /**
     * Set in bindApps when predict records exist; together with mIfWithBackArea it selects the
     * reduced-first-page arithmetic in getScreenIndex, getChildIndexInScreen and countScreens.
     */
    private boolean mIfHavePredictScr = false;

    /**
     * Page switches are ignored; only scroll changes are forwarded to the predict page.
     */
    private PageSwitchListener mPageSwitchListener2 = new PageSwitchListener() {

        @Override
        public void onPageSwitched(View newPage, int newPageIndex) {
        }

        @Override
        public void onScrollChanged(int hScroll, int vScroll) {
            if (mLauncher != null && mLauncher.getDragLayer() != null) {
                // Forwards the horizontal scroll only while it is under one drag-layer width plus
                // the back-top gap, that is, while page 0 can still be partly on screen.
                if (hScroll < mLauncher.getDragLayer().getWidth() + mBackTopMarginGap) {
                    scrollPredictScreen(hScroll, false);
                }
            }
        }
    };

    private int[] mLauncherLocation = new int[2];
    private int[] mScreenLocation = new int[2];

    /**
     * Returns null for anything that is not a CellLayout, so every caller checks the result before
     * using the page.
     */
    public static CellLayout castToGrid(View v) {
        if (v instanceof CellLayout) {
            return (CellLayout)v;
        } else {
            LogUtils.logWarn(TAG,"castToGridInterface, can not cast");
            return null;
        }
    }

    public AllAppsLayer(Context ctx) {
        this(ctx, null);
    }

    public AllAppsLayer(Context ctx, AttributeSet attr) {
        this(ctx, attr, 0);
    }

    public AllAppsLayer(Context ctx, AttributeSet attr, int defaultStyle) {
        super(ctx, attr, defaultStyle);
        init(ctx);
    }

    /**
     * Moves orgInfo into the list slot targetInfo held, without touching cellX. For [A,B,C,D],
     * moving A onto C gives [B,C,A,D]; moving D onto B gives [A,D,B,C]. A target not in the list
     * leaves the order unchanged.
     */
    private void updateItemsCellInfo(ShortcutInfo2 orgInfo, ShortcutInfo2 targetInfo) {
        int removeIndex = mAllInfos.indexOf(orgInfo);
        int insertIndex = mAllInfos.indexOf(targetInfo);

        if (insertIndex < 0) {
            LogUtils.logInfo(TAG,"updateItemsCellInfo failed! orgInfo=" + orgInfo + " "
                    + "targetInfo=" + targetInfo);
            return;
        } else {
            mAllInfos.remove(orgInfo);
            mAllInfos.add(insertIndex, orgInfo);
        }
    }

    /**
     * 重新恢复应用块的分布方式(正常方式或者后台区域方式)，根据设置值和软件自动适配后的值，指出(横竖屏)
     */
    private void resetScreenCapacity() {
        // Rebuilds the capacities from the configured grid; a 4 by 3 grid gives 12 cells per page
        // and 8 on a predict or back-area first page, which gives up one row of 4.
        mCurrentCellCountX = mConfigCellCountX;
        mCurrentCellCountY = mConfigCellCountY;
        mScreenMaxItemCounts = mCurrentCellCountX * mCurrentCellCountY;
        mCellCountYBackArea = mCurrentCellCountY - 1;
        mFirstScreenMaxItemCountsBackArea = mScreenMaxItemCounts - mCurrentCellCountX;
    }

    /**
     * 初始化更多应用icon,将其放到最后一个screen里,如果之前的最后一个screen已满,
     * 新添加一个.
     */
    private void updateMoreAppsIcon(boolean updateIcon) {
        // Runs only when the model shows all apps and the predict feature is supported; otherwise
        // the icon is neither created nor moved.
        if (LauncherModel.showAllApps && mIfWithPredict) {
            if (mMoreAppsIcon == null) {
                mMoreAppsIcon = (MoreAppsIcon) mInflater.inflate(R.layout.more_apps_icon, null);
            } else {
                if (updateIcon) {
                    mMoreAppsIcon.refreshAppearance();
                }
            }
            CellLayout container = (CellLayout) mMoreAppsIcon.getParent();
            // The icon is detached from its current page first, because an Android view can have
            // only one parent and would be rejected by the next add.
            if (mMoreAppsIcon.getParent() != null) {
                container.removeCellView(mMoreAppsIcon);
            }
            int tmpCount = this.getChildCount();
            View lastScreen = getPageView(tmpCount - 1);
            if (lastScreen instanceof CellLayout) {
                CellLayout grid = (CellLayout) lastScreen;
                int currentCount = grid.getCellCount();
                // A last page holding 12 cells gets a new normal page with the icon in slot 1;
                // otherwise the icon is appended after the last cell.
                if (currentCount == 12) {
                    AllAppsScreen newScreen = createAllAppsScreen();
                    newScreen.addCellView(mMoreAppsIcon, 1);
                    addView(newScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    grid.addCellView(mMoreAppsIcon, currentCount);
                }
            }
        }
    }

    /**
     * 检测是够点击过于频繁
     */
    private boolean isClickTooFrequent() {
        // The window is measured from the last accepted click, because a rejected click does not
        // update mLastClickTime. With an accepted click at 1000 ms, a click at 1500 is rejected
        // and one at 1850 is accepted (850 >= 800). Math.abs also rejects clicks when the clock
        // has moved back by less than 800 ms.
        boolean ifTooFrequent = false;
        mCurrentClickTime = System.currentTimeMillis();
        if (Math.abs(mCurrentClickTime - mLastClickTime) < 800) {
            ifTooFrequent = true;
            return ifTooFrequent;
        }

        mLastClickTime = mCurrentClickTime;
        return ifTooFrequent;
    }

    private void addAllItemsInOrder() {
        int size = mAllInfos.size();
        //生成底部dock区应用列表.
        mTopTaskMonitor.updateVisiblePackage();

        // Places every record at the page and slot derived from its cellX, so cellX must already
        // match the list position, as bindApps ensures by calling updateItemIndices first. A
        // missing page ends the loop and leaves the remaining records without icons.
        for (int i = 0; i < size; i++) {
            ShortcutInfo2 info = mAllInfos.get(i);
            int screenIndex = getItemScreenIndex(info);
            int index = getItemChildIndex(info, screenIndex);
            CellLayout grid = castToGrid(getPageView(screenIndex));
            if (grid == null) {
                break;
            }
            // Each insert is bracketed by refreshCells and clearCells on the grid, as every other
            // cell edit in this class is.
            grid.refreshCells();

            ShortcutIcon shortcut = createShortcut(info, grid);
            if (shortcut != null) {
                // Marks the icon matching the visible top task's package and item type as pressed,
                // disabled and not clickable, and records it so that onBusEvent can restore it
                // when the top task changes.
                if (mTopTaskMonitor.getVisiblePackageName()==null) {
                    LogUtils.logError(TAG,"addItemInOrder visiblePackageName is null");
                    mOldPackageName = null;
                    mLastTopTaskUserID = -10000;
                } else if (info.packageName.equals(mTopTaskMonitor.getVisiblePackageName()) &&
                        toShortcutType(mTopTaskMonitor.getTopTaskUserId()) == info.itemType) {
                    LogUtils.logDebug(TAG,"addItemInOrder visiblePackageName = "
                            + mTopTaskMonitor.getVisiblePackageName() +
                            "visibleTopTaskUserID = " + mTopTaskMonitor.getTopTaskUserId() +
                            " mPackageName = " + mPackageName + "mTopTaskUserID = " +
                            mTopTaskUserID);
                    shortcut.setPressedState(true);
                    shortcut.setOnClickListener(null);
                    shortcut.setEnabled(false);
                    mOldPackageName = info.packageName;
                    // Stores the user id the item type stands for (0 for type 30, FLAG_SYSTEM_UID
                    // for type 33), the same form in which onBusEvent receives it.
                    mLastTopTaskUserID = toUserIdForType(info.itemType);
                }
                grid.addCellView(shortcut, index);

                // With the touch callback set, a long press on the icon reaches onLongPress and
                // starts a drag.
                if (shortcut instanceof ItemInfo.TouchCallbackHost) {
                    shortcut.setTouchCallback(this);
                }
                LogUtils.logInfo(TAG,"addItemInOrder shortcut title = " + info.getTitleText() + ", "
                        + "itemIndexOnSelfScreen = " + index);
                grid.clearCells();
            }
        }
    }

    private ShortcutIcon createShortcut(ShortcutInfo2 info, CellLayout parent) {
        ShortcutIcon shortcut = null;
        MiniGrid pGrid = null;
        // Page type 2 is built by createBackAreaScreen and type 3 by createPredictScreen, and both
        // hand out an inner grid for the icon; type 1 is itself the grid, type 0 is used as a
        // plain MiniGrid, and any other type gives no icon.
        if (parent.getType() == 2) {
            AllAppsScreenBackArea screenBackArea = (AllAppsScreenBackArea)parent;
            pGrid = screenBackArea.getAllAppsScreenChildView();
        } else if (parent.getType() == 3) {
            AllAppsScreenPredict screenPredict = (AllAppsScreenPredict)parent;
            pGrid = screenPredict.getAllAppsScreenChildView();
        } else if (parent.getType() == 1) {
            AllAppsScreen screenNormal = (AllAppsScreen)parent;
            pGrid = screenNormal;
        } else if (parent.getType() == 0) {
            LogUtils.logWarn(TAG,"warning: createShortcut, MiniGrid parent");
            pGrid = (MiniGrid)parent;
        } else {
            return null;
        }
        shortcut = createShortcutIcon(R.layout.shortcut_icon, pGrid, info);
        return shortcut;
    }

    private void init(Context ctx) {
        LogUtils.logInfo(TAG,"init.");
        mInflater = LayoutInflater.from(ctx);
        allAppsLoaded = false;
        // Overrides the inherited touch slop with a fixed 18 pixels.
        touchSlop = 18;
        Resources resources = ctx.getResources();
        mConfigCellCountX = resources.getInteger(R.integer.config_max_cellx);
        mConfigCellCountY = resources.getInteger(R.integer.config_max_celly);
        mCurrentCellCountX = mConfigCellCountX;
        mCurrentCellCountY = mConfigCellCountY;
        mCellCountYBackArea = mCurrentCellCountY - 1;
        mScreenMaxItemCounts = mCurrentCellCountX * mCurrentCellCountY;
        mFirstScreenMaxItemCountsBackArea = mScreenMaxItemCounts - mCurrentCellCountX;
        // If the configured grid has no cells, falls back to 12 cells per page and 8 on a reduced
        // first page, which keeps the divisions in getScreenIndex and getPageCount2 away from
        // zero.
        if (mScreenMaxItemCounts <= 0) {
            mScreenMaxItemCounts = DEFAULT_CELL_CELL + 2;
            mFirstScreenMaxItemCountsBackArea = DEFAULT_CELL_CELL - 2;
        }

        mSearchViewMargin = resources.getDimensionPixelSize(
                R.dimen.all_apps_margin_search_view);
        mIndicatorMargin = resources.getDimensionPixelSize(R.dimen.all_apps_margin_indicator);
        mShortcutIconWidth = resources.getDimensionPixelSize(R.dimen.workspace_cell_width);
        mShortcutIconHeight = resources.getDimensionPixelOffset(R.dimen.workspace_cell_height);
        mIsDoubleSpaceExist = SmartMultWindowUtils.isDoubleAppUserExist(ctx);
        // When a second app user exists, its id becomes the value that toShortcutType maps to item
        // type 33.
        if (mIsDoubleSpaceExist) {
            FLAG_SYSTEM_UID = SmartMultWindowUtils.getDoubleAppUserId(ctx);
        }

        // Shared monitor that the placement loops ask for the visible package and top-task user.
        mTopTaskMonitor = VisibleTaskMonitor.getInstance(ctx);
        mIfWithPredict = SmartMultWindowUtils.isMarketSupported(ctx);
        setPageSwitchListener(mPageSwitchListener2);
        mBackTopMarginGap = getResources().getDimensionPixelSize(R.dimen.back_top_margingap);
    }

    private void bindItemsToPage(ArrayList<ShortcutInfo2> infoList) {
        if (infoList == null) {
            return;
        }

        // An empty list hides the page indicator and still counts as loaded, so addItem takes the
        // placement path afterwards.
        int itemCounts = infoList.size();
        if (itemCounts == 0) {
            LogUtils.logInfo(TAG,"no app data");
            indicator.setVisibility(View.INVISIBLE);
            allAppsLoaded = true;
            return;
        } else {
            indicator.setVisibility(View.VISIBLE);
        }

        // 计算应用需要多少页面
        int screenCount = countScreens(itemCounts, false, false);

        // 创建应用page
        addAppScreens(false, false, screenCount);

        // The caller has already appended these records to mAllInfos, so renumbering gives them
        // cellX values after the existing ones, and the new normal pages added above receive them.
        mMinSaveIndex = 0;
        mMaxSaveIndex = mAllInfos.size() - 1;
        updateItemIndices();
        addItemsInOrder(infoList);
    }

    public int getItemScreenIndex(ShortcutInfo2 info) {
        if (info == null) {
            LogUtils.logInfo(TAG,"getItemScreenIndex input info is null");
            return 0;
        }

        // Uses cellX rather than list position; getScreenIndexOfItem is the position-based
        // variant.
        return getScreenIndex(info.cellX);
    }

    public int getItemChildIndex(ShortcutInfo2 info, int screenIndex) {
        if (info == null) {
            LogUtils.logInfo(TAG,"getItemScreenIndex input info is null");
            return 0;
        }

        return getChildIndexInScreen(info.cellX, screenIndex);
    }

    public int getScreenIndex(int index) {
        if (mScreenMaxItemCounts <= 0) {
            return 0;
        }

        // With no reduced first page, the page is a plain division: with 12 per page, index 20 is
        // on page 1.
        if (!mIfWithBackArea && !mIfHavePredictScr) {
            return index / mScreenMaxItemCounts;
        } else {
            if (index < mFirstScreenMaxItemCountsBackArea) {
                return 0;
            } else {
                // With a reduced first page of 8, indices 0 to 7 are on page 0, 8 to 19 on page 1
                // and 20 to 31 on page 2; index 20 gives (20 - 8) / 12 + 1 = 2.
                return (index - mFirstScreenMaxItemCountsBackArea) / mScreenMaxItemCounts + 1;
            }
        }
    }

    public int getChildIndexInScreen(int index, int screenIndex) {
        // With a reduced first page (8 slots, 12 per page), index 20 on page 2 becomes 12 on page
        // 1, and 12 - 1 * 12 gives slot 0. Without one, index 20 on page 1 gives slot 8.
        if (mIfWithBackArea || mIfHavePredictScr) {
            if (index < mFirstScreenMaxItemCountsBackArea) {
                return index;
            }
            index -= mFirstScreenMaxItemCountsBackArea;
            screenIndex--;
        }
        return index - screenIndex * mScreenMaxItemCounts;
    }

    private int getScreenIndexOfItem(ShortcutInfo2 info) {
        // Uses the list position, which onDragOver updates during a drag before cellX catches up.
        // A record not in the list gives position -1, which maps to page 0.
        return getScreenIndex(mAllInfos.indexOf(info));
    }

    private int getItemIndexInScreen(ShortcutInfo2 info) {
        return getChildIndexInScreen(mAllInfos.indexOf(info), getScreenIndexOfItem(info));
    }

    /**
     * A null page falls back to the normal page capacity.
     */
    public int getMaxItemCounts(CellLayout screen) {
        if (screen == null) {
            return mScreenMaxItemCounts;
        }
        return screen.getMaxItemCounts();
    }

    private void addItemsInOrder(ArrayList<ShortcutInfo2> list) {
        // Same placement and top-task marking as addAllItemsInOrder, but only for the given
        // records; each record's cellX must already hold its final position.
        int size = list.size();
        //生成底部dock区应用列表.
        mTopTaskMonitor.updateVisiblePackage();

        for (int i = 0; i < size; i++) {
            ShortcutInfo2 info = list.get(i);
            int screenIndex = getItemScreenIndex(info);
            int index = getItemChildIndex(info, screenIndex);
            CellLayout grid = castToGrid(getPageView(screenIndex));
            if (grid == null) {
                break;
            }
            grid.refreshCells();

            ShortcutIcon shortcut = createShortcut(info, grid);
            if (shortcut != null) {
                if (mTopTaskMonitor.getVisiblePackageName() == null) {
                    LogUtils.logError(TAG,"addItemInOrder visiblePackageName is null");
                    mOldPackageName = null;
                    mLastTopTaskUserID = -10000;
                } else if (info.packageName.equals(mTopTaskMonitor.getVisiblePackageName()) &&
                        toShortcutType(mTopTaskMonitor.getTopTaskUserId()) == info.itemType) {
                    LogUtils.logDebug(TAG,"addItemInOrder visiblePackageName = " +
                            mTopTaskMonitor.getVisiblePackageName() +
                            "visibleTopTaskUserID = " + mTopTaskMonitor.getTopTaskUserId() +
                            " mPackageName = " + mPackageName + "mTopTaskUserID = " + mTopTaskUserID);
                    shortcut.setPressedState(true);
                    shortcut.setOnClickListener(null);
                    shortcut.setEnabled(false);
                    mOldPackageName = info.packageName;
                    mLastTopTaskUserID = toUserIdForType(info.itemType);
                }
                grid.addCellView(shortcut, index);

                if (shortcut instanceof ItemInfo.TouchCallbackHost) {
                    shortcut.setTouchCallback(this);
                }
                LogUtils.logInfo(TAG,"addItemInOrder shortcut title = " + info.getTitleText() + ", "
                        + "itemIndexOnSelfScreen = " + index);
                grid.clearCells();
            }
        }
    }

    private void addAppScreens(boolean backArea, boolean predict, int screenCount) {
        int type = 0;
        for (int i = 0; i < screenCount; i++) {
            // The predict page takes slot 0 in preference to the back-area page; every later page
            // is normal. The first failed creation stops the loop, leaving fewer pages than
            // requested.
            if (i == 0 && predict) {
                type = 3;
                if (!addAppScreen(type)) {
                    LogUtils.logWarn(TAG,"addAppScreens : add predict app screen failed");
                    return;
                }
            } else if (i == 0 && backArea) {
                type = 2;
                if (!addAppScreen(type)) {
                    LogUtils.logWarn(TAG,"addAppScreens : add backarea app screen failed");
                    return;
                }
            } else {
                type = 1;
                if (!addAppScreen(type)) {
                    LogUtils.logWarn(TAG,"addAppScreens : add normal app screen failed");
                    return;
                }
            }
        }
    }

    /**
     * Returns false for an unknown type or a page that could not be created; added pages fill this
     * view.
     */
    private boolean addAppScreen(int type) {
        ViewGroup appScreen;
        if (type == 1) {
            appScreen = createAllAppsScreen();
        } else if (type == 3) {
            appScreen = createPredictScreen();
        } else if (type == 2) {
            appScreen = createBackAreaScreen();
        } else {
            return false;
        }
        if (appScreen == null) {
            LogUtils.logError(TAG,"addAppScreen : create screen null");
            return false;
        }
        LogUtils.logDebug(TAG,"addAppScreen type is " + type);
        addView(appScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    private int countScreens(int itemCounts, boolean backArea, boolean predict) {
        int screenCount = 0;
        if (backArea || predict) {
            if (itemCounts <= mFirstScreenMaxItemCountsBackArea) {
                screenCount = 1;
            } else {
                // A reduced first page of 8 takes the first items and the rest fill normal pages:
                // 21 items give getPageCount2(13) + 1 = 3 pages (8, 12 and 1), while without a
                // reduced page the same 21 items need 2.
                screenCount = getPageCount2(itemCounts - mFirstScreenMaxItemCountsBackArea) + 1;
            }
        } else {
            screenCount = getPageCount2(itemCounts);
        }

        return screenCount;
    }

    private int toShortcutType(int topTaskUserId) {
        // The inverse of toUserIdForType: the double-app user gives type 33 and any other user
        // type 30.
        if (topTaskUserId == FLAG_SYSTEM_UID) {
            return 33;
        }
        return 30;
    }

    private int toUserIdForType(int type) {
        // Type 30 maps to user 0 and type 33 to FLAG_SYSTEM_UID; other types give the -10000 "no
        // user" value.
        if (type == 30) {
            return 0;
        } else if (type == 33) {
            return FLAG_SYSTEM_UID;
        }
        return -10000;
    }

    private int getPageCount2(int itemsCounts) {
        // Ceiling division: with 12 per page, 12 items give 11 / 12 + 1 = 1 page and 13 give 2.
        return ((itemsCounts - 1) / mScreenMaxItemCounts) + 1;
    }

    public void getLocationInDragLayer(int[] loc) {
        // Both this and findTargetView ask the drag layer for this view's origin.
        mLauncher.getDragLayer().getViewOriginInLayer(this, loc);
    }

    @Override
    public boolean startScroll(int dx, int dy, int delay) {
        // The area-drag scroll hooks report success without moving any pages.
        return true;
    }

    @Override
    public boolean stopScroll() {
        return true;
    }

    @Override
    protected void overscrollX(float fingerDeltaX) {
        applyHalfOverscroll(fingerDeltaX);
    }

    @Override
    protected boolean allowTouchInterception(MotionEvent ev) {
        // Page swipes are intercepted only after bindAllApps has set appsBound.
        return appsBound;
    }

    private void reloadApps() {
        // bindApps does nothing while allAppsLoaded is true, so the flag must be cleared first, as
        // bindAllApps does.
        bindApps();
    }

    void logSaveRange() {
        LogUtils.logInfo(TAG,"save---mMinSaveIndex = " + mMinSaveIndex +
                ", mMaxSaveIndex = " + mMaxSaveIndex);
        if (mMinSaveIndex != -1) {
            int maxIndex = mMaxSaveIndex;
        }
    }

    /**
     * Writes each item's list position into its cellX and saves the items that moved.
     */
    void updateItemIndices() {
        // Only records whose cellX differs from their position are saved. After A moves from 0 to
        // 2, [B,C,A,D] gives B, C and A the new cellX 0, 1 and 2 and saves those three; D keeps 3
        // and is not saved.
        int size = mAllInfos.size();
        ArrayList<ItemInfo> changedItems = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ItemInfo info = mAllInfos.get(i);
            if (info != null && i != info.cellX) {
                info.cellX = i;
                changedItems.add(info);
            }
        }
        if (changedItems.size() > 0) {
            LauncherModel.saveItemPositions(mLauncher, changedItems);
        }
    }

    private void bindApps() {
        // Runs once per load; a second call returns until allAppsLoaded is cleared.
        if (mAllInfos == null || allAppsLoaded) {
            return;
        }

        // Pages are rebuilt from scratch, so icons from an earlier bind are dropped first.
        removeAllViews();
        int totalCount = mAllInfos.size();
        if (totalCount == 0) {
            LogUtils.logInfo(TAG,"no app data");
            indicator.setVisibility(View.INVISIBLE);
            allAppsLoaded = true;
            return;
        } else {
            indicator.setVisibility(View.VISIBLE);
        }

        // Page 0 becomes a predict page whenever predict records exist at bind time; the
        // capacities are then reset from the configured grid.
        mIfHavePredictScr = mPredictInfos.size() > 0;
        // 重置应用页面布局个数
        resetScreenCapacity();

        LogUtils.logDebug(TAG,"bindApps : mScreenMaxItemCounts = " + mScreenMaxItemCounts +
                ", itemCounts = " + totalCount + " ifWithBackArea = " + mIfWithBackArea +
                " mIfWithPredict = " + mIfHavePredictScr + " mFirstScreenMaxItemCountsBackArea = " +
                mFirstScreenMaxItemCountsBackArea);

        // 计算应用需要多少页面
        int screenCount = countScreens(totalCount, mIfWithBackArea, mIfHavePredictScr);

        // 创建应用page
        addAppScreens(mIfWithBackArea, mIfHavePredictScr, screenCount);

        // 根据cellX对应用进行排序
        Collections.sort(mAllInfos, mCellComparator);

        // Records were sorted by cellX just above, so the stored order survives; renumbering then
        // closes gaps, for example cellX 0, 3 and 5 become 0, 1 and 2 and those moved are saved
        // before the icons are placed.
        mMinSaveIndex = 0;
        mMaxSaveIndex = mAllInfos.size() - 1;
        updateItemIndices();
        addAllItemsInOrder();

        allAppsLoaded = true;

        // The launcher's colour task is removed and posted again, so it is queued after the new
        // icons exist.
        TaskLoader.getInstance().removeTask(mLauncher.computeColorsTask);
        TaskLoader.getInstance().post(mLauncher.computeColorsTask);
    }

    private AllAppsScreenBackArea createBackAreaScreen() {
        // A reduced first page: one row fewer and the reduced capacity. It binds the shortcut for
        // the launcher's current back-top split app, falls back to the first app in the list, and
        // stays unbound if the list is empty or starts with null.
        AllAppsScreenBackArea layout = new AllAppsScreenBackArea(mContext);
        layout.setMaxMaxColumns(mCurrentCellCountX);
        layout.setMaxMaxRows(mCellCountYBackArea);
        layout.setMaxItemCounts(mFirstScreenMaxItemCountsBackArea);
        layout.setLauncher(mLauncher);
        ShortcutInfo2 info = mShortcutManager.getTopActivityItem(mLauncher
                .getCurBackTopSplitApp(), mContext);
        if (info == null) {
            if (mAllInfos.isEmpty() || mAllInfos.get(0) == null) {
                return layout;
            }
            info = mAllInfos.get(0);
        }
        layout.bindShortcut(info, this);

        return layout;
    }

    private void startDragFromIcon(View icon) {
        // ItemIcon views are hidden while their drag image moves; the launcher's all-apps layer
        // becomes the drop callback.
        if (icon instanceof ItemIcon) {
            // Hide the icon while it is dragged
            icon.setVisibility(View.INVISIBLE);
        }
        startDragFromView(icon, mLauncher.getAllAppsLayer());
    }

    /**
     * Creates a shortcut icon view bound to the given shortcut info.
     */
    private ShortcutIcon createShortcutIcon(int layoutResId, ViewGroup parent,
                                              ShortcutInfo2 shortcutInfo) {
        ShortcutIcon shortcut = ShortcutIcon.inflateAndBind(layoutResId,
                mLauncher, parent, shortcutInfo);
        if (shortcut == null) {
            return null;
        }
        shortcut.setOnClickListener(this);

        return shortcut;
    }

    /**
     * Starts dragging the given view from its current location.
     *
     * @param icon
     * @param dropCallBack
     */
    private void startDragFromView(View icon, DropCallback dropCallBack) {
        final Resources res = getContext().getResources();
        float iconScale = 1f;
        int dragLayerX;
        int dragLayerY;

        int width = icon.getWidth();
        int height = icon.getHeight();
        mViewLocation[0] = 0;
        mViewLocation[1] = 0;
        // mapViewToLayer fills mViewLocation with the icon origin in the main layout and returns
        // the icon's scale there.
        iconScale = mLauncher.getMainLayout().mapViewToLayer(icon, mViewLocation);

        // Shifts the origin so that the scaled icon stays centred: a 100 px wide icon at scale 0.8
        // moves 10 px left. At scale 1 there is no horizontal shift, and Y is lifted by 1 px.
        dragLayerX = Math.round(mViewLocation[0]
                - (width - iconScale * icon.getWidth()) / 2);
        dragLayerY = Math.round(mViewLocation[1]
                - (height - iconScale * icon.getHeight()) / 2 - 1);

        float dragViewScale = res.getDimensionPixelSize(R.dimen.dragViewScale);
        icon.getTag();
        // The drag image is widened by the dragViewScale dimension in pixels: a 100 px icon at
        // scaleX 1 with a 12 px dimension gives 1.12.
        float scale = (icon.getScaleX() * width + dragViewScale) / width;

        // The page controller runs the drag; its result comes back through onDragOver, onDrop and
        // the onDrop callback overload.
        mLauncher.getPageController().startDrag(
                dragLayerX,
                dragLayerY,
                dropCallBack,
                icon,
                DragController.sFlags,
                null, null, iconScale, scale);

    }

    @Override
    public boolean acceptDrag(DropTarget.DragObject dragObj) {
        // Only shortcut records are accepted, and only while this layer is visible.
        if (getVisibility() != VISIBLE) {
            return false;
        }

        if (dragObj.dragInfo instanceof ShortcutInfo2) {
            return true;
        }
        return false;
    }

    @Override
    public void onDragEnter(DragObject dragObj) { }

    @Override
    public void onDragOver(DragObject dragObj) {
        // Skipped until enableDragOverRunnable runs after the last swap.
        if (!mCanDragOver) {
            return;
        }

        if (!(dragObj.dragInfo instanceof ShortcutInfo2)) {
            return;
        }

        // Drops always target the page currently shown.
        int targetPageIndex = currentPage;
        CellLayout targetPage = castToGrid(getPageView(currentPage));

        if (targetPage == null) {
            return;
        }

        View targetView = findTargetView(targetPage, dragObj, true);
        if (targetView == null) {
            LogUtils.logInfo(TAG,"onDragOver targetView = null");
            return;
        }
        ShortcutInfo2 targetInfo = (ShortcutInfo2) targetView.getTag();
        ShortcutInfo2 orgInfo = (ShortcutInfo2) dragObj.dragInfo;
        // A swap happens only when the pointer is over a different record; the pages are
        // rearranged first, then the list order is updated to match.
        if (targetInfo != null && !targetInfo.equals(orgInfo)) {
            int orgPageIndex = getScreenIndexOfItem(orgInfo);
            int targetPage1 = targetPageIndex;
            int orgIndexInpage = getItemIndexInScreen(orgInfo);
            int targetIndexInpage = getItemIndexInScreen(targetInfo);

            LogUtils.logInfo(TAG,"orgPageIndex = " + orgPageIndex + " "
                    + "targetPageIndex = " + targetPage1 + " orgIndexInpage = " + orgIndexInpage + " "
                    + "targetIndexInpage = " + targetIndexInpage);

            // Within one page the dragged cell is moved straight to the target slot.
            if (orgPageIndex == targetPage1) {
                targetPage.placeCell(orgIndexInpage, targetIndexInpage, true);
            } else {
                // Dragging to a later page: the dragged view leaves its page, the target page's
                // first cell makes room for it, and that cell cascades back, being appended to
                // each earlier page whose first cell moves on in turn. With the origin on page 0
                // and the target on page 2, page 2's first cell ends up last on page 1, and page
                // 1's first cell ends up last on page 0.
                if (orgPageIndex < targetPage1) {
                    CellLayout orgPage = castToGrid(getPageView(orgPageIndex));
                    if (orgPage == null) {
                        LogUtils.logDebug(TAG,"page is null a");
                        return;
                    }
                    View orgView = orgPage.getDragRemoveItem();
                    if (orgView == null) {
                        orgView = orgInfo.getBoundIcon();
                    }
                    orgPage.refreshCells();
                    orgPage.removeCellView(orgView);
                    orgPage.clearCells();

                    CellLayout targetPageView1 = castToGrid(getPageView(targetPage1));
                    View targetLast = targetPageView1.getCellAt(0);
                    targetPageView1.removeCellView(targetLast);
                    targetPageView1.addCellView(orgView, targetIndexInpage);

                    View tmpView = targetLast;
                    for (int i = targetPage1 - 1; i >= orgPageIndex; i--) {
                        CellLayout tempPage = castToGrid(getPageView(i));
                        if (tempPage == null) {
                            LogUtils.logDebug(TAG,"page is null at:" + i);
                        } else {
                            tempPage.refreshCells();
                            // The origin page already lost the dragged view, so it only receives a
                            // cell and gives none up.
                            if (i != orgPageIndex) {
                                orgView = tempPage.getCellAt(0);
                                tempPage.removeCellView(orgView);
                            }

                            tempPage.addCellView(tmpView, tempPage.getMaxItemCounts() - 1);
                            tempPage.clearCells();
                            tmpView = orgView;
                        }
                    }
                } else if (orgPageIndex > targetPage1) {
                    CellLayout orgPage = castToGrid(getPageView(orgPageIndex));
                    if (orgPage == null) {
                        LogUtils.logDebug(TAG,"page is null b");
                        return;
                    }
                    View orgView = orgPage.getDragRemoveItem();
                    if (orgView == null) {
                        orgView = orgInfo.getBoundIcon();
                    }
                    orgPage.refreshCells();
                    orgPage.removeCellView(orgView);
                    orgPage.clearCells();

                    CellLayout targetPageView1 = castToGrid(getPageView(targetPage1));
                    View targetLast = targetPageView1.getCellAt(targetPageView1.getMaxItemCounts()
                            - 1);
                    targetPageView1.refreshCells();
                    targetPageView1.removeCellView(targetLast);
                    targetPageView1.clearCells();
                    targetPageView1.addCellView(orgView, targetIndexInpage);

                    View tmpView = targetLast;
                    for (int i = targetPage1 + 1; i <= orgPageIndex; i++) {
                        CellLayout tempLayout = castToGrid(getPageView(i));
                        if (tempLayout == null) {
                            LogUtils.logDebug(TAG,"page is null at:" + i);
                        } else {
                            tempLayout.refreshCells();
                            if (i != orgPageIndex) {
                                orgView = tempLayout.getCellAt(tempLayout.getMaxItemCounts() - 1);
                                tempLayout.removeCellView(orgView);
                            }

                            tempLayout.addCellView(tmpView, 0);
                            tempLayout.clearCells();
                            tmpView = orgView;
                        }
                    }
                }
            }
            // Mirrors the visual move in the list so that getScreenIndexOfItem follows the icon;
            // cellX is only renumbered when onDrop calls updateItemIndices.
            updateItemsCellInfo(orgInfo, targetInfo);
            mCanDragOver = false;
            // Swaps are paused for 325 ms so that holding over a cell does not swap it back and
            // forth.
            postDelayed(enableDragOverRunnable, 325L);
        }
    }

    /**
     * Ends the pause that onDragOver starts after each swap.
     */
    Runnable enableDragOverRunnable = new Runnable() {
        @Override
        public void run() {
            mCanDragOver = true;
        }
    };

    private View findTargetView(CellLayout targetPage, DragObject dragObj,
                                boolean guess) {
        int x = dragObj.x;
        int y = dragObj.y;
        // calculate offset x,y
        getLocationInDragLayer(mScreenLocation);
        mLauncher.getDragLayer().getViewOriginInLayer(this,
                mLauncherLocation);
        // Converts the drag point from drag-layer coordinates into this view's frame using the
        // difference between the two origins.
        int xOffset = mLauncherLocation[0] - mScreenLocation[0];
        int yOffset = mLauncherLocation[1] - mScreenLocation[1];
        LogUtils.logDebug(TAG,"findTargetView x = " + x + " y = " + y +
                " diffX = " + xOffset + " diffY = " + yOffset);

        x -= xOffset;
        y -= yOffset;
        // On page 0 the reduced first page lays out its cells shifted, so the point is moved by
        // the same fixed offsets: both axes in multi-display back-area mode, Y only for a predict
        // page.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()
                && (currentPage == 0)
                && mIfWithBackArea) {
            LogUtils.logInfo(TAG,"find target, app running in back screen");
            x += BACK_AREA_OFFSETX;
            y -= BACK_AREA_OFFSETY;
        }

        if ((currentPage == 0) && mIfHavePredictScr) {
            LogUtils.logInfo(TAG,"find target, app running in predict screen");
            y -= BACK_AREA_OFFSETY;
        }
        int size = targetPage.getCellCount();
        final Rect hitRect = mHitRect;
        for (int index = 0; index < size; index++) {
            View item = targetPage.getCellView(index);
            item.getHitRect(hitRect);
            // Each hit box is shrunk by 10 px on every side, so points in the gaps between icons
            // match nothing; invisible or animating cells are skipped.
            hitRect.left += 10;
            hitRect.right -= 10;
            hitRect.top += 10;
            hitRect.bottom -= 10;
            if (hitRect.contains(x, y) && item.getVisibility() == VISIBLE
                    && (item.getAnimation() == null)) {
                return item;
            }
        }

        // If no cell was hit, the last cell of the page may still be chosen when the drag point,
        // corrected by the drag offsets, lies right of and below its top-left corner, or left of
        // it and below its bottom.
        if (guess) {
            //for some left bottom pixels.
            View targetView = targetPage.getCellAt(size - 1);
            if (targetView != null) {
                if (targetView.getVisibility() == VISIBLE
                        && (targetView.getAnimation() == null) &&
                        !targetPage.containsCell(targetView)) {

                    int fixedX = x - dragObj.xOffset;
                    int fixedY = y - dragObj.yOffset;
                    if (fixedX > targetView.getLeft() && fixedY > targetView.getTop()) {
                        return targetView;
                    }
                    if (fixedX < targetView.getLeft() && fixedY > targetView.getBottom()) {
                        return targetView;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onDragExit(DragObject dragObj) {
    }

    public ShortcutIcon findShortcutIcon(ShortcutInfo2 info) {
        // Looks the icon up from cellX, so it finds the right view only while cellX matches the
        // layout; a missing page or a non-icon cell gives null.
        int screenIndex = getItemScreenIndex(info);
        CellLayout targetPageView = castToGrid(getPageView(screenIndex));
        if (targetPageView == null) {
            return null;
        }
        int cellIndex = getItemChildIndex(info, screenIndex);
        View cellView = targetPageView.getCellAt(cellIndex);
        if (cellView instanceof ShortcutIcon) {
            return (ShortcutIcon)cellView;
        } else {
            return null;
        }
    }

    @Override
    public DropTarget getDropTargetDelegate(DragObject dObj) { return null; }

    @Override
    public void onDragStart(DropCallback source, Object info, int dragAction) {}

    @Override
    public boolean isDropEnabled() {
        // Reports drops as not enabled; drops on this layer are still handled by onDrop.
        return false;
    }

    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public void onDragEnd(DropCallback target) {
        // Only drags that end on this layer are reported. The statistics event is sent only while
        // StatsReporter.sEnabled is set; the second event goes out in every case, with a fresh
        // random UUID added to the same parameters.
        if (target != this) {
            return;
        }
        HashMap<String, String> appDragTipV2Params = new HashMap<String, String>();
        appDragTipV2Params.put("drag_pic", "1");
        if (StatsReporter.sEnabled) {
            LogUtils.logVerbose(TAG,"split_info:107256 -- icon draged : params = " + appDragTipV2Params);
            EventReporter.getInstance(mContext)
                    .report("1072", "107256",
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            0L, 1,
                            appDragTipV2Params);
        }
        LogUtils.logVerbose(TAG,"vcode_split_info:A330|10020 -- icon draged : params = " + appDragTipV2Params);
        appDragTipV2Params.put("uuid",java.util.UUID.randomUUID().toString());
        EventTransferProxy.singleEvent("A330", "A330|10020", System.currentTimeMillis(), 0L,
                appDragTipV2Params);
    }

    interface AllAppsMarker {}

    /**
     * Orders records by ascending cellX; a null on either side compares equal and keeps its place
     * in the sort.
     */
    private static class ItemCellComparator implements Comparator {
        @Override
        public int compare(Object info1, Object info2) {
            return compareCellX((ShortcutInfo2) info1, (ShortcutInfo2) info2);
        }

        public int compareCellX(ShortcutInfo2 info1, ShortcutInfo2 info2) {
            if (info1 == null || info2 == null) {
                return 0;
            }
            return info1.cellX - info2.cellX;
        }
    }

    @Override
    public boolean onLongPress(View v, ItemInfo info) {
        // Remove pressed state of the view and start dragging
        v.setPressed(false);
        // The drag image reports back to this layer, whose drop callback onDrop settles the icon.
        startDragFromIcon(v);
        return true;
    }

    /**
     * Replaces the cell left by the drag (orgView) with the dragged record's bound icon in the
     * same slot, then animates the drag image onto that cell; the real icon stays invisible until
     * the animation finishes.
     */
    private boolean moveItemToCell(DragObject dragObject, View orgView, CellLayout targetPage) {
        if (dragObject.dragView == null || orgView == null
                || !(orgView instanceof ShortcutIcon)) {
            return false;
        }

        final MiniGrid.LayoutParams lp = (MiniGrid.LayoutParams) orgView.getLayoutParams();
        targetPage.setupLp(lp);

        // Marks the drop successful only when the page being settled is the page the pager is
        // moving to.
        dragObject.dropSuccess = getNextPage() == indexOfChild((View)targetPage);

        // Compute the target location of the drag view
        final int[] loc = new int[2];
        final int[] mLauncherLocationOri = new int[2];
        getLocationInDragLayer(loc);
        mLauncher.getDragLayer().getViewOriginInLayer(this,
                mLauncherLocationOri);

        // Same origin difference as in findTargetView, but added, so that the point is the cell's
        // position in drag-layer coordinates; page 0 offsets are added for the back-area and
        // predict layouts.
        final int xOffset = mLauncherLocationOri[0] - loc[0];
        final int yOffset = mLauncherLocationOri[1] - loc[1];
        loc[0] += lp.getPosX() + xOffset;
        loc[1] += lp.getPosY() + yOffset;
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()
                && (currentPage == 0)
                && mIfWithBackArea) {
            LogUtils.logInfo(TAG,"item move to cell, app running in back screen");
            loc[0] += BACK_AREA_OFFSETX;
            loc[1] += BACK_AREA_OFFSETY;
        }

        if ((currentPage == 0) && mIfHavePredictScr) {
            LogUtils.logInfo(TAG,"item move to cell, app running in predict screen");
            loc[0] += BACK_AREA_OFFSETX;
            loc[1] += BACK_AREA_OFFSETY;
        }

        ShortcutInfo2 info = (ShortcutInfo2) dragObject.dragInfo;
        // The slot comes from the list position of the record that orgView carries, which
        // onDragOver may already have updated.
        int index = getItemIndexInScreen((ShortcutInfo2) orgView.getTag());
        final View view = info.getBoundIcon();
        targetPage.removeCellView(orgView);
        targetPage.setDragRemoveItem(null);
        targetPage.addCellView(view, index);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }

        mLauncher.getDragLayer().animateDropToPosition(dragObject.dragView, loc, 1f, 1f, 1f,
                0, new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }, -1);
        return true;
    }

    @Override
    public boolean onDrop(DragObject dragObj) {
        if (!(dragObj.dragInfo instanceof ShortcutInfo2)) {
            return false;
        }

        int targetPageIndex = getScreenIndexOfItem((ShortcutInfo2) dragObj.dragInfo);
        CellLayout targetPage = castToGrid(getPageView(targetPageIndex));
        if (targetPage == null) {
            return false;
        }

        View orgView = targetPage.getDragRemoveItem();
        if (orgView != null) {
            moveItemToCell(dragObj, orgView, targetPage);
            targetPage.setDragRemoveItem(null);
        }
        updateItemIndices();
        return true;
    }

    @Override
    public void onDragCancel(DropTarget.DragObject dragObject) {
        // A cancelled drag is settled and saved exactly like a drop, keeping any swaps already
        // made.
        onDrop(dragObject);
    }

    @Override
    public void onDrop(View to, DropTarget.DragObject dragObject, boolean isFlingToDelete,
                       boolean success) {
        LogUtils.logInfo(TAG,"onDropCompleted-->target = " + to + "\n dragObject = " + dragObject +
                "\n isFlingToDelete = " + isFlingToDelete + "; success = " + success);
        // As drop callback, only a failed drop needs settling here; a successful one was handled
        // by the target.
        if (!success) {
            int targetPageIndex = getScreenIndexOfItem((ShortcutInfo2) dragObject.dragInfo);
            CellLayout targetPage = castToGrid(getPageView(targetPageIndex));
            View orgView = targetPage.getDragRemoveItem();
            if (orgView != null) {
                moveItemToCell(dragObject, orgView, targetPage);
                targetPage.setDragRemoveItem(null);
            }
        }
    }

    public int getCellCountX() {
        return mCurrentCellCountX;
    }

    public int getCellCountY() {
        return mCurrentCellCountY;
    }

    public int getCellCoutYBackArea() {
        return mCellCountYBackArea;
    }

    /**
     * Get current backarea style.
     *
     * @return
     */
    public boolean getCurBackAreaStyle() {
        return mIfWithBackArea;
    }

    /**
     * Adds a single app item.
     */
    public void addItem(ShortcutInfo2 shortcutInfo) {
        if (shortcutInfo == null) {
            return;
        }

        LogUtils.logInfo(TAG,"addItem info title = " + shortcutInfo.getTitleText()
                + ", cellX = "
                + shortcutInfo.cellX + " ,id = " + shortcutInfo.itemId + ", mAllAppsLoaded = " +
                allAppsLoaded);
        // Before the pages exist, the record is only inserted into the list, at cellX or at the
        // end when cellX is -1; bindApps later places it.
        if (!allAppsLoaded) {
            // if Apps not load, add info to mAllInfos right the way.
            int needAddIndex = shortcutInfo.cellX == -1 ? mAllInfos.size() : shortcutInfo.cellX;
            mAllInfos.add(needAddIndex, shortcutInfo);
            mMinSaveIndex = mAllInfos.size() -1;
            mMaxSaveIndex = mMinSaveIndex;
            logSaveRange();
            return;
        }

        int tempSize = mAllInfos.size();
        LogUtils.logInfo(TAG,"addItem tempSize = " + tempSize);
        // Once loaded, an out-of-range or -1 cellX is clamped to the end: with 20 records, cellX
        // 25 becomes 20.
        if (shortcutInfo.cellX == -1 || shortcutInfo.cellX >= tempSize) {
            shortcutInfo.cellX = tempSize;
        }
        LogUtils.logInfo(TAG,"addItem shortcutInfo cellX = " + shortcutInfo.cellX);

        int screenIndex = getItemScreenIndex(shortcutInfo);
        // One more record needs at most one more page, so a single page is added, typed like the
        // first page when none exist yet.
        int needScreenCount = countScreens(mAllInfos.size() + 1, mIfWithBackArea, mIfHavePredictScr);
        if (needScreenCount > getChildCount()) {
            int type = 0;
            if (getChildCount() == 0) {
                if (mIfHavePredictScr) {
                    type = 3;
                    addAppScreen(type);
                } else if (mIfWithBackArea) {
                    type = 2;
                    addAppScreen(type);
                } else {
                    addAppScreen(1);
                }
            } else {
                addAppScreen(1);
            }
        }
        int index = getItemChildIndex(shortcutInfo, screenIndex);
        CellLayout targetPage = castToGrid(getPageView(screenIndex));
        if (targetPage == null) {
            return;
        }

        mAllInfos.add(shortcutInfo.cellX, shortcutInfo);

        ShortcutIcon shortcut = createShortcut(shortcutInfo, targetPage);
        if (shortcut instanceof ItemInfo.TouchCallbackHost) {
            shortcut.setTouchCallback(this);
        }
        int totalScreen = getChildCount();
        LogUtils.logInfo(TAG,"addItem childIndexOnSelfScreen = " + index + ", totalScreen = " +
                totalScreen + ", mScreenMaxItemCounts = " + mScreenMaxItemCounts + ", " +
                "shortcutInfo.cellX = " + shortcutInfo.cellX + ", info = " + shortcutInfo + ", "
                + "mIfWithBackArea = " + mIfWithBackArea + ", mIfWithPredict = " +
                mIfHavePredictScr);
        // On a full page the last view is removed to make room, and the overflow cascades forward:
        // each later page takes the carried view at slot 0 and hands on its own last view if it
        // was full. The cascade stops at the first page that had room.
        if (targetPage.getCellCount() == getMaxItemCounts(targetPage)) {
            View lastView = targetPage.getCellAt(getMaxItemCounts(targetPage) - 1);
            if (lastView == null || targetPage == null) {
                return;
            }
            targetPage.removeCellView(lastView);
            targetPage.addCellView(shortcut, index);
            LogUtils.logInfo(TAG,"addItem shortcutInfo title = " + shortcutInfo.getTitleText() +
                    ", childIndexOnSelfScreen = " + index);

            View tmpView = lastView;
            for (int i = screenIndex + 1; i < totalScreen; i++) {
                CellLayout page = castToGrid(getPageView(i));
                if (page == null) {
                    break;
                }

                CellLayout currentPage = page;
                View last = currentPage.getCellAt(getMaxItemCounts(page) - 1);
                if (currentPage.getCellCount() == getMaxItemCounts(page)) {
                    currentPage.removeCellView(last);
                }
                currentPage.addCellView(tmpView, 0);
                if (last == null) {
                    break;
                }
                tmpView = last;
            }

        } else {
            targetPage.addCellView(shortcut, index);
        }

        // Records after the new one move up by one: with 21 records after inserting at cellX 5,
        // positions 6 to 20 each gain 1, so cellX matches the position again.
        mMinSaveIndex = shortcutInfo.cellX;
        int size = mAllInfos.size();
        mMaxSaveIndex = size - 1;
        for (int i = shortcutInfo.cellX + 1; i < size; i++) {
            ShortcutInfo2 tempInfo = (ShortcutInfo2) mAllInfos.get(i);
            tempInfo.cellX++;
        }
        // 添加该应用后, 刷新更多应用icon.
        updateMoreAppsIcon(false);
    }

    /**
     * Removes a single app item.
     */
    public void removeItem(ShortcutInfo2 removeInfo, boolean updateFlags) {
        // With updateFlags set, the record's pending-update flag is cleared before removal.
        if (removeInfo == null) {
            return;
        }

        if (updateFlags) {
            removeInfo.pendingUpdate = false;
        }
        // If this record's icon was marked as the top task, the marking is forgotten so that
        // onBusEvent does not look it up later.
        if (mOldPackageName != null && mOldPackageName.equals(removeInfo.packageName)
                && mLastTopTaskUserID == toUserIdForType(removeInfo.itemType)) {
            mOldPackageName = null;
            mLastTopTaskUserID = -10000;
        }

        // Before the pages exist, only the list changes.
        if (!allAppsLoaded) {
            mAllInfos.remove(removeInfo);
            return;
        }

        int cellCountTemp = mAllInfos.size();
        LogUtils.logInfo(TAG,"removeItem removeInfo title = " + removeInfo.getTitleText() + ", "
                + "cellX = " +
                removeInfo.cellX + ", mAllInfos size = " + cellCountTemp);
        if (removeInfo.cellX < 0) {
            return;
        }

        int screenIndex = getItemScreenIndex(removeInfo);
        int index = getItemChildIndex(removeInfo, screenIndex);
        CellLayout targetPage = castToGrid(getPageView(screenIndex));
        if (targetPage == null) {
            return;
        }

        // The slot comes from cellX, which must still match the layout at this point.
        targetPage.removeCellAt(index);

        int totalScreen = getChildCount();

        // When the item was not on the last page, the gap is filled by a backward cascade: the
        // last page's first cell is appended to the page before it, whose first cell moves on down
        // to the page that lost the item. That page only receives and gives nothing up.
        if (screenIndex < totalScreen - 1) {
            CellLayout lastPage = castToGrid(getPageView(totalScreen - 1));
            if (lastPage == null) {
                return;
            }

            // 切掉最后一页的第一个item
            int lastIndex = totalScreen - 1;
            View lastFirst = lastPage.getCellAt(0);
            lastPage.refreshCells();
            lastPage.removeCellView(lastFirst);
            lastPage.clearCells();

            View tmpView = lastFirst;
            for (int i = lastIndex - 1; i >= screenIndex; i--) {
                CellLayout page = castToGrid(getPageView(i));
                if (page == null) {
                    break;
                }

                page.refreshCells();
                View currentLast = page.getCellAt(0);
                if (currentLast == null) {
                    break;
                }

                if (i != screenIndex) {
                    page.removeCellView(currentLast);
                }
                page.addCellView(tmpView, getMaxItemCounts(page) - 1);
                page.clearCells();
                tmpView = currentLast;
            }
        }

        // Removes the record and renumbers the ones behind it, saving each that shifted.
        mMinSaveIndex = removeInfo.cellX;
        mAllInfos.remove(removeInfo);
        mMaxSaveIndex = mAllInfos.size() - 1;
        updateItemIndices();

        totalScreen = getChildCount();

        // Empty pages are removed from the end backward. Removing a page before the current one
        // moves the current index down (current 2, page 1 removed, becomes 1); removing the
        // current page keeps the index; later pages leave it alone.
        for (int i = totalScreen - 1; i >= 0; i--) {
            CellLayout tempPage = castToGrid(getPageView(i));
            if (tempPage != null && tempPage.getCellCount() == 0) {
                removeViewAt(i);
                int oldCurrentPage = currentPage;
                int newCurrentPage = oldCurrentPage;
                if (i < oldCurrentPage) {
                    newCurrentPage = oldCurrentPage - 1;
                } else if (i != oldCurrentPage) {
                    continue;
                }
                setCurrentPage(newCurrentPage);
            }
        }

        // 删除该应用后,刷新更多应用icon.
        updateMoreAppsIcon(false);
    }

    /**
     * Adds the records one by one in list order, skipping nulls; switchState is not read.
     */
    public void addItems(ArrayList<ShortcutInfo2> shortcutInfos, boolean switchState) {
        Iterator<ShortcutInfo2> i = shortcutInfos.iterator();
        while (i.hasNext()) {
            ShortcutInfo2 item = i.next();
            if (item == null) {
                continue;
            }
            addItem(item);
        }
    }

    /**
     * Removes the records one by one, skipping nulls; isSwitchOn is passed on as the flag that
     * clears pendingUpdate.
     */
    public void removeItems(ArrayList<ShortcutInfo2> shortcutInfos, boolean isSwitchOn) {
        Iterator<ShortcutInfo2> i = shortcutInfos.iterator();
        while (i.hasNext()) {
            ShortcutInfo2 item = i.next();
            if (item == null) {
                continue;
            }

            removeItem(item, isSwitchOn);
        }
    }

    /**
     * Refreshes each icon, then the more-apps icon, which is not a list record.
     */
    public void refreshItems(ArrayList<ShortcutInfo2> shortcutInfos) {
        Iterator<ShortcutInfo2> i = shortcutInfos.iterator();
        while (i.hasNext()) {
            ShortcutInfo2 item = i.next();
            if (item == null) {
                continue;
            }
            refreshItemIcon(item);
        }
        if (mMoreAppsIcon != null) {
            mMoreAppsIcon.refreshAppearance();
        }
    }

    public void refreshItemIcon(ShortcutInfo2 info) {
        if (info == null) {
            return;
        }

        ShortcutIcon originIcon;
        // Type 34 records are reached through their own icon; all others are found from their page
        // and slot.
        if (info.itemType == 34) {
            originIcon = info.getShortcutIcon();
        } else {
            originIcon = (ShortcutIcon) findShortcutIcon(info);
        }

        if (originIcon != null) {
            originIcon.refresh();
        }
    }

    public void setMoreAppsIconState(boolean flag, int value) {
        if (mMoreAppsIcon != null) {
            mMoreAppsIcon.updateTitleState(flag, value);
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.logDebug(TAG,"click allAppsLayer");
        if (v == null || mLauncher == null) {
            LogUtils.logWarn(TAG,"click view or mLauncher is null, return");
            return;
        }

        // The frequency check runs before the tag check, so even a click on a view without a
        // record resets the 800 ms window.
        boolean isTooFrequent = isClickTooFrequent();
        if (isTooFrequent) {
            LogUtils.logWarn(TAG,"click delay is too short, return");
            return;
        }

        Object tag = v.getTag();
        if (tag == null) {
            LogUtils.logWarn(TAG,"tag is null, return");
            return;
        }

        // The launch intent carries the icon's on-screen rectangle as its source bounds.
        final Intent launchIntent = ((ShortcutInfo2)tag).launchIntent;
        final int[] shortcutIconLocation = new int[2];
        v.getLocationOnScreen(shortcutIconLocation);
        final int left = shortcutIconLocation[0];
        final int top = shortcutIconLocation[1];
        final int right = left + v.getWidth();
        final int bottom = top + v.getHeight();
        launchIntent.setSourceBounds(new Rect(left, top, right, bottom));

        // The launcher does the launch and reports whether it succeeded; the result is only
        // logged.
        boolean startActivitySuccess = mLauncher.launchAppSafely(v,
                launchIntent, tag);
        LogUtils.logInfo(TAG,"all apps layer, startActivitySafely success ? " +
                startActivitySuccess);
    }

    /**
     * Provides the launcher and the model that the page builders and bus handler use; setUp also
     * registers for drag events.
     */
    public void attachLauncher(Launcher launcher, LauncherModel shortcutManager) {
        mLauncher = launcher;
        mShortcutManager = shortcutManager;
    }

    /**
     * Appends the records and places them on new normal pages after the existing ones, then moves
     * the more-apps icon behind them with a refreshed look.
     */
    public void bindOtherPageApps(ArrayList<ShortcutInfo2> datas) {
        LogUtils.logDebug(TAG,"bind other page apps, " + datas.size() + " will bind.");
        mAllInfos.addAll(datas);
        bindItemsToPage(datas);
        updateMoreAppsIcon(true);
    }

    /**
     * 绑定所有应用和预测应用.
     */
    public void bindAllApps(ArrayList<ShortcutInfo2> predictDatas,
                            ArrayList<ShortcutInfo2> datas, boolean loadOtherPageApps) {
        LogUtils.logDebug(TAG,"bind apps, " + datas.size() + " will bind.");
        // Resets to page 0 and clears the loaded flag so that bindApps rebuilds every page from
        // the copied lists.
        setCurrentPage(0);

        allAppsLoaded = false;
        mAllInfos = new ArrayList<>(datas);
        mPredictInfos.clear();
        if (predictDatas != null) {
            mPredictInfos.addAll(predictDatas);
        }

        reloadApps();
        // When other pages are still to come, bindOtherPageApps places the more-apps icon instead.
        if (!loadOtherPageApps) {
            updateMoreAppsIcon(true);
        }
        // From here on, page swipes are intercepted.
        appsBound = true;
        LogUtils.logInfo(TAG,"bind apps, " + datas.size() + " finish bind.");
    }

    public void setUp(Launcher launcher) {
        // Registers as the page controller's drag listener, so onDragStart and onDragEnd are
        // called.
        mLauncher = launcher;
        mLauncher.getPageController().addDragListener((DragController.DragListener) this);
    }

    public void setBackAreaStyle(boolean backAreaStyle) {
        // Keeps the old style for isBackAreaStyleChanged; the back-area style is turned on only
        // while the app config feature is enabled.
        mPreviousBackAreaStyle = mIfWithBackArea;

        mIfWithBackArea = AppConfig.isFeatureEnabled() && backAreaStyle;
    }

    public void setTitleColor(int color) {
        if (mTitleColor != color) {
            mTitleColor = color;
        }
    }

    public boolean isBackAreaStyleChanged() {
        // Always reports no change while the feature is enabled; otherwise compares the current
        // style with the one before the last setBackAreaStyle call.
        return AppConfig.isFeatureEnabled() ? false
                : (mIfWithBackArea != mPreviousBackAreaStyle);
    }

    @Override
    public void scrollLeft() {
        super.scrollLeft();
    }

    @Override
    public void scrollRight() {
        super.scrollRight();
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    public boolean isBackAreaStyle() {
        return mIfWithBackArea;
    }

    public void scrollPredictScreen(int pageWidth, boolean cancelHint) {
        // Does nothing unless page 0 is a predict page (type 3).
        CellLayout targetPage = castToGrid(getPageView(0));
        if (targetPage != null && targetPage.getType() == 3) {
            AllAppsScreenPredict predictScreen = (AllAppsScreenPredict)targetPage;
            predictScreen.setHintVisible(pageWidth, cancelHint);
        }
    }

    public void refreshPredictPage() {
        // Passes the current scroll with the cancel flag set.
        scrollPredictScreen(getScrollX(), true);
    }

    private AllAppsScreen createAllAppsScreen() {
        // Inflated with this view as parent but not attached, so the XML layout params apply; the
        // padding puts the search margin on top and the indicator margin at the bottom.
        AllAppsScreen allAppsScreen = (AllAppsScreen) mInflater.inflate(
                R.layout.all_apps_screen, this, false);

        if (allAppsScreen == null) {
            return null;
        }

        allAppsScreen.setMaxMaxColumns(mCurrentCellCountX);
        allAppsScreen.setMaxMaxRows(mCurrentCellCountY);
        allAppsScreen.setMaxItemCounts(mScreenMaxItemCounts);
        allAppsScreen.setPadding(getPaddingLeft(), mSearchViewMargin, getPaddingRight(),
                mIndicatorMargin);
        allAppsScreen.setLauncher(mLauncher);

        return allAppsScreen;
    }

    private AllAppsScreenPredict createPredictScreen() {
        // Built like the back-area page, one row short with the reduced capacity, and filled with
        // the predict records.
        AllAppsScreenPredict layout = new AllAppsScreenPredict(mContext);
        layout.setMaxMaxColumns(mCurrentCellCountX);
        layout.setMaxMaxRows(mCellCountYBackArea);
        layout.setMaxItemCounts(mFirstScreenMaxItemCountsBackArea);
        layout.setLauncher(mLauncher);
        addPredictItems(layout);
        return layout;
    }

    public boolean hasPredictScreen() {
        return mIfHavePredictScr;
    }

    public void refreshPredictItems(ArrayList<ShortcutInfo2> shortcutInfos) {
        // Applies only while page 0 is a predict page; otherwise the stored predict list stays as
        // it was.
        CellLayout targetPage = castToGrid(getPageView(0));
        if (targetPage == null || targetPage.getType() != 3) {
            return;
        }
        mPredictInfos.clear();
        mPredictInfos.addAll(shortcutInfos);
        AllAppsScreenPredict predictScreen = (AllAppsScreenPredict)targetPage;

        addPredictItems(predictScreen);
    }

    private void addPredictItems(AllAppsScreenPredict layout) {
        // An empty list leaves the current predict views in place; otherwise they are replaced in
        // list order.
        if (mPredictInfos.size() > 0) {
            layout.removeAllPredictViews();
            for (int i = 0; i < mPredictInfos.size(); i++) {
                View itemView1 = createShortcutIcon(R.layout.shortcut_icon,
                        null, mPredictInfos.get(i));
                layout.updatePredictView(itemView1, i);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onBusEvent receives events only while this view is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records the measure spec sizes. The first positive size is cached, and any later measure
        // at a different size, such as 720x1280 after 1280x720, returns to page 0.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        mLastWidthSize = widthSize;
        mLastHeightSize = heightSize;
        LogUtils.logDebug(TAG,"onMeasure : widthSize = " + widthSize + ", heightSize = " + heightSize +
                ", viewWidth = " + viewWidth + ", viewHeight = " + viewHeight +
                ", mShortcutIconWidth = " + mShortcutIconWidth + ", mShortcutIconHeight = " +
                mShortcutIconHeight);
        if (mLastWidthSize > 0 && mLastHeightSize > 0) {
            LogUtils.logDebug(TAG,"onMeasure : mScreenMaxItemCounts = " + mScreenMaxItemCounts +
                    ", mCurrentCellX = " + mCurrentCellCountX + ", mCurrentCellY = " + mCurrentCellCountY +
                    ", mCurrentCellYBackArea = " + mCellCountYBackArea);
            if (mCachedWidth > 0 && mCachedHeight > 0) {
                // Size changed: go back to the first page
                if (mLastWidthSize != mCachedWidth || mLastHeightSize != mCachedHeight) {
                    mCachedWidth = mLastWidthSize;
                    mCachedHeight = mLastHeightSize;
                    setCurrentPage(0);
                }
            } else {
                mCachedWidth = mLastWidthSize;
                mCachedHeight = mLastHeightSize;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void onBusEvent(NameIndexEvent taskTopActivity) {
        LogUtils.logInfo(TAG,"onBusEvent topactivity = " + taskTopActivity.packageName +
                " topactivity.userID = " + taskTopActivity.index + " mOldPackageName = " +
                mOldPackageName + " mLastTopTaskUserID = " + mLastTopTaskUserID);

        // Tries the double-app user lookup again if init found none.
        if (FLAG_SYSTEM_UID == -10000) {
            FLAG_SYSTEM_UID = SmartMultWindowUtils.getDoubleAppUserId(mLauncher.getApplicationContext());
        }

        mPackageName = taskTopActivity.packageName;
        mTopTaskUserID = taskTopActivity.index;
        int oldShortcutType = 30;
        int currentShortcutType = 30;
        // Acts only when the top package or user changed: the icon marked before gets its click
        // listener and enabled state back, and the new top app's icon is disabled. Records are
        // looked up in the model by "package:type", for example "name:33" when the user is
        // FLAG_SYSTEM_UID.
        if (mPackageName != null && (!mPackageName.equals(mOldPackageName) ||
                mTopTaskUserID != mLastTopTaskUserID)) {
            if (mLastTopTaskUserID == FLAG_SYSTEM_UID) {
                oldShortcutType = 33;
            }

            ShortcutInfo2 oldPackageShortcut = (ShortcutInfo2) mShortcutManager.getItemsByKey().get(
                    mOldPackageName + ":" + oldShortcutType);
            if (oldPackageShortcut != null && oldPackageShortcut.getShortcutIcon() != null) {
                oldPackageShortcut.getShortcutIcon().setOnClickListener(this);
                oldPackageShortcut.getShortcutIcon().setPressedState(false);
                oldPackageShortcut.getShortcutIcon().setEnabled(true);
            } else {
                LogUtils.logInfo(TAG,"onBusEvent oldPackage shortcut = null !!!");
            }

            if (mTopTaskUserID == FLAG_SYSTEM_UID) {
                currentShortcutType = 33;
            }

            ShortcutInfo2 packageShortcut = (ShortcutInfo2) mShortcutManager.getItemsByKey().get(
                    mPackageName + ":" + currentShortcutType);
            if (packageShortcut != null && packageShortcut.getShortcutIcon() != null) {
                packageShortcut.getShortcutIcon().setOnClickListener(null);
                packageShortcut.getShortcutIcon().setPressedState(true);
                packageShortcut.getShortcutIcon().setEnabled(false);
            } else {
                LogUtils.logInfo(TAG,"onBusEvent package shortcut = null !!!");
            }
        }
        // The current top task is recorded even when no change was applied, including a null
        // package.
        mOldPackageName = mPackageName;
        mLastTopTaskUserID = mTopTaskUserID;
    }

    public void updateBackAreaAppShow(final ActivityManager.RunningTaskInfo backAreaAppTaskInfo,
                                      final LauncherModel shortcutsManager, final String from) {

        // Needs a first page that is a back-area page with a bound icon; otherwise it returns.
        if (getChildCount() == 0 || getPageView(0) == null) {
            LogUtils.logWarn(TAG,"updateBackAreaAppShow, can not execute");
            return;
        }

        if (!mIfWithBackArea || backAreaAppTaskInfo == null) {
            LogUtils.logWarn(TAG,"updateBackAreaAppShow, can not execute");
            return;
        }

        View child = getPageView(0);
        boolean changeBackAreaApp = true;
        if (!(child instanceof AllAppsScreenBackArea)) {
            LogUtils.logWarn(TAG,"updateBackAreaAppShow, screenView is not backarea style");
            return;
        }
        AllAppsScreenBackArea screenView = (AllAppsScreenBackArea)child;

        ShortcutIcon shortcutIcon = screenView.getShortcutIcon();
        if (shortcutIcon == null) {
            return;
        }

        ShortcutInfo2 backareaShortcut = (ShortcutInfo2)shortcutIcon.getTag();
        if (backareaShortcut != null) {
            String udpatePackageName = backareaShortcut.getIntentUri();
            String runningAppPackageName = null;
            if (backAreaAppTaskInfo.topActivity != null) {
                runningAppPackageName = backAreaAppTaskInfo.topActivity.getPackageName();
            }
            // The shown app is kept when its getIntentUri string equals the running top package,
            // or either is unknown, and its item type equals the task's stack type; any mismatch
            // replaces it.
            if ((udpatePackageName == null || runningAppPackageName == null ||
                    udpatePackageName.equals(runningAppPackageName)) &&
                    backareaShortcut.itemType ==
                    SmartMultWindowUtils.getTaskStackType(backAreaAppTaskInfo, mContext)) {
                changeBackAreaApp = false;
            } else {
                changeBackAreaApp = true;
            }
        }

        if (!changeBackAreaApp || shortcutsManager == null) {
            return;
        }

        // The replacement record is looked up on the task loader, and the launcher is given the
        // result to show.
        TaskLoader.getInstance().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (shortcutsManager != null && backAreaAppTaskInfo != null) {
                            ShortcutInfo2 newInfo =
                                    shortcutsManager.getTopActivityItem(backAreaAppTaskInfo,
                                    mContext);
                            if (newInfo != null) {
                                LogUtils.logInfo(TAG,"updateBackAreaAppShow newInfo is " + newInfo + " from " + from);
                                mLauncher.postBackShortcut(newInfo);
                            }
                        }
                    }
                }
        );

    }
}
