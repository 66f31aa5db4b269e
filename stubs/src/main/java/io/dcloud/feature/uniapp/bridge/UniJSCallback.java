/*
 * Stand-in for the uni-app runtime: sends a payload back to the JS caller, once or kept alive for
 * further payloads.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
