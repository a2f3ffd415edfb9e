/*
 * Stand-in for the app framework's native-plugin runtime (the host): the callback through which a
 * module answers the JS call that passed it.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
