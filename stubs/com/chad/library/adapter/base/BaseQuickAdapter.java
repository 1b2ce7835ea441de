// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library, JitPack only, not on Maven
// Central): a RecyclerView adapter over a data list with one row layout. Subclasses fill a row in
// convert(helper, item). It also has the load-more footer (a row after the data that asks the
// RequestLoadMoreListener for the next page once it is bound, and shows loading, fail or end),
// child click listeners and the alpha-in load animation. Rows fade in over 300 ms once
// openLoadAnimation is called, so a test that draws them must let the clock run.
package com.chad.library.adapter.base;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Has no header, footer or empty views and no item click or long-click listener, all of which the
 * library offers.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /** Load animation: rows fade in. */
    public static final int ALPHAIN = 0x00000001;

    /** View type of the load-more footer. */
    public static final int LOADING_VIEW = 0x00000222;

    private static final int STATUS_DEFAULT = 1;
    private static final int STATUS_LOADING = 2;
    private static final int STATUS_FAIL = 3;
    private static final int STATUS_END = 4;

    private static final int ANIMATION_DURATION = 300;

    protected Context mContext;
    protected int mLayoutResId;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;

    private RecyclerView mRecyclerView;
    private OnItemChildClickListener mOnItemChildClickListener;

    private RequestLoadMoreListener mRequestLoadMoreListener;
    /** The listener is waiting for a page; no new request until complete, end or fail. */
    private boolean mLoading;
    /** False after loadMoreEnd: the footer shows the end and asks for nothing more. */
    private boolean mNextLoadEnable;
    private int mLoadMoreStatus = STATUS_DEFAULT;
    /** The footer is bound once the row at itemCount - mPreLoadNumber is. */
    private int mPreLoadNumber = 1;

    private boolean mOpenAnimationEnable;
    /** Only rows below the last animated one fade in, so scrolling back shows no animation. */
    private int mLastPosition = -1;

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        this.mLayoutResId = layoutResId;
    }

    /** Fills one row with its item. */
    protected abstract void convert(K helper, T item);

    /** Sets this adapter on the list and remembers the list. */
    public void bindToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
    }

    /**
     * Shows data instead of the current rows. The list itself is kept (getData() returns it), and
     * load-more starts over.
     */
    public void setNewData(@Nullable List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        if (mRequestLoadMoreListener != null) {
            mNextLoadEnable = true;
            mLoading = false;
            mLoadMoreStatus = STATUS_DEFAULT;
        }
        mLastPosition = -1;
        notifyDataSetChanged();
    }

    /** Appends rows to the data list, which must be able to grow. */
    public void addData(@NonNull Collection<? extends T> newData) {
        mData.addAll(newData);
        notifyItemRangeInserted(mData.size() - newData.size(), newData.size());
        if (mData.size() == newData.size()) {
            // The list was empty, so the footer appears too.
            notifyDataSetChanged();
        }
    }

    @NonNull
    public List<T> getData() {
        return mData;
    }

    @Nullable
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener, RecyclerView recyclerView) {
        mRequestLoadMoreListener = requestLoadMoreListener;
        mNextLoadEnable = true;
        mLoading = false;
        if (mRecyclerView == null) {
            mRecyclerView = recyclerView;
        }
    }

    /** How many rows before the end the next page is asked for; at least 1 (the footer). */
    public void setPreLoadNumber(int preLoadNumber) {
        if (preLoadNumber > 1) {
            mPreLoadNumber = preLoadNumber;
        }
    }

    /** The page arrived and was added; the next one may be asked for. */
    public void loadMoreComplete() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        mLoading = false;
        mNextLoadEnable = true;
        mLoadMoreStatus = STATUS_DEFAULT;
        notifyItemChanged(getLoadMoreViewPosition());
    }

    /** There is nothing more; the footer says so and asks for no page any more. */
    public void loadMoreEnd() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        mLoading = false;
        mNextLoadEnable = false;
        mLoadMoreStatus = STATUS_END;
        notifyItemChanged(getLoadMoreViewPosition());
    }

    /** The page failed; a click on the footer asks again. */
    public void loadMoreFail() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        mLoading = false;
        mLoadMoreStatus = STATUS_FAIL;
        notifyItemChanged(getLoadMoreViewPosition());
    }

    /** Rows fade in as they first appear (ALPHAIN, the only kind the app uses). */
    public void openLoadAnimation(@IntRange(from = 1, to = 5) int animationType) {
        // Types 2 to 5 turn the animation off here; the library has scale-in and slide-in
        // animations for them.
        mOpenAnimationEnable = animationType == ALPHAIN;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    @Nullable
    public final OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    @Override
    public int getItemCount() {
        return mData.size() + getLoadMoreViewCount();
    }

    /**
     * No span lookup is set here, so in a GridLayoutManager the footer takes one cell; the library
     * makes it span the whole row.
     */
    @Override
    public int getItemViewType(int position) {
        return position < mData.size() ? 0 : LOADING_VIEW;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        BaseViewHolder holder;
        if (viewType == LOADING_VIEW) {
            holder = createLoadMoreHolder(parent.getContext());
        } else {
            // Always a BaseViewHolder, cast to K; the library instead creates the holder class
            // named by K, by reflection.
            holder = new BaseViewHolder(mLayoutInflater.inflate(mLayoutResId, parent, false));
        }
        holder.setAdapter(this);
        return (K) holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        autoLoadMore(position);
        if (holder.getItemViewType() == LOADING_VIEW) {
            ((LoadMoreView) holder.itemView).show(mLoadMoreStatus);
        } else {
            convert(holder, getItem(position));
        }
    }

    @Override
    public void onViewAttachedToWindow(K holder) {
        super.onViewAttachedToWindow(holder);
        // The footer is not given full span in a StaggeredGridLayoutManager here, as the library
        // does.
        if (holder.getItemViewType() == LOADING_VIEW || !mOpenAnimationEnable) {
            return;
        }
        if (holder.getLayoutPosition() > mLastPosition) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f);
            animator.setDuration(ANIMATION_DURATION);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            mLastPosition = holder.getLayoutPosition();
        }
    }

    private int getLoadMoreViewCount() {
        if (mRequestLoadMoreListener == null || mData.size() == 0) {
            return 0;
        }
        return 1;
    }

    private int getLoadMoreViewPosition() {
        return mData.size();
    }

    /** Asks for the next page when a row near the end is bound. */
    private void autoLoadMore(int position) {
        if (getLoadMoreViewCount() == 0 || !mNextLoadEnable) {
            return;
        }
        if (position < getItemCount() - mPreLoadNumber) {
            return;
        }
        if (mLoadMoreStatus != STATUS_DEFAULT) {
            return;
        }
        mLoadMoreStatus = STATUS_LOADING;
        if (!mLoading) {
            mLoading = true;
            if (mRecyclerView != null) {
                // Not during the layout pass that binds the row.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRequestLoadMoreListener.onLoadMoreRequested();
                    }
                });
            } else {
                mRequestLoadMoreListener.onLoadMoreRequested();
            }
        }
    }

    private BaseViewHolder createLoadMoreHolder(Context context) {
        LoadMoreView view = new LoadMoreView(context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLoadMoreStatus == STATUS_FAIL) {
                    // Binding the footer again asks for the page again.
                    mLoadMoreStatus = STATUS_DEFAULT;
                    notifyItemChanged(getLoadMoreViewPosition());
                }
            }
        });
        return new BaseViewHolder(view);
    }

    /** The footer row: a spinner while loading, then a line of text for fail and end. */
    private static final class LoadMoreView extends LinearLayout {
        private final ProgressBar progressBar;
        private final TextView textView;

        LoadMoreView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(40 * density)));
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            int size = Math.round(20 * density);
            LayoutParams params = new LayoutParams(size, size);
            params.rightMargin = Math.round(8 * density);
            addView(progressBar, params);
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void show(int status) {
            switch (status) {
                case STATUS_LOADING:
                    progressBar.setVisibility(VISIBLE);
                    textView.setText("正在加载中...");
                    setVisibility(VISIBLE);
                    break;
                case STATUS_FAIL:
                    progressBar.setVisibility(GONE);
                    textView.setText("加载失败，请点我重试");
                    setVisibility(VISIBLE);
                    break;
                case STATUS_END:
                    progressBar.setVisibility(GONE);
                    textView.setText("没有更多数据");
                    setVisibility(VISIBLE);
                    break;
                default:
                    // Waiting to be asked: nothing to show yet.
                    setVisibility(INVISIBLE);
                    break;
            }
        }
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface OnItemChildClickListener {
        /**
         * @param position the row's data position
         */
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }
}
