/*
 * Stand-in for the uni-app runtime: looks a resource up by name in the running app.
 */
package io.dcloud.common.adapter.util;

import android.app.ActivityThread;
import android.app.Application;

public class AndroidResources {
    public static int getIdentifier(String name, String type) {
        Application app = ActivityThread.currentApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
