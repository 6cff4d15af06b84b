// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package com.taobao.weex.bridge;

/** A JS function handed to a module; the host implements it. */
public interface JSCallback {
    /** Calls the function once; it may not be called again. */
    void invoke(Object data);

    /** Calls the function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
