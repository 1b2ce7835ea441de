/*
 * Puts a view model into a generated data-binding view; each implementation decides how.
 */
package com.obrotor.fe.common.binding.binder;

import android.databinding.ViewDataBinding;

import com.obrotor.fe.common.base.ViewModel;

public interface ViewModelBinder {


    void bind(ViewDataBinding bindView, ViewModel viewModel);

}
