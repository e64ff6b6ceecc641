/*
 * Splash screen that holds the game back until the user accepts the agreement. onCreate checks a
 * marker file through readInfo. If the marker is missing, it shows ShowAgrementDialog: the agree
 * button writes the marker with writeInfo and moves on, while disagree closes this screen. Once
 * accepted, goToMainActivity opens RealNameActivity. The static activity field, set in onCreate,
 * lets the dialog's links call openYinSi to open the agreement pages in a browser.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.obveto.csty.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
    /**
     * This is set only in onCreate, so openYinSi must not be called before an instance has been
     * created.
     */
    private static Activity activity;

    /**
     * 跳转到主页面
     */
    private void goToMainActivity() {
        new Timer().schedule(new TimerTask() {
            public void run() {
                Intent intent = new Intent(LoadingActivity.this, RealNameActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1);
    }

    public static void openYinSi(int id) {
        Uri uri;
        // ShowAgrementDialog passes ARGEE_TEXT_CLICK (1) for the user agreement. It passes
        // SECRET_TEXT_CLICK (2) for the privacy policy, which falls to the else branch.
        if (id == 1) {
            uri = Uri.parse("http://www.game.example/yhxy.html");//用户协议
        } else {
            uri = Uri.parse("http://www.game.example/yszc.html");//隐私政策
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking for a handler first avoids ActivityNotFoundException when nothing can open the
        // link. In that case the toast is shown instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "网址输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //怕启动多次，所以下面这段不可少
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        activity = this;
        setContentView(R.layout.activity_splash);

        if (readInfo() == false) {
            ShowAgrementDialog dialog = new ShowAgrementDialog(this);
            dialog.show();
            dialog.setOnBtnClickListener(type -> {
                switch (type) {
                    case ShowAgrementDialog.ARGEE_BTN_CLICK:
                        dialog.dismiss();
                        // The marker is written before moving on, so later launches skip the
                        // dialog.
                        writeInfo();
                        goToMainActivity();
                        break;
                    case ShowAgrementDialog.NOT_ARGEE_BTN_CLICK:
                        dialog.dismiss();
                        finish();
                        break;
                    default:
                        break;
                }
            });
        } else {
            goToMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens AppActivity one second after any permission result, whatever the user chose.
        new Timer().schedule(new TimerTask() {
            public void run() {
                Intent intent = new Intent(LoadingActivity.this, AppActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    // The agreement counts as accepted once the marker file can be read
    public boolean readInfo() {
        File f = new File("/data/data/com.obveto.csty/files/a.txt");
        try {
            FileInputStream fin = new FileInputStream(f);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            reader.readLine();
            reader.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void writeInfo() {
        File f = new File("/data/data/com.obveto.csty/files/a.txt");
        try {
            FileOutputStream fout = new FileOutputStream(f);

            byte[] bytes = "yes".getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
