/*
 * Stand-in for the WeChat open SDK (an outside sign-in service that can't be had here).
 * sendReq hands a sign-in request to the WeChat app (com.tencent.mm) when it is installed;
 * handleIntent turns the extras of the reply that the WeChat app starts WXEntryActivity with
 * (errCode, code, state) into a SendAuth.Resp for the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static final String WECHAT = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return appId.equals(id);
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("errCode", 0);
                resp.code = intent.getStringExtra("code");
                resp.state = intent.getStringExtra("state");
                handler.onResp(resp);
                return true;
            }

            public boolean sendReq(BaseReq req) {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
                Intent intent = new Intent().setPackage(WECHAT).putExtra("appid", appId);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra("scope", ((SendAuth.Req) req).scope);
                    intent.putExtra("state", ((SendAuth.Req) req).state);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
