// Stand-in for WeChat's open SDK: the pay request that the app hands WeChat.
package com.tencent.mm.sdk.openapi;

public class PayReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
