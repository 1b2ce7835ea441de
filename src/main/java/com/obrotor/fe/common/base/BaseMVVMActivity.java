/*
 * Activity base pairing a binding type V with a ViewModel type VM over RxAppCompatActivity.
 */
package com.obrotor.fe.common.base;

import android.databinding.ViewDataBinding;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

public abstract class BaseMVVMActivity<V extends ViewDataBinding, VM extends ViewModel> extends RxAppCompatActivity {


    protected abstract VM initViewModel();
}
