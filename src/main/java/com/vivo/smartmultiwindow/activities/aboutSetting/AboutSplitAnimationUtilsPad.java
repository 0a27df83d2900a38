/*
 * Owns its own Lottie page views and feeds them to the ViewPager through PageAdapter. onCreateView
 * builds the root view, pages and adapter once and reuses them until release. The page listener
 * moves currentPage, updates the texts, and restarts playback on the new page while playing is
 * set. The setters only copy lists, so they must run before the first onCreateView; later changes
 * need release and a new view.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.ViewPager;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of guide pages for the tablet screens. Page i plays the Lottie asset file i (from the
 * day list, or the night list in night mode) with title i and hint i shown under the pager; the
 * four lists run in parallel. Only the selected page plays, and only between
 * scheduleAnimation and pauseAnimation.
 */
public class AboutSplitAnimationUtilsPad extends Preference {
    /**
     * Filled by the setters as copies, so later changes to the caller's lists have no effect here.
     */
    private final List<String> dayFiles = new ArrayList<>();
    private final List<String> nightFiles = new ArrayList<>();
    private final List<Integer> titleResIds = new ArrayList<>();
    private final List<Integer> hintResIds = new ArrayList<>();
    /**
     * One view per animation file, built by buildPages; the adapter serves these same objects, so
     * a page keeps its state when the pager removes and re-adds it.
     */
    private final List<LottieAnimationView> pages = new ArrayList<>();

    private View rootView = null;
    private ViewPager pager = null;
    private TextView titleView = null;
    private TextView hintView = null;
    private int currentPage = 0;
    /**
     * Set by scheduleAnimation and cleared by pauseAnimation and release; onBindView and page
     * changes restart the current page only while it is true.
     */
    private boolean playing = false;

    public AboutSplitAnimationUtilsPad(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setDayAnimationFiles(List<String> files) {
        dayFiles.clear();
        dayFiles.addAll(files);
    }

    public void setNightAnimationFiles(List<String> files) {
        nightFiles.clear();
        nightFiles.addAll(files);
    }

    public void setTitleTextResIds(List<Integer> resIds) {
        titleResIds.clear();
        titleResIds.addAll(resIds);
    }

    public void setHintTextResIds(List<Integer> resIds) {
        hintResIds.clear();
        hintResIds.addAll(resIds);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Preference may ask for a view again; returning the same root keeps the pager and its
        // pages instead of inflating new ones.
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_split_animation_pad, parent, false);
            pager = (ViewPager) rootView.findViewById(R.id.split_animation_pad_pager);
            titleView = (TextView) rootView.findViewById(R.id.split_animation_pad_title);
            hintView = (TextView) rootView.findViewById(R.id.split_animation_pad_hint);
            // Pages must exist before setAdapter, since the adapter's count is pages.size().
            buildPages();
            pager.setAdapter(new PageAdapter());
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectPage(position);
                }
            });
            // A fresh view always starts at page 0 with its texts, even if currentPage was left
            // elsewhere before a release.
            currentPage = 0;
            showTexts(currentPage);
        }
        return rootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Every bind while playing restarts the current page from its first frame.
        if (playing) {
            playCurrent();
        }
    }

    /**
     * (Re)starts the selected page from its first frame.
     */
    public void scheduleAnimation() {
        playing = true;
        playCurrent();
    }

    /**
     * Pausing keeps the current frame, and unlike selectPage nothing is cancelled; with no pages
     * built it only clears the flag.
     */
    public void pauseAnimation() {
        playing = false;
        LottieAnimationView page = getPage(currentPage);
        if (page != null) {
            page.pauseAnimation();
        }
    }

    /**
     * Stops every page and drops the views; the next bind builds them again.
     */
    public void release() {
        playing = false;
        for (LottieAnimationView page : pages) {
            page.cancelAnimation();
        }
        pages.clear();
        rootView = null;
        pager = null;
        titleView = null;
        hintView = null;
    }

    private boolean isNightMode() {
        int mode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void buildPages() {
        // Night files are used only in night mode and only if that list is non-empty, otherwise
        // the day files; the choice is made once per built view, so a mode switch needs a rebuild.
        List<String> files = isNightMode() && !nightFiles.isEmpty() ? nightFiles : dayFiles;
        pages.clear();
        for (String file : files) {
            LottieAnimationView page = new LottieAnimationView(getContext());
            page.setAnimation(file);
            // Each page loops until it is paused or cancelled.
            page.setRepeatCount(LottieDrawable.INFINITE);
            pages.add(page);
        }
    }

    private LottieAnimationView getPage(int position) {
        // Out-of-range positions give null, for example getPage(0) before any pages are built,
        // which turns play and pause into no-ops.
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    private void selectPage(int position) {
        LottieAnimationView previous = getPage(currentPage);
        if (previous != null) {
            // The page being left is cancelled, not paused, so no animation keeps running off
            // screen.
            previous.cancelAnimation();
        }
        currentPage = position;
        showTexts(position);
        if (playing) {
            playCurrent();
        }
    }

    private void playCurrent() {
        LottieAnimationView page = getPage(currentPage);
        if (page != null) {
            // Rewinding to 0 makes each start play from the first frame rather than resume.
            page.setProgress(0f);
            page.playAnimation();
        }
    }

    private void showTexts(int position) {
        // A title or hint list shorter than the pages leaves the previous text in place for the
        // extra pages.
        if (titleView != null && position < titleResIds.size()) {
            titleView.setText(titleResIds.get(position));
        }
        if (hintView != null && position < hintResIds.size()) {
            hintView.setText(hintResIds.get(position));
        }
    }

    private final class PageAdapter extends ViewPagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same stored view is added each time, so isViewFromObject compares identity and
            // destroyItem only detaches it, leaving it in pages for reuse.
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
