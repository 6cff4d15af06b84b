// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base of a JS-callable module; the host sets its instance before any call. */
public class UniModule {
    public UniSDKInstance mWXSDKInstance;

    /** Called by the host with the answer to a permission request that the module made. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Called by the host when the page's activity is destroyed. */
    public void onActivityDestroy() {
    }
}
