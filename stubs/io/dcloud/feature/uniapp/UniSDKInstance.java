// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/** One page of the host, on an Android Context. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Receives each event a component fires; the host hands it to the page's JS. */
    public void fireEvent(String type, Map<String, Object> params) {
    }
}
