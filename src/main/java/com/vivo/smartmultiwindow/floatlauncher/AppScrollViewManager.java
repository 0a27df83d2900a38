package com.vivo.smartmultiwindow.floatlauncher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityOptions;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.FtBuild;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.floatlauncher.view.AppScrollBGView;
import com.vivo.smartmultiwindow.floatlauncher.view.AppScrollView;
import com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager;
import com.vivo.smartmultiwindow.notification.view.ShortcutIconLoader;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ReflectionUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * After release the background view, layout params and app list are null, so showAppScrollView2
 * cannot add the window again on the same instance.
 */
public class AppScrollViewManager
{
    /**
     * The host's private window flag that hands the Home key to the window; 0 where Android has
     * no such flag.
     */
    private static final int PRIVATE_FLAG_HOMEKEY_DISPATCHED = ReflectionUtils.getHostIntField(
            WindowManager.LayoutParams.class, "PRIVATE_FLAG_HOMEKEY_DISPATCHED");
    private Context mContext = null;
    /**
     * Caps the number of icons counted per row when the panel width and height are computed. Lists
     * longer than this get a two-row height, and lists longer than twice this (10) also get
     * two-page scrolling and index points.
     */
    private int mMaxVisibleItems = 5;
    private List<ResolveInfo> mResolveInfoList = null;
    private HashMap<String,ResolveInfo> mResolveInfoMap = null;
    /**
     * One entry per icon, in stored order. loadAppList refills it, setUpView reads it, and release
     * sets it to null.
     */
    private ArrayList<AppEntry> mAppItems = new ArrayList<AppEntry>();
    private static String TAG = "AppScrollViewManager";
    private WindowManager mWindowManager = null;
    private View mRootView = null;
    private ShortcutIconLoader mAppIconLoader = null;

    /**
     * Both sizes are computed once in the constructor from the list loaded there. The width is
     * copied into mLayoutParams.width, so the window keeps that width until a new instance is
     * made.
     */
    private int mAppListTotalWidth = 0;
    private int mAppListTotalHeight = 0;

    private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    private Animation mShowAnimation = null;
    private AnimationSet mShowAnimationSet = new AnimationSet(false);
    private AlphaAnimation mShowAlphaAnimation = null;
    private ScaleAnimation mShowScaleAnimation = null;

    private Animation mHideAnimation = null;
    private AnimationSet mHideAnimationSet = new AnimationSet(false);
    private AlphaAnimation mHideAlphaAnimation = null;
    private ScaleAnimation mHideScaleAnimation = null;

    /**
     * False from the start of a hide animation until the view is removed. Icon taps are ignored
     * while it is false.
     */
    private boolean mIdle = true;
    private AppScrollBGView mAppScrollBGView = null;
    private ScreenReceiver mScreenReceiver;
    private WindowManager.LayoutParams mLayoutParams = null;
    /**
     * Top margin of the panel inside the background view, also used as the top of the clip
     * rectangle in animateAppScrollView.
     */
    private int mTopGap = 0;
    /**
     * Icon taps are ignored while this is true.
     */
    private boolean mInteractionLocked = false;
    /**
     * Set by showAppScrollView2 and cleared by release. When no root view exists, release reads it
     * to decide whether the background view is still attached.
     */
    private boolean mIsShowing = false;
    private boolean mUserBadgeEnabled = false;
    private Rect mFreeFormWindowCurrentBounds = new Rect();
    private int mUserId;
    private float mRomVersion = -1;

    private AppScrollView mAppsIconPanel;
    private RelativeLayout mEditPanel = null;
    private TextView mNoAppHint = null;
    private TextView mClickToOpen = null;
    private ImageButton mEditButton = null;
    private ImageView mIndexPointOne = null;
    private ImageView mIndexPointTwo = null;
    private LinearLayout mIndexPointLayout = null;
    /**
     * Horizontal scroll offset of the second page: the scroll view's max width plus one icon gap.
     * It is set in setUpView.
     */
    private int mPageWidth;
    private int mItemImageBackgroundWidth;
    /**
     * Either 0 or 1. It is kept in step with the scroll position and drives
     * updateIndexPointImages.
     */
    private int mCurrentPage = 0;
    private AnimatorSet mShowAnimatorSet;
    private ValueAnimator mBgAlphaAnimator;
    private ValueAnimator mUpLoadingMaskAlphaAnimator;
    private RectF mAppBgAnimationRect;
    private PathInterpolator mInterpolator;
    /**
     * Static, so it is shared by all instances. It is true while the scale-and-fade hide set runs,
     * and showAppScrollView2 does nothing until it is false again.
     */
    private static boolean mIsAnimationRunning;
    private LinearLayout mFlipPhoneGuideView;
    private boolean mIsFlipPhoneGuideShow;
    /**
     * Longer and shorter side of the usable screen, orientation independent. They are written by
     * getDefaultBounds and getRecordedBounds and read afterwards by startActivityToFreeFormTask.
     */
    private static int mMaxScreenSize;
    private static int mMinScreenSize;
    private AnimationDrawable startAnimationDrawable;
    /**
     * Width of the clip rectangle when the clip show animation starts; the rectangle then widens
     * to mAppListTotalWidth.
     */
    private int mAnimStartWidth;

    private IPackageManager mPackageManager;
    private IActivityManager mActivityManager;
    private SystemServicesProxy mSsp;
    private int mStatusBarHeight;

    /**
     * Size limits read from resources. getRecordedBounds and isBoundsBelowMinSize use them to
     * reshape or reject recorded freeform bounds.
     */
    private int mFreeFormFragmentLandscapeScrPortraitWidMaxWidth;
    private int mFreeFormFragmentLandscapeScrPortraitWidMaxHeight;
    private int mFreeFormFragmentPortraitScrPortraitWidMinWidth;
    private int mFreeFormFragmentPortraitScrPortraitWidMinHeight;
    private int mFreeFormFragmentLandscapeScrPortraitWidMinWidth;
    private int mFreeFormFragmentLandscapeScrPortraitWidMinHeight;

    private ActivityManager mAm;
    private Handler mHandler;
    private int msmallFontSize;
    private int mDefaultFontSize;
    /**
     * Default freeform window size and gaps read from resources. getDefaultBounds uses them when
     * no usable recorded bounds exist.
     */
    private int mFreeFormPortraitScrPortraitWidDefaultWidth;
    private int mFreeFormPortraitScrPortraitWidDefaultHeight;
    private int mFreeFormLandscapeScrPortraitWidDefaultWidth;
    private int mFreeFormLandscapeScrPortraitWidDefaultHeight;
    private int mFreeFormPortraitWindowDefaultRightGap;
    private int mFreeFormPortraitWindowDefaultTopGap;

