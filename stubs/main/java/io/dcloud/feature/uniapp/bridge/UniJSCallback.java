/* Stand-in for the uni-app SDK (the host program, not served by any registry here): called members only. */
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS callback; invokeAndKeepAlive leaves it usable for later results.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
