/*
 * Single-method callback that receives an integer result when work completes.
 */
package io.dcloud.uniplugin.navi.util;

public interface ICallBack {
    void onCompleted( int result);
}
