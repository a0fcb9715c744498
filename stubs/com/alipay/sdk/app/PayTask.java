// Stand-in for the Alipay SDK's payment service (billing; not served here). It takes no payment:
// it answers unpaid (resultStatus 6001) unless a test's own call sets the status it answers.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String resultStatus = "6001";

	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={" + orderInfo + "}";
	}
}
