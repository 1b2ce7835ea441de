/*
 * Serves a fixed list of fragments to a ViewPager by position.
 */
package sj.im.iron.im.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per video. FragmentPagerAdapter calls setUserVisibleHint, which starts and stops each
 * fragment's player as pages change.
 */
public class VideoSwitchAdapter extends FragmentPagerAdapter {
    private final List<? extends Fragment> fragments;

    public VideoSwitchAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The same instances are returned each time; FragmentPagerAdapter asks for an item only
        // when no fragment is attached for that position yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives no pages.
        return fragments == null ? 0 : fragments.size();
    }
}
