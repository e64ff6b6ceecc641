/*
 * Holds the WeChat identifiers sent with requests, the kind of request now pending and a debug log
 * helper.
 */
package org.cocos2dx.javascript;

import android.util.Log;

public class Constants {
    public static final String WX_APP_ID = "wx0000000000000000";//微信AppID（占位）
    public static final String WX_XIAOYOUXI_ID = "gh_000000000000";//小程序原始id（占位）
    public static int WX_Operate = 0;//当前的微信请求，1为登录，2为分享

    public static void GameLog(String msg) {
        Log.d("GameLog", msg);
    }
}
