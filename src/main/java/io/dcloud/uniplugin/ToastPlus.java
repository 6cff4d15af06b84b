/*
 * A uni-app module exposing JS methods for toasts, text-to-speech and phone call-state monitoring.
 * Call states reach JS through the one stored jsCallback as "0", "1" or "2" and can come from
 * three sources: a PhoneStateListener, a BroadcastReceiver for phone broadcasts, and an optional
 * periodic Timer. All three funnel into anlayState. getPermissions or setPhoneStateListener must
 * first obtain the TelephonyManager, and initSpeah must run before speak does anything.
 * onActivityDestroy stops the listener, unregisters the receiver and shuts down speech.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ToastPlus extends UniModule {

    /**
     * Request code compared in onRequestPermissionsResult to resume listening after the permission
     * dialog.
     */
    public static final int REQUEST_READ_PHONE_STATE = 1;
    public static final int REQUEST_CALL_NUM = 10111;
    private static final String PHONE_STATE_RECEIVED = "android.intent.action.PHONE_STATE";
    private static final String NEW_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL";
    private static final String TAG = "ToastPlus";
    private TelephonyManager telephonyManager;
    /**
     * One callback is shared by processData, setPhoneStateListener and setJsCallback; each of them
     * replaces the previous one, and every call-state report goes to whichever callback was set
     * last.
     */
    private JSCallback jsCallback;
    private Timer timer;
    /**
     * Tracks registration so the receiver is registered at most once and unregistered only if it
     * was registered.
     */
    private boolean receiverRegistered;

    String result = "";
    TextToSpeech textToSpeech;

    /**
     * Appends a fixed suffix to param and replies with invokeAndKeepAlive, so the same callback
     * stays usable for later call-state reports.
     */
    @JSMethod(uiThread = true)
    public void processData(String param, JSCallback callback) {
        jsCallback = callback;
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            result = param + "+(处理完成)";
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * position is compared case-insensitively: "top" or "center" set that gravity, and any other
     * value, including null, keeps the default toast placement.
     */
    @JSMethod(uiThread = true)
    public void showToast(String msg, String position) {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            if ("top".equalsIgnoreCase(position)) {
                Toast toast = Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else if ("CENTER".equalsIgnoreCase(position)) {
                Toast toast = Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same behaviour as showToast, but declared with uiThread = false, so the bridge does not
     * switch to the UI thread before calling it.
     */
    @JSMethod(uiThread = false)
    public void showToast2(String msg, String position) {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            if ("top".equalsIgnoreCase(position)) {
                Toast toast = Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else if ("CENTER".equalsIgnoreCase(position)) {
                Toast toast = Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the toast with a 10 ms delay to a Handler bound to the calling thread's Looper; the
     * Activity check happens at call time, but the context is read again when the task runs.
     */
    @JSMethod(uiThread = false)
    public void showToast3(final String msg, final String position) {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if ("top".equalsIgnoreCase(position)) {
                        Toast toast = Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    } else if ("CENTER".equalsIgnoreCase(position)) {
                        Toast toast = Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }, 10);
        }
    }

    /**
     * Any earlier engine is shut down before being replaced, so repeated calls leave only one
     * engine alive; the language is set asynchronously once onInit reports SUCCESS.
     */
    @JSMethod(uiThread = false)
    public void initSpeah() {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            textToSpeech = new TextToSpeech(mWXSDKInstance.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.setLanguage(Locale.CHINA);
                    }
                }
            });
        }
    }

    /**
     * QUEUE_FLUSH drops whatever is playing or queued in favour of msg; the call does nothing
     * until initSpeah has created the engine.
     */
    @JSMethod(uiThread = false)
    public void speak(String msg) {
        if (textToSpeech != null) {
            textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * If the permission is missing, it requests the permission and then carries on.
     * listenToCallState does nothing until the grant arrives, and onRequestPermissionsResult
     * retries it at that point.
     */
    @JSMethod(uiThread = false)
    public void getPermissions() {
        //判断权限
        if (!canReadPhoneState()) {
            // The permission request is asynchronous. The toast below shows either way; listening
            // waits for the grant (onRequestPermissionsResult).
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_READ_PHONE_STATE);
            // Speaks a fixed phrase, audible only if initSpeah has already created the engine.
            speak("测试使用");
        }
        Toast toast = Toast.makeText(mWXSDKInstance.getContext(), "测试使用动态获取权限", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        //获取telephonyManager
        telephonyManager = (TelephonyManager) ((Activity) mWXSDKInstance.getContext()).getSystemService(Service.TELEPHONY_SERVICE);
        //设置电话监听
        listenToCallState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant itself is not checked here; listenToCallState re-checks the permission, so a
        // denial leads to no listening.
        if (requestCode == REQUEST_READ_PHONE_STATE && telephonyManager != null) {
            listenToCallState();
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (telephonyManager != null) {
            // LISTEN_NONE stops further onCallStateChanged callbacks from the shared listener.
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (receiverRegistered) {
            mWXSDKInstance.getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    /** Listens for call-state changes only while the phone-state permission is granted. */
    private void listenToCallState() {
        if (canReadPhoneState()) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private boolean canReadPhoneState() {
        return ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Replaces the stored callback. It starts call-state listening, which depends on the
     * permission, and registers the broadcast receiver, then confirms through the same callback.
     */
    @JSMethod(uiThread = false)
    public void setPhoneStateListener(JSCallback callback) {
        jsCallback = callback;
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            telephonyManager = (TelephonyManager) mWXSDKInstance.getContext().getSystemService(Service.TELEPHONY_SERVICE);
            listenToCallState();
            // Priority Integer.MAX_VALUE places this receiver ahead of others for these phone
            // broadcasts. Each broadcast triggers a fresh call-state query. It is registered once,
            // until the page is destroyed.
            IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(PHONE_STATE_RECEIVED);
            filter.addAction(NEW_OUTGOING_CALL);
            if (!receiverRegistered) {
                mWXSDKInstance.getContext().registerReceiver(receiver, filter);
                receiverRegistered = true;
            }
            // The confirmation text goes through the callback that later receives "0"/"1"/"2", so
            // JS must tell the two kinds of message apart.
            result = "设置监听者完成";
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * The outgoing callback gets a final message through invoke, not invokeAndKeepAlive; the new
     * callback gets a keep-alive notice and then receives all later call-state reports.
     */
    @JSMethod(uiThread = false)
    public void setJsCallback(JSCallback callback) {
        if (jsCallback != null) {
            jsCallback.invoke("销毁回调接口");
        }
        jsCallback = callback;
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive("切换回调接口");
        }
    }

    /**
     * Cancels any existing timer first, so only one polling timer runs. Timer runs the task on its
     * own background thread, and delay and period are in milliseconds. For example, startTimer(0,
     * 1000) queries the call state every second and reports it each time, even when it has not
     * changed.
     */
    @JSMethod(uiThread = false)
    public void startTimer(int delay, int period) {
        deletTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                doGetCallState();
            }
        };
        timer.schedule(task, delay, period);
    }

    /**
     * Cancels and clears the timer; with no timer running, the call is a no-op.
     */
    @JSMethod(uiThread = false)
    public void deletTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Does nothing until getPermissions or setPhoneStateListener has obtained the
     * TelephonyManager, or while the phone-state permission is not granted.
     */
    private void doGetCallState() {
        if (telephonyManager != null && canReadPhoneState()) {
            anlayState(telephonyManager.getCallState());
        }
    }

    /**
     * The broadcast's intent contents are ignored; each broadcast just triggers a fresh call-state
     * query.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //可以通过广播监听电话的拨打状态
            doGetCallState();
        }
    };
    //创建一个监听对象
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // Delivers the state the system passes in, without querying the TelephonyManager again.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            anlayState(state);
        }
    };

    /**
     * Maps IDLE to "0", RINGING to "1" and OFFHOOK to "2", and ignores any other value. Nothing is
     * sent without a callback, and because three sources feed this method, JS may receive the same
     * state several times.
     */
    private void anlayState(int state) {
        if (jsCallback != null) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //空闲状态（挂断）
                    Log.d(TAG, "onCallStateChanged: ");
                    jsCallback.invokeAndKeepAlive("0");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //振铃（来电响铃）
                    Log.d(TAG, "onCallStateChanged: ");
                    jsCallback.invokeAndKeepAlive("1");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //摘机（接电话、拨打电话）
                    Log.d(TAG, "onCallStateChanged: ");
                    jsCallback.invokeAndKeepAlive("2");
                    break;
            }
        }
    }

}
