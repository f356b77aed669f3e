/*
 * Two-page PagerAdapter whose pages are views that already exist in the container: instantiateItem
 * finds them by id instead of inflating them. Page 0 is rating info and page 1 is rating history,
 * titled from string resources.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

class RatingPagerAdapter extends PagerAdapter {
    private static final int pageCount = 2;
    private final Context ctx;

    RatingPagerAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return ctx.getString(R.string.tab_rating_info);
        } else {
            return ctx.getString(R.string.tab_rating_history);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }
    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // getCount keeps positions to 0 and 1, so one of the two ids is always chosen.
        int id_parent = 0;
        if (position == 0) {
            id_parent = R.id.clRatingInfo;
        } else if (position == 1){
            id_parent = R.id.srRatingHistory;
        }
        return container.findViewById(id_parent);
    }
}
