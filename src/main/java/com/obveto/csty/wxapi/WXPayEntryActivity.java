/*
 * Receives WeChat payment results and reports them to AppActivity. onCreate and onNewIntent pass
 * each intent to handleIntent, which calls onResp. onResp maps the error code to PaySuccess or
 * PayFail, shows a toast and always finishes, so this screen lasts only as long as one callback.
 */
package com.obveto.csty.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Constants;

/**
 * 微信回调界面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }


    @SuppressLint("LongLogTag")
    @Override
    public void onResp(BaseResp resp) {

        Log.d("WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode + " msg" + resp.errStr);

        String msg = "";
        // ERR_COMM and ERR_USER_CANCEL both count as failure for AppActivity and differ only in
        // the toast text. Any other code calls neither callback and leaves msg empty.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            msg = "支付成功";
            AppActivity.PaySuccess();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
            msg = "支付失败";
            AppActivity.PayFail();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            msg = "已取消支付";
            AppActivity.PayFail();
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }
}
