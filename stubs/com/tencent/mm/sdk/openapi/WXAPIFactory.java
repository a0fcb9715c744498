// Stand-in for WeChat's open SDK (sign-in and payment service; the served SDK has other package names).
// It records the app id registered and the pay request sent; no payment follows, so the order stays unpaid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static volatile String registeredAppId;
	public static volatile PayReq sentReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			public boolean sendReq(PayReq req) {
				sentReq = req;
				return true;
			}
		};
	}
}
