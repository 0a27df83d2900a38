/*
 * Shows a three-page, swipeable tutorial inside a settings preference, where each page loops
 * through its own sequence of drawable frames on a timer. The frame arrays are chosen once in the
 * constructor from feature flags, a system setting and the value of FtBuild.getRomVersion().
 * onCreateView inflates the layout, builds one ImageView per page and attaches the pager adapter
 * and page listener. A Handler then posts MSG_ADVANCE_PAGE every 800 ms, or every 1600 ms when the
 * next frame is the last, and each message swaps the image on the current page. Swiping or
 * changing pages resets that page's frames and restarts the loop; the mScheduled flag keeps
 * exactly one timer chain running.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.VivoPreferenceBackground;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.ViewPager;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.ViewPagerAdapter;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.NightModeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Android calls onCreateView to build the view and onBindView to start the loop; the frame loop
 * also starts again whenever the pager settles back to idle.
 */
public class AboutActiveSplitAnimation extends Preference implements VivoPreferenceBackground {
    private Context mContext = null;
    private static final String TAG = "AboutActiveSplitAnimation";
    private ViewPager mViewPager = null;
    private AboutActiveSplitMain mActivityMain = null;
    /**
     * Stays true unless setWhiteListSwitch is given a non-null string other than "on".
     */
    private boolean mWhiteListSwitch = true;
    private int mBackgroundRes = R.drawable.vivo_smartmultiwindow_transparent;
    private TextView mGuideHintText = null;
    private TextView mGuideHintDetailText = null;
    private ViewPager mPager = null;
    /**
     * True while an advance message chain is pending. scheduleNextPage only starts a chain when
     * this is false, and advancePage and resetAnimation only act when it is true, so at most one
     * chain is live.
     */
    private boolean mScheduled = false;
    /**
     * The pager position whose frames are being cycled: FIRST_PAGE, SECOND_PAGE or THIRD_PAGE.
     */
    private int mCurrentPage = 0;
    /**
     * Each page keeps its own frame index into its drawable array. The indices survive view
     * recreation because addPages reads them when it builds fresh ImageViews.
     */
    private int mFirstFrameIndex = 0;
    private int mSecondFrameIndex = 0;
    private int mThirdFrameIndex = 0;
    /**
     * These hold the array lengths, cached after the constructor has picked the arrays;
     * advancePage uses them for wrap-around and for the last-frame check.
     */
    private int mFirstFrameCount;
    private int mSecondFrameCount;
    private int mThirdFrameCount;
    /**
     * This single list is shared with ImagePagerAdapter by reference, so addPages's
     * clear-and-refill is what the adapter sees.
     */
    private List<View> mPageViews = new ArrayList<View>();
    private ImageView mIndicatorOne = null;
    private ImageView mIndicatorTwo = null;
    private ImageView mIndicatorThree = null;
    private View mContentView = null;
    /**
     * All timer messages go through this one handler, so the removeMessages calls in the schedule,
     * advance and reset methods cancel every pending step.
     */
    private final PageHandler mHandler = new PageHandler(this);

    /**
     * Holds its owner through a WeakReference, so queued delayed messages do not keep the
     * preference reachable; if the owner has been collected, the message is dropped.
     */
    private static final class PageHandler extends Handler {
        private final WeakReference<AboutActiveSplitAnimation> mOwner;

        public PageHandler(AboutActiveSplitAnimation owner) {
            mOwner = new WeakReference<AboutActiveSplitAnimation>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            AboutActiveSplitAnimation owner = mOwner.get();
            if (owner == null) {
                return;
            }
            // Maps each message code onto the matching owner method; any code not listed is
            // ignored.
            switch (msg.what) {
            case MSG_SCHEDULE_NEXT_PAGE:
                owner.scheduleNextPage();
                break;
            case MSG_ADVANCE_PAGE:
                owner.advancePage();
                break;
            case MSG_RESET_ANIMATION:
                owner.resetAnimation();
                break;
            }
        }
    }

    private static final int MSG_SCHEDULE_NEXT_PAGE = 0;

