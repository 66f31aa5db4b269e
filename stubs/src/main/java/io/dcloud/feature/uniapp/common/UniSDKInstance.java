/*
 * Stand-in for the uni-app runtime: the page instance a module runs in.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public interface UniSDKInstance {
    Context getContext();
}
