/*
 * Stand-in for the uni-app runtime: loads a module into a page whose context is given, calls its
 * JS methods by name as JS would, and keeps every payload sent back through a callback.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UniSDKHost implements UniSDKInstance, UniJSCallback {
    private final Context context;
    private final boolean print;
    public final List<Object> payloads = new ArrayList<>();

    public UniSDKHost(Context context, boolean print) {
        this.context = context;
        this.print = print;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public <T extends UniModule> T load(T module) {
        module.mUniSDKInstance = this;
        return module;
    }

    /**
     * A JSONObject parameter gets the options parsed, a String one gets them as text, and a
     * callback parameter gets this host.
     */
    public void call(UniModule module, String method, String options) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        args[i] = this;
                    } else if (types[i] == String.class) {
                        args[i] = options;
                    } else if (options != null) {
                        args[i] = JSON.parseObject(options);
                    }
                }
                m.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Override
    public void invoke(Object data) {
        payloads.add(data);
        if (print) {
            System.out.println("callback: " + JSON.toJSONString(data));
        }
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
