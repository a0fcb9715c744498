/*
 * A payment screen whose endpoint URLs are built from the launching intent's extras. On start it
 * fetches a QR code image for each channel on worker threads and starts one polling thread per
 * channel. Each poller queries a check URL with the transaction number that loadImage parsed from
 * the QR image URL. A button instead pays in-app, through WeChatPayActivity for WeChat or through
 * PayTask for Alipay, whose result comes back via mAlipayHandler. The selection, bitmaps,
 * transaction numbers and poll counters are written on worker threads and read on the main thread
 * through posts to mHandler.
 */
package com.bt.tvgrabfish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity {
	private static final int tagIDAlipay = 1;
	private static final int tagIDWechat = 2;
	private static final int tagIDApppay = 3;
	
	public static MainActivity m_self;
	private int tagId = tagIDAlipay;

	/**
	 * Holds tagAliPay or tagWeChatPay and decides which QR code UpdateMyView shows and which
	 * in-app path the pay button takes; being static, it is shared by every instance.
	 */
	private static String mCurPaySel = "";
	private static final String tagAliPay = "AliPay";
	private static final String tagWeChatPay = "WeChatPay";
	private Handler mHandler;
	private ImageView ImageQRcode;
	private TextView textAppname;
	private TextView textHelp;
	private LinearLayout linearQR;
	private LinearLayout tabLinear;
	private TextView textPayname;
	private TextView textPayprice;
	private TextView textTips;
	private ImageView imageAlipay;
	private ImageView imageWechat;
	private TextView textSaoma;
	private Bitmap bmWechat = null;
	private Bitmap bmAli = null;

	private String qrWechatUrl;
	private String qrAliUrl;
	/**
	 * Stay empty until loadImage parses them from the QR image URL, and CheckQrPay sends no
	 * request while they are empty.
	 */
	private String qrWechatTranNo = "";
	private String qrAliTranNo = "";	
	/**
	 * Replaced in onCreate by a URL built from the PayUrlHead extra.
	 */
	private String qrWechatCheckUrl = "http://203.0.113.9:8080/weixin/check_pay";
	private String qrAliCheckUrl = "";
	/**
	 * Last response body from the check endpoint; only "confirmed" and "fail" end polling.
	 */
	private String qrWechatState = "waiting";
	private String qrAliState = "waiting";
	// poll nCheckCountArray[i] times with a pause of nTimeArray[i] ms before moving to the next step
	final int[] nCheckCountArray = {15,20,20,100};
	/**
	 * Traced through CheckQrPay, the count is incremented before the compare, so a poller pauses
	 * 14 times for 2000 ms, then 20 times each for 3000 and 5000 ms, then 8000 ms indefinitely,
	 * because the index is clamped at 3.
	 */
	final int [] nTimeArray = {2000, 3000, 5000, 8000};
	/**
	 * Per-channel position in the schedule above; reset in onCreate and again after each loadImage
	 * finishes, which sends that channel back to 2000 ms pauses.
	 */
	private int nWechatCheckCount=0;
	private int nAliCheckCount=0;
	private int nWechatCheckIndex=0;
	private int nAliCheckIndex=0;
		
	private String AppName;
	private String ProductName;
	private String Price;
	private String PayUrlHead;
	private String UrlParam;
	private String WeChatPayUrl;
	private String AliPayUrl;
	
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private String AliPayinfo;
	@SuppressLint("HandlerLeak")
	private Handler mAlipayHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// Status 9000 reports success to Unity and closes the screen; 8000 only shows a
				// toast; any other status calls OnPayFail.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					MainActivity.this.OnPaySuccess("1");
				} else if(TextUtils.equals(resultStatus, "8000")){
					Toast.makeText(MainActivity.this, "支付结果确认中", Toast.LENGTH_SHORT)
						.show();
				} else {
					 Toast.makeText(MainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					 MainActivity.this.OnPayFail();
				}
				break;
			}
			// Only shows a toast containing msg.obj.
			case SDK_CHECK_FLAG: {
				Toast.makeText(MainActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitvity_main);
		Window window = getWindow();
		// Transparent window background, so only the layout's own views are drawn.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// Static handle to the most recently created instance.
		m_self=this;
		// Bound to the main looper; worker threads post UI updates through it.
		mHandler = new Handler();
		
		// A missing extra turns into the text "null" inside the URLs below, since string
		// concatenation never yields null.
		AppName = getIntent().getStringExtra("AppName");
		ProductName = getIntent().getStringExtra("ProductName");
		Price = getIntent().getStringExtra("Price");
		PayUrlHead = getIntent().getStringExtra("PayUrlHead");
		UrlParam = getIntent().getStringExtra("UrlParam");
		// With PayUrlHead H and UrlParam P this gives H/weixin/new_pay?P; the two new_qr_* URLs
		// return the address of a QR image, not the image itself.
		WeChatPayUrl = PayUrlHead+"/weixin/new_pay?"+UrlParam;
		AliPayUrl = PayUrlHead+"/button/new_alipay?"+UrlParam;
		qrWechatUrl = PayUrlHead+"/weixin/new_qr_pay?"+UrlParam;
		qrAliUrl = PayUrlHead+"/button/new_qr_alipay?"+UrlParam;
		// CheckQrPay appends ?orderNum= and the transaction number to these.
		qrWechatCheckUrl = PayUrlHead+"/weixin/check_pay";
		qrAliCheckUrl= PayUrlHead+"/button/check_pay";
		
		this.textAppname=this.findViewById(R.id.textAppname);
		this.textPayname=this.findViewById(R.id.textPayname);
		this.textPayprice=this.findViewById(R.id.textPayprice);
		this.textSaoma=this.findViewById(R.id.textSaoma);
		this.textHelp=this.findViewById(R.id.textHelp);
		this.ImageQRcode=this.findViewById(R.id.ImageQRcode);
		
		this.textTips=this.findViewById(R.id.textTips);
		this.linearQR=this.findViewById(R.id.linearQR);
		this.tabLinear=this.findViewById(R.id.tabLinear);
		
		this.imageAlipay=this.findViewById(R.id.imageAlipay);
		this.imageWechat=this.findViewById(R.id.imageWechat);
		
		// Alipay is preselected before the first render.
		mCurPaySel = tagAliPay;
		UpdateMyView();
		
		// Both QR loads run at once on separate threads.
		loadImage(qrAliUrl, tagAliPay);
		loadImage(qrWechatUrl, tagWeChatPay);

		// Must run before the pollers start, since they read and advance these counters.
		nWechatCheckCount=0;
		nAliCheckCount=0;
		nWechatCheckIndex=0;
		nAliCheckIndex=0;
		// One endless polling thread per channel; each stops only on a terminal state or an error.
		CheckQrPay(tagWeChatPay);
		CheckQrPay(tagAliPay);
		
		Button btAliPay = this.findViewById(R.id.btAliPay);
		btAliPay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCurPaySel = tagAliPay;
				// Refetches only while no bitmap has arrived for this channel.
				if(bmAli==null)
				{
					loadImage(qrAliUrl, mCurPaySel);
				}
				UpdateMyView();
			}
		});
		
		Button btWechatPay = this.findViewById(R.id.btWechatPay);
		btWechatPay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCurPaySel = tagWeChatPay;
				if(bmWechat==null)
				{
					loadImage(qrWechatUrl, mCurPaySel);
				}
				UpdateMyView();
			}
		});
		
		Button btPayapp = this.findViewById(R.id.btPayapp);
		btPayapp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Case-insensitive match; if the selection matches neither tag, the click does
				// nothing.
				if(mCurPaySel.compareToIgnoreCase(tagWeChatPay)==0)
				{
					WeChatPay();
				}
				else if(mCurPaySel.compareToIgnoreCase(tagAliPay)==0)
				{
					Alipay(AliPayUrl);
				}

			}
		});
	}
    public void WeChatPay()
    {
    	WeChatPayActivity.wechatPay(WeChatPayUrl, this);
    }
    public void Alipay(final String url)
    {
		// The network read and PayTask.pay block, so both run on a new thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				URL myFileUrl = null;
		        try {
		            myFileUrl = new URL(url);
		        } catch (MalformedURLException e) {
		            e.printStackTrace();
		            return;
		        }
		        try {
		            HttpURLConnection conn = (HttpURLConnection) myFileUrl
		                    .openConnection();
		            conn.setDoInput(true);
		            conn.connect();
		            InputStream is = conn.getInputStream();
		            
		            // The whole response body is passed unchanged to PayTask as the order string.
		            String alipayinfo = inputStream2String(is);   			    		
		    		is.close();
    		    				    		
		    		PayTask alipay = new PayTask(MainActivity.this);
		    		// 调用支付接口
		    		String result = alipay.pay(alipayinfo, true);
		    		// Hands the result to mAlipayHandler so the toast and Unity callback run on
		    		// the main thread.
		    		Message msg = new Message();
		    		msg.what = SDK_PAY_FLAG;
		    		msg.obj = result;
		    		mAlipayHandler.sendMessage(msg);
		    	
    		   } catch (IOException e) {
    		            e.printStackTrace();
    		    }
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
    }
	/**
	 * Sends info to Unity's SDKManager object, method OnPayCallBackByJava, then closes the
	 * activity; the callers shown pass "1".
	 */
	public void OnPaySuccess(String info)
    {
    	UnityPlayer.UnitySendMessage("SDKManager","OnPayCallBackByJava",info);		
    	finish();
    }
	public void OnPayFail()
	{
		;
	}
	
	
	/**
	 * Makes two GETs: the first returns text that must itself be a URL to the QR image, and the
	 * second decodes that image into bmWechat or bmAli. A malformed URL ends the thread without
	 * posting back; otherwise the main thread gets a refresh and this channel's poll schedule is
	 * reset, even after an I/O error.
	 */
	private void loadImage(final String url, final String curSel) {
		if(url!=null)
		{
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                URL myFileUrl = null;
	                try {
	                    myFileUrl = new URL(url);
	                } catch (MalformedURLException e) {
	                    e.printStackTrace();
	                    return;
	                }
	                try {
	                    HttpURLConnection conn = (HttpURLConnection) myFileUrl
	                            .openConnection();
	                    conn.setDoInput(true);
	                    conn.connect();
	                    InputStream is = conn.getInputStream();
	                    String QrUrl = inputStream2String(is);
	                    URL myQrFileUrl = null;
			                try {
			                    myQrFileUrl = new URL(QrUrl);
			                } catch (MalformedURLException e) {
			                    e.printStackTrace();
			    				is.close();
			                    return;
			                }
			                is.close();
			                
			                // The transaction number is the last path segment minus its final four
			                // characters, e.g. .../abc123.png gives abc123.
			                int nIndex=QrUrl.lastIndexOf('/');
			                String tranno=QrUrl.substring(nIndex+1);
			                if(curSel.compareToIgnoreCase(tagWeChatPay)==0)
			                	qrWechatTranNo=tranno.substring(0, tranno.length()-4);
			                else if(curSel.compareToIgnoreCase(tagAliPay)==0)
			                	qrAliTranNo=tranno.substring(0, tranno.length()-4);
		
		    				
		                    HttpURLConnection connQr = (HttpURLConnection) myQrFileUrl.openConnection();
		                    connQr.setDoInput(true);
		                    connQr.connect();
		                    InputStream isQr = connQr.getInputStream();
		                   	                    
		                    // decodeStream returns null for data it cannot decode, leaving the
		                    // bitmap null and the placeholder in view.
		                    if(curSel.compareToIgnoreCase(tagWeChatPay)==0)
		                       bmWechat = BitmapFactory.decodeStream(isQr);
		                    else if(curSel.compareToIgnoreCase(tagAliPay)==0)
		                    	bmAli = BitmapFactory.decodeStream(isQr);
		                    
		            		isQr.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                
	                // Reached after an IOException too, because that catch falls through to here.
	                mHandler.post(new Runnable() {
	   					@Override
	   					public void run() {
	   						UpdateMyView();
	   						// Resetting returns the poller to 2000 ms pauses now that a
	   						// transaction number may exist.
	   						if(curSel.compareToIgnoreCase(tagWeChatPay)==0)
	   						{
	   							nWechatCheckCount=0;
	   							nWechatCheckIndex=0;
	   						}
	   						else if(curSel.compareToIgnoreCase(tagAliPay)==0)
	   						{
	   							nAliCheckCount=0;
	   							nAliCheckIndex=0;	   							
	   						}
	   					}
	   				});

	            }
	        }).start();
		}    
	}
	
	@SuppressLint("NewApi")
	private void UpdateMyView()
	{
		textAppname.setText(AppName);
		textPayname.setText(ProductName+"金币");
		// ".0" is appended to the raw extra, so a Price of 6 is shown as 6.0.
		textPayprice.setText("支付金额： "+Price+".0元");
		// The "qr" drawable is shown first and replaced only if the selected channel's bitmap
		// exists.
		ImageQRcode.setImageResource(findDrawableId("qr"));
				
		// The WeChat branch always shows the QR panel, even without a bitmap; the Alipay branch
		// swaps between the tips text and the QR panel depending on bmAli.
		if(mCurPaySel.compareToIgnoreCase(tagWeChatPay)==0)
		{
			textHelp.setText("手机微信-发现-扫一扫");
			if(bmWechat!=null)
			{
				ImageQRcode.setImageBitmap(bmWechat);
			}
			textTips.setVisibility(View.INVISIBLE);
			linearQR.setVisibility(View.VISIBLE);
		
			imageAlipay.setVisibility(View.INVISIBLE);
			imageWechat.setVisibility(View.VISIBLE);
			
			tabLinear.setBackgroundResource(findDrawableId("tab_wechat"));
		}
		else if(mCurPaySel.compareToIgnoreCase(tagAliPay)==0)
		{
			textHelp.setText("手机支付宝-扫一扫");
			if(bmAli!=null)
			{
				ImageQRcode.setImageBitmap(bmAli);
				
				textTips.setVisibility(View.INVISIBLE);
				linearQR.setVisibility(View.VISIBLE);				
				
				imageAlipay.setVisibility(View.INVISIBLE);
				imageWechat.setVisibility(View.VISIBLE);
			}
			else
			{
				textTips.setVisibility(View.VISIBLE);
				linearQR.setVisibility(View.INVISIBLE);
				
				imageAlipay.setVisibility(View.VISIBLE);
				imageWechat.setVisibility(View.INVISIBLE);
			}
			
			tabLinear.setBackgroundResource(findDrawableId("tab_alipay"));
		}
	}
	/**
	 * Scales the bitmap by 5 on both axes, so a 100×100 code becomes 500×500, before showing it.
	 */
	private void SetImageBitmap(Bitmap bm)
	{
		Matrix matrix=new Matrix();
		matrix.postScale(5f, 5f);
		Bitmap resizeBmp = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix, true);
		ImageQRcode.setImageBitmap(resizeBmp);
		
	}
    /**
     * Reads until end of stream in 4096-byte chunks, decoding each chunk with the platform default
     * charset; an empty stream yields "".
     */
    public String inputStream2String(InputStream in) throws IOException { 
        StringBuffer out = new StringBuffer(); 
        byte[] b = new byte[4096]; 
        for (int n; (n = in.read(b)) != -1;) { 
            out.append(new String(b, 0, n)); 
        } 
        return out.toString(); 
    }
    
    int findDrawableId(String name)
    {
    	// Looks up a drawable by name at run time; getIdentifier returns 0 when no such resource
    	// exists.
    	return getResources().getIdentifier(name, "drawable", getPackageName());
    }
    
	/**
	 * Each loop pass moves the channel's schedule forward, sleeps, then queries the check URL with
	 * the channel's transaction number. The loop keeps going while the state is not terminal, and
	 * it ends after posting the outcome to the main thread. An interrupt or a malformed URL ends
	 * the thread without posting. Channel matching here is case-sensitive, unlike the rest of the
	 * class.
	 */
	private void CheckQrPay(final String channel)
	{
        new Thread(new Runnable() {
            @SuppressLint("NewApi")
			@Override
            public void run() {
            	while(true)
            	{
                    URL myFileUrl = null;
	            	try {
	            		if(channel.compareTo(tagWeChatPay)==0)
	            		{
		                    nWechatCheckCount++;
		                    // Once the count reaches the current step's limit, it restarts from 0
		                    // and the next, longer pause begins.
		                    if(nWechatCheckCount>=nCheckCountArray[nWechatCheckIndex])
		                    {
		                    	nWechatCheckCount=0;
		                    	nWechatCheckIndex++;
		                    	nWechatCheckIndex=nWechatCheckIndex>=nCheckCountArray.length? nCheckCountArray.length-1:nWechatCheckIndex;
		                    }
		            		// Keeps the index inside nTimeArray, so the last step repeats.
		            		nWechatCheckIndex=nWechatCheckIndex>=nTimeArray.length? nTimeArray.length-1:nWechatCheckIndex;
		                    Log.i("wechat_check_pay","sleep:"+String.valueOf(nTimeArray[nWechatCheckIndex])+", times:"+String.valueOf(nWechatCheckCount));

	            			 Thread.sleep(nTimeArray[nWechatCheckIndex]);
	            		}
	            		else if(channel.compareTo(tagAliPay)==0)
	            		{
		            		nAliCheckCount++;
		                    if(nAliCheckCount>=nCheckCountArray[nAliCheckIndex])
		                    {
		                    	nAliCheckCount=0;
		                    	nAliCheckIndex++;
		                    	nAliCheckIndex=nAliCheckIndex>=nCheckCountArray.length? nCheckCountArray.length-1:nAliCheckIndex;
		                    }
		                    
		            		nAliCheckIndex=nAliCheckIndex>=nTimeArray.length? nTimeArray.length-1:nAliCheckIndex;
		                    Log.i("ali_check_pay","sleep:"+String.valueOf(nTimeArray[nAliCheckIndex])+", times:"+String.valueOf(nAliCheckCount));
		            		
		                    Thread.sleep(nTimeArray[nAliCheckIndex]);
	            		}

                    	String tranno = "";
                    	String urlHead = "";
                    	if (channel.compareTo(tagWeChatPay)==0) 
                    	{
                    		tranno = qrWechatTranNo;
                    		urlHead = qrWechatCheckUrl;
                    	}
                    	else if (channel.compareTo(tagAliPay)==0) 
                    	{
                    		tranno = qrAliTranNo;
                    		urlHead = qrAliCheckUrl;
                    	}

                    	// Until loadImage has set a number, the pass ends here after its sleep,
                    	// and nothing is requested.
                    	if (tranno.isEmpty()) 
                    	{
                    		continue;
                    	}
                    	// For example, the check URL followed by ?orderNum=abc123.
                    	String url = urlHead+"?orderNum="+tranno;
	                    myFileUrl = new URL(url);
            		} catch (MalformedURLException | InterruptedException e) 	{
                        e.printStackTrace();
                        return;
                	}
	            		
	                 try {
	       	            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	       	            conn.setDoInput(true);
	       	            conn.connect();
	       	            InputStream is = conn.getInputStream();
	       	            String qrState = inputStream2String(is);
	    	            
	                    if (channel.compareTo(tagWeChatPay)==0) 
	                    {
	                    	qrWechatState = qrState;
	                    }
	                    else if (channel.compareTo(tagAliPay)==0) 
	                    {
	                    	qrAliState = qrState;
	                    }
	                		
	    	            is.close();
	       	            // Any other body, such as "waiting", keeps polling.
	       	            if(qrState.compareTo("fail")!=0&&qrState.compareTo("confirmed")!=0)
	       	            {
	       	            	continue;
	       	            }
	            	} 
	                catch (IOException e) 
	                {
	                    e.printStackTrace();
	                    // Network errors do not stop polling; the next pass retries after the
	                    // scheduled pause.
	                    continue;
	                }
            		
        			// Reads the state field again on the main thread to choose between the success
        			// and failure paths.
        			mHandler.post(new Runnable() {
   					@Override
   					public void run() {
   						if (channel.compareTo(tagWeChatPay)==0) {
   							if (qrWechatState.compareTo("confirmed") == 0) {
   								Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					    		// A confirmed payment reports to Unity and closes the screen.
					    		OnPaySuccess("1");
   							} else if (qrWechatState.compareTo("fail") == 0) {
   								Toast.makeText(MainActivity.this, "微信扫码 支付失败", Toast.LENGTH_SHORT).show();
   								// On failure the screen stays open for another method, but this
   								// channel's poller has stopped.
   								alertDialog("提示", "微信扫码 支付失败，请重试或尝试其他方式支付");
   							}
   						} else if (channel.compareTo(tagAliPay)==0) {
   							if (qrAliState.compareTo("confirmed") == 0) {
   								Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					    		OnPaySuccess("1");
   							} else if (qrAliState.compareTo("fail") == 0) {
   								Toast.makeText(MainActivity.this, "支付宝扫码 支付失败", Toast.LENGTH_SHORT).show();
   								alertDialog("提示", "支付宝扫码 支付失败，请重试或尝试其他方式支付");
   							}
   						}
			    	}
			    });
        			
            		// Leaves the loop after exactly one terminal result, ending the thread.
            		break;
            	}
            }
        }).start();
	}

	public void alertDialog(String title, String msg){
		// Holo light dialog whose OK button only dismisses it; the transparent window background
		// is applied after show().
		Dialog alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
        .setTitle(title)
        .setMessage(msg)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 点击事件
            }
        }).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}
}
