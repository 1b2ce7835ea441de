/*
 * Fragment base that adds nothing beyond RxFragment's lifecycle-bound Rx streams.
 */
package com.obrotor.fe.common.base;

import com.trello.rxlifecycle2.components.RxFragment;

public class BaseFragment extends RxFragment {

}
