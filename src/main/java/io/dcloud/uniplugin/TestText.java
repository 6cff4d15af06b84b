/*
 * Wraps an Android EditText as a uni-app component. When Enter is pressed, it sends the typed line
 * to JS as an "afterTextChanged" event and clears the field. JS-callable methods set the text,
 * read and clear it, toggle auto-clear, move focus, show or hide the soft keyboard, and speak text
 * through a TextToSpeech engine created with the view. initComponentHostView must run before any
 * method that uses editText, context or textToSpeech, and onActivityDestroy releases the engine.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TestText extends UniComponent<EditText> {
    /**
     * When true, Enter submits and clears the field; when false, the key listener returns false
     * and the EditText handles Enter itself.
     */
    boolean autoClear = true;
    TextToSpeech textToSpeech;
    EditText editText;
    Context context;

    public TestText(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected EditText initComponentHostView(Context context) {
        this.context = context;
        editText = new EditText(context);
        editText.setTextSize(20);
        editText.setTextColor(Color.BLACK);
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so the matching key-up cannot submit
                // the same text a second time.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (autoClear) {
                        EditText editText = (EditText) v;
                        // The event is fired before the field is cleared so that the payload still
                        // carries the typed text.
                        setAfterTextChanged(editText.getText().toString());
                        editText.setText("");
                        // Returning true consumes the key, so the EditText's own Enter handling
                        // does not run on the text that was just cleared.
                        return true;
                    }
                }
                return false;
            }
        });
        // The engine initialises asynchronously; the language is set to Locale.CHINA only if
        // onInit reports SUCCESS.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.CHINA);
                }
            }
        });
        return editText;
    }

    /**
     * Builds the payload {detail: {qrcode: str}}, which JS receives on the "afterTextChanged"
     * event.
     */
    public void setAfterTextChanged( String str) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        item.put("qrcode", str);
        params.put("detail", item);
        fireEvent("afterTextChanged", params);
    }

    @UniJSMethod
    public void setText(String str) {
        getHostView().setText(str);
    }

    @UniJSMethod
    public void setAutoClear(boolean type) {
        this.autoClear = type;
    }

    /**
     * Returns nothing directly; the text arrives in JS as an "onGetText" event carrying {detail:
     * {onText: text}}, and the field is then cleared, so a second call right after yields an empty
     * string.
     */
    @UniJSMethod
    public void getText() {
        String text = getHostView().getText().toString();
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        item.put("onText", text);
        param.put("detail", item);
        fireEvent("onGetText", param);
        getHostView().setText("");
    }

    @UniJSMethod
    public void requestFocus() {
        editText.requestFocus();
    }

    @UniJSMethod
    public void blur() {
        editText.clearFocus();
    }
    @UniJSMethod
    public void showKeyboard() {
        showSoftKeyboard(editText, context);
    }
    @UniJSMethod
    public void hideKeyboard() {
        hideSoftKeyboard(editText, context);
    }

    @UniJSMethod
    public void speak(String str) {
        textToSpeech.speak(str, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * The hide runs 100 ms later on the calling thread's Looper, and the null checks are evaluated
     * when the delayed task fires.
     */
    public void hideSoftKeyboard(final EditText editText, final Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText != null && null != context) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    public void showSoftKeyboard(final EditText editText, final Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText != null && null != context) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }
        }, 100);
    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    /**
     * The engine is shut down before the superclass teardown so it is released when the page is
     * destroyed.
     */
    @Override
    public void onActivityDestroy() {
        textToSpeech.shutdown();
        super.onActivityDestroy();
    }

}
