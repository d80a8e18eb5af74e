/*
 * Lists nearby networks whose SSID contains FILTER_NAME and lets the user pick one to join as an
 * open network, then waits for the join before opening the device login screen. Tapping an entry
 * adds and enables the network, shows a progress dialog and queues two Handler messages. The what
 * 1 message checks the connection every second; once the chosen SSID is reached, it starts
 * Net_DeviceLoginAty and cancels the timeout. The what 2 message fires after five seconds, closes
 * the dialog, stops the checks and reports failure. The SSID connected when the screen opened is
 * carried forward as con_wifi_ssid, and a result of 100 from the login screen closes this screen
 * too.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.obj.Canresult;

import java.util.ArrayList;
import java.util.List;

public class Net_WiFiListAty extends Activity {

	TextView title_notify = null;
	WifiManager mWifiManager = null;
	ListView wifi_listview = null;
	ScanAdapter scanAdapter = null;
	List<WifiConfiguration> configurations = null;
	TextView conf_suc_notif = null;

	/**
	 * Used as a substring filter in both scan passes and inserted into the title and notice texts.
	 */
	private String FILTER_NAME = "";
	public String con_wifi_ssid = ""; // 之前连接的WIFI

	private final String mPageName = "Net_WiFiListAty";
	// 1: 检查是否已连接到设备; 2: 连接超时
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// msg.obj carries the Canresult built in the click handler, and each recheck sends
				// the same object again.
				Canresult mCanresult = (Canresult) msg.obj;
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				boolean isConnected = (wifiInfo.getSSID().indexOf(mCanresult.SSID) != -1 && wifiInfo
						.getSupplicantState().toString().trim()
						.equals("COMPLETED"));
				if (isConnected) {
					Intent intent = new Intent(Net_WiFiListAty.this,
							Net_DeviceLoginAty.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("sCanresult", mCanresult);
					intent.putExtra("con_wifi_ssid", con_wifi_ssid);
					intent.putExtras(bundle);
					startActivityForResult(intent, 200);
					overridePendingTransition(R.anim.in_from_right, R.anim.no);

					// Removing the pending timeout keeps it from closing the dialog and showing
					// the failure toast after a successful join.
					handler.removeMessages(2);
					if(dialog != null){
						dialog.cancel();
					}
				} else {// 还没连上，1秒后再查，直到超时
					// Rechecks repeat roughly once a second until the join succeeds or the
					// five-second timeout removes them.
					handler.sendMessageDelayed(handler.obtainMessage(1, mCanresult), 1000);
				}

			} else if (msg.what == 2) {
				if(dialog != null){
					dialog.cancel();
				}
				// Dropping the pending check stops the login screen from opening after the failure
				// has been reported.
				handler.removeMessages(1);
				Toast.makeText(
						Net_WiFiListAty.this,
						getResources().getString(
								R.string.connet_device_error),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_wifi_list);
		initView();
	}

	// 界面初始化
	public void initView() {
		title_notify = (TextView) findViewById(R.id.title_notify);
		title_notify.setText(getResources().getString(R.string.wifi_open_choose)
				+ FILTER_NAME
				+ getResources().getString(R.string.device_id));

		wifi_listview = (ListView) findViewById(R.id.wifi_listview);
		conf_suc_notif = (TextView) findViewById(R.id.conf_suc_notif);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// setWifiEnabled only starts enabling WiFi, so isWifiEnabled below may still be false and
		// the list stays empty until the user rescans.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			Toast.makeText(this, getResources().getString(R.string.wifi_open),
					Toast.LENGTH_LONG).show();
		}
		// Reads the system's most recent scan results; no new scan is started here.
		List<ScanResult> sCanResultsTemp = mWifiManager.getScanResults();
		List<ScanResult> sCanResults = new ArrayList<ScanResult>();
		if (mWifiManager.isWifiEnabled()) {
			for (ScanResult mScanResult : sCanResultsTemp) {
				if (mScanResult.SSID.indexOf(FILTER_NAME) != -1) {
					sCanResults.add(mScanResult);
				}
			}
		}

		scanAdapter = new ScanAdapter(sCanResults, this);
		wifi_listview.setAdapter(scanAdapter);
		wifi_listview.setDivider(null);
		wifi_listview.setSelector(R.drawable.tran);
		configurations = mWifiManager.getConfiguredNetworks();

		if (mWifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			// When the SSID is not the "<unknown ssid>" placeholder and the supplicant state is
			// COMPLETED, the phone is on a network. Its name is kept in the form getSSID returns,
			// which may include quotes.
			if (!wifiInfo.getSSID().equals("<unknown ssid>")
					&& wifiInfo.getSupplicantState().toString().trim()
							.equals("COMPLETED")) {
				conf_suc_notif
						.setText(Html
								.fromHtml("<font>现在已经连接到WiFi网络"
										+ wifiInfo.getSSID()
										+ "<br>将连接您购买的带"
										+ FILTER_NAME
										+ "字样的设备，会先暂时停止您现有的WiFi网络连接</font>"));
				con_wifi_ssid = wifiInfo.getSSID();
			} else {
				conf_suc_notif.setText("");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// Repeats the notice so it reflects connection changes after the login screen returns,
		// without updating con_wifi_ssid. Any exception leaves the text as it was.
		try {

			if (mWifiManager.isWifiEnabled()) {
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				if (!wifiInfo.getSSID().equals("<unknown ssid>")
						&& wifiInfo.getSupplicantState().toString().trim()
								.equals("COMPLETED")) {
					conf_suc_notif
							.setText(Html
									.fromHtml("<font>现在已经连接到WiFi网络"
											+ wifiInfo.getSSID()
											+ "<br>将连接您购买的带"
											+ FILTER_NAME
											+ "字样的设备，会先暂时停止您现有的WiFi网络连接</font>"));
				} else {
					conf_suc_notif.setText("");
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a connect check or timeout still queued would act on the closed screen
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The 100 comes from the login screen after configuration finishes; this screen closes as
		// well.
		if (resultCode == 100) {
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.no);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	// 返回
	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	// 重新搜索Wifi
	public void on_reperson_wifi_list(View view) {
		// startScan only reports whether the request was accepted. The results read right after
		// are the latest available, not necessarily from this scan.
		if (mWifiManager.startScan()) {
			List<ScanResult> sCanResultsTemp = mWifiManager.getScanResults();
			List<ScanResult> sCanResults = new ArrayList<ScanResult>();
			for (ScanResult mScanResult : sCanResultsTemp) {
				if (mScanResult.SSID.indexOf(FILTER_NAME) != -1) {
					sCanResults.add(mScanResult);
				}
			}
			scanAdapter.SetData(sCanResults);
			scanAdapter.notifyDataSetChanged();
			configurations = mWifiManager.getConfiguredNetworks();
		}
	}

	/**
	 * Shared between the click listener and the Handler and replaced on each tap. It is null
	 * before the first tap, which is why the handler checks it.
	 */
	Dialog dialog = null;

	/**
	 * WiFi列表的适配器
	 */
	class ScanAdapter extends BaseAdapter {
		Context mContext = null;
		List<ScanResult> sCanResults = null;

		class ViewHolder {
			TextView net_wifi_name;
		}

		public ScanAdapter(List<ScanResult> sCanResults, Context mContext) {
			this.sCanResults = sCanResults;
			this.mContext = mContext;
		}

		/**
		 * Only swaps the list; the caller must call notifyDataSetChanged for the ListView to
		 * redraw.
		 */
		public void SetData(List<ScanResult> sCanResults) {
			this.sCanResults = sCanResults;
		}

		@Override
		public int getCount() {
			return sCanResults.size();
		}

		@Override
		public Object getItem(int position) {
			return sCanResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.net_wifi_list_item,
						parent, false);
				holder = new ViewHolder();
				holder.net_wifi_name = (TextView) convertView
						.findViewById(R.id.net_wifi_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.net_wifi_name.setText(sCanResults.get(position).SSID);
			// A new listener is bound on each getView and captures the position. The list is read
			// at click time, so after SetData the position indexes the current list.
			holder.net_wifi_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same open-network join as the login screen: the SSID is quoted, no key
					// management is set, and enableNetwork is skipped when addNetwork returns -1.
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = "\"" + sCanResults.get(position).SSID + "\"";
					config.allowedKeyManagement.set(KeyMgmt.NONE);
					int networkId = mWifiManager.addNetwork(config);
					if (networkId != -1) {
						mWifiManager.enableNetwork(networkId, true);
					}
					final Canresult canresult = new Canresult();
					ScanResult mScanResult = sCanResults.get(position);
					canresult.BSSID = mScanResult.BSSID;
					canresult.Capabilities = mScanResult.capabilities;
					canresult.Frequency = mScanResult.frequency;
					canresult.Level = mScanResult.level;
					canresult.SSID = mScanResult.SSID;

					dialog = new Dialog(Net_WiFiListAty.this, R.style.dialog);
					View set_dialog_view_ = LayoutInflater.from(
							Net_WiFiListAty.this).inflate(
							R.layout.progress_dialog, null);
					TextView context_pro = (TextView) set_dialog_view_
							.findViewById(R.id.context_pro);
					context_pro.setText(R.string.conneting_device_wait);
					dialog.setContentView(set_dialog_view_);
					dialog.getWindow().setGravity(Gravity.CENTER);
					WindowManager windowManager = getWindowManager();
					Display display = windowManager.getDefaultDisplay();
					WindowManager.LayoutParams lp = dialog.getWindow()
							.getAttributes();
					// Dialog width is 80% of the display, for example 720 px gives 576 px.
					lp.width = display.getWidth() * 80 / 100;
					dialog.getWindow().setAttributes(lp);
					dialog.show();

					// Clearing both message types first means a second tap restarts the one-second
					// check and the five-second timeout instead of running two sets at once.
					handler.removeMessages(1);
					handler.removeMessages(2);
					Message message1 = handler.obtainMessage(1, canresult);
					handler.sendMessageDelayed(message1, 1000);
					Message message2 = handler.obtainMessage(2);
					handler.sendMessageDelayed(message2, 5000);
				}
			});
			return convertView;
		}

	}
}
