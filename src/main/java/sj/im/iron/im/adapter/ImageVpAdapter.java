/*
 * Adapts a list of prebuilt views to a ViewPager: instantiateItem puts the view for a position
 * into the container and destroyItem takes it out, and each page's key object is the view itself,
 * which is why isViewFromObject compares identity.
 */
package sj.im.iron.im.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over ready-made views, one per position (the pictures' PhotoViews; WelComeAdapter's pages).
 */
public class ImageVpAdapter extends PagerAdapter {
    private final List<? extends View> views;

    public ImageVpAdapter(List<? extends View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // A null list shows no pages; the list is held as given, not copied.
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // A view is in the pager at most once; a stale parent would make addView throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is only detached, so the same instance is added back when the page returns.
        container.removeView((View) object);
    }
}
