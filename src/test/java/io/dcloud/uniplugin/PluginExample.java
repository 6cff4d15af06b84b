/*
 * Runs both plug-ins once, in the order a page would use them, against a page whose events and JS
 * callback print to standard output. ToastPlus goes first. processData answers straight away. The
 * phone-state permission is granted before setPhoneStateListener and setJsCallback, so the
 * listener can register instead of asking for the permission. TestText then makes its field, gets
 * an Enter press and a setText/getText round trip. Both get onActivityDestroy last.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Map;

/**
 * The host's part, and no more: joins both plug-ins to a page as the uni-app runtime would and
 * makes the page's JS calls with the text of -Dtext, printing what reaches the page.
 * Started by `mvn -q test -Dtest=PluginExample -Dtext=...`; the test run passes it over.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        // Without -Dtext the run uses QR-0001.
        String text = System.getProperty("text", "QR-0001");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Overriding fireEvent is what makes component events visible; the base instance drops
        // them.
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                System.out.println("event " + type + ": " + params);
            }
        };
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback (kept): " + data);
            }
        };

        ToastPlus toastPlus = new ToastPlus();
        // Set by hand, as the host sets it before any JS call; ToastPlus reads its context from
        // it.
        toastPlus.mWXSDKInstance = instance;
        toastPlus.processData(text, callback);
        // The user has granted the phone-state permission that the plug-in asks for.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        toastPlus.setPhoneStateListener(callback);
        toastPlus.setJsCallback(callback);

        TestText testText = new TestText(instance, null, null);
        EditText field = testText.createView();
        activity.setContentView(field);
        field.setText(text);
        // Only a key-down is sent; with auto-clear on by default, that fires afterTextChanged with
        // the text and empties the field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        testText.setText(text);
        testText.getText();
        // The page closes.
        toastPlus.onActivityDestroy();
        testText.onActivityDestroy();
    }
}
