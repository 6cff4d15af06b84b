// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/** Base of a JS-usable component that wraps one Android view. */
public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    /**
     * The parent and component data are ignored here; the host's own base class keeps them for the
     * component.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host: makes the view with the instance's context. */
    public T createView() {
        hostView = initComponentHostView(instance.getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
