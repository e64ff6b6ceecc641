/*
 * Receives callbacks from the WeChat OpenSDK and passes a successful login authorization code to
 * AppActivity. onCreate builds and registers the IWXAPI, then handleIntent dispatches the incoming
 * intent to onReq or onResp; onNewIntent does the same when the activity is reused. onResp reads
 * the shared Constants.WX_Operate flag. WXShare sets that flag to 2, so share results close the
 * activity without calling AppActivity.
 */
package com.obveto.csty.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Constants;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private static final String APP_ID = Constants.WX_APP_ID;

    @Override
    public void onReq(BaseReq baseReq) {
        Constants.GameLog("信息回调 " + baseReq.transaction + " openID =" + baseReq.openId);
    }

    @Override
    public void onResp(BaseResp resp) {
        Constants.GameLog("向微信发送的请求的响应信息回调该方法 回调信息" + resp.errCode);
        // Only this combination is handled as an authorization reply, and the cast below relies on
        // WX_Operate being 1 only for a SendAuth request.
        if (Constants.WX_Operate == 1 && resp.errCode == BaseResp.ErrCode.ERR_OK) {

            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
            final String code = sendResp.code;
            if (AppActivity.phoneOaid.equals("")) {
                // OAID not yet available: deliver the code later and close from the timer
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppActivity.WxCodeCallBack(code);
                        finish();
                        timer.cancel();
                    }
                }, 1000);
                // Returning here keeps the activity open until the timer fires, so finish runs
                // once, from the timer.
                return;
            } else {
                AppActivity.WxCodeCallBack(code);
            }
        }
        finish();
    }

    private void initWXApi() {
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWXApi();
        try {
            // If handling the intent throws, the trace is printed and the activity stays open,
            // because finish is only reached through onResp.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent consistent with the one just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
