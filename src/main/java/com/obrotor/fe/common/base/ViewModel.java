/*
 * Empty marker type used as the view model bound and binder argument.
 */
package com.obrotor.fe.common.base;

public interface ViewModel {

}
