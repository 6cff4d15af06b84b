/*
 * Checks ToastPlus as a module the page's JS calls. Each test gets a fresh activity and module,
 * with mWXSDKInstance set by hand as the host would. Results are read from the Recorder callback,
 * Robolectric's toast and text-to-speech shadows, the activity's permission requests and the
 * shadow TelephonyManager. Phone-state tests grant READ_PHONE_STATE first, because without it the
 * module asks instead of listening. Timer tests run on real threads and wait with sleeps.
 * Assertions compare whole call lists, so the order and the keep/once kind of each report are part
 * of what is checked.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ToastPlusTest {
    /** The page's JS function: records each value as "keep:" or "once:" it. */
    static class Recorder implements JSCallback {
        /**
         * Copy-on-write because timer threads add while the test thread reads and clears the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            calls.add("once:" + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            calls.add("keep:" + data);
        }
    }

    private Activity activity;
    private ToastPlus plugin;
    private final Recorder callback = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        plugin = new ToastPlus();
        plugin.mWXSDKInstance = new UniSDKInstance(activity);
    }

    private void setCallState(int state) {
        // Setting the shadow's call state reaches registered listeners at once;
        // setPhoneStateListenerReportsEachCallState relies on this.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private void grantPhoneState() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void processDataAnswersOnlyOnAnActivity() {
        // On an Activity, the answer comes once through invokeAndKeepAlive with a suffix appended
        // to the input.
        plugin.processData("abc", callback);
        assertEquals(Arrays.asList("keep:abc+(处理完成)"), callback.calls);

        // With an application context instead of an Activity, processData answers nothing, so the
        // count stays at 1.
        plugin.mWXSDKInstance = new UniSDKInstance(activity.getApplicationContext());
        plugin.processData("def", callback);
        assertEquals(1, callback.calls.size());
    }

    private void assertToast(String text, int gravity) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(gravity, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void showToastPlacesByPosition() {
        // The default gravity is read from a plain toast because "bottom" leaves the gravity
        // unchanged.
        int defaultGravity = Toast.makeText(activity, "", Toast.LENGTH_SHORT).getGravity();
        // Position names match regardless of case: "TOP" and "center" both work.
        plugin.showToast("a", "TOP");
        assertToast("a", Gravity.TOP);
        plugin.showToast("b", "center");
        assertToast("b", Gravity.CENTER);
        plugin.showToast("c", "bottom");
        assertToast("c", defaultGravity);
    }

    @Test
    public void showToast2PlacesByPosition() {
        plugin.showToast2("a", "Top");
        assertToast("a", Gravity.TOP);
    }

    @Test
    public void showToast3ShowsTenMillisecondsLater() {
        plugin.showToast3("a", "Center");
        // showToast3 is posted with a 10 ms delay: nothing is shown at 9 ms, and the toast appears
        // at 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9));
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertToast("a", Gravity.CENTER);
    }

    @Test
    public void speakNeedsInitSpeah() {
        // speak before initSpeah creates no engine and says nothing.
        plugin.speak("early");
        assertNull(plugin.textToSpeech);

        plugin.initSpeah();
        shadowOf(plugin.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINA, shadowOf(plugin.textToSpeech).getCurrentLanguage());
        plugin.speak("你好");
        assertEquals(Collections.singletonList("你好"), shadowOf(plugin.textToSpeech).getSpokenTextList());
    }

    @Test
    public void getPermissionsAsksThenListens() throws InterruptedException {
        plugin.initSpeah();
        plugin.setJsCallback(callback);
        // Without the grant, getPermissions requests the permission, speaks, and shows a top
        // toast. The only report so far is setJsCallback's own message.
        plugin.getPermissions();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ToastPlus.REQUEST_READ_PHONE_STATE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
        assertEquals("测试使用", shadowOf(plugin.textToSpeech).getLastSpokenText());
        assertToast("测试使用动态获取权限", Gravity.TOP);
        // Nothing is listened to or polled before the grant.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        // With no listener registered, the timer reports nothing even though the line is ringing.
        plugin.startTimer(0, 10);
        Thread.sleep(50);
        plugin.deletTimer();
        assertEquals(Arrays.asList("keep:切换回调接口"), callback.calls);

        grantPhoneState();
        // Delivers the grant as the host would; the module then registers its listener.
        plugin.onRequestPermissionsResult(ToastPlus.REQUEST_READ_PHONE_STATE, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Listening starts with a report of the state at that time.
        assertEquals(Arrays.asList("keep:切换回调接口", "keep:1"), callback.calls);
    }

    @Test
    public void getPermissionsWhenGrantedOnlyListens() {
        grantPhoneState();
        plugin.setJsCallback(callback);
        plugin.getPermissions();

        // Already granted: no request is made, and listening starts with a report of 0 (idle).
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("keep:切换回调接口", "keep:0"), callback.calls);
    }

    @Test
    public void setPhoneStateListenerReportsEachCallState() {
        grantPhoneState();
        plugin.setPhoneStateListener(callback);
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Traced: 0 on registration, then the completion message, then 1, 2 and 0 from the three
        // state changes. The broadcast adds one more report of the current 0.
        assertEquals(Arrays.asList("keep:0", "keep:设置监听者完成", "keep:1", "keep:2", "keep:0", "keep:0"), callback.calls);
    }

    @Test
    public void setPhoneStateListenerAgainReportsOnceUntilDestroyed() {
        grantPhoneState();
        plugin.setPhoneStateListener(callback);
        // Registering twice must not double the reports: after the clear, one broadcast gives
        // exactly one report.
        plugin.setPhoneStateListener(callback);
        callback.calls.clear();
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("keep:0"), callback.calls);

        // After onActivityDestroy, neither a state change nor a broadcast reaches the callback.
        plugin.onActivityDestroy();
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("keep:0"), callback.calls);
    }

    @Test
    public void setJsCallbackHandsReportsOn() {
        Recorder next = new Recorder();
        grantPhoneState();
        plugin.setPhoneStateListener(callback);
        // The old callback is released with a one-shot invoke. The new one gets its switch
        // message, and later reports go only to it.
        plugin.setJsCallback(next);
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Arrays.asList("keep:0", "keep:设置监听者完成", "once:销毁回调接口"), callback.calls);
        assertEquals(Arrays.asList("keep:切换回调接口", "keep:1"), next.calls);
    }

    /**
     * Polls every 10 ms for up to 200 rounds, about 2 s, and stops early once enough reports
     * arrived. It never fails by itself; the assertion after it does.
     */
    private void waitFor(int reports) throws InterruptedException {
        for (int i = 0; i < 200 && callback.calls.size() < reports; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void startTimerPollsUntilDeleted() throws InterruptedException {
        grantPhoneState();
        plugin.setPhoneStateListener(callback);
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        callback.calls.clear();

        // No delay and a 10 ms period, so reports of the OFFHOOK state (2) arrive every 10 ms.
        plugin.startTimer(0, 10);
        waitFor(3);
        assertTrue(callback.calls.size() >= 3);
        assertEquals(Collections.singleton("keep:2"), new HashSet<>(callback.calls));

        // A second timer replaces the first, which reported every 10 ms.
        plugin.startTimer(60_000, 10);
        // Waits for a tick of the old timer that may already be running, before the clear.
        Thread.sleep(50);
        callback.calls.clear();
        Thread.sleep(100);
        // The new timer waits 60 s before its first report, so 100 ms must pass silently.
        assertEquals(0, callback.calls.size());

        plugin.startTimer(0, 10);
        waitFor(1);
        // deletTimer stops polling; after the same 50 ms grace, no report arrives.
        plugin.deletTimer();
        Thread.sleep(50);
        callback.calls.clear();
        Thread.sleep(100);
        assertEquals(0, callback.calls.size());
    }
}
