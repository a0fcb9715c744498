/*
 * Robolectric tests that launch MainActivity with the intent extras it reads and run it against a
 * local PayServer. Helpers build the activity, run the main looper while background threads
 * finish, and read views. The tests check the product labels, both QR codes and their polling, tab
 * switching, QR and in-app pay outcomes, and the WeChat refresh broadcast. Static state in
 * UnityPlayer, PayTask and WXAPIFactory outlives each test, so tests reset or count it themselves.
 */
package com.bt.tvgrabfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import gameserver.PayServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String URL_PARAM = "uid=7&goods=100";
	private PayServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server, so order numbers and recorded paths start fresh.
		server = new PayServer();
		// messages is static, so it is cleared to let each test's assertions see only that test's
		// messages.
		UnityPlayer.messages.clear();
	}

	static MainActivity launch(String payUrlHead, String appName, String productName, String price, String urlParam) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("AppName", appName).putExtra("ProductName", productName).putExtra("Price", price)
				.putExtra("PayUrlHead", payUrlHead).putExtra("UrlParam", urlParam);
		// setup() drives the activity through create, start and resume, so its startup work has
		// begun before this returns.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private MainActivity launch() {
		// Product "100" and price "6" should give the labels "100金币" and "支付金额： 6.0元" checked
		// below.
		return launch(server.url(), "示例游戏", "100", "6", URL_PARAM);
	}

	/** Background threads post to the main looper: wait, then run what they posted. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Allows at most 200 rounds of 50 ms, about ten seconds. The final check is returned so
		// that a timeout fails the caller's assertTrue.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	static Bitmap qrShown(MainActivity activity) {
		ImageView qr = activity.findViewById(R.id.ImageQRcode);
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// The server's QR image is recognised by its width of QR_SIZE (99 pixels); any other
		// bitmap gives null.
		return bitmap.getWidth() == PayServer.QR_SIZE ? bitmap : null;
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int tabBackground(MainActivity activity) {
		// getCreatedFromResId gives the drawable resource that the background was loaded from, so
		// it can be compared with R.drawable ids.
		return shadowOf(activity.findViewById(R.id.tabLinear).getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheProductOnTheAlipayTab() {
		MainActivity activity = launch();
		assertEquals("示例游戏", text(activity, R.id.textAppname));
		assertEquals("100金币", text(activity, R.id.textPayname));
		assertEquals("支付金额： 6.0元", text(activity, R.id.textPayprice));
		assertEquals("手机支付宝-扫一扫", text(activity, R.id.textHelp));
		assertEquals(R.drawable.tab_alipay, tabBackground(activity));
	}

	@Test
	public void loadsBothQrCodesAndPollsTheirOrders() throws Exception {
		MainActivity activity = launch();
		// String.valueOf turns a not-yet-made order into "null", which is never polled, so the
		// wait goes on instead of failing on a null lookup.
		assertTrue(waitFor(() -> server.polled(String.valueOf(server.lastOrder("/button/new_qr_alipay")))
				&& server.polled(String.valueOf(server.lastOrder("/weixin/new_qr_pay")))));
		assertEquals(URL_PARAM, server.urlParam(server.lastOrder("/button/new_qr_alipay")));
		assertTrue(qrShown(activity) != null);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textTips).getVisibility());

		// With a null PayUrlHead the test expects the tips to show, the QR panel to be hidden and
		// no server QR to be shown.
		MainActivity noServer = launch(null, "示例游戏", "100", "6", URL_PARAM);
		// A fixed pause and one idle are used because there is no event to wait for.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, noServer.findViewById(R.id.textTips).getVisibility());
		assertEquals(View.INVISIBLE, noServer.findViewById(R.id.linearQR).getVisibility());
		assertTrue(qrShown(noServer) == null);
	}

	@Test
	public void tabsSwitchQrHelpAndBackground() throws Exception {
		MainActivity activity = launch();
		assertTrue(waitFor(() -> qrShown(activity) != null));
		Bitmap alipayQr = qrShown(activity);

		activity.findViewById(R.id.btWechatPay).performClick();
		assertTrue(waitFor(() -> qrShown(activity) != null));
		// The WeChat tab must show a bitmap object other than the Alipay one.
		assertNotSame(alipayQr, qrShown(activity));
		assertEquals("手机微信-发现-扫一扫", text(activity, R.id.textHelp));
		assertEquals(R.drawable.tab_wechat, tabBackground(activity));

		activity.findViewById(R.id.btAliPay).performClick();
		// Switching back needs no wait: the same Alipay bitmap object must show again, so the
		// first QR is kept, not reloaded.
		assertSame(alipayQr, qrShown(activity));
		assertEquals("手机支付宝-扫一扫", text(activity, R.id.textHelp));
		assertEquals(R.drawable.tab_alipay, tabBackground(activity));
	}

	@Test
	public void qrPaymentConfirmedClosesAndFailedAlerts() throws Exception {
		MainActivity activity = launch();
		assertTrue(waitFor(() -> server.lastOrder("/button/new_qr_alipay") != null
				&& server.lastOrder("/weixin/new_qr_pay") != null));
		// The next check_pay poll answers these states: "confirmed" should close the screen with a
		// success toast and one Unity callback, and "fail" should raise an alert.
		server.setState(server.lastOrder("/button/new_qr_alipay"), "confirmed");
		server.setState(server.lastOrder("/weixin/new_qr_pay"), "fail");

		assertTrue(waitFor(() -> activity.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() != null));
		assertTrue(ShadowToast.showedToast("支付成功"));
		assertEquals("[SDKManager.OnPayCallBackByJava(1)]", UnityPlayer.messages.toString());
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void alipayAppPayReadsTheAnswer() throws Exception {
		// The null row sets no status, so PayTask answers with the status it starts with. The
		// status is static and carries over between rows, which is why 9000 comes last.
		String[][] answers = { { null, "支付失败" }, { "8000", "支付结果确认中" }, { "9000", "支付成功" } };
		for (String[] answer : answers) {
			if (answer[0] != null) {
				PayTask.setResultStatus(answer[0]);
			}
			MainActivity activity = launch();
			// Toasts from earlier rows stay counted, so the wait looks for one more than before
			// the click.
			int toasts = ShadowToast.shownToastCount();
			activity.findViewById(R.id.btPayapp).performClick();
			assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
			assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
			// Only the 9000 answer should close the screen.
			assertEquals("9000".equals(answer[0]), activity.isFinishing());
		}
		// A single callback across all three rows shows that only the successful pay reports to
		// Unity.
		assertEquals("[SDKManager.OnPayCallBackByJava(1)]", UnityPlayer.messages.toString());
	}

	@Test
	public void wechatAppPaySendsTheOrdersParameters() throws Exception {
		// sentReq is static, so it is reset to keep a request from an earlier test from ending the
		// wait.
		WXAPIFactory.sentReq = null;
		MainActivity activity = launch();
		activity.findViewById(R.id.btWechatPay).performClick();
		activity.findViewById(R.id.btPayapp).performClick();
		assertTrue(waitFor(() -> WXAPIFactory.sentReq != null));
		PayReq req = WXAPIFactory.sentReq;
		// The prepay id must be the order that /weixin/new_pay created, and that order must have
		// been made with URL_PARAM as its query.
		assertEquals(server.lastOrder("/weixin/new_pay"), req.prepayId);
		assertEquals(URL_PARAM, server.urlParam(req.prepayId));
		assertEquals(PayServer.WECHAT_APP_ID, req.appId);
		assertEquals("Sign=WXPay", req.packageValue);
		// No pay result follows the request, so the screen stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void wechatRefreshBroadcastRegistersTheApp() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		// The test expects the broadcast to register the app id that PayServer also serves as
		// WECHAT_APP_ID.
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredAppId);
	}
}