    private static final int MSG_ADVANCE_PAGE = 1;

    private static final int MSG_RESET_ANIMATION = 2;

    /**
     * These arrays are static, so the constructor's replacements persist and apply to every later
     * instance in the process. The defaults hold 6, 5 and 4 frames.
     */
    private static int[] sSplitDemoImages = new int[] {
            R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.initiative_multiwindow_demo_02_rom30,
            R.drawable.initiative_multiwindow_demo_03_rom30, R.drawable.initiative_multiwindow_demo_04_rom30,
            R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
    };

    private static int[] sUpslideDemoImages = new int[] {
            R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.multiwindow_upslide_demo_03,
            R.drawable.initiative_multiwindow_demo_04_rom30, R.drawable.initiative_multiwindow_demo_05_rom30,
            R.drawable.initiative_multiwindow_demo_06_rom30
    };

    private static int[] sRecentDemoImages = new int[] {
        R.drawable.multiwindow_recent_demo_01, R.drawable.initiative_multiwindow_demo_04_rom30,
        R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
    };

    /**
     * Keeps the frame loop in step with user swipes: the loop is stopped while the pager moves and
     * restarted once it is idle.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            LogUtils.logInfo(TAG, "onPageScrollStateChanged state = " + state);

            // 0 is the idle scroll state
            if (state != 0) {
                // Dragging or settling calls resetAnimation, which puts the current page back to
                // frame 0 and clears mScheduled. A later idle state can then start a fresh chain.
                stopAnimation();
            } else if (state == 0) {
                startAnimation();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only logs; scroll progress does not affect the frame loop.
            LogUtils.logDebug(TAG, "onPageScrollStateChanged position = " + position + ", positionOffset = "
                    + positionOffset + ", positionOffsetPixels = " + positionOffsetPixels);

        }

        @Override
        public void onPageSelected(int index) {
            LogUtils.logInfo(TAG, "onPageSelected position = " + index);

            // The reset must run before mCurrentPage changes, because resetAnimation rewinds
            // whichever page is current. Running it first rewinds the page being left.
            if (mCurrentPage != index) {
                resetAnimation();
                mCurrentPage = index;

                updateIndicator(index);
            }
            // Runs even when the page is unchanged; if a chain is already scheduled,
            // scheduleNextPage returns at once.
            startAnimation();
        }
    };

    public AboutActiveSplitAnimation(Context context) {
        this(context, null);
    }

    public AboutActiveSplitAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Picks the frame sequences before anything reads them, then caches their lengths. For
     * example, with threeFingerGestureEnabled and a FtBuild.getRomVersion() value of 12.0, the
     * split page uses the six "_up" frames and the recent page uses the five-frame rom115 array.
     */
    public AboutActiveSplitAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LogUtils.logDebug(TAG, "AboutActiveSplitAnimation");

