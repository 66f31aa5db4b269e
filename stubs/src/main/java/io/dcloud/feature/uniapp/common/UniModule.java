/*
 * Stand-in for the uni-app runtime: the base class of a plug-in's JS module. The host hands the
 * module its instance before any JS method is called, and passes on the page's activity and
 * permission results.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
