// Stand-in for WeChat's open SDK (sign-in and payment service; the served SDK has other package names).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(PayReq req);
}
