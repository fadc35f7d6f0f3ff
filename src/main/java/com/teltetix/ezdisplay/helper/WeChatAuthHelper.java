package com.teltetix.ezdisplay.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.iezvu.config.AppConfig;
import com.g.a.c.a_2;
import com.g.a.c.c_2;

public class WeChatAuthHelper {

    /**
     * The request code string's hash is the PendingIntent request code; canceled and complete
     * intents differ by action, so both can exist for one code.
     */
    public static PendingIntent createAuthCanceledIntent(Context packageContext,
                                                  Class<?> cls,
                                                  String requestCode) {
        Intent intent = new Intent(packageContext, cls);
        intent.setAction("appAuthCanceled");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("requestCode", requestCode);
        // With flags 0 an existing matching PendingIntent is returned as is, keeping its old
        // extras; two codes with equal hashes share one.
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
     * The callback is handed straight to the request and receives its response.
     */
    public static void fetchAccessToken(String code, a_2.b_2 callback) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                AppConfig.getWechatAppId() + "&secret=" +
                AppConfig.getWechatAppSecret() +
                "&code=" + code +
                "&grant_type=authorization_code";
        c_2 request = new c_2(url);
        request.a(3000);
        a_2.a()
                .a(request, callback);
    }

    /**
     * The callback is called only on the branch that opens the store page; this method never
     * reports success.
     */
    public static void startWeChatLogin(Context context, final JsBridge.JsCallback callback) {
        String appId = AppConfig.getWechatAppId();
        final com.tencent.mm.opensdk.openapi.a_2 api = com.tencent.mm.opensdk.openapi.c_2.a(context, appId, false);

        //检测是否安装WeChat
        if (!api.a() ) {
            //若未安装WeChat则跳转到应用市场下载页面
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+"com.tencent.mm"));
            // The caller is told of failure right after the store page opens.
            context.startActivity(intent);
            callback.onFailure();
            return;
        }

        api.a(appId);

        com.tencent.mm.opensdk.e.c_2.a_2 req = new com.tencent.mm.opensdk.e.c_2.a_2();
        req.c = "snsapi_userinfo";
        req.d = "wechat_sdk_login";
        api.a(req);
    }

}
