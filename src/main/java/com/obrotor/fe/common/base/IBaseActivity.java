/*
 * Empty activity interface that declares no methods.
 */
package com.obrotor.fe.common.base;

public interface IBaseActivity {

}
