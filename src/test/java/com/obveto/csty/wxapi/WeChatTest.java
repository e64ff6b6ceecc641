/*
 * Tests WeChat login, pay and share under Robolectric without the WeChat app. installWeChat adds a
 * fake package that carries the signature the SDK expects, so the SDK treats WeChat as present.
 * Requests the app sends are read back from the next started activity. answer() builds the intent
 * WeChat would deliver to an entry activity. Scripts that reach the game are read from the
 * bridge's log lines, in the order they were sent.
 */
package com.obveto.csty.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Constants;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The WeChat app is not here: the test installs its package and hands the app WeChat's answers. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * phoneOaid is static and outlives a test, so a leftover "oaid1" would change the callback
     * that later tests expect.
     */
    @After
    public void resetOaid() {
        AppActivity.phoneOaid = "";
    }

    private void installWeChat() throws Exception {
        // Reads the signature string the SDK compares the installed WeChat against; reflection is
        // needed because the field is not accessible.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        // The SDK reads this meta-data to find WeChat's pay entry class.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Reports the installed WeChat as supporting exactly the client library's own SDK level.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    // WeChat's answer as it reaches an entry activity
    private static <T extends Activity> T answer(Class<T> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        // The response writes its fields, such as errCode and code, into the extras, as WeChat
        // does.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + Constants.WX_APP_ID;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        // Built with the SDK's own checksum over content, version and package, so the entry
        // activity accepts the intent as coming from WeChat.
        extras.putByteArray("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        // setup runs create, start and resume, so the answer has been handled when this returns.
        return Robolectric.buildActivity(entry, new Intent().putExtras(extras)).setup().get();
    }

    private Bundle sent() {
        // Each call takes the next started intent, so requests are read in the order they were
        // sent.
        return shadowOf(app).getNextStartedActivity().getExtras();
    }

    private static List<String> scripts() {
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .map(log -> log.msg).collect(Collectors.toList());
    }

    private static String thumbnailUrl() throws Exception {
        // Writes a real 8x8 PNG and returns its file: URI, so the shared message has non-empty
        // thumbnail data.
        File image = File.createTempFile("thumb", ".png");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image.toURI().toString();
    }

    @Test
    public void loginCodeReachesGameLaterWithoutOaidAtOnceWithIt() throws Exception {
        installWeChat();
        // Creating the activity sets the static app and api that WxLogin and the callbacks use.
        Robolectric.setupActivity(AppActivity.class);
        AppActivity.WxLogin();
        assertEquals("snsapi_userinfo", new SendAuth.Req(sent()).scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        Activity entry = answer(WXEntryActivity.class, resp);
        // Without an OAID, the code is not sent at once.
        assertTrue(scripts().isEmpty());
        // The code is sent only after a delay, which this real sleep outlasts; idling the main
        // looper then runs what was posted to it.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("WxCodeCallBack('code1','')"), scripts());
        // The entry activity closes whatever the answer held.
        assertTrue(entry.isFinishing());

        // With an OAID set, the code goes out at once and carries it; index 1 is the second
        // script.
        AppActivity.phoneOaid = "oaid1";
        resp.code = "code2";
        entry = answer(WXEntryActivity.class, resp);
        assertEquals("WxCodeCallBack('code2','oaid1')", scripts().get(1));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledLoginAndShareAnswerAfterLoginBringNoCode() throws Exception {
        installWeChat();
        Robolectric.setupActivity(AppActivity.class);
        AppActivity.WxLogin();
        SendAuth.Resp cancelled = new SendAuth.Resp();
        // A cancelled login still closes the entry activity and sends nothing.
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(answer(WXEntryActivity.class, cancelled).isFinishing());

        // A share answer that comes after a login must not be taken as a login code.
        WXShare.shareWebpage("http://www.game.example/", "标题", "内容", 1, thumbnailUrl());
        assertTrue(answer(WXEntryActivity.class, new SendMessageToWX.Resp()).isFinishing());
        // Waits out the login delay, so a late callback would show in the check below.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void paySendsPrepayValuesAndEachAnswerReachesGame() throws Exception {
        installWeChat();
        Robolectric.setupActivity(AppActivity.class);
        // The timestamp is a string and passes through unchanged.
        AppActivity.WxPay("partner1", "prepay1", "nonce1", "1700000000", "sign1");
        PayReq req = new PayReq();
        req.fromBundle(sent());
        assertArrayEquals(new String[]{Constants.WX_APP_ID, "partner1", "prepay1", "nonce1", "1700000000", "Sign=WXPay", "sign1"},
                new String[]{req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign});

        // Each row holds errCode, toast and script. Codes 0, -1 and -2 are success, error and user
        // cancel; both failures send PayFail(). Each answer adds one script, so row i is checked
        // against scripts().get(i).
        String[][] answers = {{"0", "支付成功", "PaySuccess()"}, {"-1", "支付失败", "PayFail()"}, {"-2", "已取消支付", "PayFail()"}};
        for (int i = 0; i < answers.length; i++) {
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(answers[i][0]);
            assertTrue(answer(WXPayEntryActivity.class, resp).isFinishing());
            assertEquals(answers[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(answers[i][2], scripts().get(i));
        }
    }

    @Test
    public void shareWebpageGoesToChatOrMoments() throws Exception {
        installWeChat();
        // Sharing needs only this registration, not an AppActivity.
        WXShare.registerWx(app);
        WXShare.shareWebpage("http://www.game.example/", "标题", "内容", 1, thumbnailUrl());
        SendMessageToWX.Req chat = new SendMessageToWX.Req(sent());
        // Scene 1 sends to a chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals("标题", chat.message.title);
        assertEquals("内容", chat.message.description);
        assertEquals("http://www.game.example/", ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
        assertTrue(chat.message.thumbData.length > 0);

        WXShare.shareWebpage("http://www.game.example/", "标题", "内容", 2, thumbnailUrl());
        SendMessageToWX.Req moments = new SendMessageToWX.Req(sent());
        // Scene 2 posts to moments.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        // For moments, the description text becomes the title.
        assertEquals("内容", moments.message.title);
    }

    @Test
    public void shareMiniProgramCarriesItsIdAndPath() throws Exception {
        installWeChat();
        WXShare.registerWx(app);
        // 3 is the value carried as data= in the program path.
        WXShare.shareMiniProgram(thumbnailUrl(), 3, "标题", "描述");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent());
        WXMiniProgramObject program = (WXMiniProgramObject) req.message.mediaObject;
        // as the SDK hands them to WeChat: the id marked @app, the path's page given .html
        assertEquals(Constants.WX_XIAOYOUXI_ID + "@app", program.userName);
        assertEquals(".html?data=3", program.path);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
    }

    @Test
    public void registerWxTellsWhetherWeChatIsInstalled() throws Exception {
        // Before WeChat is installed, registration reports false.
        assertFalse(WXShare.registerWx(app));
        installWeChat();
        assertTrue(WXShare.registerWx(app));
    }
}
