/*
 * Maps a view model to the layout resource ID used to display it.
 */
package com.obrotor.fe.common.base;

import android.support.annotation.LayoutRes;

public interface ViewProvider {


    @LayoutRes
    int getView(ViewModel viewModel);
}
