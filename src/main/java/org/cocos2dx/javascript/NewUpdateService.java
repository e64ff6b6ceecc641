/*
 * Downloads an update APK through the system DownloadManager and opens the installer when it
 * finishes. download first deletes any old file of the same name in the public Downloads folder.
 * It then either asks the user to enable a disabled download manager, or enqueues the request.
 * After enqueueing it registers mReceiver for the completion broadcast and a DownloadObserver on
 * the downloads content URI for progress. Progress goes to AppActivity.InstallationProgress, and
 * the broadcast runs checkStatus, which installs on success. Setting downloadId to -1 stops
 * progress reports and makes the receiver unregister both listeners.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

public class NewUpdateService {
    /**
     * Runs on every completion broadcast without reading the id it carries; checkStatus re-queries
     * the stored downloadId instead.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
            // checkStatus sets -1 only on success or failure, so for any other status both
            // listeners stay registered.
            if (downloadId == -1L) {//下载结束，不再监听
                context.unregisterReceiver(this);
                context.getContentResolver().unregisterContentObserver(mDownLoadChangeObserver);
            }
        }
    };

    /**
     * Static, so every instance uses the last Activity passed to download for toasts, system
     * services and starting the installer.
     */
    public static Activity mContext;
    private static Intent mintent;
    private DownloadManager mDownloadManager;
    /**
     * Holds the id returned by enqueue, and -1 once the download has succeeded or failed.
     */
    private long downloadId;
    /**
     * File name in the public Downloads folder, used both as the download target and by installAPK
     * to find the file.
     */
    private String apkName;
    String packageName = "";

    /**
     * 检查下载状态
     */
    private void checkStatus() {

        // This check covers the -1 finished marker. If the row no longer exists, moveToFirst is
        // false and nothing happens.
        if (downloadId < 0) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Constants.GameLog("下载ID" + downloadId);
        Cursor c = mDownloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Paused, pending and running only show a toast. Success and failure also clear
            // downloadId, which tells the receiver to stop listening.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Toast.makeText(mContext, "下载暂停", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_PENDING:
                    Toast.makeText(mContext, "下载延迟", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Toast.makeText(mContext, "正在下载", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成安装APK
                    downloadId = -1L;
                    Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show();
                    installAPK();
                    break;
                case DownloadManager.STATUS_FAILED:
                    downloadId = -1L;
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        c.close();

    }

    private DownloadObserver mDownLoadChangeObserver;

    /**
     * This is an inner class, so onChange reads the outer downloadId field rather than the id
     * given to the constructor. That way progress reports stop as soon as the download ends.
     */
    public class DownloadObserver extends ContentObserver {

        private Context mContext;
        private Cursor cursor;
        private DownloadManager mDownloadManager;
        private DownloadManager.Query query;
        int bytes_downloaded = 0;
        /**
         * Starting at 1 means that a change with no readable row computes 0 / 1 and reports 0.
         */
        int bytes_total = 1;

        @SuppressLint("NewApi")
        public DownloadObserver(Handler handler, Context context, long downloadId) {
            super(handler);
            mContext = context;
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            query = new DownloadManager.Query().setFilterById(downloadId);
        }

        @Override
        @SuppressLint("NewApi")
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (downloadId <= 0) {
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            try {
                cursor = mDownloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    bytes_downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytes_total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }

                // For example, 512000 of 2048000 bytes gives 0.25 * 100 = 25. The cast truncates,
                // so 99.9 percent reports 99.
                int progress = (int) (((double) bytes_downloaded / bytes_total) * 100);
                Constants.GameLog("当前进度 = " + progress);
                AppActivity.InstallationProgress(progress);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 安装apk文件
     */
    private void installAPK() {
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS), apkName);
        mintent = new Intent(Intent.ACTION_VIEW);
        mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 7.0 a file URI cannot be passed to another app. The APK is therefore shared
        // through the app's FileProvider, using the package name plus ".fileprovider" as the
        // authority, and the installer gets read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
            mintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mintent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            mintent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(mintent);
        Constants.GameLog("download------------------- apkFile " + apkFile.toString());
    }

    public static void deleteOldApk(Activity context, String apkName) {
        // The empty child name resolves to the Downloads folder itself.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
        if (f.exists()) { // 判断文件是否存在
            if (f.isDirectory()) { // 判断是否是目录
                File files[] = f.listFiles(); // 声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                    // Only regular files with exactly this name are removed, so the new download
                    // can be saved under the same name that installAPK looks up.
                    if (files[i].isFile() && files[i].getName().equals(apkName)) { // 判断是否旧的安装包
                        files[i].delete(); // 删除文件
                    }
                }
            }
        }

    }

    public void download(String downloadUrl, String apkName, Activity context) {
        mContext = context;
        this.apkName = apkName;
        packageName = "com.android.providers.downloads";//系统下载管理器
        deleteOldApk(context, apkName);


        Constants.GameLog("download-------------------------游戏包名" + context.getPackageName());

        // The system downloads package is checked first, because enqueue cannot work while it is
        // disabled. Any of the three disabled states sends the user toward its settings page.
        int downloadSettingState = mContext.getPackageManager().getApplicationEnabledSetting(packageName);
        if (downloadSettingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || downloadSettingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || downloadSettingState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            new AlertDialog.Builder(mContext)
                    .setTitle("温馨提示")
                    .setMessage("系统下载管理器被禁止，需手动打开")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + packageName));
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                mContext.startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setAllowedOverRoaming(false);

            // 设置通知的显示类型，下载进行时和完成后显示通知
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // 设置下载中通知栏提示的介绍
            request.setDescription("正在下载中...");


            // 在下载界面中显示
            request.setVisibleInDownloadsUi(true);

            /*
             * 设置下载到本地的文件名
             */
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, this.apkName);

            // 获取下载任务的管理者
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // 将下载任务加入到队列当中，并开始执行
            downloadId = mDownloadManager.enqueue(request);

            // 注册广播接收者，监听下载状态
            mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager
                    .ACTION_DOWNLOAD_COMPLETE));

            // With a null handler, onChange runs on the thread that delivers the notification.
            // Because descendants are watched, onChange also fires for other downloads, so it
            // always re-queries by downloadId.
            mDownLoadChangeObserver = new DownloadObserver(null, mContext, downloadId);
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, mDownLoadChangeObserver);
        }
    }
}
