/*
 * Launches MainActivity against a local PayServer, waits for the QR code, then prints the labels,
 * the tab drawable name, QR visibility and the tips text. Each launch extra can be replaced by a
 * system property of the same name; otherwise it falls back to MainActivityTest's values.
 */
package com.bt.tvgrabfish;

import android.view.View;

import gameserver.PayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: does the Unity game's part, opening the payment screen against the payment-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		PayServer server = new PayServer();
		MainActivity activity = MainActivityTest.launch(server.url(), System.getProperty("AppName", "示例游戏"),
				System.getProperty("ProductName", "100"), System.getProperty("Price", "6"),
				System.getProperty("UrlParam", MainActivityTest.URL_PARAM));
		// The wait's result is not asserted. If no QR appears within about ten seconds, the test
		// still prints, and "QR shown" reads false.
		MainActivityTest.waitFor(() -> MainActivityTest.qrShown(activity) != null);

		System.out.println("AppName:  " + MainActivityTest.text(activity, R.id.textAppname));
		System.out.println("Product:  " + MainActivityTest.text(activity, R.id.textPayname));
		System.out.println("Price:    " + MainActivityTest.text(activity, R.id.textPayprice));
		System.out.println("Help:     " + MainActivityTest.text(activity, R.id.textHelp));
		// getResourceEntryName turns the background's resource id into its name, such as
		// tab_alipay.
		System.out.println("Tab:      " + activity.getResources().getResourceEntryName(MainActivityTest.tabBackground(activity)));
		System.out.println("QR shown: " + (MainActivityTest.qrShown(activity) != null
				&& activity.findViewById(R.id.linearQR).getVisibility() == View.VISIBLE));
		// The tips text is printed only while the tips view is visible.
		System.out.println("Tips:     " + (activity.findViewById(R.id.textTips).getVisibility() == View.VISIBLE
				? MainActivityTest.text(activity, R.id.textTips) : "(hidden)"));
	}
}
