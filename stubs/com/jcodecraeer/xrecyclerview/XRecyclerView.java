// Stand-in for XRecyclerView (com.jcodecraeer:xrecyclerview, jcenter only, not on Maven Central):
// a RecyclerView with pull-down to refresh. As in the library, the adapter given to setAdapter is
// wrapped with the refresh header as row 0, so adapter position p is list position p + 1, and the
// adapter's change notifications are passed on to the list unchanged (ChatActivity notifies with
// positions that already count the header). Dragging down from the top opens the header; letting
// go once it is fully open calls LoadingListener.onRefresh(). The header shows the arrow image and
// a plain ProgressBar whatever the progress style. Loading more at the bottom is not done here:
// setLoadingMoreEnabled does nothing (the app turns it off).
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class XRecyclerView extends RecyclerView {

    /** View type of the header row; the app's own types are small numbers. */
    private static final int TYPE_REFRESH_HEADER = 10000;

    /** A drag of n pixels opens the header by n / DRAG_RATE. */
    private static final float DRAG_RATE = 3;

    private final RefreshHeader mRefreshHeader;
    private final AdapterDataObserver mDataObserver = new DataObserver();
    private WrapAdapter mWrapAdapter;
    private LoadingListener mLoadingListener;
    private boolean pullRefreshEnabled = true;
    private float mLastY = -1;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRefreshHeader = new RefreshHeader(context);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /** Loading more is not done here. */
    public void setLoadingMoreEnabled(boolean enabled) {
    }

    /** The header always shows a plain ProgressBar while refreshing. */
    public void setRefreshProgressStyle(int style) {
    }

    /** The image shown in the header while it is pulled (turned over once letting go refreshes). */
    public void setArrowImageView(int resId) {
        mRefreshHeader.arrow.setImageResource(resId);
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /** Ends a refresh: the header closes. */
    public void refreshComplete() {
        // The header closes at once; the library's header first shows a brief done state and then
        // closes.
        mRefreshHeader.reset();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mWrapAdapter != null) {
            mWrapAdapter.adapter.unregisterAdapterDataObserver(mDataObserver);
        }
        mWrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(mWrapAdapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (isOnTop() && pullRefreshEnabled) {
                    mRefreshHeader.onMove(deltaY / DRAG_RATE);
                    if (mRefreshHeader.getVisibleHeight() > 0
                            && mRefreshHeader.state < RefreshHeader.STATE_REFRESHING) {
                        // The drag opens the header instead of scrolling the list.
                        return false;
                    }
                }
                break;
            default:
                mLastY = -1;
                if (isOnTop() && pullRefreshEnabled) {
                    if (mRefreshHeader.releaseAction() && mLoadingListener != null) {
                        mLoadingListener.onRefresh();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** The header row is on screen, so the list is at its top. */
    private boolean isOnTop() {
        ViewParent row = mRefreshHeader.getParent();
        return row instanceof View && ((View) row).getParent() == this;
    }

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Passes the app adapter's notifications on with the same positions (the header is not added
     * to them), as the library does.
     */
    private final class DataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            if (mWrapAdapter != null) mWrapAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (mWrapAdapter != null) mWrapAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            if (mWrapAdapter != null) mWrapAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (mWrapAdapter != null) mWrapAdapter.notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (mWrapAdapter != null) mWrapAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (mWrapAdapter != null) mWrapAdapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    /** The app's adapter with the header as row 0. */
    @SuppressWarnings("unchecked")
    private final class WrapAdapter extends Adapter<ViewHolder> {
        final Adapter adapter;

        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_REFRESH_HEADER : adapter.getItemViewType(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? NO_ID : adapter.getItemId(position - 1);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                // Each header row gets its own frame, and the one header view moves into the frame
                // being bound: the list may make a second header row while the first still shows.
                FrameLayout row = new FrameLayout(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new HeaderHolder(row);
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (position == 0) {
                FrameLayout row = (FrameLayout) holder.itemView;
                ViewParent old = mRefreshHeader.getParent();
                if (old != row) {
                    if (old instanceof ViewGroup) {
                        ((ViewGroup) old).removeView(mRefreshHeader);
                    }
                    row.addView(mRefreshHeader);
                }
                return;
            }
            adapter.onBindViewHolder(holder, position - 1);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (position == 0) {
                onBindViewHolder(holder, position);
                return;
            }
            adapter.onBindViewHolder(holder, position - 1, payloads);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            // Passes straight through, whereas the library also gives a GridLayoutManager a span
            // lookup so the header fills a whole row; here the header takes a single span.
            adapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            // The library also marks the header's StaggeredGridLayoutManager params as full span
            // here; this stub does nothing for the header.
            if (!(holder instanceof HeaderHolder)) {
                adapter.onViewAttachedToWindow(holder);
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
            if (!(holder instanceof HeaderHolder)) {
                adapter.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            if (!(holder instanceof HeaderHolder)) {
                adapter.onViewRecycled(holder);
            }
        }

        @Override
        public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
            if (holder instanceof HeaderHolder) {
                return false;
            }
            return adapter.onFailedToRecycleView(holder);
        }
    }

    private static final class HeaderHolder extends ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The pull-down header: its height is how far it is pulled open. The content (arrow, spinner,
     * text) sits at its bottom, so it comes into view as the header opens.
     */
    private static final class RefreshHeader extends LinearLayout {
        static final int STATE_NORMAL = 0;
        static final int STATE_RELEASE_TO_REFRESH = 1;
        static final int STATE_REFRESHING = 2;

        final ImageView arrow;
        final ProgressBar progressBar;
        final TextView status;
        /** Height of the content: the header must be pulled this far for a refresh. */
        final int contentHeight;
        int state = STATE_NORMAL;

        RefreshHeader(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            contentHeight = Math.round(50 * density);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));

            int iconSize = Math.round(24 * density);
            arrow = new ImageView(context);
            arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(arrow, new LayoutParams(iconSize, iconSize));
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(GONE);
            content.addView(progressBar, new LayoutParams(iconSize, iconSize));
            // The library's header also shows the time of the last refresh; this one shows only
            // the status text.
            status = new TextView(context);
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LayoutParams statusParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.leftMargin = Math.round(10 * density);
            content.addView(status, statusParams);
            setState(STATE_NORMAL);
        }

        int getVisibleHeight() {
            return getLayoutParams().height;
        }

        void setVisibleHeight(int height) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params.height != Math.max(0, height)) {
                params.height = Math.max(0, height);
                setLayoutParams(params);
            }
        }

        void setState(int newState) {
            state = newState;
            switch (newState) {
                case STATE_RELEASE_TO_REFRESH:
                    arrow.setVisibility(VISIBLE);
                    // The arrow turns over at once, without the rotation animation the library's
                    // header plays.
                    arrow.setRotation(180);
                    progressBar.setVisibility(GONE);
                    status.setText("释放立即刷新");
                    break;
                case STATE_REFRESHING:
                    arrow.setVisibility(GONE);
                    progressBar.setVisibility(VISIBLE);
                    status.setText("正在刷新...");
                    break;
                default:
                    arrow.setVisibility(VISIBLE);
                    arrow.setRotation(0);
                    progressBar.setVisibility(GONE);
                    status.setText("下拉刷新");
                    break;
            }
        }

        void onMove(float delta) {
            if (getVisibleHeight() > 0 || delta > 0) {
                setVisibleHeight(getVisibleHeight() + (int) delta);
                if (state < STATE_REFRESHING) {
                    setState(getVisibleHeight() > contentHeight ? STATE_RELEASE_TO_REFRESH : STATE_NORMAL);
                }
            }
        }

        /** On letting go: true if this starts a refresh. The header then stays open at content height. */
        boolean releaseAction() {
            boolean start = false;
            if (getVisibleHeight() > contentHeight && state < STATE_REFRESHING) {
                setState(STATE_REFRESHING);
                start = true;
            }
            if (state == STATE_REFRESHING) {
                // The height jumps straight to its target, whereas the library's header animates
                // to it.
                setVisibleHeight(contentHeight);
            } else {
                setVisibleHeight(0);
            }
            return start;
        }

        void reset() {
            setVisibleHeight(0);
            setState(STATE_NORMAL);
        }
    }
}
