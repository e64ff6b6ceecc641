/*
 * Tests the APK update reached through AppActivity.DownloadApk. It deletes an old copy, queues the
 * file with the system DownloadManager and reports progress to the game as a percentage. On
 * completion it toasts and opens the installer, and when the system download manager is disabled
 * it shows a dialog that leads to that app's settings. The setup makes the host look like a
 * device, so the app's first download gets id 1.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewUpdateServiceTest {
    private AppActivity game;
    private DownloadManager downloadManager;
    private File downloads;

    // Stands in for the system's cursor: on a device getInt reads the byte columns,
    // which Robolectric's cursor answers only through getLong.
    @Implements(DownloadManager.class)
    public static class SystemCursorDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Byte counts are longs; the narrowing holds for sizes under 2^31, such as 250
                    // and 1000 here.
                    return (int) getLong(column);
                }
            };
        }
    }

    @Before
    public void setUpHost() throws Exception {
        // the host as on a device: public folders lie in external storage, the system download
        // manager is installed, and download ids start at 1 (Robolectric's at 0)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Installing the downloads provider makes the system download manager present and enabled;
        // the disable test turns it off.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        game = Robolectric.setupActivity(AppActivity.class);
        shadowOf(game.getPackageManager()).installPackage(provider);
        downloadManager = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        // This throwaway request takes id 0, so the game's first download is id 1 and its second
        // is id 2.
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://www.game.example/other")));
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    private ShadowDownloadManager.ShadowRequest apkDownload() {
        return shadowOf(shadowOf(downloadManager).getRequest(1));
    }

    private void complete(long id, int status) {
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(status);
        // Sets the status before broadcasting completion for that id; idling the looper then runs
        // the receiver.
        game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadApkReplacesOldApkAndEnqueuesTheApk() throws Exception {
        File old = new File(downloads, "game.apk");
        File usersOwn = new File(downloads, "photo.jpg");
        old.createNewFile();
        usersOwn.createNewFile();
        AppActivity.DownloadApk("http://www.game.example/game.apk", "game.apk");
        assertFalse(old.exists());
        // Only a file with the given name is removed; other files stay.
        assertTrue(usersOwn.exists());
        assertEquals(Uri.parse("http://www.game.example/game.apk"), apkDownload().getUri());
        // The download is saved to the public Downloads folder under the name passed in.
        assertEquals(Uri.fromFile(new File(downloads, "game.apk")), apkDownload().getDestination());
    }

    @Test
    @Config(shadows = SystemCursorDownloadManager.class)
    public void downloadChangeReachesGameAsPercentage() {
        AppActivity.DownloadApk("http://www.game.example/game.apk", "game.apk");
        apkDownload().setBytesSoFar(250);
        apkDownload().setTotalSize(1000);
        // 250 of 1000 bytes gives 25. Notifying the download's own URI, ending in id 1, triggers
        // the observer, and idling runs it.
        game.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/1"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("InstallationProgress(25)", ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);
    }

    @Test
    public void failedDownloadToastsAndSuccessfulOneOpensApkForInstall() {
        AppActivity.DownloadApk("http://www.game.example/game.apk", "game.apk");
        complete(1, DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // A failed download toasts but starts no installer.
        assertNull(shadowOf(game).getNextStartedActivity());

        AppActivity.DownloadApk("http://www.game.example/game.apk", "game.apk");
        // This second download gets id 2.
        complete(2, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the FileProvider content URI, not a file: URI.
        assertEquals("content://com.obveto.csty.fileprovider/download/game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void disabledSystemDownloadManagerLeadsToItsSettings() {
        game.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        AppActivity.DownloadApk("http://www.game.example/game.apk", "game.apk");
        // The count of 1 is only the throwaway request, so the game's download was never queued.
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统下载管理器被禁止，需手动打开", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the details settings of the downloads provider.
        assertEquals(Uri.parse("package:com.android.providers.downloads"), shadowOf(game).getNextStartedActivity().getData());
    }
}
