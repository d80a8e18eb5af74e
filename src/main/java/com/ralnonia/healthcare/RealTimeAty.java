/*
 * Shows live heart-rate and breathing readings for the report user's bed sensor. On resume it
 * opens an SClient socket and starts a sender thread, which sends a request frame once a second
 * while isRun holds. Replies come back through socketListener, which moves to the UI thread,
 * unwraps an outer TLV and reads the inner tags. From these it updates two RealTimeView charts,
 * the value labels and the bed-status line, and timeCount and countType carry the bed-state count
 * from one reply to the next. A connectivity receiver restarts polling when a network connects,
 * and onStop clears isRun, closes the socket and interrupts the sender.
 */
package com.ralnonia.healthcare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.net.ISocketResponse;
import com.ralnonia.healthcare.net.Packet;
import com.ralnonia.healthcare.net.SClient;
import com.ralnonia.healthcare.tlv.HexStringUtil;
import com.ralnonia.healthcare.tlv.TLVUtils;
import com.ralnonia.healthcare.tlv.Tlv;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.RoundImageView;
import com.ralnonia.healthcare.view.chart.RealTimeView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RealTimeAty extends FragmentActivity implements View.OnClickListener {
	/**
	 * Built in onCreate with socketListener, opened by getRealTimeData only when isNeedConn
	 * reports it, and closed in onStop.
	 */
	private SClient sClient;
	private RealTimeView chart_xinlv;
	private RealTimeView chart_huxi;
	private TextView tv_xinlv;
	private TextView tv_huxi;
	private TextView tv_xinlv_info;
	private TextView tv_huxi_info;
	private ImageView iv_sleep_icon;
	private ImageButton btn_back;
	private LinearLayout layout_parent;
	private TextView tv_sleep_warn;

	private Thread socketThread;
	private Thread updateThread;
	/**
	 * True while a SendRunnable loop is meant to run; onStop and an "error" reply clear it, which
	 * lets getRealTimeData start a fresh sender later.
	 */
	private boolean isRun = false;

	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Counts replies in the current bed state and is shown as minutes and seconds, so 75 is
	 * displayed as 1m15s.
	 */
	private int timeCount;

	/**
	 * Frame type written at byte 1 of each request by createRealTimeMessage.
	 */
	final int MSG_GET_REALDATA = 0xd1;
	final int MSG_CLOSE_REALDATA = 0xd2;
	final int MSG_REALDATA_RESP = 0xd8;
	/**
	 * Tags for the request body's TLVs: customer account, device MAC and the realtime flag.
	 */
	final int TYPE_CUSTOMER_ID = 0xb1;
	final int DEVICE_MAC = 0xc1;
	final int TYPE_REALDATA = 0xb2;

	private final String mPageName = "RealTimeAty";
	/**
	 * 手势滑动
	 */
	private GestureDetectorCompat mDetector;
	RoundImageView title_head_img;

	/**
	 * Which state timeCount is counting: 0 after a C9 reply with first byte 0, 1 after a C7 reply;
	 * switching states restarts timeCount at 1.
	 */
	private int countType = 0;

	/**
	 * Both callbacks update views, so each posts its work to the UI thread with runOnUiThread.
	 */
	private ISocketResponse socketListener = new ISocketResponse() {
		@Override
		public void onSocketResponse(final String txt) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// On "error" the screen shows the network message, hides the status labels and
					// clears the charts, and isRun drops so a later resume or connectivity change
					// can start polling again.
					if ("error".equals(txt)) {
						tv_sleep_warn.setText(getResources().getString(R.string.network_error1));
						tv_huxi_info.setVisibility(View.INVISIBLE);// 呼吸
						tv_xinlv_info.setVisibility(View.INVISIBLE);// 心率
						clearData();
						isRun = false;
						timeCount = 0;
					}
				}
			});
		}

		@Override
		public void onSocketResponse(final byte[] data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int deviceStage = 0;
					// Skips the first byte of the reply and copies the rest; data must hold at
					// least one byte, or the array size comes out negative.
					byte[] recData = new byte[data.length - 1];
					for (int i = 0; i < recData.length; i++) {
						recData[i] = data[i + 1];
					}
					// The first outer TLV's value is hex text that is itself a TLV list, so it is
					// parsed a second time on the next line.
					String tempValue = TLVUtils.builderTlvList(HexStringUtil.byteArrayToHexstring(recData)).get(0)
							.getValue();
					List<Tlv> tlvList = TLVUtils.builderTlvList(tempValue.toString());

					// A value of 0 means the tag was absent; the gate after the loop relies on
					// this.
					float xinlv = 0;
					float huxi = 0;
					float dongzuo = 0;
					for (int i = 0; i < tlvList.size(); i++) {
						// A C9 first byte of 0 means the bed is empty: the left-bed time is
						// counted, shown, the charts are cleared, and the return skips any later
						// tags and the chart update.
						if (tlvList.get(i).getTag().equals("C9")) {
							Log.e("value", String.valueOf(HexStringUtil.hexStringToBytes((tlvList.get(i).getValue()))[0]));
							if (HexStringUtil.hexStringToBytes(tlvList.get(i).getValue())[0] == 0) {
								if (countType == 0) {
									timeCount++;
								} else {
									timeCount = 1;
								}
								countType = 0;
								tv_sleep_warn.setText(getResources().getString(R.string.leave_bed_time) + timeCount / 60
										+ "m" + timeCount % 60 + "s");
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_no);
								tv_huxi_info.setVisibility(View.VISIBLE);// 呼吸
								tv_xinlv_info.setVisibility(View.VISIBLE);// 心率

								tv_xinlv_info.setText(getResources().getString(R.string.leave_bed));
								tv_xinlv_info.setTextColor(Color.parseColor("#FFFFFF"));
								tv_huxi_info.setText(getResources().getString(R.string.leave_bed));
								tv_huxi_info.setTextColor(Color.parseColor("#FFFFFF"));
								clearData();
								return;
							}
						} else if (tlvList.get(i).getTag().equals("C3")) {
							// Java bytes are signed, so the rates are read unsigned (0 to 255). C7 and CB
							// stay signed.
							xinlv = (float) (HexStringUtil.hexStringToBytes(tlvList.get(i).getValue())[0] & 0xff);
						} else if (tlvList.get(i).getTag().equals("C4")) {
							huxi = (float) (HexStringUtil.hexStringToBytes(tlvList.get(i).getValue())[0] & 0xff);
						} else if (tlvList.get(i).getTag().equals("C7")) {
							// The result of this call is discarded; the next line decodes the
							// value again as a signed byte.
							HexStringUtil.hexStringToBytes(tlvList.get(i).getValue());
							dongzuo = (int) HexStringUtil.hexStringToBytes(tlvList.get(i).getValue())[0];
							// Any C7 counts as in-bed time whatever its value, continuing the
							// count if already in bed.
							if (countType == 1) {
								timeCount++;
							} else {
								timeCount = 1;
							}
							countType = 1;

							// A value of 1 shows the movement message and icon; any other value
							// shows the in-bed time.
							if (dongzuo == 1) {
								tv_sleep_warn.setText(getResources().getString(R.string.on_bed_act));
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_action);
							} else {
								tv_sleep_warn.setText(getResources().getString(R.string.on_bed_time) + timeCount / 60
										+ "m" + timeCount % 60 + "s");
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_yes);

							}
						} else if (tlvList.get(i).getTag().equals("CB")) {
							// CB carries device status; codes 3 to 6 each show their own message,
							// hide the labels and clear the charts, while other values change
							// nothing here but still feed the gate below.
							deviceStage = HexStringUtil.hexStringToBytes(tlvList.get(i).getValue())[0];
							switch (deviceStage) {
							case 0x03:
								tv_sleep_warn.setText(getResources().getString(R.string.unbind_device));
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_no);
								tv_huxi_info.setVisibility(View.INVISIBLE);// 呼吸
								tv_xinlv_info.setVisibility(View.INVISIBLE);// 心率
								clearData();
								break;
							case 0x04:
								tv_sleep_warn.setText(getResources().getString(R.string.unmatch_device));
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_no);
								tv_huxi_info.setVisibility(View.INVISIBLE);// 呼吸
								tv_xinlv_info.setVisibility(View.INVISIBLE);// 心率
								clearData();
								break;
							case 0x05:
								tv_sleep_warn.setText(getResources().getString(R.string.nosign_device));
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_no);
								tv_huxi_info.setVisibility(View.INVISIBLE);// 呼吸
								tv_xinlv_info.setVisibility(View.INVISIBLE);// 心率
								clearData();
								break;
							case 0x06:
								tv_sleep_warn.setText(getResources().getString(R.string.unconnect_device));
								iv_sleep_icon.setImageResource(R.drawable.icon_sleep_no);
								tv_huxi_info.setVisibility(View.INVISIBLE);// 呼吸
								tv_xinlv_info.setVisibility(View.INVISIBLE);// 心率
								clearData();
								break;

							default:
								break;
							}
						}
					}

					// With no CB tag deviceStage stays 0, so a reply with both rates at 0 shows
					// "checking". With stage 4 and both rates at 0, nothing further is drawn.
					if (xinlv != 0 || huxi != 0 || deviceStage <= 2) {
						// Both rates must be non-zero to be charted; if only one is present the
						// else branch shows "checking" for both.
						if (xinlv != 0 && huxi != 0) {

							// The high and low limits here come from getCurrentUser(). The chart bands
							// set in initView come from reportUser.
							if (xinlv > MApplication.getCurrentUser().getHr_max()) {
								tv_xinlv_info.setText(getResources().getString(R.string.heart_rate_overspeed));
								tv_xinlv_info.setTextColor(Color.RED);
							} else if (xinlv < MApplication.getCurrentUser().getHr_min()) {
								tv_xinlv_info.setText(getResources().getString(R.string.heart_rate_brady));
								tv_xinlv_info.setTextColor(Color.RED);
							} else {
								tv_xinlv_info.setText(getResources().getString(R.string.heart_rate_normal));
								tv_xinlv_info.setTextColor(Color.parseColor("#66FF66"));
							}

							if (huxi > MApplication.getCurrentUser().getRr_max()) {
								tv_huxi_info.setText(getResources().getString(R.string.breathe_overspeed));
								tv_huxi_info.setTextColor(Color.RED);
							} else if (huxi < MApplication.getCurrentUser().getRr_min()) {
								tv_huxi_info.setText(getResources().getString(R.string.breathe_brady));
								tv_huxi_info.setTextColor(Color.RED);
							} else {
								tv_huxi_info.setText(getResources().getString(R.string.breathe_normal));
								tv_huxi_info.setTextColor(Color.parseColor("#66FF66"));
							}

							// During movement the numbers are blanked but both values are still
							// charted below.
							if (dongzuo == 1) {
								tv_xinlv.setText("");
								tv_huxi.setText("");
								tv_huxi_info.setVisibility(View.VISIBLE);// 呼吸
								tv_xinlv_info.setVisibility(View.VISIBLE);// 心率

								tv_xinlv_info.setText(getResources().getString(R.string.on_act));
								tv_xinlv_info.setTextColor(Color.parseColor("#66FF66"));
								tv_huxi_info.setText(getResources().getString(R.string.on_act));
								tv_huxi_info.setTextColor(Color.parseColor("#66FF66"));
							} else {
								// Example: 72 becomes "72BPM" with the unit letters at size 35.
								tv_xinlv.setText(addDanwei(String.valueOf((int) xinlv), 35));
								tv_huxi.setText(addDanwei(String.valueOf((int) huxi), 35));
							}
							tv_huxi_info.setVisibility(View.VISIBLE);// 呼吸
							tv_xinlv_info.setVisibility(View.VISIBLE);// 心率
							chart_xinlv.addData(xinlv);
							chart_huxi.addData(huxi);
						} else {
							tv_xinlv.setText("");
							tv_huxi.setText("");
							tv_huxi_info.setVisibility(View.VISIBLE);// 呼吸
							tv_xinlv_info.setVisibility(View.VISIBLE);// 心率

							tv_xinlv_info.setText(getResources().getString(R.string.realtime_checking));
							tv_xinlv_info.setTextColor(Color.parseColor("#66FF66"));
							tv_huxi_info.setText(getResources().getString(R.string.realtime_checking));
							tv_huxi_info.setTextColor(Color.parseColor("#66FF66"));
						}
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is handed over before any view exists, and replies only arrive once
		// getRealTimeData opens the socket in onResume.
		sClient = new SClient(getApplicationContext(), socketListener);
		setContentView(R.layout.fragment_realtime);
		initView();
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Unregistered in finish, or in onDestroy when the screen is destroyed without finishing.
		registerReceiver(netReceiver, filter);
		// 定时器
		timer = new Timer(true);
		// When run, the task bumps timeCount on the UI thread, the only thread that otherwise
		// changes it; timer is cancelled in onDestroy.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						timeCount++;
					}
				});
			}
		};

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the analytics page started in onResume; the start and end calls must stay paired.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// Runs on every resume because onStop clears isRun, so polling restarts after the screen
		// returns to view.
		getRealTimeData();
	}

	private void getRealTimeData() {
		// isRun makes repeated calls start only one sender thread. netReceiver may call this twice
		// for one broadcast, once for wifi and once for mobile. Polling starts only when a
		// non-empty mac is set, because createRealTimeMessage reads it.
		if (!isRun && MApplication.reportUser.getMac() != null && !"".equals(MApplication.reportUser.getMac())) {
			isRun = true;
			socketThread = new Thread(new SendRunnable());
			// The socket is opened before the sender thread starts, and only when SClient says it
			// needs a connection.
			if (sClient.isNeedConn()) {
				sClient.open();
			}
			socketThread.start();
		}

	}

	/**
	 * Frame layout: 0xfa, the request type, a body length, then the account TLV, the realtime TLV
	 * and the MAC TLV. Example: a 3-byte account and a 17-byte MAC give TLVs of 5, 3 and 19 bytes,
	 * a 30-byte frame and a length byte of 27. Each length is cast to one byte, so only values up
	 * to 255 are stored whole.
	 */
	public byte[] createRealTimeMessage(String userId) {
		// String.getBytes uses the platform default charset, UTF-8 on Android, so the length byte
		// counts bytes, not characters.
		byte[] name = userId.getBytes();
		byte[] nameTLV = new byte[name.length + 2];
		nameTLV[0] = (byte) TYPE_CUSTOMER_ID;
		nameTLV[1] = (byte) name.length;
		System.arraycopy(name, 0, nameTLV, 2, name.length);

		// This reads reportUser's mac, so callers must make sure it is non-null. getRealTimeData
		// checks this before starting the sender.
		byte[] mac = MApplication.reportUser.getMac().getBytes();
		byte[] macTLV = new byte[mac.length + 2];
		macTLV[0] = (byte) DEVICE_MAC;
		macTLV[1] = (byte) mac.length;
		System.arraycopy(mac, 0, macTLV, 2, mac.length);
		// Realtime flag TLV: tag, length 1, value 0.
		byte[] realTime = new byte[] { (byte) TYPE_REALDATA, 1, 0 };
		byte[] temp = new byte[realTime.length + nameTLV.length + macTLV.length + 3];
		temp[0] = (byte) 0xfa;
		temp[1] = (byte) MSG_GET_REALDATA;
		temp[2] = (byte) (nameTLV.length + realTime.length + macTLV.length);
		System.arraycopy(nameTLV, 0, temp, 0 + 3, nameTLV.length);
		System.arraycopy(realTime, 0, temp, 3 + nameTLV.length, realTime.length);
		System.arraycopy(macTLV, 0, temp, 3 + nameTLV.length + realTime.length, macTLV.length);
		return temp;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing isRun first means that, once interrupt wakes the sender from its sleep, the
		// loop check fails and the thread ends.
		isRun = false;
		sClient.close();
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
		try {
			if (socketThread != null) {
				socketThread.interrupt();
				socketThread = null;
			}
		} catch (Exception e) {
			socketThread.interrupt();
			socketThread = null;
		}
		// Empties the labels and charts so stale values are not shown when the screen returns.
		clearData();
	}

	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getRealTimeData may run once for wifi and once for mobile in the same broadcast;
			// isRun keeps it to one sender. Any exception is swallowed, which also skips the
			// toast.
			boolean success = false;
			try {
				// 获得网络连接服务
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (NetworkInfo.State.CONNECTED == state) { // 判断是否正在使用WIFI网络
					System.out.println("xxxxxxxxxxxxxxxxxxx wifi");
					success = true;
					getRealTimeData();
				}
				NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // null without a mobile radio
				state = mobile == null ? null : mobile.getState(); // 获取网络连接状态
				if (NetworkInfo.State.CONNECTED == state) { // 判断是否正在使用GPRS网络
					System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxx GPRS");
					success = true;
					getRealTimeData();
				}

				if (!success) {
					System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxx   断开");
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_error1),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {

			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer's thread along with the screen.
		timer.cancel();
		// finish() has unregistered it already, unless the system destroys the screen to recreate it
		if (!isFinishing()) {
			unregisterReceiver(netReceiver);
		}
	}

	@Override
	public void finish() {
		try {
			// The catch absorbs the exception thrown when the receiver is already unregistered, as
			// happens when finish runs twice.
			unregisterReceiver(netReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * Called on every state that makes the plotted series meaningless: left bed, device errors,
	 * network error and onStop.
	 */
	public void clearData() {
		tv_xinlv.setText("");
		tv_huxi.setText("");
		chart_huxi.clearData();
		chart_xinlv.clearData();
	}

	/**
	 * Builds a fresh frame every second from reportUser's account and MAC, so the current values
	 * are sent on each request.
	 */
	class SendRunnable implements Runnable {
		public void run() {
			while (isRun) {
				Packet packet = new Packet(createRealTimeMessage(MApplication.reportUser.getAccount()));
				sClient.send(packet);
				try {
					// Sets the one-second polling interval; an interrupt from onStop ends the
					// sleep early.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initView() {
		title_head_img = (RoundImageView) findViewById(R.id.title_head_img);
		title_head_img.setVisibility(View.VISIBLE);
		// Shows the cached copy first, stored under the URL's last path segment, then downloads
		// again to refresh both the view and the cache. Example: an avatar path ending "u/12.png"
		// reads the cache file "12.png".
		if (MApplication.reportUser.getAvatar() != null && !MApplication.reportUser.getAvatar().equals("")) {
			try {
				String dataPath = HttpRestClient.BASE_URL + MApplication.reportUser.getAvatar();
				int last_in = dataPath.lastIndexOf("/") + 1;
				dataPath = dataPath.substring(last_in, dataPath.length());
				title_head_img.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath));
			} catch (Exception e) {

			}
			onSetUserPic(title_head_img, HttpRestClient.BASE_URL + MApplication.reportUser.getAvatar());
		} else {
			onSetUserPic(title_head_img, R.drawable.user_default_avar);
		}

		chart_xinlv = (RealTimeView) this.findViewById(R.id.chart_xinlv);
		// Both charts span 0 to 60 horizontally; heart rate is drawn up to 180 with labels to 150,
		// and the normal band comes from reportUser's limits.
		chart_xinlv.setHTitle(new String[] { "0", "15", "30", "45", "60" });
		chart_xinlv.setVTitle(new String[] { "0", "30", "60", "90", "120", "150" });
		chart_xinlv.setMaxY(180);
		chart_xinlv.setIsFill(false);
		/**
		 * 设置正常心率范围
		 */
		chart_xinlv.setMax(MApplication.reportUser.getHr_max());
		chart_xinlv.setMin(MApplication.reportUser.getHr_min());
		chart_huxi = (RealTimeView) this.findViewById(R.id.chart_huxi);
		chart_huxi.setHTitle(new String[] { "0", "15", "30", "45", "60" });
		chart_huxi.setVTitle(new String[] { "0", "8", "16", "24", "32", "40" });
		// The breathing scale is drawn up to 48 with labels to 40.
		chart_huxi.setMaxY(48);
		chart_huxi.setIsFill(false);
		chart_huxi.setMax(MApplication.reportUser.getRr_max());
		chart_huxi.setMin(MApplication.reportUser.getRr_min());

		tv_xinlv = (TextView) findViewById(R.id.tv_xinlv);
		tv_huxi = (TextView) findViewById(R.id.tv_huxi);
		tv_xinlv_info = (TextView) findViewById(R.id.tv_xinlv_info);
		tv_huxi_info = (TextView) findViewById(R.id.tv_huxi_info);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		iv_sleep_icon = (ImageView) findViewById(R.id.iv_sleep_icon);
		tv_sleep_warn = (TextView) findViewById(R.id.tv_sleep_warn);

		layout_parent = (LinearLayout) findViewById(R.id.layout_parent);
		// Touches on the layout go to the gesture detector so a rightward fling anywhere closes
		// the screen.
		layout_parent.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		});

	}

	/**
	 * These overloads set the avatar from a bitmap, drawable, resource or, for a String, a URL
	 * loaded in the background.
	 */
	public void onSetUserPic(RoundImageView imageView, Bitmap mBitmap) {
		imageView.setImageBitmap(mBitmap);
	}

	public void onSetUserPic(RoundImageView imageView, Drawable mDrawable) {
		imageView.setImageDrawable(mDrawable);
	}

	public void onSetUserPic(RoundImageView imageView, int mRes) {
		imageView.setImageResource(mRes);
	}

	/**
	 * 可加载网络图片的方法
	 * 
	 * @param url
	 *            完整的图片URL路径
	 */
	public void onSetUserPic(RoundImageView imageView, String url) {
		// Downloads and decodes off the UI thread; onPostExecute sets the image only when a bitmap
		// was decoded.
		ImgAsyak asyak = new ImgAsyak(imageView);
		asyak.execute(url);
	}

	class ImgAsyak extends AsyncTask<String, Integer, Bitmap> {
		RoundImageView imageView = null;

		public ImgAsyak(RoundImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			byte[] data = null;
			Bitmap bitmap = null;

			// 加载网络数据
			try {
				// If the download or decode throws, bitmap stays null and the error is ignored.
				data = Utils.getImage(params[0]);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {

			}

			try {
				// Decodes again and writes the result to the cache dir under the URL's last path
				// segment; if data is null this throws, the catch swallows it and null is
				// returned.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				String dataPath = params[0];
				int last_in = dataPath.lastIndexOf("/") + 1;
				dataPath = dataPath.substring(last_in, dataPath.length());
				Utils.saveBitmap(bitmap, getCacheDir().getAbsolutePath() + "/", dataPath);
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					onSetUserPic(imageView, result);
				} catch (Exception e) {
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Returns RESULT_OK to the caller and slides the screen out to the right.
			Intent intent = new Intent(this, HealthCareAty.class);
			setResult(RESULT_OK, intent);
			RealTimeAty.this.finish();
			overridePendingTransition(0, R.anim.out_to_right);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feeds touches to the gesture detector as well as the default handling, so flings work
		// outside the layout too.
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity, so finish runs twice here and the
		// second unregister lands in finish's catch.
		super.onBackPressed();
		Intent intent = new Intent(this, HealthCareAty.class);
		setResult(RESULT_OK, intent);
		RealTimeAty.this.finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	/**
	 * 给心率值加单位
	 * 
	 * @param text
	 * @param fontSize
	 * @return
	 */
	public SpannableString addDanwei(String text, int fontSize) {
		// The unit is located by the first 'B', which is the unit's B because text holds only
		// digits, so "72" gets the span from index 2 to 5. AbsoluteSizeSpan reads fontSize in
		// pixels.
		String xinlv_text = text + "BPM";
		int start = xinlv_text.indexOf('B');
		Log.i("start", "" + start);
		SpannableString builder = new SpannableString(xinlv_text);
		builder.setSpan(new AbsoluteSizeSpan(fontSize), start, start + 3,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final String DEBUG_TAG = "Gestures";

		@Override
		public boolean onDown(MotionEvent event) {
			Log.d(DEBUG_TAG, "onDown: " + event.toString());
			// Returning true from onDown keeps the detector receiving the rest of the gesture,
			// which onFling needs.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			Log.d(DEBUG_TAG, "onFling: " + event1.toString() + event2.toString());
			// Only a rightward fling faster than 300 pixels per second closes the screen; other
			// flings are consumed and ignored.
			if (velocityX > 300) {
				Intent intent = new Intent(getApplicationContext(), HealthCareAty.class);
				setResult(RESULT_OK, intent);
				RealTimeAty.this.finish();
				overridePendingTransition(0, R.anim.out_to_right);
			}

			return true;
		}
	}
}
