package com.quadavan.uicomponents;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed in-memory list of views. Each view is added to the container when
 * shown and removed when destroyed.
 */
public class ViewListPagerAdapter extends PagerAdapter {
    private final ArrayList<View> views = new ArrayList<View>();

    public ViewListPagerAdapter(View view) {
        this.addView(view);
    }

    public ViewListPagerAdapter(View[] views) {
        for (View v : views) {
            this.addView(v);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return views.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        // Each view instance can have only one parent. If a view is still attached elsewhere,
        // addView throws.
        container.addView(v, 0);
        return v;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the view itself, so identity comparison is enough.
        return arg0 == arg1;
    }

    /**
     * Adds a page at specified index.
     *
     * @param view  the view to be added
     * @param index the index
     * @return The index
     */
    public int insertView(View view, int index) {
        // This does not notify observers. Callers other than addView must call
        // notifyDataSetChanged themselves.
        views.add(index, view);

        return index;
    }

    /**
     * Adds a page.
     *
     * @param view the view to be added
     * @return The position
     */
    public int addView(View view) {
        int position = insertView(view, views.size());
        notifyDataSetChanged();
        return position;
    }

    /**
     * Truncates adapter after specified index, Retains specified index.
     *
     * @param pager the pager which have access to this adapter
     * @param index the index
     * @return the index
     */
    public int truncateAfter(ViewPager pager, int index) {
        // Detaching the adapter first keeps the pager from holding pages that are about to be
        // removed. Reattaching then rebuilds its pages from the shortened list.
        pager.setAdapter(null);
        // Keeps indices 0..index. Index must lie within -1..size-1, or subList throws.
        views.subList(index + 1, views.size()).clear();
        pager.setAdapter(this);
        notifyDataSetChanged();
        return index;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#saveState()
     */
    @Override
    public Parcelable saveState() {
        // Returning null means no adapter state survives a save and restore.
        return null;
    }

}
