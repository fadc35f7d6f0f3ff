/*
 * Static helpers for WeChat sign-in. They build PendingIntents that reopen a given activity when
 * auth completes or is cancelled, exchange an OAuth code for an access token over HTTP, and start
 * the WeChat SDK login request. The two intents share the same request-code extra and
 * PendingIntent request code, and they differ only by action.
 */
package com.teltetix.ezdisplay.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.iezvu.config.AppConfig;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatAuthHelper {

    /**
     * The string's hashCode becomes the PendingIntent request code. Its action differs from the
     * complete intent's, so both can exist for the same requestCode without replacing each other.
     */
    public static PendingIntent createAuthCanceledIntent(Context packageContext,
                                                  Class<?> cls,
                                                  String requestCode) {
        Intent intent = new Intent(packageContext, cls);
        intent.setAction("appAuthCanceled");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("requestCode", requestCode);
        // Flags 0 means an existing matching PendingIntent is returned with its extras unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(packageContext,
                requestCode.hashCode(), intent, 0);
        return pendingIntent;
    }

    public static PendingIntent createAuthCompleteIntent(Context packageContext,
                                                  Class<?> cls,
                                                  String requestCode) {
        Intent intent = new Intent(packageContext, cls);
        intent.setAction("appAuthComplete");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("requestCode", requestCode);
        PendingIntent pendingIntent = PendingIntent.getActivity(packageContext,
                requestCode.hashCode(), intent, 0);
        return pendingIntent;
    }

    /**
     * Sends an asynchronous GET that trades the authorization code for a token using the app id
     * and app secret from AppConfig. The JSON reply, or a failure after the 3000 ms timeout, goes
     * to callback.
     */
    public static void fetchAccessToken(String code, AsyncHttpClient.JSONObjectCallback callback) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                AppConfig.getWechatAppId() + "&secret=" +
                AppConfig.getWechatAppSecret() +
                "&code=" + code +
                "&grant_type=authorization_code";
        AsyncHttpGet request = new AsyncHttpGet(url);
        request.setTimeout(3000);
        AsyncHttpClient.getDefaultInstance()
                .executeJSONObject(request, callback);
    }

    /**
     * When WeChat is missing, this opens its app-store page and calls callback.onFailure.
     * Otherwise it registers the app and sends an auth request with scope snsapi_userinfo, and
     * callback is not invoked here.
     */
    public static void startWeChatLogin(Context context, final JsBridge.JsCallback callback) {
        String appId = AppConfig.getWechatAppId();
        final IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);

        //检测是否安装WeChat
        if (!api.isWXAppInstalled() ) {
            //若未安装WeChat则跳转到应用市场下载页面
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+"com.tencent.mm"));
            context.startActivity(intent);
            callback.onFailure();
            return;
        }

        api.registerApp(appId);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_login";
        api.sendReq(req);
    }

}
