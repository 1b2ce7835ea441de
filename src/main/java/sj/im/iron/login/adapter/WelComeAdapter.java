/*
 * Adds nothing to ImageVpAdapter: it passes the given list of page views straight to its
 * constructor.
 */
package sj.im.iron.login.adapter;

import android.view.View;

import java.util.List;

import sj.im.iron.im.adapter.ImageVpAdapter;

/**
 * 欢迎页轮播: one ready-made page view per position.
 */
public class WelComeAdapter extends ImageVpAdapter {

    public WelComeAdapter(List<View> views) {
        super(views);
    }
}
