/*
 * Connects the game's script to WeChat and to updates. The game calls the static methods, which
 * start WeChat login and pay through the shared api or hand a download to NewUpdateService. The
 * callback methods turn results into script calls that run on the engine thread. onCreate must run
 * first, because every static method reads the app and api fields that it sets.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.obveto.csty.wxapi.WXShare;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 游戏页面
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Set by onCreate and holds the last created instance; it is the context for downloads and the
     * thread owner for script calls.
     */
    private static AppActivity app;
    private static IWXAPI api;
    public static String phoneOaid = "";//设备的OAID，本版本无提供方

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        // WXShare does its own registration for sharing; the api created below serves login and
        // pay.
        WXShare.registerWx(this);
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, true);
        api.registerApp(Constants.WX_APP_ID);
    }

    //微信登录
    public static void WxLogin() {
        // Marks the pending WeChat request as a login (1), so its answer is not taken for a share
        // answer (2).
        Constants.WX_Operate = 1;
        SendAuth.Req req = new SendAuth.Req();
        // Asks for profile permission; the code WeChat returns comes back through WxCodeCallBack.
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    //微信支付，参数由服务器下单返回
    public static void WxPay(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
        PayReq req = new PayReq();
        req.appId = Constants.WX_APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        // WeChat app pay requires this fixed value, and the server's sign must cover it along with
        // the other fields.
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        api.sendReq(req);
    }

    //下载新版本APK
    public static void DownloadApk(String downloadUrl, String apkName) {
        new NewUpdateService().download(downloadUrl, apkName, app);
    }

    //在引擎线程把结果交给游戏的JS
    private static void callJs(final String js) {
        // Script runs only on the engine's thread, so every callback goes through this hop.
        app.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
    }

    public static void WxCodeCallBack(String code) {
        // Code "abc" with no OAID gives WxCodeCallBack('abc','').
        callJs("WxCodeCallBack('" + code + "','" + phoneOaid + "')");
    }

    public static void PaySuccess() {
        callJs("PaySuccess()");
    }

    public static void PayFail() {
        callJs("PayFail()");
    }

    public static void InstallationProgress(int progress) {
        // A progress of 25 gives InstallationProgress(25).
        callJs("InstallationProgress(" + progress + ")");
    }
}