        if (MultiWindowConfig.threeFingerGestureEnabled) {
            sSplitDemoImages = new int[]{
                    R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.initiative_multiwindow_demo_02_rom30_up,
                    R.drawable.initiative_multiwindow_demo_03_rom30_up, R.drawable.initiative_multiwindow_demo_04_rom30,
                    R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
            };
        }
        if (AppConfig.isFeatureEnabled()) {
            // Reads the "systemui_upslide_merged_supported" system setting. The values "true",
            // "false" and "independent" each select a six-frame array; null or any other value
            // keeps the current array.
            String mergedSupport = Settings.System.getString(context.getContentResolver(),
                    "systemui_upslide_merged_supported");
            if ("true".equals(mergedSupport)) {
                sUpslideDemoImages = new int[]{
                        R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.multiwindow_upslide_demo_02_oversea,
                        R.drawable.multiwindow_upslide_demo_03_oversea, R.drawable.initiative_multiwindow_demo_04_rom30,
                        R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
                };
            } else if ("false".equals(mergedSupport)) {
                sUpslideDemoImages = new int[]{
                        R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.multiwindow_upslide_demo_02_oversea,
                        R.drawable.multiwindow_upslide_demo_03_new_os11, R.drawable.initiative_multiwindow_demo_04_rom30,
                        R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
                };
            } else if ("independent".equals(mergedSupport)) {
                sUpslideDemoImages = new int[]{
                        R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.multiwindow_upslide_demo_02_oversea,
                        R.drawable.multiwindow_upslide_demo_03_oversea, R.drawable.initiative_multiwindow_demo_04_rom30,
                        R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
                };
            }
        } else if (SmartMultWindowUtils.isUpslideMergedSupported(context)) {
            sUpslideDemoImages = new int[]{
                    R.drawable.initiative_multiwindow_demo_01_rom30, R.drawable.multiwindow_upslide_demo_02_oversea,
                    R.drawable.multiwindow_upslide_demo_03_oversea, R.drawable.initiative_multiwindow_demo_04_rom30,
                    R.drawable.initiative_multiwindow_demo_05_rom30, R.drawable.initiative_multiwindow_demo_06_rom30
            };
        }
        // A float comparison, so a value of exactly 11.5 already selects the five-frame recent
        // array.
        if (FtBuild.getRomVersion() >= 11.5f) {
            sRecentDemoImages = new int[] {
                    R.drawable.multiwindow_recent_demo_01_rom115, R.drawable.multiwindow_recent_demo_02_rom115,
                    R.drawable.initiative_multiwindow_demo_04_rom30, R.drawable.initiative_multiwindow_demo_05_rom30,
                    R.drawable.initiative_multiwindow_demo_06_rom30
            };
        }
        // The counts must be taken after every replacement above; otherwise advancePage would wrap
        // at the wrong length.
        mFirstFrameCount = sSplitDemoImages.length;
        mSecondFrameCount = sUpslideDemoImages.length;
        mThirdFrameCount = sRecentDemoImages.length;
    }

    /**
     * Highlights the indicator for the page and sets that page's detail hint. It does nothing
     * until onCreateView has found all three indicators and the detail text.
     */
    private void updateIndicator(int index) {
        if (null == mIndicatorOne || null == mIndicatorTwo || null == mIndicatorThree) {
            return;
        }

        if (null == mGuideHintDetailText) {
            return;
        }

        switch (index) {
        case FIRST_PAGE:
        // Any index outside 1 and 2 is treated as the first page.
        default:
            mIndicatorOne.setImageResource(R.drawable.activity_indicator_selected);
            mIndicatorTwo.setImageResource(R.drawable.activity_indicator_normal);
            mIndicatorThree.setImageResource(R.drawable.activity_indicator_normal);
            if (MultiWindowConfig.threeFingerGestureEnabled) {
                mGuideHintDetailText.setText(
                        R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text1_new_gesture);
            } else {
                mGuideHintDetailText.setText(
                        R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text1);
            }
            break;

        case SECOND_PAGE:
            mIndicatorOne.setImageResource(R.drawable.activity_indicator_normal);
            mIndicatorTwo.setImageResource(R.drawable.activity_indicator_selected);
            mIndicatorThree.setImageResource(R.drawable.activity_indicator_normal);
            // The value 12.0 selects the alternate second-page hint text; lower values keep the
            // older string.
            if (FtBuild.getRomVersion() >= 12.0f) {
                mGuideHintDetailText.setText(R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text2_os11);
            } else {
                mGuideHintDetailText.setText(R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text2);
            }
            break;

        case THIRD_PAGE:
            mIndicatorOne.setImageResource(R.drawable.activity_indicator_normal);
            mIndicatorTwo.setImageResource(R.drawable.activity_indicator_normal);
            mIndicatorThree.setImageResource(R.drawable.activity_indicator_selected);
            mGuideHintDetailText.setText(R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text3);
            break;
        }
    }

    /**
     * Posts immediately when the delay is zero or negative, and delays it otherwise. It quietly
     * does nothing if the handler or message is null.
     */
    private void sendDelayedMessage(Handler handler, int what, int delay) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        if (msg == null) {
            return;
        }
        if (delay <= 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Builds one ImageView per page showing that page's current frame, so a recreated view resumes
     * where the loop was.
     */
    private void addPages() {
        ImageView iv1 = new ImageView(mContext);
        iv1.setImageResource(sSplitDemoImages[mFirstFrameIndex]);
        ImageView iv2 = new ImageView(mContext);
        iv2.setImageResource(sUpslideDemoImages[mSecondFrameIndex]);
        ImageView iv3 = new ImageView(mContext);
        iv3.setImageResource(sRecentDemoImages[mThirdFrameIndex]);
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            NightModeHelper.setNightMode(iv1, 0);
            NightModeHelper.setNightMode(iv2, 0);
            NightModeHelper.setNightMode(iv3, 0);
        }
        // Clearing first keeps the list at exactly three pages when onCreateView runs again.
        mPageViews.clear();
        mPageViews.add(iv1);
        mPageViews.add(iv2);
        mPageViews.add(iv3);
    }

    /**
     * Starts the timer chain, but the first frame change comes only after PAGE_SHOW_DELAY_TIME.
     * Calls made while a chain is live are ignored.
     */
    private void scheduleNextPage() {
        if (mScheduled) {
            return;
        }

        // Removes any leftovers from the queue first, so this new message is the only one pending.
        mHandler.removeMessages(MSG_SCHEDULE_NEXT_PAGE);
        mHandler.removeMessages(MSG_ADVANCE_PAGE);
        mHandler.removeMessages(MSG_RESET_ANIMATION);
        sendDelayedMessage(mHandler, MSG_ADVANCE_PAGE, PAGE_SHOW_DELAY_TIME);
        mScheduled = true;
    }

    /**
     * Each call shows the next frame of the current page and posts itself again, so the chain
     * continues until resetAnimation clears mScheduled and removes the pending message.
     */
    private void advancePage() {
        if (!mScheduled) {
            return;
        }

        mHandler.removeMessages(MSG_SCHEDULE_NEXT_PAGE);
        mHandler.removeMessages(MSG_ADVANCE_PAGE);
        mHandler.removeMessages(MSG_RESET_ANIMATION);

        // The last frame of a page is shown longer before the loop restarts
        boolean isLast = false;
        // isLast is computed before the increment, so it is true when the page is moving onto its
        // final frame. For example, with 6 split frames, index 4 sets isLast and moves to frame 5,
        // which then stays for 1600 ms before the next call wraps to frame 0.
        if (mCurrentPage == FIRST_PAGE) {
            isLast = mFirstFrameIndex == mFirstFrameCount - 2;
            mFirstFrameIndex++;
            // Wrap-around keeps the index inside the array, making the animation loop endlessly.
            if (mFirstFrameIndex >= mFirstFrameCount) {
                mFirstFrameIndex = 0;
            }
            // The frame index still advances when no views exist yet; only the image update is
            // skipped.
            if (mPageViews != null && mPageViews.size() > 0) {
                ImageView view = (ImageView) mPageViews.get(mCurrentPage);
                view.setImageResource(sSplitDemoImages[mFirstFrameIndex]);
            }
        } else if (mCurrentPage == SECOND_PAGE) {
            isLast = mSecondFrameIndex == mSecondFrameCount - 2;
            mSecondFrameIndex++;
            if (mSecondFrameIndex >= mSecondFrameCount) {
                mSecondFrameIndex = 0;
            }
            if (mPageViews != null && mPageViews.size() > 0) {
                ImageView view = (ImageView) mPageViews.get(mCurrentPage);
                view.setImageResource(sUpslideDemoImages[mSecondFrameIndex]);
            }
        } else if (mCurrentPage == THIRD_PAGE) {
            isLast = mThirdFrameIndex == mThirdFrameCount - 2;
            mThirdFrameIndex++;
            if (mThirdFrameIndex >= mThirdFrameCount) {
                mThirdFrameIndex = 0;
            }
            if (mPageViews != null && mPageViews.size() > 0) {
                ImageView view = (ImageView) mPageViews.get(mCurrentPage);
                view.setImageResource(sRecentDemoImages[mThirdFrameIndex]);
            }
        }

        // The delay chosen here is how long the frame just shown stays on screen.
        if (isLast) {
            sendDelayedMessage(mHandler, MSG_ADVANCE_PAGE, PAGE_SHOW_LAST_DELAY_TIME);
        } else {
            sendDelayedMessage(mHandler, MSG_ADVANCE_PAGE, PAGE_SHOW_DELAY_TIME);
        }
    }

    /**
     * Stops the chain and rewinds only the current page to frame 0; other pages keep their
     * indices. It does nothing when no chain is scheduled, so calling it twice is harmless.
     */
    private void resetAnimation() {
        if (!mScheduled) {
            return;
        }

        mHandler.removeMessages(MSG_SCHEDULE_NEXT_PAGE);
        mHandler.removeMessages(MSG_ADVANCE_PAGE);
        mHandler.removeMessages(MSG_RESET_ANIMATION);

        if (mCurrentPage == FIRST_PAGE) {
            mFirstFrameIndex = 0;
            if (mPageViews != null && mPageViews.size() > 0) {
                ImageView view = (ImageView) mPageViews.get(mCurrentPage);
                view.setImageResource(sSplitDemoImages[mFirstFrameIndex]);
            }
        } else if (mCurrentPage == SECOND_PAGE) {
            mSecondFrameIndex = 0;
            if (mPageViews != null && mPageViews.size() > 0) {
                ImageView view = (ImageView) mPageViews.get(mCurrentPage);
                view.setImageResource(sUpslideDemoImages[mSecondFrameIndex]);
            }
        } else if (mCurrentPage == THIRD_PAGE) {
            mThirdFrameIndex = 0;
            if (mPageViews != null && mPageViews.size() > 0) {
                ImageView view = (ImageView) mPageViews.get(mCurrentPage);
                view.setImageResource(sRecentDemoImages[mThirdFrameIndex]);
            }
        }
        // Clearing the flag lets the next startAnimation call schedule a new chain.
        mScheduled = false;
    }

    /**
     * Public entry point for the page listener and outside callers; it has the same effect as
     * resetAnimation, including rewinding the current page.
     */
    public void stopAnimation() {
        resetAnimation();
    }

    /**
     * Only the exact string "on" turns the switch on. Any other non-null value turns it off, and
     * null leaves it unchanged after logging.
     */
    public void setWhiteListSwitch(String s) {
        if (s == null) {
            LogUtils.logError(TAG, "setWhiteListSwitch- s is null, return.");
            return;
        }
        mWhiteListSwitch = s.equals("on") ? true : false;
    }

    public void startAnimation() {
        scheduleNextPage();
    }

    /**
     * Sets the fixed headline and the detail text for mCurrentPage, using the same choices as
     * updateIndicator but without touching the indicators. An unknown page leaves the detail text
     * unchanged.
     */
    public void updateHintText() {
        if (mGuideHintText != null) {
            mGuideHintText.setText(R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text0);
        }
        if (null != mGuideHintDetailText) {
            switch (mCurrentPage) {
            case FIRST_PAGE:
                if (MultiWindowConfig.threeFingerGestureEnabled) {
                    mGuideHintDetailText.setText(
                            R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text1_new_gesture);
                } else {
                    mGuideHintDetailText.setText(
                            R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text1);
                }
                break;

            case SECOND_PAGE:
                if (FtBuild.getRomVersion() >= 12.0f) {
                    mGuideHintDetailText.setText(
                            R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text2_os11);
                } else {
                    mGuideHintDetailText.setText(
                            R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text2);
                }
                break;

            case THIRD_PAGE:
                mGuideHintDetailText.setText(R.string.string_vivo_smartmultiwindow_about_active_split_guide_hint_text3);
                break;
            }
        }
    }

    /**
     * Always returns the transparent drawable set in the field initializer.
     */
    public int getBackgroundRes() {
        return mBackgroundRes;
    };

    /**
     * Starts the frame loop once the bound view contains both the main layout and the pager. If
     * either is missing, it returns before starting.
     */
    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        RelativeLayout layoutMain = (RelativeLayout) view
                .findViewById(R.id.vivo_smartmultiwindow_activesplit_layout_main_id);
        if (layoutMain == null) {
            return;
        }

        mViewPager = (ViewPager) view.findViewById(R.id.id_active_viewpager);
        if (mViewPager == null) {
            return;
        }

        LogUtils.logDebug(TAG, "onBindView mActivity = " + mActivityMain);
        startAnimation();
    }

    /**
     * Inflates with a null parent, builds the pages and wires the pager. It does not start the
     * timer; onBindView and the page listener do that.
     */
    @Override
    public View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_active_split_animation, null);

        mActivityMain = new AboutActiveSplitMain();

        mGuideHintText = (TextView) view.findViewById(R.id.id_active_guide_hint_text);
        mGuideHintDetailText = (TextView) view.findViewById(R.id.id_active_guide_hint_text_detail);
        // Called here so the hint texts match mCurrentPage even when the view is recreated on a
        // later page.
        updateHintText();
        // The 12-unit text size applies only when both hint views exist and
        // SmartMultWindowUtils.isSpecificProduct() is true.
        if (mGuideHintText != null && mGuideHintDetailText != null && SmartMultWindowUtils.isSpecificProduct()) {
            mGuideHintText.setTextSize(12);
            mGuideHintDetailText.setTextSize(12);
        }

        mPager = (ViewPager) view.findViewById(R.id.id_active_viewpager);
        mIndicatorOne = (ImageView) view.findViewById(R.id.id_active_anim_one_indi);
        mIndicatorTwo = (ImageView) view.findViewById(R.id.id_active_anim_two_indi);
        mIndicatorThree = (ImageView) view.findViewById(R.id.id_active_anim_three_indi);
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            NightModeHelper.setNightMode(mIndicatorOne, 0);
            NightModeHelper.setNightMode(mIndicatorTwo, 0);
            NightModeHelper.setNightMode(mIndicatorThree, 0);
        }

        // Pages must exist before the adapter is created, because the adapter reads mPageViews for
        // its count and items.
        addPages();
        mPager.setAdapter(new ImagePagerAdapter(mContext, mPageViews));
        mPager.setOnPageChangeListener(mPageChangeListener);

        return view;
    }

    private static final int FIRST_PAGE = 0;

    private static final int SECOND_PAGE = 1;

    private static final int THIRD_PAGE = 2;

    /**
     * Time in milliseconds that an ordinary frame stays on screen.
     */
    private static final int PAGE_SHOW_DELAY_TIME = 800;

    /**
     * The last frame of each sequence stays twice as long, 1600 ms, before the loop restarts.
     */
    private static final int PAGE_SHOW_LAST_DELAY_TIME = 1600;

    /**
     * Serves the prebuilt page views directly instead of creating views on demand. Each page's
     * view object is also its key.
     */
    public class ImagePagerAdapter extends ViewPagerAdapter {

        private Context mContext = null;
        private List<View> mPages = null;

        public ImagePagerAdapter(Context context, List<View> pages) {
            mContext = context;
            mPages = pages;
        }

        @Override
        public int getCount() {

            if (mPages == null) {
                return 0;
            }

            return mPages.size();
        }

        /**
         * Adds the stored view to the pager and returns it as the item key. A position past the
         * end returns null and adds nothing.
         */
        @Override
        public Object instantiateItem(View view, int position) {
            if (mPages == null || mPages.size() <= position) {
                return null;
            }

            ((ViewPager) view).addView(mPages.get(position));
            return mPages.get(position);
        }

        /**
         * Removes the stored view for the position; out-of-range positions are ignored.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {
            if (mPages == null || mPages.size() <= position) {
                return;
            }
            ((ViewPager) view).removeView(mPages.get(position));
        }

        /**
         * Identity comparison works because instantiateItem returns the page view itself as the
         * key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
