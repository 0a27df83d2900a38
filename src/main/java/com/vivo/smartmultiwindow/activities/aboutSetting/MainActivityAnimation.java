/*
 * Shows a two-page swipeable guide inside a preference row, with two dot indicators tracking the
 * current page. Each time the row is bound, it looks up the pager, the hint text and the
 * indicators in the bound view and rebuilds the two image pages. It then installs a fresh pager
 * adapter over the shared page list, together with a page listener. The listener's onPageSelected
 * drives updateIndicators, which swaps the indicator drawables to mark the selected page.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.os.FtBuild;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.ViewPager;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.ViewPagerAdapter;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.NightModeHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivityAnimation extends Preference {

    private ViewPager viewPager = null;
    /**
     * This list is shared with each AnimationPagerAdapter by reference, so rebuilding it changes
     * what the current adapter serves.
     */
    private List<View> pageViews = new ArrayList<>();
    private ImageView indicatorOne = null;
    private ImageView indicatorTwo = null;
    private TextView guideHintText = null;

    public MainActivityAnimation(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public MainActivityAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainActivityAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainActivityAnimation(Context context) {
        super(context);
    }

    private void buildPageViews() {
        // The list is cleared first because this runs on every bind; without it, each bind would
        // append two more pages.
        pageViews.clear();
        ImageView freeformView = new ImageView(getContext());
        ImageView splitView = new ImageView(getContext());
        // The restricted check wins over the ROM version check; when neither holds, both image
        // views are added with no drawable.
        if (AppConfig.isRestricted()) {
            freeformView.setImageResource(R.drawable.main_animation_freeform_pad);
            splitView.setImageResource(R.drawable.main_animation_split_pad);
        } else if (FtBuild.getRomVersion() >= 13.0f) {
            freeformView.setImageResource(R.drawable.main_animation_freeform_os2_0);
            splitView.setImageResource(R.drawable.main_animation_split_os2_0);
        }
        // Applies the same night-mode call, with argument 0, to the pages as onBindView applies to
        // the indicators.
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            NightModeHelper.setNightMode(freeformView, 0);
            NightModeHelper.setNightMode(splitView, 0);
        }
        pageViews.add(freeformView);
        pageViews.add(splitView);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        viewPager = (ViewPager) view.findViewById(R.id.id_main_viewpager);
        guideHintText = (TextView) view.findViewById(R.id.id_main_guide_hint_text_detail);
        // The hint always shows this one fixed string, whatever page is selected.
        guideHintText.setText(R.string.string_vivo_smartmultiwindow_about_summary_text_pad);

        indicatorOne = (ImageView) view.findViewById(R.id.id_main_anim_one_indi);
        indicatorTwo = (ImageView) view.findViewById(R.id.id_main_anim_two_indi);
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            NightModeHelper.setNightMode(indicatorOne, 0);
            NightModeHelper.setNightMode(indicatorTwo, 0);
        }
        buildPageViews();
        viewPager.setAdapter(new AnimationPagerAdapter(getContext(), pageViews));
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * This listener is initialised with the object, before any bind, so it is never null when
     * onBindView installs it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            LogUtils.logDebug("MainActivityAnimation", "onPageScrollStateChanged position = " + position + ", positionOffset = " + positionOffset + ", positionOffsetPixels = " + positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            LogUtils.logInfo("MainActivityAnimation", "onPageSelected position = " + position);
            updateIndicators(position);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void updateIndicators(int position) {
        // The indicators stay null until the first bind, so a page event that arrives earlier is
        // ignored.
        if (indicatorOne == null || indicatorTwo == null) {
            return;
        }

        switch (position) {
            case 0:
                indicatorOne.setImageResource(R.drawable.activity_indicator_selected);
                indicatorTwo.setImageResource(R.drawable.activity_indicator_normal);
                break;
            case 1:
                indicatorOne.setImageResource(R.drawable.activity_indicator_normal);
                indicatorTwo.setImageResource(R.drawable.activity_indicator_selected);
                break;
            // Position 2 marks neither indicator, and any position outside 0 to 2 falls back to
            // the first one being selected; with two pages, only 0 and 1 occur.
            case 2:
                indicatorOne.setImageResource(R.drawable.activity_indicator_normal);
                indicatorTwo.setImageResource(R.drawable.activity_indicator_normal);
                break;
            default:
                indicatorOne.setImageResource(R.drawable.activity_indicator_selected);
                indicatorTwo.setImageResource(R.drawable.activity_indicator_normal);
        }
    }

    public class AnimationPagerAdapter extends ViewPagerAdapter {
        private Context context = null;
        private List<View> views = null;

        public AnimationPagerAdapter(Context context, List<View> views) {
            this.context = context;
            this.views = views;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than failing.
            return views != null ? views.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Out-of-range positions add nothing and return null as the key.
            if (null != views && views.size() > position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
            return null;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removal uses the same bounds check as instantiateItem, so only positions that could
            // have been added are removed.
            if (null != views && views.size() > position) {
                ((ViewPager) container).removeView((View) object);
            }
        }
    }
}
