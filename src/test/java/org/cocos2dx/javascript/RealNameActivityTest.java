/*
 * Tests the real-name screen. Bad entries only toast and keep the screen open. A good entry
 * finishes it and starts AppActivity, whose script callbacks then reach the bridge's log.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obveto.csty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RealNameActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh screen.
     */
    private final RealNameActivity activity = Robolectric.setupActivity(RealNameActivity.class);

    private void confirm(String name, String idCard) {
        ((EditText) activity.findViewById(R.id.nameEt)).setText(name);
        ((EditText) activity.findViewById(R.id.idCardEt)).setText(idCard);
        // performClick runs the listener at once, so the toast can be checked right after.
        activity.findViewById(R.id.confirmBtn).performClick();
    }

    @Test
    public void refusesEmptyNameAndMalformedIdNumber() {
        confirm("", "11010519491231002X");
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast());
        // Sixteen digits fail the form check even though a name is given.
        confirm("张三", "1101051949123100");
        assertEquals("身份证号格式错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goodEntryGoesOnToGameWhoseCallbacksReachTheBridge() {
        confirm("张三", "11010519491231002X");
        assertTrue(activity.isFinishing());
        // Starts the game from the intent the screen actually sent; setup sets the static app that
        // PaySuccess needs.
        Robolectric.buildActivity(AppActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        AppActivity.PaySuccess();
        assertEquals("PaySuccess()", ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);
    }
}
