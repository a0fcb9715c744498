/*
 * Fetches WeChat pay parameters as JSON from a URL on a new thread and hands them to the WeChat
 * API as a PayReq. The caller returns at once and gets no result back. A read or parse failure is
 * only printed.
 */
package com.bt.tvgrabfish;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeChatPayActivity {
	// 从 url 读取支付参数（JSON），发给微信支付
	public static void wechatPay(final String url, final MainActivity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// getString throws JSONException when any of the seven keys is missing, so
					// then no request is sent.
					JSONObject json = new JSONObject(activity.inputStream2String(is));
					is.close();

					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					// The API is created with the app id taken from the server's answer, not with
					// a fixed one.
					IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
					api.sendReq(req);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
