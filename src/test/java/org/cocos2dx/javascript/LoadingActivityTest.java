/*
 * Tests the launch screen through its launcher intent. A first launch shows the agreement dialog
 * with two links. Agreeing writes the marker file and opens the real-name screen, and later
 * launches skip the dialog while the marker exists. Disagreeing closes the screen, and a second
 * launcher start closes at once. The marker file is the only state kept between launches, so it is
 * cleared before and after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obveto.csty.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    // the app's data folder as on a device; the marker is LoadingActivity's own fixed path
    private final File marker = new File("/data/data/com.obveto.csty/files/a.txt");

    @Before
    public void clearMarker() {
        // mkdirs lets a test create the marker, and the delete clears any marker left from an
        // earlier run.
        marker.getParentFile().mkdirs();
        marker.delete();
    }

    @After
    public void removeMarker() {
        marker.delete();
    }

    private static ActivityController<LoadingActivity> launcher() {
        // The same intent the system's launcher sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LoadingActivity.class, intent);
    }

    private static ClickableSpan[] links(ShowAgrementDialog dialog) {
        // This view holds the agreement text with its clickable link spans.
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.userArgTv)).getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void firstLaunchShowsAgreementDialog() {
        launcher().setup();
        ShowAgrementDialog dialog = (ShowAgrementDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Two links, with the user agreement first, which the link test relies on.
        assertEquals(2, links(dialog).length);
        // Prints the dialog text for a reader of the test output; it asserts nothing.
        System.out.println("LoadingActivity shows: " + ((TextView) dialog.findViewById(R.id.userArgTv1)).getText()
                + " / " + ((TextView) dialog.findViewById(R.id.userArgTv)).getText() + " [不同意] [同意]");
    }

    @Test
    public void agreeWritesMarkerAndGoesToRealNameThenLaterLaunchSkipsDialog() throws Exception {
        LoadingActivity activity = launcher().setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        assertTrue(marker.exists());
        // The next screen opens after a delay of under 300 ms of real time.
        Thread.sleep(300);
        assertEquals(RealNameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clearing the dialog record makes the null check below prove that the second launch
        // showed no dialog.
        ShadowDialog.reset();
        LoadingActivity again = launcher().setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        Thread.sleep(300);
        assertEquals(RealNameActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeFinishes() {
        LoadingActivity activity = launcher().setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.notAgreeBtn).performClick();
        assertTrue(activity.isFinishing());
        // Disagreeing writes no marker, so the dialog appears again next launch.
        assertFalse(marker.exists());
    }

    @Test
    public void userAgreementLinkOpensBrowserOrToasts() {
        LoadingActivity activity = launcher().setup().get();
        ClickableSpan userAgreement = links((ShowAgrementDialog) ShadowDialog.getLatestDialog())[0];
        // With no app able to open the URL, the click toasts instead of starting an activity.
        userAgreement.onClick(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("网址输入错误，请重新输入！", ShadowToast.getTextOfLatestToast());

        Uri url = Uri.parse("http://www.game.example/yhxy.html");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        // Once a browser can handle the URL, the same click opens it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, url), browser);
        userAgreement.onClick(null);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void secondLauncherStartWhileTaskRunsJustCloses() {
        ActivityController<LoadingActivity> controller = launcher();
        // A launch that is not the task root means the app is already running; this must be set
        // before create, where the check happens.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionAnswerOpensGameAfterOneSecond() throws Exception {
        // With the marker already present, no dialog is shown.
        marker.createNewFile();
        LoadingActivity activity = launcher().setup().get();
        Thread.sleep(300);
        // Removes the real-name intent so the game's intent can be checked by itself.
        shadowOf(activity).getNextStartedActivity();
        // Request code 1 with empty results; the game opens one second after the answer.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        Thread.sleep(500);
        // Nothing has opened at 500 ms, and the game has opened by 1500 ms.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Thread.sleep(1000);
        assertEquals(AppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
