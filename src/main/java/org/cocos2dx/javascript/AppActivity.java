package org.cocos2dx.javascript;

import android.os.Bundle;

import com.obveto.csty.wxapi.WXShare;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 游戏页面
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity app;
    public static String phoneOaid = "";//设备的OAID，本版本无提供方

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        WXShare.registerWx(this);
    }

    //在引擎线程把结果交给游戏的JS
    private static void callJs(final String js) {
        app.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
    }

    public static void WxCodeCallBack(String code) {
        callJs("WxCodeCallBack('" + code + "','" + phoneOaid + "')");
    }

    public static void PaySuccess() {
        callJs("PaySuccess()");
    }

    public static void PayFail() {
        callJs("PayFail()");
    }

    public static void InstallationProgress(int progress) {
        callJs("InstallationProgress(" + progress + ")");
    }
}
