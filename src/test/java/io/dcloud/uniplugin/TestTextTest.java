/*
 * Checks TestText through its EditText under Robolectric. setUp gives each test a fresh page whose
 * fireEvent appends "type params" to events, then creates the component's view and puts it on the
 * activity. Each test drives the field with Enter key events or calls component methods, then
 * compares the whole event list and the field's text.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TestTextTest {
    /**
     * Entries look like "afterTextChanged {detail={qrcode=QR-42}}", so an assertion checks both
     * the event name and its detail map.
     */
    private final List<String> events = new ArrayList<>();
    private TestText component;
    private EditText field;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                events.add(type + " " + params);
            }
        };
        component = new TestText(instance, null, null);
        field = component.createView();
        activity.setContentView(field);
    }

    /**
     * Returns whether the field consumed the key, as dispatchKeyEvent reports it.
     */
    private boolean press(int action) {
        return field.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enterReportsTheScannedText() {
        field.setText("QR-42");
        // The key-down must be consumed. The key-up that follows must fire nothing, since exactly
        // one event is expected after both.
        assertTrue(press(KeyEvent.ACTION_DOWN));
        press(KeyEvent.ACTION_UP);
        assertEquals(Collections.singletonList("afterTextChanged {detail={qrcode=QR-42}}"), events);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void enterWithoutAutoClearFiresNothing() {
        component.setAutoClear(false);
        field.setText("QR-42");
        press(KeyEvent.ACTION_DOWN);
        // With auto-clear off, Enter neither fires an event nor is consumed by the component.
        assertEquals(Collections.emptyList(), events);
        // The EditText takes the key itself: a newline at the cursor.
        assertEquals("\nQR-42", field.getText().toString());
    }

    @Test
    public void getTextReportsThenEmpties() {
        component.setText("abc");
        assertEquals("abc", field.getText().toString());
        // getText reports the field's text as onGetText, then clears the field.
        component.getText();
        assertEquals(Collections.singletonList("onGetText {detail={onText=abc}}"), events);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void focusAndKeyboardFollowTheCalls() {
        // Another view stands before the field on the page; it takes the focus that blur gives up.
        ((ViewGroup) field.getParent()).addView(new Button(field.getContext()), 0);
        component.requestFocus();
        assertTrue(field.isFocused());
        component.blur();
        assertFalse(field.isFocused());

        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        component.showKeyboard();
        // showKeyboard acts 100 ms after the call: at 99 ms the keyboard is still hidden, and 1 ms
        // more shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        component.hideKeyboard();
        // hideKeyboard takes effect within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void speakSpeaksInChinese() {
        // The shadow engine's onInit is run by hand with SUCCESS; after it, the engine's language
        // must be Locale.CHINA.
        shadowOf(component.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINA, shadowOf(component.textToSpeech).getCurrentLanguage());
        component.speak("扫码成功");
        assertEquals("扫码成功", shadowOf(component.textToSpeech).getLastSpokenText());
    }
}
