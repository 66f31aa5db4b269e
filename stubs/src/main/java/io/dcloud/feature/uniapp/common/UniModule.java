/*
 * Stand-in for the uni-app runtime: the base class of a plug-in's JS module. The host hands the
 * module its instance before any JS method is called.
 */
package io.dcloud.feature.uniapp.common;

public class UniModule {
    protected UniSDKInstance mUniSDKInstance;
}
