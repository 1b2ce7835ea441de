/*
 * Base for fragments: it inflates the layout once into root and binds the views to it on every
 * onCreateView, returning the same view tree each time.
 */
package sj.im.iron.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Fragment 基类: inflates getViewLayoutId() into root (unless the subclass already did) and binds
 * the ButterKnife views on it. root is kept so a subclass can reuse it when the view is recreated.
 */
public abstract class BaseFragment extends Fragment {

    protected View root;

    protected abstract int getViewLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A root that is already set, either from an earlier call or by a subclass before calling
        // super, is returned again instead of inflating a second copy.
        if (root == null) {
            root = inflater.inflate(getViewLayoutId(), container, false);
        }
        // Not unbound: the subclass reads its views in onDestroy and from its polling task.
        ButterKnife.bind(this, root);
        return root;
    }
}
