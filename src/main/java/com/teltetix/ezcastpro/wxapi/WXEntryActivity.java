/*
 * Receives callbacks from the WeChat SDK. onCreate registers the app id taken from FeatureFlags
 * and hands the launching intent to the SDK, which then calls onReq or onResp. Auth responses are
 * republished as an AuthResultEvent on the default EventBus, and the activity finishes after any
 * response.
 */
package com.teltetix.ezcastpro.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import com.teltetix.iezvu.config.FeatureFlags;
import app.event.AuthResultEvent;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String appid = FeatureFlags.getWechatAppId();
        api = WXAPIFactory.createWXAPI(this, appid, false);
        api.registerApp(appid);
        // Exceptions thrown while parsing the launch intent are printed and swallowed, so the
        // activity still finishes creating.
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent. The api built in onCreate is
        // reused here, so onCreate must already have run.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("WXEntryActivity", "req type " + baseReq.getType());
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // This cast is valid only because the type was checked as COMMAND_SENDAUTH just above.
            SendAuth.Resp r = (SendAuth.Resp) baseResp;
            AuthResultEvent e = new AuthResultEvent(baseResp.getType(), baseResp.errCode, r.code);
            EventBus.getDefault().post(e);
        }
        // Runs for every response type, not just auth.
        finish();
    }
}
