/*
 * A PagerAdapter base that gives default answers for most callbacks and leaves getCount and
 * isViewFromObject to subclasses. Each ViewGroup callback casts its container to View and forwards
 * it to the View overload. A subclass must override the View forms of instantiateItem and
 * destroyItem, or those calls throw. Data-set observers go to a private DataSetObservable, which
 * notifyDataSetChanged fires after the superclass notification.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class ViewPagerAdapter extends PagerAdapter {

    private DataSetObservable observable = new DataSetObservable();

    public float getPageWidth(int position) {
        return 1.0f;
    }

    /**
     * 返回页面数
     */
    public abstract int getCount();

    /**
     * -1 is PagerAdapter.POSITION_UNCHANGED, so existing pages keep their positions when the data
     * changes unless a subclass overrides this.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    public Object instantiateItem(View container, int position) {
        throw new UnsupportedOperationException(
                "Required method instantiateItem was not overridden");
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateItem((View) container, position);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Notifies the observers registered through this class after the superclass has done its
        // own update notification.
        observable.notifyChanged();
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public void startUpdate(View container) {
    }

    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException(
                "Required method destroyItem was not overridden");
    }

    public void startUpdate(ViewGroup container) {
        startUpdate((View) container);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyItem((View) container, position, object);
    }

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Returning null means the pager saves no adapter state, and restoreState ignores whatever it
     * receives.
     */
    public Parcelable saveState() {
        return null;
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public void finishUpdate(View container) {
    }

    public void setPrimaryItem(View container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
        finishUpdate((View) container);
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        setPrimaryItem((View) container, position, object);
    }

}
