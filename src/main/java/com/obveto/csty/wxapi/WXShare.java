/*
 * Builds WeChat share requests for a web page or a mini program and sends them through one static
 * IWXAPI. registerWx must run first because it is the only place that creates api, and it also
 * reports whether WeChat is installed. Both share methods set Constants.WX_Operate to 2 so
 * WXEntryActivity does not treat the reply as a login. Both also fetch the thumbnail over the
 * network on the calling thread before sending.
 */
package com.obveto.csty.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

import org.cocos2dx.javascript.Constants;

/**
 * 微信分享类
 */
public class WXShare {
    private static IWXAPI api;

    //分享图文
    public static void shareWebpage(String webUrl, final String title, String content, int WxShareMode, String image) {
        Constants.WX_Operate = 2;
        Constants.GameLog("webUrl[" + webUrl + "]  title[" + title + "]  " + "content[" + content + "] " + "image[" + image + "]");
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            // Mode 1 sends to a chat with both title and content. Any other value posts to the
            // timeline, where content becomes the title and the description is left empty.
            if (WxShareMode == 1) {
                msg.title = title;
                msg.description = content;
            } else {
                msg.title = content;
                msg.description = "";
            }
            // Any failure from here on, such as a malformed URL or a network error, is caught
            // below, and then no request is sent.
            InputStream in = new URL(image).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            msg.setThumbImage(bmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The millisecond timestamp gives each web share its own transaction tag.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            Constants.GameLog("微信构造信息 message" + req.message.toString() + " bmp" + bmp.toString() + "  description" + msg.description);
            if (WxShareMode == 1) {
                req.scene = SendMessageToWX.Req.WXSceneSession;//会话
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;//朋友圈
            }
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //分享小程序
    public static void shareMiniProgram(String path, int type, String title, String desc) {
        Constants.WX_Operate = 2;
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "http://www.qq.com"; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;//// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = Constants.WX_XIAOYOUXI_ID;     // 小程序原始id
        // type is passed as a query value, so type 3 gives the page path "?data=3".
        miniProgramObj.path = "?data=" + type;            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = desc;               // 小程序消息desc
        try {
            // Here path is the URL of the thumbnail image, not the mini program page path.
            InputStream in = new URL(path).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            msg.setThumbImage(bmp);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "miniProgram";
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;  // 会话
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //判断用户是否安装微信
    public static boolean registerWx(Context context) {
        api = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID);//创建IWXAPI对象
        if (!api.isWXAppInstalled()) {//判断用户是否安装微信
            return false;
        } else {
            return true;
        }
    }
}
