/*
 * Registers the app with the WeChat SDK each time this broadcast receiver fires, creating a fresh
 * API handle from the receiving context.
 */
package com.bt.tvgrabfish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        // 微信 APPID
        api.registerApp("YOUR_WECHAT_APP_ID");
    }
}