    /**
     * The order of steps matters. The list must be loaded before the sizes are computed, and the
     * sizes, mSsp and mWindowManager must all be set before initBgViewAndParams copies the width
     * and queries the display.
     */
    public AppScrollViewManager(Context context)
    {
        mContext = context;
        registerProcessObserver();
        registerScreenReceiver();
        mAppIconLoader = new ShortcutIconLoader(mContext,
                mContext.getPackageManager());
        mUserBadgeEnabled = SmartMultWindowUtils.isDoubleAppUserExist(context);
        mUserId = SmartMultWindowUtils.getDoubleAppUserId(mContext);
        mPackageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        mRomVersion = FtBuild.getRomVersion();
        mStatusBarHeight = SmartMultWindowUtils.getStatusBarHeight(mContext);
        mFreeFormFragmentLandscapeScrPortraitWidMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_width);
        mFreeFormFragmentLandscapeScrPortraitWidMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_height);
        mFreeFormFragmentPortraitScrPortraitWidMinWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_min_width);
        mFreeFormFragmentPortraitScrPortraitWidMinHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_min_height);
        mFreeFormFragmentLandscapeScrPortraitWidMinWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_min_width);
        mFreeFormFragmentLandscapeScrPortraitWidMinHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_min_height);
        loadAppList();
        mAppListTotalWidth = getAppListTotalWidth();
        mAppListTotalHeight = getAppListTotalHeight();
        // The three-finger-gesture flag picks one show animation: a loaded view animation, or a
        // scale-plus-alpha set. showAppScrollView2, hideAppScrollView and release branch on the
        // same flag, so the fields of the other variant stay null.
        if(!MultiWindowConfig.threeFingerGestureEnabled) {
            //Show animation
            mShowAnimation = AnimationUtils.loadAnimation(mContext,R.anim.anim_active_messagelist_in);
            PathInterpolator mShowInterpolator = new PathInterpolator(0.28f, 0.85f, 0.36f, 1.0f);
            mShowAnimation.setInterpolator(mShowInterpolator);
            mShowAnimation.setDuration(250L);
        }else {
            //Alpha animation
            mShowAlphaAnimation = new AlphaAnimation(0.8f,1.0f);
            PathInterpolator mShowAlphaInterpolator = new PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f);
            mShowAlphaAnimation.setInterpolator(mShowAlphaInterpolator);
            mShowAlphaAnimation.setDuration(300L);
            mShowAlphaAnimation.setStartOffset(0L);

            //Scale/zoom animation
            mShowScaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
            PathInterpolator mShowScaleInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
            mShowScaleAnimation.setInterpolator(mShowScaleInterpolator);
            mShowScaleAnimation.setDuration(300L);
            mShowScaleAnimation.setStartOffset(0L);

            mShowAnimationSet.addAnimation(mShowScaleAnimation);
            mShowAnimationSet.addAnimation(mShowAlphaAnimation);
        }
        mSsp = SystemServicesProxy.getInstance(mContext);
        // In portrait on round-corner or layout-feature devices, the status bar height is taken
        // off the gap. For example, a 100 px dimension and a 30 px status bar give a gap of 70 px;
        // landscape uses a separate dimension unchanged.
        if(mSsp.isPortrait()) {
            if (ScreenCornerUtils.supportRoundCorner || SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                mTopGap = mContext.getResources().getDimensionPixelSize(R.dimen.active_messagelist_top_gap_portrait) - mStatusBarHeight;
            } else {
                mTopGap = mContext.getResources().getDimensionPixelSize(R.dimen.active_messagelist_top_gap_portrait);
            }
        } else {
            mTopGap = mContext.getResources().getDimensionPixelSize(R.dimen.active_messagelist_top_gap);
        }
        // Must be assigned before initBgViewAndParams and initFlipPhoneGuideView, which both query
        // the default display through it.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        initBgViewAndParams();
        mAm = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        mHandler = new Handler();
        mDefaultFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.app_notification_fontsize_default);
        msmallFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.app_notification_fontsize_small);
        mFreeFormPortraitScrPortraitWidDefaultWidth = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_width);
        mFreeFormPortraitScrPortraitWidDefaultHeight = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_height);
        mFreeFormLandscapeScrPortraitWidDefaultWidth = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_default_width);
        mFreeFormLandscapeScrPortraitWidDefaultHeight = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_default_height);
        mFreeFormPortraitWindowDefaultRightGap = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_window_os11_default_gap_58dp);
        mFreeFormPortraitWindowDefaultTopGap = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_window_os11_default_gap_20dp);
        // The guide view is only inflated here. addFlipPhoneGuideView adds whatever view this
        // branch created, so it relies on this branch having run.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && FloatLauncherManager.getInstance(mContext).firstTime) {
            LogUtils.logInfo(TAG,"initFlipPhoneGuideView");
            initFlipPhoneGuideView();
        }

        mAnimStartWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_app_scroll_anim_start_width);
    }

    /**
     * Inflates a fresh panel on each call, rebinds all view fields to it and adds one icon view
     * per entry of mAppItems. The caller attaches the returned view to the background view.
     */
    private View setUpView(Context context)
    {
        LogUtils.logInfo(TAG,"setUpView.");

        LayoutInflater li = LayoutInflater.from(mContext);
        View view = li.inflate(R.layout.social_list_scroll_view,
                null);
        mAppsIconPanel = (AppScrollView)view.findViewById(R.id.id_apps_icon_panel);
        mEditPanel = (RelativeLayout) view.findViewById(R.id.not_empty_float_list);
        mNoAppHint = (TextView) view.findViewById(R.id.no_added_app_hint_text);
        mEditButton = (ImageButton) view.findViewById(R.id.freeform_scroll_view_edit_button);
        mClickToOpen = (TextView) view.findViewById(R.id.freeform_click_to_open_textview);
        mIndexPointOne = (ImageView) view.findViewById(R.id.freeform_scroll_view_index_point_one);
        mIndexPointTwo = (ImageView) view.findViewById(R.id.freeform_scroll_view_index_point_two);
        mIndexPointLayout = (LinearLayout) view.findViewById(R.id.freeform_scroll_view_index_point_layout);
        mAppsIconPanel.setScrollVisibility(false);
        mItemImageBackgroundWidth = mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_space_width);
        // Page width is the scroll view's max width plus one gap, so scrolling by it lands exactly
        // on the second page.
        mPageWidth = mAppsIconPanel.getMaxWidth() + mItemImageBackgroundWidth;
        mClickToOpen.setText(mContext.getResources().getString(R.string.string_freeform_click_to_open_the_small_window));
        mAppsIconPanel.setOnScrollChangeListener(new View.OnScrollChangeListener() {

          @Override
          public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
             // The page flips at the midpoint between the gap and the page width. For example,
             // with a gap of 20 and a page width of 620 the threshold is 320, so scrollX 320 or
             // more selects page 1.
             if (scrollX >= (mItemImageBackgroundWidth + mPageWidth)/2) {
               mCurrentPage = 1;
             }else {
               mCurrentPage = 0;
             }
             updateIndexPointImages();
          }
      });
        mAppsIconPanel.setOnTouchListener(scrollTouchListener);
        mEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.vivo.smartmultiwindow.about_freeform_edit_app_list");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FreeformUtils.startActivityByIntent(mContext, intent);
                StatsReporter.reportWay("1");
            }
        });
        //add app list
        for (AppEntry info : mAppItems) {
            View iconView = LayoutInflater.from(mContext).inflate(R.layout.icon_for_app_scroll_view, null);
            ImageView icon = (ImageView) iconView.findViewById(R.id.item_icon);
            TextView num = (TextView) iconView.findViewById(R.id.notification_num);
            TextView appName = (TextView) iconView.findViewById(R.id.scroll_app_name);
            ResolveInfo resolveInfo = info.resolveInfo;
            int mirrorType = info.mirror;
            // With no activityInfo the name is empty, getAppLabel fails and returns null, and the
            // label shows empty text.
            String packageName = resolveInfo.activityInfo == null ? "" : resolveInfo.activityInfo.packageName;
            appName.setText(getAppLabel(packageName,mirrorType));
            Bitmap appIconBitmap = null;
            // Mirror type 0 loads the normal app icon and 1 loads the icon for the clone user. Any
            // other value, or a failed load, falls back to the default drawable.
            if (mirrorType == 0) {
                appIconBitmap = FreeformUtils.getAppIconByPkgName(mContext,info.pkg,false);
            } else if (mirrorType == 1) {
                appIconBitmap = FreeformUtils.getDoubleInstanceAppIconByPkgName(mContext, info.pkg, false, mUserId);
            }

            if (appIconBitmap != null) {
                icon.setImageBitmap(appIconBitmap);
            }else {
                icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.float_msg_head_default));
            }
            // The number badge stays hidden unless sortIndex is positive.
            if (info.sortIndex > 0) {
                num.setText(String.format("%d", info.sortIndex));
                num.setVisibility(View.VISIBLE);
            }

            // The tag carries the AppEntry so appIconClickListener can recover which app was
            // tapped.
            iconView.setTag(info);
            iconView.setOnClickListener(appIconClickListener);
            mAppsIconPanel.addItemView(iconView);
        }
        return view;
    }

  /**
   * Snaps the panel to page 0 or page 1 on finger-up when there are more than 10 items. It returns
   * false so the scroll view still gets every event for its own scrolling.
   */
  private View.OnTouchListener scrollTouchListener =  new View.OnTouchListener()
    {
        PointF mDownPointF=new PointF();
        PointF mDownRawPointF=new PointF();
        PointF mMoveGetRawPointF=new PointF();
        PointF mUpRawPointF=new PointF();
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getAction();
            switch (action) {
              case MotionEvent.ACTION_DOWN:
                mDownPointF.x = event.getX();
                mDownPointF.y = event.getY();
                mDownRawPointF.x = event.getRawX();
                mDownRawPointF.y = event.getRawY();
                break;
              case MotionEvent.ACTION_UP:
                mUpRawPointF.x = event.getRawX();
                mUpRawPointF.y = event.getRawY();
                if (mAppItems != null && mAppItems.size() > 10) {
                  // Direction is judged from the down point and the last move point against the up
                  // point. For example, down at x 800, last move at 320 and up at 300 fails both
                  // right-swipe tests, so the panel snaps to mPageWidth as page 1.
                  if ((mDownRawPointF.x < mUpRawPointF.x) || (mMoveGetRawPointF.x < mUpRawPointF.x)) {
                    mAppsIconPanel.smoothScrollTo(0,0);
                    mCurrentPage = 0;
                  } else if ((mDownRawPointF.x > mUpRawPointF.x) || (mMoveGetRawPointF.x > mUpRawPointF.x)) {
                    mAppsIconPanel.smoothScrollTo(mPageWidth,0);
                    mCurrentPage = 1;
                  }
                  updateIndexPointImages();
                }
                break;
              case MotionEvent.ACTION_MOVE:
                mMoveGetRawPointF.x = event.getRawX();
                mMoveGetRawPointF.y = event.getRawY();
                break;
              default:
                break;
            }
            // Returning false leaves the event unconsumed, so the scroll view also scrolls and
            // fires the scroll listener.
            return false;
        }
    };

    private void onFlipGuideClicked(View view) {
        removeFlipPhoneGuideView();
    }

    /**
     * Builds the dimmed full-screen guide that addFlipPhoneGuideView later attaches. Any click,
     * Back, Home or the fingerprint key removes it.
     */
    private void initFlipPhoneGuideView() {
        mFlipPhoneGuideView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.freeform_flip_phone_guide, null);
        mFlipPhoneGuideView.setBackgroundColor(Color.BLACK);
        // Alpha 204 of 255 leaves the black background partly see-through.
        mFlipPhoneGuideView.getBackground().setAlpha(204);
        mFlipPhoneGuideView.setFocusableInTouchMode(true);
        // Back removes the guide but returns false, so the key continues on. Home and the
        // configured fingerprint key remove it and are consumed; other keys pass through.
        mFlipPhoneGuideView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // MotionEvent.ACTION_UP has the same value as KeyEvent.ACTION_UP, so only key
                // releases get past this check.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        LogUtils.logInfo(TAG, "mFlipPhoneGuideView KEYCODE_BACK");
                        removeFlipPhoneGuideView();
                        return false;
                    case KeyEvent.KEYCODE_HOME:
                        LogUtils.logInfo(TAG, "mFlipPhoneGuideView KEYCODE_HOME");
                        removeFlipPhoneGuideView();
                        return true;
                    default:
                        if (AppConfig.getFingerprintKeyCode() != keyCode) {
                            return false;
                        }
                        LogUtils.logInfo(TAG, "mFlipPhoneGuideView VIVO_KEYCODE_FINGERPRINT_KEY");
                        removeFlipPhoneGuideView();
                        return true;
                }
            }
        });
        mFlipPhoneGuideView.setOnClickListener(view -> onFlipGuideClicked(view));
        ImageView imageView = (ImageView) mFlipPhoneGuideView.findViewById(R.id.flip_phone_guide);
        imageView.setBackgroundResource(R.drawable.freeform_flip_phone_guide_anim);
        startAnimationDrawable = (AnimationDrawable)imageView.getBackground();
        TextView text = (TextView) mFlipPhoneGuideView.findViewById(R.id.flip_phone_guide_text);
        Display display = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        // Caps the text at two thirds of the real display width; for example, a 1080 px wide
        // display gives 720 px.
        text.setMaxWidth(point.x * 2/3);
    }

    /**
     * Does nothing unless the guide is currently added. It stops the frame animation, removes the
     * window and drops the view and drawable.
     */
    private void removeFlipPhoneGuideView() {
        if (mWindowManager == null || !mIsFlipPhoneGuideShow) {
            return;
        }
        LogUtils.logInfo(TAG, "remove freeform FlipPhoneGuideView.");
        if (startAnimationDrawable != null) {
            if (startAnimationDrawable.isRunning()) {
                startAnimationDrawable.stop();
            }
        }
        mWindowManager.removeView(mFlipPhoneGuideView);
        startAnimationDrawable = null;
        mFlipPhoneGuideView = null;
        mIsFlipPhoneGuideShow = false;
    }

    /**
     * Full-screen, top-left, transparent window params for the guide. The target display is set by
     * mSsp with flag true.
     */
    private WindowManager.LayoutParams createFlipGuideLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = 2007;
        layoutParams.flags = 256 | 32;
        // The private Home flag lets the Home key reach the guide's key listener, which removes
        // the guide.
        layoutParams.privateFlags |= PRIVATE_FLAG_HOMEKEY_DISPATCHED;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mSsp.setPreferredDisplayByFlag(layoutParams,true);
        layoutParams.x = 0;
        layoutParams.y = 0;
        return layoutParams;
    }

    /**
     * Index points show only when the list is longer than 10, or when it is null. They are toggled
     * only when the current visibility differs.
     */
    private void updateIndexPointVisibility() {
        if (mIndexPointLayout !=null) {
            if (mAppItems == null || mAppItems.size() > 10) {
                if (mIndexPointLayout.getVisibility() == View.GONE) {
                    mIndexPointLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (mIndexPointLayout.getVisibility() == View.VISIBLE) {
                    mIndexPointLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns early until setUpView has bound the panel views. With an empty list it swaps the
     * edit panel for a hint with a clickable link to the edit screen.
     */
    private void updateNoAppHint() {
        if (mEditPanel == null || mNoAppHint == null) {
            return;
        }
        if (mAppItems.isEmpty()) {
            mEditPanel.setVisibility(View.GONE);
            mNoAppHint.setVisibility(View.VISIBLE);
            // The format adds a trailing space so the link text is not joined to the hint
            // sentence.
            SpannableString s = new SpannableString(String.format("%s ", mContext.getResources().getString(R.string.freeform_no_added_small_window_apps)));
            SpannableString click = new SpannableString(mContext.getResources().getString(R.string.freeform_go_to_add_small_window_apps));
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // The link hides the background view before opening the edit screen. updateDrawState
            // gives it a resource colour and no underline.
            click.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    mAppScrollBGView.setVisibility(View.GONE);
                    Intent intent = new Intent("com.vivo.smartmultiwindow.about_freeform_edit_app_list");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    FreeformUtils.startActivityByIntent(mContext, intent);
                    StatsReporter.reportWay("1");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(mContext.getResources().getColor(R.color.freeform_edit_app_list_title_button_color));
                    ds.setUnderlineText(false);
                }
            },0,click.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(s).append(click);
            mNoAppHint.setText(ssb);
            // LinkMovementMethod is what makes the ClickableSpan respond to taps in a TextView.
            mNoAppHint.setMovementMethod(LinkMovementMethod.getInstance());
        }else {
            mEditPanel.setVisibility(View.VISIBLE);
            mNoAppHint.setVisibility(View.GONE);
        }

    }

    /**
     * Page 0 gives the first point the normal drawable and the second the selected drawable; page
     * 1 reverses them.
     */
    private void updateIndexPointImages() {
        mIndexPointOne.setImageResource(mCurrentPage == 0 ? R.drawable.freeform_indi_normal_new_color : R.drawable.freeform_indi_selected_new_color);
        mIndexPointTwo.setImageResource(mCurrentPage == 1 ? R.drawable.freeform_indi_normal_new_color : R.drawable.freeform_indi_selected_new_color);
    }

    /**
     * Moves a freeform rectangle back inside the screen, keeping its width and height where the
     * screen allows, and only when isCurrentBoundsOutScreen reports it out. minScreenSize and
     * maxScreenSize are the short and long screen sides, and the adjust dimension is a margin kept
     * at the long-side edges.
     */
    public Rect adjustFreeFormBounds(int adjustedLeft, int adjustedTop, int adjustedRight, int adjustedbottom,
            boolean isPortrait, int minScreenSize, int maxScreenSize) {
        int widthCurrent = adjustedRight - adjustedLeft;
        int heightCurrent = adjustedbottom - adjustedTop;
        int freeFormCurrentBoundsAdjust = mContext.getResources()
                .getDimensionPixelSize(R.dimen.freeform_window_maxScreenSize_bounds_adjust);
        LogUtils.logDebug(TAG, "getFreeFormWindowCurrentBoundsAdjust()  before adjust: currentLeft= " + adjustedLeft
                + ", currentTop= " + adjustedTop + ", currentRight= " + adjustedRight + ", currentBottom= "
                + adjustedbottom);
        boolean isOutScreen = isCurrentBoundsOutScreen(
                adjustedLeft,adjustedTop,adjustedRight,adjustedbottom,isPortrait, minScreenSize,maxScreenSize);
        LogUtils.logDebug(TAG, "getFreeFormWindowCurrentBoundsAdjust()  isCurrentBoundsOutScreen= " + isOutScreen);

        // In-screen rectangles skip all clamping and are returned as given.
        if (isOutScreen){
            if(isPortrait){
                int newLeft = adjustedLeft;
                int newRight = adjustedRight;
                int newTop = adjustedTop;
                int newBottom = adjustedbottom;
                //convert adjustedLeft, adjustedRight if needed
                if (adjustedLeft <= 0) {
                    // Portrait x range is 0 to minScreenSize. For example, (-50,100,550,1000) with
                    // min 1080 becomes left 0, right 600, and its y values are kept if they lie
                    // inside the margins.
                    newLeft = 0;
                    newRight = newLeft + widthCurrent;
                    if (newRight >= minScreenSize) {
                        newRight = minScreenSize;
                    }
                }
                // A window wider than the screen ends up pinned to 0 and minScreenSize, so its
                // width shrinks.
                if (adjustedRight > minScreenSize) {
                    newRight = minScreenSize;
                    newLeft = newRight - widthCurrent;
                    if (newLeft < 0) {
                        newLeft = 0;
                    }
                }
                //convert adjustedTop, adjustedBottom if needed
                if (adjustedTop < freeFormCurrentBoundsAdjust) {
                    // Portrait y range runs from the margin to maxScreenSize minus the margin.
                    // Both top and bottom are checked, so a too-tall window is pinned at both
                    // ends.
                    newTop = freeFormCurrentBoundsAdjust;
                    newBottom = newTop + heightCurrent;
                    if (newBottom >= maxScreenSize) {
                        newBottom = maxScreenSize - freeFormCurrentBoundsAdjust;
                    }
                }
                if (adjustedbottom > maxScreenSize - freeFormCurrentBoundsAdjust) {
                    newBottom = maxScreenSize - freeFormCurrentBoundsAdjust;
                    newTop = newBottom - heightCurrent;
                    if (newTop <= 0) {
                        newTop = freeFormCurrentBoundsAdjust;
                    }
                }
                adjustedLeft = newLeft;
                adjustedRight = newRight;
                adjustedTop = newTop;
                adjustedbottom = newBottom;
            }else{
                // In landscape the top limit depends on whether the fullscreen flag is off, in
                // which case the status bar height is kept clear.
                boolean isFullScreenFlagOff = SmartMultWindowUtils.isFullscreenFlagOff(mContext);
                int newLeft = adjustedLeft;
                int newRight = adjustedRight;
                int newTop = adjustedTop;
                int newBottom = adjustedbottom;
                //convert adjustedLeft, adjustedRight if needed
                if (adjustedLeft < freeFormCurrentBoundsAdjust) {
                    // Landscape x range runs from the margin to maxScreenSize minus the margin.
                    // Because of the else-if, only one side is corrected per call.
                    newLeft = freeFormCurrentBoundsAdjust;
                    newRight = newLeft + widthCurrent;
                    if (newRight > maxScreenSize ) {
                        newRight = maxScreenSize - freeFormCurrentBoundsAdjust;
                    }
                } else if (adjustedRight >= maxScreenSize - freeFormCurrentBoundsAdjust) {
                    // For example, max 2340, margin 40 and (2000,100,2500,600) give right 2300 and
                    // left 1800, keeping the width of 500.
                    newRight = maxScreenSize - freeFormCurrentBoundsAdjust;
                    newLeft = newRight - widthCurrent;
                    if (newLeft <= 0) {
                        newLeft = freeFormCurrentBoundsAdjust;
                    }
                }
                //convert adjustedTop, adjustedBottom if needed
                if (adjustedTop > 0 && !isFullScreenFlagOff) {
                    // A positive top is kept as it is while the fullscreen flag is on.
                    newTop = adjustedTop;
                    newBottom = adjustedbottom;
                }else{
                    // Otherwise the top goes to the status bar height (flag off) or 0, and the
                    // bottom follows at the same height, capped at minScreenSize.
                    if (isFullScreenFlagOff) {
                        newTop = mStatusBarHeight;
                    } else {
                        newTop = 0;
                    }
                    newBottom = newTop + heightCurrent;
                    if (newBottom >= minScreenSize) {
                        newBottom = minScreenSize;
                    }
                }
                // A bottom at or past the short side is pinned there and the top moved up by the
                // height, not going below 0.
                if (adjustedbottom >= minScreenSize) {
                    newBottom = minScreenSize;
                    newTop = newBottom - heightCurrent;
                    if (newTop <= 0) {
                        newTop = 0;
                    }
                }
                adjustedLeft = newLeft;
                adjustedRight = newRight;
                adjustedTop = newTop;
                adjustedbottom = newBottom;
            }
        }
        LogUtils.logDebug(TAG, "getFreeFormWindowCurrentBoundsAdjust()  after adjust: adjustedLeft= " + adjustedLeft
                + ", adjustedTop= " + adjustedTop + ", adjustedRight= " + adjustedRight + ", adjustedBottom= "
                + adjustedbottom);

        // The rectangle is returned unchanged when no clamping applied.
        return new Rect(adjustedLeft, adjustedTop, adjustedRight, adjustedbottom);
    }

    /**
     * Clears and refills mAppItems. After the first edit it reads the default package list;
     * otherwise it reads parallel stored lists of package names and mirror types, and
     * FreeformUtils pairs them into entries.
     */
    private void loadAppList() {
        if (!mAppItems.isEmpty()) {
            mAppItems.clear();
        }
        if (FreeformUtils.isFirstEditAddedAppList(mContext)) {
            ArrayList<String> addedApp = FreeformUtils.getInstance(mContext).readStringList("KEY_DEFAULT_ADDED_EDIT_APP_LIST");
            mAppItems.addAll(FreeformUtils.getEnableListByPkgName(mContext,addedApp));
        }else {
            ArrayList<String> packageNameList = FreeformUtils.getInstance(mContext).readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME");
            ArrayList<Integer> mirrorTypeList = FreeformUtils.getInstance(mContext).readIntList("KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE");
            List<AppEntry> enabledList = FreeformUtils.getToShowListByPkgNameAndMirrorType(mContext,packageNameList,mirrorTypeList);
            mAppItems.addAll(enabledList);
        }
    }

    /**
     * Returns null when the package cannot be found or any step throws. The clone-user badge is
     * added only for mirror type 1 and only when a clone user exists.
     */
    public String getAppLabel(String pkg, int mirrorType) {
        PackageManager pm = mContext.getPackageManager();
        String label = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg,0);
            label = (String) pm.getApplicationLabel(ai);
            if (mUserBadgeEnabled) {
                if (mirrorType == 1) {
                    label = (String) pm.getUserBadgedLabel(label, new UserHandle(mUserId));
                }
            }
        }catch (Exception e) {
            LogUtils.logInfo(TAG,"getApplicatonLabel e = " + e);
        }
        return label;
    }

    /**
     * Does nothing while the static hide flag is set. Otherwise it builds a fresh panel, attaches
     * it under the top gap, adds the background window and starts the show animation that fits the
     * current mode.
     */
    public void showAppScrollView2() {
        LogUtils.logInfo(TAG, "showAppScrollView()--mAnimationIsRunning : " + mIsAnimationRunning);
        if (!mIsAnimationRunning){
            mRootView = setUpView(mContext);
            RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0, mTopGap, 0, 0);
            mAppScrollBGView.addView(mRootView, rootLayoutParams);
            // The same visibility test picks both the display flag for the window and the
            // animation style: clip-path widening when the launcher is visible, view animation
            // otherwise.
            if (FloatLauncherManager.getInstance(mContext).isVisible()) {
                mSsp.setPreferredDisplayByFlag(mLayoutParams,false);
            }else {
                mSsp.setPreferredDisplayByFlag(mLayoutParams,true);
            }
            mWindowManager.addView(mAppScrollBGView, mLayoutParams);
            if(FloatLauncherManager.getInstance(mContext).isVisible()){
                mAppScrollBGView.setClipEnabled(true);
                animateAppScrollView(true);
            }else {
                mAppScrollBGView.setClipEnabled(false);
                if(!MultiWindowConfig.threeFingerGestureEnabled) {
                    mRootView.startAnimation(mShowAnimation);
                }else {
                    mRootView.startAnimation(mShowAnimationSet);
                }
            }
            // Must run after setUpView, which binds the index layout and hint views that these
            // methods update.
            updateIndexPointVisibility();
            updateNoAppHint();
            mIsShowing = true;
            SmartMultWindowUtils.setFreeformExternalMode(mContext, true);
        }
    }


    /**
     * Launches the tapped app after a chain of early exits: children mode, lock task mode (with a
     * toast), a hide in progress, a lock, or a missing AppEntry tag.
     */
    private View.OnClickListener appIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.logInfo(TAG, "mAppsIconClickListener is clicked.");
            if (SmartMultWindowUtils.isChildrenMode(mContext)){
                return;
            }
            if (LockTaskModeUtils.isInLockTaskMode(mContext.getApplicationContext())) {
                LogUtils.logDebug(TAG, "isInLockTaskMode.");
                LockTaskModeUtils.showLockTaskModeToast(mContext.getApplicationContext());
                return;
            }
            if(mIdle == false)
                return;
            if((mInteractionLocked) == true)
                return;
            if(v == null)
                return;
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof AppEntry))
                return;
            AppEntry appInfo = (AppEntry) tag;
            final ResolveInfo info = appInfo.resolveInfo == null ? null : appInfo.resolveInfo;
            final PendingIntent pendingIntent = appInfo.pendingIntent;
            String packageName = info != null && info.activityInfo != null ?
                            info.activityInfo.packageName : null;
            // Nothing is started for an app that is not installed, but the stats, launcher removal
            // and settings reset below still run.
            if (SmartMultWindowUtils.isPackageInstalled(mContext.getPackageManager(), packageName)){
                if(info != null){
                        ActivityInfo activityInfo = info.activityInfo;
                        if(activityInfo != null){
                            String packageName1 = info.activityInfo.packageName;
                            String className = info.activityInfo.name;
                            if (packageName1 != null && packageName1.equals(
                                    "com.android.notes") && mRomVersion < 13.0f) {
                                className = "com.android.notes.EditWidget";
                            }
                            int type = appInfo.mirror;
                            ComponentName componentName = new ComponentName(packageName1,className);
                            LogUtils.logInfo(TAG,"start application from appscrollview.");
                            // When the launcher is visible the app opens normally, and this path
                            // returns before the stats report and the freeform settings reset.
                            if (FloatLauncherManager.getInstance(mContext).isVisible()) {
                                LogUtils.logInfo(TAG,"mAppsIconClickListener startActivityNormal");
                                startAppActivity(componentName, type);
                                FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
                                return;
                            } else {
                                // A stored PendingIntent is preferred; if sending it throws, the
                                // launch falls back to a freeform start of the resolved component.
                                if (pendingIntent == null) {
                                    startActivityToFreeFormTask(packageName,componentName, type);
                                } else {
                                   try {
                                       pendingIntent.send();
                                   } catch (Exception e) {
                                       LogUtils.logError(TAG,"catch exception :" + e + ", so start Activity by package name.");
                                       startActivityToFreeFormTask(packageName,componentName, type);
                                   }

                                }
                            }
                        }
                }
            }
            // The event map carries the package name and the mirror type as a string.
            if (StatsReporter.sEnabled) {
                EventReporter reporter = EventReporter.getInstance(mContext);
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("p_n", packageName);
                eventMap.put("isid", Integer.toString(appInfo.mirror));
                reporter.report(
                        "1072",
                        "107230",
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        0L,
                        1,
                        eventMap);
            }
            StatsReporter.reportPackageEvent("4", packageName);
            // Run after every launch attempt that reaches here, whether or not the launch
            // succeeded.
            FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
            SmartMultWindowUtils.resetFreeformSettings(mContext,false,true);
        }
    };

	/**
	 * Starts the component as a plain launcher activity, with no freeform options. Mirror type 1
	 * runs under the clone user and any other value under the current user. On success it records
	 * the package in FloatLauncherManager and returns true; on any exception it logs and returns
	 * false.
	 */
	public boolean startAppActivity(ComponentName componentName , int type){
		Intent intent=new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		ActivityOptions startActivityOptions = ActivityOptions.makeBasic();
		try {
            if (type == 1) {
                UserHandle userHandle = new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(mContext));
                mContext.startActivityAsUser(intent, startActivityOptions.toBundle(),userHandle);
            }else {
                mContext.startActivityAsUser(intent, startActivityOptions.toBundle(), UserHandle.CURRENT);
            }
            FloatLauncherManager.getInstance(mContext).setPackageName(componentName.getPackageName());
            return true;
		} catch (SecurityException e) {
			LogUtils.logInfoWithThrowable(
                        TAG,
					"Launcher does not have the permission to launch " + intent +
					" normally. Make sure to create a MAIN intent-filter for the corresponding activity " +
					"or use the exported attribute for this activity. "
					+ "component=" + componentName
					+ " intent=" + intent,e);
		}catch (Exception e) {
            LogUtils.logError(TAG,"can not start activity normally, exception :" + e);
        }
        return false;
    }

    /**
     * Fetches the activity manager lazily and registers processObserver. A RemoteException is only
     * logged, leaving the observer unregistered.
     */
    private void registerProcessObserver() {
        if (mActivityManager == null){
            mActivityManager = ActivityManagerNative.getDefault();
        }
        try{
            if (mActivityManager != null && processObserver != null) {
                mActivityManager.registerProcessObserver(processObserver);
            }
        }catch (RemoteException e) {
            LogUtils.logInfoWithThrowable(TAG,"registerProcessObserver : ",e);
        }
    }

    private void unregisterProcessObserver() {
        try{
            if (mActivityManager != null && processObserver != null) {
                mActivityManager.unregisterProcessObserver(processObserver);
            }
            // Clearing the reference makes a later registerProcessObserver fetch the manager
            // again.
            mActivityManager = null;
        }catch (RemoteException e) {
            LogUtils.logInfoWithThrowable(TAG,"unregisterProcessObserver : ",e);
        }
    }

    /**
     * Closes the launcher shortly after any process's foreground activities change, except while
     * the launcher is visible.
     */
    private IProcessObserver processObserver = new IProcessObserver.Stub() {

        @Override
        public void onForegroundActivitiesChanged(final int pid, int uid, boolean foregroundActivities) {
            LogUtils.logInfo(TAG, "onForegroundActivitiesChanged() " + "pid = " + pid + ", uid = " + uid
                    + ", foregroundActivities = " + foregroundActivities);
            if (FloatLauncherManager.getInstance(mContext).isVisible()) {
                LogUtils.logInfo(TAG,"onForegroundActivitiesChanged---when flipping, no need to observer");
                return;
            }
            // mHandler is null after release, so later callbacks do nothing. The Handler was
            // created with the constructor thread's looper, so the removal runs on that thread
            // rather than the binder thread.
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      if(FreeFormFloatMessageWindowManager.getInstance(mContext).isVivoFreeformFullscreenApp()) {
                          return;
                      }
                      // Skipped when a freeform fullscreen app is reported; the 50 ms delay gives
                      // that check time to reflect the change.
                      FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
                  }
              }, 50L);
            }
        }

        @Override
		public void onForegroundServicesChanged(int pid, int uid, int fgServiceTypes) {
		}


		@Override
		public void onProcessDied(int pid, int uid) {

		}

		@Override
		public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
				String processName) {
		}
	};

    /**
     * Registers once, on the application context; unregisterScreenReceiver uses the same context
     * so the two calls match.
     */
    private void registerScreenReceiver() {
        if (mScreenReceiver == null){
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction("com.android.systemui.notimultiwindow");
            filter.addAction("com.android.Phone.onNewRingingConnection");
            mScreenReceiver = new ScreenReceiver();
            mContext.getApplicationContext().registerReceiver(mScreenReceiver, filter);
        }

    }



    private void unregisterScreenReceiver() {
        if (mScreenReceiver != null){
            mContext.getApplicationContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "AppScrollViewManager ------ action = " + action);
            // Screen off, media unmount or eject, and an incoming ringing call all close the
            // launcher. SCREEN_ON matches no branch and changes nothing.
            if (action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals("com.android.Phone.onNewRingingConnection")) {
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    LogUtils.logInfoTimestamped(TAG, "ACTION_SCREEN_OFF");
                }
                FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
            } else if (action.equals("com.android.systemui.notimultiwindow")) {
                String key = intent.getStringExtra("notificationKey");
                String[] parts = null;
                if (key != null) {
                    parts = key.split("\\|");
                }
                if (parts != null) {
                    String notifyPkgName = parts[1];
                }
            }
        }
    }
    
    
    /**
     * Width of the panel window in pixels. The item count is clamped to between 3 and
     * mMaxVisibleItems, icons and gaps are summed, the sum is capped by the display width minus
     * margins, and edge padding is added on both sides.
     */
    private int getAppListTotalWidth() {
        int itemIconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.scroll_item_icon_width);
        int itemSpaceWidth = mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_space_width);
        int listSize = mAppItems != null ? mAppItems.size() : 0;
        // Fewer than 3 items, including an empty list, are sized as 3 so the panel never gets
        // narrower than three icons.
        listSize = listSize > 3 ? listSize : 3;
        int cancelButtonWidth = mContext.getResources().getDimensionPixelSize(R.dimen.cancel_button_width);
        int cancelButtonLeftGap = mContext.getResources().getDimensionPixelSize(
                R.dimen.active_messagelist_close_button_left_gap);
        int cancelButtonRightGap = mContext.getResources().getDimensionPixelSize(
                R.dimen.active_messagelist_close_button_right_gap);
        int paddingEdgeGap = mContext.getResources().getDimensionPixelSize(R.dimen.active_messageList_marginLeft);
        if (listSize > mMaxVisibleItems){
            listSize = mMaxVisibleItems;
        }
        // For example, 8 items with 150 px icons and 30 px gaps count as 5: 5 x 150 + 4 x 30 =
        // 870.
        int totalWidth = itemIconWidth * listSize + itemSpaceWidth * (listSize - 1);
        updateDisplayMetrics();
        // Both margin dimensions are subtracted twice, once per side. For example, with a 1080 px
        // display, a 24 px window margin and a 16 px margin, the cap is 1080 - 48 - 32 = 1000.
        int maxWidth = mDisplayMetrics.widthPixels - mContext.getResources().getDimensionPixelSize(
                R.dimen.active_messageList_window_margin_left)
                - mContext.getResources().getDimensionPixelSize(R.dimen.active_messageList_window_margin_left)
                - mContext.getResources().getDimensionPixelSize(R.dimen.active_messageList_marginLeft)
                - mContext.getResources().getDimensionPixelSize(R.dimen.active_messageList_marginLeft);
        totalWidth = totalWidth <= maxWidth ? totalWidth : maxWidth;
        // Continuing the example, 870 is under the cap, so the result is 870 + 16 + 16 = 902.
        totalWidth = totalWidth + paddingEdgeGap + paddingEdgeGap;
        LogUtils.logInfo(TAG,"getAppListTotalWidth-totalWidth = " + totalWidth);
        return totalWidth;
    }
    
    /**
     * Height of the panel content. Up to 5 items use one icon row (icon plus label), more use two
     * rows plus a row gap, and a top margin is always added. The bottom margin has its own
     * dimension when more than 10 items need the index points.
     */
    private int getAppListTotalHeight() {
        int totalHeight = 0;
        int listSize = mAppItems != null ? mAppItems.size() : 0;
        int rootPanelMarginTopPx = 0;
        int rootPanelMarginBottomPx = 0;
        int iconHeight = mContext.getResources().getDimensionPixelSize(R.dimen.scroll_item_icon_height)
                + mContext.getResources().getDimensionPixelSize(R.dimen.scroll_view_app_text_height);
        if (listSize > mMaxVisibleItems) {
            // Over 10 items the rows are the same as for 6 to 10; only the bottom margin changes,
            // leaving space for the index points.
            if (listSize > 10){
                rootPanelMarginTopPx = iconHeight * 2
                        + mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_space_height)
                        + mContext.getResources().getDimensionPixelSize(R.dimen.margin_rootpanel_top);
                rootPanelMarginBottomPx = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.margin_rootpanel_bottom_double_line);
            }else {
                rootPanelMarginTopPx = iconHeight * 2
                        + mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_space_height)
                        + mContext.getResources().getDimensionPixelSize(R.dimen.margin_rootpanel_top);
                rootPanelMarginBottomPx = mContext.getResources().getDimensionPixelSize(R.dimen.margin_rootpanel_bottom);
            }
        }else {
            rootPanelMarginTopPx = iconHeight + mContext.getResources().getDimensionPixelSize(R.dimen.margin_rootpanel_top);
                rootPanelMarginBottomPx = mContext.getResources().getDimensionPixelSize(R.dimen.margin_rootpanel_bottom);
        }
        totalHeight = rootPanelMarginBottomPx + rootPanelMarginTopPx;
        LogUtils.logInfo(TAG, "getAppListTotalHeight-totalHeight = " + totalHeight);
        return totalHeight;
    }

    /**
     * Fills the reused mDisplayMetrics from the default display. It must run before widthPixels is
     * read in getAppListTotalWidth.
     */
    private void updateDisplayMetrics() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
        LogUtils.logDebug(TAG ,"mDisplayMetrics.widthPixels = " +
        mDisplayMetrics.widthPixels +
                ", mDisplayMetrics.heightPixels = " + mDisplayMetrics.heightPixels);
    }


    /**
     * Creates the background view and its overlay window params. It must run after
     * mAppListTotalWidth is computed, because the width is copied here.
     */
    private void initBgViewAndParams() {
        mAppScrollBGView = (AppScrollBGView) LayoutInflater.from(mContext).
                inflate(R.layout.app_scroll_bg_view, null);
        mAppScrollBGView.setFocusableInTouchMode(true);
        mAppScrollBGView.setFocusable(true);
        // Back closes the launcher without consuming the key. Home and the fingerprint key close
        // it and also start the home screen.
        mAppScrollBGView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        LogUtils.logInfo(TAG, "mAppScrollBGView OnKeyListener KEYCODE_BACK");
                        FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
                        return false;
                    case KeyEvent.KEYCODE_HOME:
                        LogUtils.logInfo(TAG, "mAppScrollBGView OnKeyListener KEYCODE_HOME");
                        FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
                        goToHomeScreen();
                        return true;
                    default:
                        LogUtils.logInfo(TAG, "mAppScrollBGView OnKeyListener default");
                        if (AppConfig.getFingerprintKeyCode() != keyCode) {
                            return false;
                        }
                        LogUtils.logInfo(TAG, "mAppScrollBGView OnKeyListener KEYCODE_FINGERPRINT_KEY");
                        FloatLauncherManager.getInstance(mContext).removeFloatLauncher();
                        goToHomeScreen();
                        return true;
                }
            }
        });
        Display d = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        if (mSsp.isNavBarVisible()) {
            d.getSize(point);
        } else {
            d.getRealSize(point);
        }
        // Window type, format and flags here are what showAppScrollView2 passes to addView. The
        // display flag is set again on each show.
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = 2002;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Fixed to the width computed in the constructor; the height wraps the content.
        mLayoutParams.width = mAppListTotalWidth;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Touches outside go to other windows and are reported as outside events, and the window
        // does not take input focus.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Zero inset types stop the system from shifting the window away from the status or
        // navigation bars.
        mLayoutParams.setFitInsetsTypes(0);
        mLayoutParams.y = 0;
    }

    /**
     * Clip-path show or hide used while the launcher is visible. One animator fades the background
     * and widens or narrows a centred clip rectangle, while the other fades the panel content.
     * When hiding, the end callback removes the window and sets mIdle back to true.
     */
    private void animateAppScrollView(boolean show){
        mShowAnimatorSet = new AnimatorSet();
        float startWidth = mAppListTotalWidth;
        float endWidth = mAnimStartWidth;
        // Half the width difference between the full panel and the start width. For example, 900
        // and 300 give an offset of 300.
        float leftOffset = (startWidth - endWidth) * 0.5f;
        mAppBgAnimationRect = new RectF(leftOffset,mTopGap,endWidth + leftOffset,mTopGap + mAppListTotalHeight);
        mBgAlphaAnimator = new ValueAnimator();
        mUpLoadingMaskAlphaAnimator = new ValueAnimator();
        // Showing fades in over 300 ms for the background and 200 ms for the content; hiding
        // reverses both, in 150 and 100 ms.
        if (show) {
            mBgAlphaAnimator.setFloatValues(0f, 1.0f);
            mBgAlphaAnimator.setDuration(300);
            mUpLoadingMaskAlphaAnimator.setFloatValues(0f, 1.0f);
            mUpLoadingMaskAlphaAnimator.setDuration(200);
        }else {
            mBgAlphaAnimator.setFloatValues(1.0f, 0f);
            mBgAlphaAnimator.setDuration(150);
            mUpLoadingMaskAlphaAnimator.setFloatValues(1.0f, 0f);
            mUpLoadingMaskAlphaAnimator.setDuration(100);
        }
        mInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
        mBgAlphaAnimator.setInterpolator(mInterpolator);
        mBgAlphaAnimator.addUpdateListener((new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                if (mAppScrollBGView == null) {
                    LogUtils.logDebug(TAG,"showAppScrollView-onAnimationUpdate mAppScrollBGView is null, return!");
                    return;
                }
                mAppScrollBGView.setAlpha(value);
                // The left edge shrinks from the offset to 0 as value goes from 0 to 1, and the
                // right edge mirrors it. With offset 300 and width 900, value 0.5 gives left 150
                // and right 750, a 600 px wide clip.
                mAppBgAnimationRect.left = leftOffset * (1.0f - value);
                mAppBgAnimationRect.right = mAppListTotalWidth - mAppBgAnimationRect.left;
                mAppScrollBGView.updateClipPath(mAppBgAnimationRect);
                mAppScrollBGView.invalidate();
                LogUtils.logInfo(TAG,"showAppScrollView-onAnimationUpdate value = "
                        + value + " mAppBgAnimationRect = " + String.valueOf(mAppBgAnimationRect));
            }
        }));

        mUpLoadingMaskAlphaAnimator.addUpdateListener((new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                if (mRootView == null) {
                    LogUtils.logInfo(TAG,"showRootView-onAnimationUpdate mRootView is null, return!");
                    return;
                }
                LogUtils.logDebug(TAG,"showRootView-onAnimationUpdate value = " + value);
                mRootView.setAlpha(value);
            }
        }));
        // Both animators start together, so the content fade finishes inside the background fade.
        mShowAnimatorSet.playTogether(mBgAlphaAnimator,mUpLoadingMaskAlphaAnimator);
        mShowAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only hiding tears the window down. Views are nulled after removal so release and
                // later callbacks see nothing left to remove.
                if (!show) {
                    LogUtils.logInfo(TAG, "onAnimationEnd removeview");
                    if (mAppScrollBGView != null) {
                        mWindowManager.removeView(mAppScrollBGView);
                        if (mRootView != null) {
                            mRootView.setVisibility(View.GONE);
                            mAppScrollBGView.removeView(mRootView);
                        }
                        mRootView = null;
                        mAppScrollBGView = null;
                    }
                    mIdle = true;
                    mShowAnimatorSet.cancel();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mShowAnimatorSet.start();
    }

    /**
     * View-animation hide. The window is removed when the animation ends, or by the fallback
     * runnable if the end callback has not arrived.
     */
    private void hideAppScrollViewAnim() {
        // The animation, its listener, the start and the fallback are all inside this check, so
        // they are set up only while mHideAnimation is still null.
        if (mHideAnimation == null){
            mHideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_active_messagelist_out);
            PathInterpolator mHideInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
            mHideAnimation.setInterpolator(mHideInterpolator);
            mHideAnimation.setDuration(225L);
            mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mAppScrollBGView != null) {
                        mWindowManager.removeView(mAppScrollBGView);
                        if (mRootView != null) {
                            mRootView.setVisibility(View.GONE);
                            mAppScrollBGView.removeView(mRootView);
                        }
                        mRootView = null;
                        mAppScrollBGView = null;
                    }
                    mIdle = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // mIdle goes false after the start; whichever of the end callback or the fallback runs
            // first sees it false, removes the view and sets it true, and the other then finds
            // nothing to do.
            mRootView.startAnimation(mHideAnimation);
            mIdle = false;
            // fallback removal in case the animation end callback is not delivered
            Handler handler = new Handler();
            // Fires at the animation duration plus 100 ms, so 325 ms for the 225 ms animation.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                            if(mIdle == false) {
                            if (mAppScrollBGView != null) {
                                mWindowManager.removeView(mAppScrollBGView);
                            if (mRootView != null) {
                                mRootView.setVisibility(View.GONE);
                                mAppScrollBGView.removeView(mRootView);
                            }
                            mRootView = null;
                            mAppScrollBGView = null;
                            }
                            mIdle = true;
                            }
                }
            },(mHideAnimation.getDuration() + 100L));
        }
    }

     /**
      * Scale-and-fade hide for three-finger-gesture mode. The panel shrinks to 80% around its top
      * centre while fading out over 200 ms, then the window is removed.
      */
     private void hideAppScrollViewScaleAnim () {
        // Both animations and the whole start sequence are created only while both fields are
        // still null.
        if(mHideScaleAnimation == null && mHideAlphaAnimation == null) {
            //Alpha animation
            mHideAlphaAnimation = new AlphaAnimation(1.0f,0.0f);
            PathInterpolator mShowAlphaInterpolator = new PathInterpolator(0.42f, 0f, 1f, 1f);
            mHideAlphaAnimation.setInterpolator(mShowAlphaInterpolator);
            mHideAlphaAnimation.setDuration(200L);
            mHideAlphaAnimation.setStartOffset(0L);

            //Scale/zoom animation
            mHideScaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
            PathInterpolator mShowScaleInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
            mHideScaleAnimation.setInterpolator(mShowScaleInterpolator);
            mHideScaleAnimation.setDuration(200L);
            mHideScaleAnimation.setStartOffset(0L);

            mHideAnimationSet.addAnimation(mHideScaleAnimation);
            mHideAnimationSet.addAnimation(mHideAlphaAnimation);

            mHideAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Setting the static flag blocks showAppScrollView2 until the end callback or
                    // the fallback clears it.
                    mIsAnimationRunning = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsAnimationRunning = false;
                    LogUtils.logInfo(TAG,"onAnimationEnd 1: mAppScrollBGView = " + String.valueOf(mAppScrollBGView));
                    LogUtils.logInfo(TAG,"onAnimationEnd 1: mRootView = " + String.valueOf(mRootView));
                    if (mAppScrollBGView != null) {
                        mWindowManager.removeView(mAppScrollBGView);
                        if (mRootView != null) {
                            mRootView.setVisibility(View.GONE);
                            mAppScrollBGView.removeView(mRootView);
                        }
                        mRootView = null;
                        mAppScrollBGView = null;
                    }
                    LogUtils.logInfo(TAG,"onAnimationEnd 2: mAppScrollBGView = " + String.valueOf(mAppScrollBGView));
                    LogUtils.logInfo(TAG,"onAnimationEnd 2: mRootView = " + String.valueOf(mRootView));
                    mIdle = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Same handoff as the other hide: mIdle false here, and the first of the end callback
            // or the fallback does the removal.
            mRootView.startAnimation(mHideAnimationSet);
            mIdle = false;
            // fallback removal in case the animation end callback is not delivered
            Handler handler = new Handler();
            // An AnimationSet's duration is that of its longest child, here 200 ms, so the
            // fallback fires after 300 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIdle == false) {
                        mIsAnimationRunning = false;
                        if (mAppScrollBGView != null) {
                            mWindowManager.removeView(mAppScrollBGView);
                            if (mRootView != null) {
                                mRootView.setVisibility(View.GONE);
                                mAppScrollBGView.removeView(mRootView);
                            }
                            mRootView = null;
                            mAppScrollBGView = null;
                        }
                        mIdle = true;
                    }
                }
            }, (mHideAnimationSet.getDuration() + 100L));
        }
    }
    /**
     * Uses the same flag as the constructor, so the hide variant always matches the show variant
     * that was built.
     */
    private void hideAppScrollView(){
        if(!MultiWindowConfig.threeFingerGestureEnabled) {
            hideAppScrollViewAnim();
        }else {
            hideAppScrollViewScaleAnim();
        }
    }

    /**
     * Starts the home activity as a new task from this context.
     */
    private void goToHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN, null);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mContext.startActivity(home);
    }


    /**
     * Tears down the panel window, the flip guide, both registrations and the cached data. A
     * visible panel is animated out: clip-path style when the launcher is visible, view animation
     * otherwise. A hidden panel is removed at once.
     */
    public void release() {
        LogUtils.logInfo(TAG,"release.");
        if (mRootView != null){
            if (mRootView.getVisibility() == View.VISIBLE) {
                // The clip setting is chosen before hiding so the background view draws in the
                // same mode as the animation that follows.
                if (FloatLauncherManager.getInstance(mContext).isVisible()) {
                    mAppScrollBGView.setClipEnabled(true);
                    animateAppScrollView(false);
                    // Set after the animator starts; the hide's end callback sets it back to true
                    // once the window is gone.
                    mIdle = false;
                } else {
                    mAppScrollBGView.setClipEnabled(false);
                    hideAppScrollView();
                }
            }else {
                // A panel that exists but is not visible is removed at once without animation.
                if (mAppScrollBGView != null) {
                    if (mWindowManager != null) {
                        mWindowManager.removeView(mAppScrollBGView);
                    }
                    mRootView.setVisibility(View.GONE);
                    mAppScrollBGView.removeView(mRootView);
                    mRootView = null;
                    mAppScrollBGView = null;
                }
            }
        }
        else {
            // With no root view the background is removed only if a show was recorded, since
            // otherwise it was never added to the WindowManager.
            if (mAppScrollBGView != null && mWindowManager != null && isShowing()) {

                mWindowManager.removeView(mAppScrollBGView);
            }
            mRootView = null;
            mAppScrollBGView = null;
        }
        // The guide window is removed only when it is both visible and marked as shown; its
        // drawable and view references are dropped either way.
        if (mFlipPhoneGuideView != null) {
            LogUtils.logInfo(TAG, "release mFlipPhoneGuideView:" + mFlipPhoneGuideView +
                " visible:" + mFlipPhoneGuideView.getVisibility());
            if (mWindowManager != null && mFlipPhoneGuideView.getVisibility() == View.VISIBLE) {
                if (mIsFlipPhoneGuideShow) {
                    mWindowManager.removeView(mFlipPhoneGuideView);
                }
            }
            if (startAnimationDrawable != null) {
                if (startAnimationDrawable.isRunning()) {
                    startAnimationDrawable.stop();
                }
            }
            startAnimationDrawable = null;
            mFlipPhoneGuideView = null;
            mIsFlipPhoneGuideShow = false;
        }

        // mWindowManager is not cleared here, so hide callbacks started above can still remove the
        // window after release returns.
        unregisterProcessObserver();
        unregisterScreenReceiver();

        if (mResolveInfoList != null) {
            mResolveInfoList.clear();
            mResolveInfoList = null;
        }
        if (mResolveInfoMap != null) {
            mResolveInfoMap.clear();
            mResolveInfoMap = null;
        }
        if (mAppItems != null) {
            mAppItems.clear();
            mAppItems = null;
        }
        mDisplayMetrics = null;
        mAppIconLoader = null;
        mAm = null;
        mHandler = null;
        // Only the animation fields of the active mode are nulled, matching what the constructor
        // created.
        if(!MultiWindowConfig.threeFingerGestureEnabled) {
            mShowAnimation = null;
            mHideAnimation = null;
        }else {
            mShowAnimationSet = null;
            mShowScaleAnimation = null;
            mShowAlphaAnimation = null;

            mHideAnimationSet = null;
            mHideScaleAnimation = null;
            mHideAlphaAnimation = null;
        }
        mLayoutParams = null;
        mIsShowing  = false;
        // Freeform external mode is turned off only when freeform mode is not on for the screen
        // observer service.
        if (!ScreenObserverService.freeFormModeOn) {
            SmartMultWindowUtils.setFreeformExternalMode(mContext, false);
        }
        LogUtils.logInfo(TAG,"release finished.");
    }


    /**
     * Launches the component into a freeform window. It chooses the bounds, then either starts the
     * activity and records the freeform state, or, when another freeform task must close first,
     * stores the request in SmartMultWindowUtils pending fields, clears the freeform state and
     * returns false. It returns true only after a successful start.
     */
    public boolean startActivityToFreeFormTask(String pkgName,ComponentName componentName, int type){
        LogUtils.logDebug(TAG,"startActivityToFreeFormTask pkgName = " + pkgName +
                ", component = " + componentName + ", mirrorType = " + type);
        Intent intent=new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        ActivityOptions startActivityOptions = ActivityOptions.makeBasic();
        // freeform windowing mode
        startActivityOptions.setLaunchWindowingMode(5);

        // The first freeform launch uses default bounds and marks first use done, so later
        // launches take the recorded path.
        if (FloatLauncherManager.isFirstFreeFormUsed(mContext)) {
            mFreeFormWindowCurrentBounds = getDefaultBounds();
            FloatLauncherManager.markFirstFreeFormUsed(mContext);
            LogUtils.logDebug(TAG,"startActivityToFreeFormTask "
                    + "is FirstFreeFormShowed , mFreeFormWindowCurrentBounds = " + mFreeFormWindowCurrentBounds);
        } else {
            // getRecordedBounds also refreshes the static screen sizes that the size check on the
            // next line reads.
            mFreeFormWindowCurrentBounds = getRecordedBounds();
            LogUtils.logDebug(TAG,"startActivityToFreeFormTask read form RecordBounds, "
                    + "mFreeFormWindowCurrentBounds = " + mFreeFormWindowCurrentBounds);
            // Recorded bounds larger than the limits, or below the minimum in both directions, are
            // replaced by the defaults.
            if((isBoundsExceedingMax(mFreeFormWindowCurrentBounds,mSsp.isPortrait(),mMinScreenSize,mMaxScreenSize))
                 || (isBoundsBelowMinSize(mFreeFormWindowCurrentBounds,mSsp.isPortrait()))){
                mFreeFormWindowCurrentBounds = getDefaultBounds();
            }
        }
        // Any width-to-height ratio of 0.75 or more, for example 800 x 1000 at 0.8, is replaced by
        // the defaults, so only clearly tall windows keep their recorded shape.
        if (isAspectRatioWide(mFreeFormWindowCurrentBounds)) {
            mFreeFormWindowCurrentBounds = getDefaultBounds();
        }
        LogUtils.logDebug(TAG,"startActivityToFreeFormTask to show Rect, mFreeFormWindowCurrentBounds = " + mFreeFormWindowCurrentBounds);
        // Scaling happens after every check, so the checks above see unscaled bounds.
        SmartMultWindowUtils.scaleFreeformBounds(mFreeFormWindowCurrentBounds,mContext);
        startActivityOptions.setLaunchBounds(mFreeFormWindowCurrentBounds);
        try {
            // With a freeform task in the direct state, the request is stored in the pending
            // fields and the state is cleared, and nothing is launched by this call.
            if (mSsp.getCurrentFreeformRootTaskInfo() != null && SmartMultWindowUtils.inDirectFreeformState) {
                LogUtils.logInfo(TAG,"startActivityToFreeFormTask exit prev float freeform!");
                SmartMultWindowUtils.exitPrevFloat = true;
                SmartMultWindowUtils.pendingPackage = pkgName;
                SmartMultWindowUtils.pendingComponent = componentName;
                SmartMultWindowUtils.pendingBounds = null;
                SmartMultWindowUtils.pendingMirrorType = type;
                mSsp.clearFreeformState();
                return false;
            } else if (mSsp.getCurrentFreeformRootTaskInfo() != null && !SmartMultWindowUtils.inDirectFreeformState &&
                    (pkgName != null && !pkgName.equals(SmartMultWindowUtils.freeformPackage)
                            || type != SmartMultWindowUtils.freeformMirrorType)) {
                // The same deferral applies to a non-direct freeform task showing a different
                // package or mirror type. && binds tighter than ||, so the test is a differing
                // non-null package, or a differing type.
                LogUtils.logInfo(TAG,"startActivityToFreeFormTask exit prev pip freeform!");
                SmartMultWindowUtils.exitPrevFloat = true;
                SmartMultWindowUtils.pendingPackage = pkgName;
                SmartMultWindowUtils.pendingComponent = componentName;
                SmartMultWindowUtils.pendingBounds = null;
                SmartMultWindowUtils.pendingMirrorType = type;
                mSsp.clearFreeformState();
                return false;
            }
            // Records the app about to be shown and turns on the freeform runtime before the
            // start, so the scheduled check runs with the new package and mirror type in place.
            LogUtils.logInfo(TAG,"set mInDirectFreeformState false");
            SmartMultWindowUtils.inDirectFreeformState = false;
            SmartMultWindowUtils.freeformPackage = pkgName;
            SmartMultWindowUtils.freeformMirrorType = type;
            mSsp.enableFreeformRuntime(true, false, SmartMultWindowUtils.freeformScale);
            mSsp.scheduleFreeformCheck();
            if (type == 1) {
                UserHandle userHandle = new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(mContext));
                mContext.startActivityAsUser(intent, startActivityOptions.toBundle(),userHandle);
            }else {
                mContext.startActivityAsUser(intent, startActivityOptions.toBundle(), UserHandle.CURRENT);
            }
            FloatLauncherManager.getInstance(mContext).setPackageName(pkgName);
            FloatLauncherManager.getInstance(mContext).freeformMirrorType = type;
            // Scale is width over height of the final bounds; for example, 600 x 1000 gives 0.6.
            FloatLauncherManager.getInstance(mContext).setScale((float)mFreeFormWindowCurrentBounds.width() / mFreeFormWindowCurrentBounds.height());
            FreeFormFloatMessageWindowManager.getInstance(mContext).removeAbandonedPkg(pkgName,type);
            return true;
        } catch (SecurityException e) {
            LogUtils.logInfoWithThrowable(TAG,
                    "Launcher does not have the permission to launch " + intent +
                            ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                            "or use the exported attribute for this activity. "
                            + "component=" + componentName + " intent=" + intent,e);
        }catch (Exception e) {
            LogUtils.logError(TAG,"can not start activity, exception :" + e);
        }
        return false;
    }

    /**
     * Reflects only showAppScrollView2 and release; it does not follow the hide animations.
     */
    public boolean isShowing(){
        return mIsShowing;
    }

    /**
     * Adds the guide built in the constructor with fresh full-screen params, marks it shown and
     * starts its frame animation.
     */
    public void addFlipPhoneGuideView() {
        if (mWindowManager == null) {
            return;
        }
        LogUtils.logInfo(TAG,"add freeform FlipPhoneGuideView.");
        WindowManager.LayoutParams layout = createFlipGuideLayoutParams();
        mWindowManager.addView(mFlipPhoneGuideView, layout);
        mIsFlipPhoneGuideShow = true;
        if (startAnimationDrawable != null) {
            startAnimationDrawable.start();
        }
    }

    /**
     * Reports whether a rectangle touches or crosses the allowed area; an edge exactly on a limit
     * counts as out because the tests use <= and >=.
     */
    public boolean isCurrentBoundsOutScreen(int currentLeft,int currentTop,int currentRight,int currentBottom,
            boolean isPortrait,int minScreenSize,int maxScreenSize){
        boolean isOutScreen = false;
        int freeFormCurrentBoundsAdjust = mContext.getResources()
                .getDimensionPixelSize(R.dimen.freeform_window_maxScreenSize_bounds_adjust);
        // Portrait limits: x from 0 to the short side, y from the margin dimension to the long
        // side.
        if (isPortrait){
            if ((currentLeft <= 0) || (currentRight >= minScreenSize)) {
                isOutScreen = true;
            } else if ((currentTop <= freeFormCurrentBoundsAdjust)
                    || (currentBottom >= maxScreenSize))  {
                isOutScreen = true;
            }
        } else {
            // Landscape limits: x from 0 to the long side, y from the status bar height
            // (fullscreen flag off) or 0 to the short side.
            boolean isstatusBarOff = SmartMultWindowUtils.isFullscreenFlagOff(mContext);
            if ((currentLeft <= 0) || (currentRight >= maxScreenSize)) {
                isOutScreen = true;
            } else if (isstatusBarOff) {
                if ((currentTop <= mStatusBarHeight)
                        || (currentBottom >= minScreenSize)){
                    isOutScreen = true;
                }
            } else {
                if ((currentTop <= 0)
                        || (currentBottom >= minScreenSize)) {
                    isOutScreen = true;
                }
            }
        }
        return isOutScreen;
    }

    /**
     * Default freeform bounds for the current orientation. As a side effect it writes the static
     * screen sizes from the usable display area.
     */
    public Rect getDefaultBounds() {
        Rect currentRect = new Rect();
        Display d = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        d.getSize(point);
        if (ScreenCornerUtils.supportRoundCorner) {
            Point pRealScale = new Point();
            d.getRealSize(pRealScale);
            int cornerHeight = ScreenCornerUtils.getStatusBarHeight(mContext);
            int navWidth = SmartMultWindowUtils.get_navigation_bar_height(mContext);
            int earHeight = ScreenCornerUtils.getEarHeight(mContext);
            boolean isLandAndCovered = false;
            // Landscape counts as covered when the real width exceeds the app width by more than
            // the navigation bar. For example, 2200 app px, 2400 real px and a 120 px bar give
            // 2200 + 2 x 60 - 120 = 2200 with a 60 px corner height.
            if (point.x > point.y && pRealScale.x - point.x  > navWidth) {
                isLandAndCovered = true;
            }
            LogUtils.logInfo(TAG,"isLandAndCovered:" + isLandAndCovered);
            int currentWidth = isLandAndCovered ? (point.x + cornerHeight * 2 - navWidth) : point.x;
            currentRect.set(0, 0, currentWidth, point.y);
            // In portrait with a visible navigation bar the ear height is added to the bottom.
            if (mSsp.isPortrait() && mSsp.isNavBarVisible()) {
                currentRect.bottom += earHeight;
            }
        } else {
            currentRect.set(0, 0, point.x, point.y);
        }
        // screen sizes independent of the current orientation
        mMaxScreenSize = currentRect.width() > currentRect.height() ? currentRect.width() : currentRect.height();
        mMinScreenSize = currentRect.width() > currentRect.height() ? currentRect.height() : currentRect.width();
        LogUtils.logInfo(TAG, "maxScreenSize = " + mMaxScreenSize +
                ", minScreenSize = " + mMinScreenSize + ", mSsp.isPortrait() = " + mSsp.isPortrait());
        // The default rectangle itself is placed on the real display size, not on the usable size
        // computed above.
        Point pRealScale = new Point();
        d.getRealSize(pRealScale);
        int maxScreenSizeforScale = pRealScale.x > pRealScale.y ? pRealScale.x : pRealScale.y;
        int minScreenSizeforScale = pRealScale.x > pRealScale.y ? pRealScale.y : pRealScale.x;
        LogUtils.logDebug(TAG,(pRealScale.x > pRealScale.y ? "pRealScale.x > pRealScale.y" : "pRealScale.x <= pRealScale.y")
                + "mMaxScreenSizeforScale = " + maxScreenSizeforScale +
                ", mMinScreenSizeforScale = " + minScreenSizeforScale);
        if (mSsp.isPortrait()) {
            LogUtils.logDebug(TAG, "mFreeFormPortraitScrPortraitWidDefaultWidth = " + mFreeFormPortraitScrPortraitWidDefaultWidth +
                    ", mFreeFormPortraitScrPortraitWidDefaultHeight = " + mFreeFormPortraitScrPortraitWidDefaultHeight);
                // Portrait centres the default size on the real screen. For example, 1080 x 2400
                // and 700 x 1200 give (190, 600, 890, 1800).
                int leftDefault = (minScreenSizeforScale - mFreeFormPortraitScrPortraitWidDefaultWidth) / 2;
                int topDefault = (maxScreenSizeforScale - mFreeFormPortraitScrPortraitWidDefaultHeight) / 2;
                currentRect = new Rect(leftDefault,topDefault,leftDefault + mFreeFormPortraitScrPortraitWidDefaultWidth,
                                mFreeFormPortraitScrPortraitWidDefaultHeight + topDefault);
        } else {
            LogUtils.logDebug(TAG, "mFreeFormLandscapeScrPortraitWidDefaultWidth = " + mFreeFormLandscapeScrPortraitWidDefaultWidth +
                    ", mFreeFormLandscapeScrPortraitWidDefaultHeight = " + mFreeFormLandscapeScrPortraitWidDefaultHeight);
            LogUtils.logDebug(TAG, "mFreeFormPortraitWindowDefaultRightGap = " + mFreeFormPortraitWindowDefaultRightGap +
                            ", mFreeFormPortraitWindowDefaultTopGap = " + mFreeFormPortraitWindowDefaultTopGap);
            // Landscape anchors the window at the top gap and a right gap from the long side. For
            // example, a long side of 2340, a 174 px gap and a 600 px width give right 2166 and
            // left 1566.
            int rightDefault = mMaxScreenSize - mFreeFormPortraitWindowDefaultRightGap;
            int topDefault = mFreeFormPortraitWindowDefaultTopGap;
            currentRect = new Rect(rightDefault - mFreeFormLandscapeScrPortraitWidDefaultWidth, topDefault,
                rightDefault, topDefault + mFreeFormLandscapeScrPortraitWidDefaultHeight);
        }
        return currentRect;
    }

    /**
     * Rebuilds the freeform bounds saved when the last window closed. Tall rectangles are rotated
     * when the orientation has changed since then and clamped through adjustFreeFormBounds;
     * rectangles as wide as or wider than they are tall are returned as saved. It also refreshes
     * the static screen sizes.
     */
    public Rect getRecordedBounds() {
        Rect currentRect = new Rect();
        Display d = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        d.getSize(point);
        boolean isLandAndCovered = false;
        if (ScreenCornerUtils.supportRoundCorner) {
            Point pRealScale = new Point();
            d.getRealSize(pRealScale);
            int cornerHeight = ScreenCornerUtils.getStatusBarHeight(mContext);
            int navWidth = SmartMultWindowUtils.get_navigation_bar_height(mContext);
            int earHeight = ScreenCornerUtils.getEarHeight(mContext);
            if (point.x > point.y && pRealScale.x - point.x  > navWidth) {
                isLandAndCovered = true;
            }
            LogUtils.logInfo(TAG,"isLandAndCovered:" + isLandAndCovered);
            int currentWidth = isLandAndCovered ? (point.x + cornerHeight * 2 - navWidth) : point.x;
            currentRect.set(0, 0, currentWidth, point.y);
            if (mSsp.isPortrait() && mSsp.isNavBarVisible()) {
                currentRect.bottom += earHeight;
            }
        } else {
            currentRect.set(0, 0, point.x, point.y);
        }

        // screen sizes independent of the current orientation
        mMaxScreenSize = currentRect.width() > currentRect.height() ? currentRect.width() : currentRect.height();
        mMinScreenSize = currentRect.width() > currentRect.height() ? currentRect.height() : currentRect.width();
        LogUtils.logInfo(TAG, "maxScreenSize = " + mMaxScreenSize +
                  ", minScreenSize = " + mMinScreenSize + ", mSsp.isPortrait() = " + mSsp.isPortrait());
        // The saved rectangle, the orientation at exit and the exit rotation all come from
        // FloatLauncherManager storage.
        boolean isExitPortrait = FloatLauncherManager.isExitPortrait(mContext);
        int left = FloatLauncherManager.getRecordLeft(mContext);
        int top = FloatLauncherManager.getRecordTop(mContext);
        int right = FloatLauncherManager.getRecordRight(mContext);
        int bottom = FloatLauncherManager.getRecordBottom(mContext);
        int exitRotationDegree = FloatLauncherManager.getExitRotationDegree(mContext);
        boolean isPortrait = mSsp.isPortrait();
        int rotation = d.getRotation();

        // realSize is read after this and reflects the current orientation, which the rotation
        // formulas below rely on.
        currentRect.set(left, top, right, bottom);
        LogUtils.logDebug(TAG,"getFreeFormWindowRecordBoundsForScale()  recordRect = " + currentRect);
        Point realSize = new Point();
        d.getRealSize(realSize);

        int width = currentRect.width();
        int height = currentRect.height();
        // Only rectangles narrower than they are tall are reshaped and clamped.
        boolean needModify = width < height;
        int halfWidth = width / 2;
        int centerX = left + halfWidth;
        int halfHeight = height / 2;
        int centerY = top + halfHeight;
        if (needModify) {
            // the orientation changed since the bounds were recorded: rotate the recorded center
            if (isPortrait != isExitPortrait) {
                // Into portrait, the recorded centre is rotated using the exit rotation. For
                // example, exit at 90, real width 1080 and (1600,100,2200,1100) give centre
                // (1900,600), so left 1080 - 600 - 300 = 180 and top 1900 - 500 = 1400, a
                // rectangle of (180,1400,780,2400) that the clamp then pulls up.
                if (isPortrait) {
                    if (exitRotationDegree == Surface.ROTATION_90) {
                        left = realSize.x - centerY - halfWidth;
                        top = centerX - halfHeight;
                        right = width + left;
                        bottom = height + top;
                    } else if (exitRotationDegree == Surface.ROTATION_270) {
                        left = centerY - halfWidth;
                        top = realSize.y - centerX - halfHeight;
                        right = left + width;
                        bottom = height + top;
                    }
                } else {
                    //maybe bounds has been resize, need adjust again
                    int freeFormHeight = mFreeFormFragmentLandscapeScrPortraitWidMaxHeight;
                    if (height > freeFormHeight) {
                        width = mFreeFormFragmentLandscapeScrPortraitWidMaxWidth;
                    } else {
                        freeFormHeight = height;
                    }
                    // A rotation other than 90 or 270 leaves the recorded coordinates unchanged
                    // before clamping.
                    if (rotation == Surface.ROTATION_90) {
                        left = centerY - width / 2;
                        top = realSize.y - centerX - freeFormHeight / 2;
                        right = left + width;
                        bottom = freeFormHeight + top;
                    } else if (rotation == Surface.ROTATION_270) {
                        left = realSize.x - centerY - width / 2;
                        top = centerX - freeFormHeight / 2;
                        right = width + left;
                        bottom = freeFormHeight + top;
                    }
                }
            }
            // Both rotated and unrotated tall rectangles are clamped against the sizes computed
            // above.
            return adjustFreeFormBounds(left, top, right, bottom, isPortrait, mMinScreenSize, mMaxScreenSize);
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * True when the width exceeds the short side, or the height exceeds three quarters of the long
     * side in portrait and the short side in landscape. For example, a 2400 px long side allows at
     * most 1800 px of height in portrait.
     */
    public boolean isBoundsExceedingMax(Rect rec, boolean isPortrait, int minScreenSize, int maxScreenSize) {
        boolean isExceedingMax = false;
        int currentWidthFreeFormWindow = Math.abs(rec.right - rec.left);
        int currentHeightFreeFormWindow = Math.abs(rec.bottom - rec.top);
        if (isPortrait) {
            isExceedingMax =
                currentWidthFreeFormWindow > minScreenSize || currentHeightFreeFormWindow > maxScreenSize * 0.75f ?
                    true : false;
        } else {
            isExceedingMax =
                currentWidthFreeFormWindow > minScreenSize || currentHeightFreeFormWindow > minScreenSize ? true : false;
        }
        return isExceedingMax;
    }

    /**
     * Ratio of width to height; 0.75 or more counts as wide.
     */
    private boolean isAspectRatioWide(Rect currentBounds) {
        float fCur = (float) currentBounds.width() / (float) currentBounds.height();
        LogUtils.logInfo(TAG, "Current FreeForm Rect AspectRatio:" + fCur);
        return (fCur >= 0.75 ? true : false);
    }

    /**
     * True only when both width and height are below the minimums for the orientation; being small
     * in one direction alone passes.
     */
    public boolean isBoundsBelowMinSize(Rect rec, boolean isPortrait) {
        boolean isBelowMinSize = false;
        int currentWidthFreeFormWindow = Math.abs(rec.right - rec.left);
        int currentHeightFreeFormWindow = Math.abs(rec.bottom - rec.top);
        if (isPortrait) {
            isBelowMinSize = currentWidthFreeFormWindow < mFreeFormFragmentPortraitScrPortraitWidMinWidth &&
                currentHeightFreeFormWindow < mFreeFormFragmentPortraitScrPortraitWidMinHeight;
        } else {
            isBelowMinSize = currentWidthFreeFormWindow < mFreeFormFragmentLandscapeScrPortraitWidMinWidth &&
                currentHeightFreeFormWindow < mFreeFormFragmentLandscapeScrPortraitWidMinHeight;
        }
        return isBelowMinSize;
    }

}
