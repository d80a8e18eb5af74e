/*
 * Shows the user's coupon-return entries in a list, fetched from the server each time the screen
 * resumes, and opens dialogs with totals or with a single coupon's activity status.
 * Coupon_Back_Detatl posts the account and device to the server; on a result code of 200 its
 * handler rebuilds the shared data list, remaps some states, sorts by number and notifies
 * ListAdapter, which draws each row from that same list. Some values live in static fields on
 * Coupons_Data (current number, period and end days) rather than in each entry, so rows and
 * dialogs read them from there. The type field must be set before showPopupWindow is called,
 * because updatePopuWindowView picks its layout from it.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.Coupons_Data;
import com.ralnonia.healthcare.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Set_CouponsAty extends Activity {
	/**
	 * Passed to both the page-start call in onResume and the page-end call in onPause so the
	 * analytics timing for this screen is paired.
	 */
	private final String mPageName = "Set_Coupons";
	
	private Button btn_back,btn_balance;
	
	private ListView listView = null;
	private ListAdapter listadapter = null;
	
	/**
	 * The same list object is handed to ListAdapter, so the handler clears and refills it in place
	 * and then calls notifyDataSetChanged; replacing the reference here would leave the adapter
	 * drawing the old list.
	 */
	private List<Coupons_Data> data;
	
	// 提示信息
	TextView lazz_notify = null;
	/**
	 * Sum of back_money over entries whose state is 0, rebuilt on each successful response and
	 * passed as text to Receive_CouponsAty.
	 */
	private int Receive_Coupons = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_coupons_info);
		initView();
	}
	
	public void initView() {
		lazz_notify = (TextView) findViewById(R.id.lazz_notify);
		lazz_notify.setText(getResources().getString(R.string.loading));
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_balance = (Button) findViewById(R.id.btn_balance);
		
		listView = (ListView) findViewById(R.id.coupons_list);
		
		// The same layout is inflated twice, once as header and once as footer; a view instance
		// can be attached to only one of them.
		LinearLayout hearderViewLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.set_coupons_info_headview, null);
		listView.addHeaderView(hearderViewLayout);
		listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.set_coupons_info_headview, null));
		
		data = new ArrayList<Coupons_Data>();
		listadapter = new ListAdapter(this, data);
		listView.setAdapter(listadapter);
	}
	
	/**
	 * The request is asynchronous, so this sort acts on whatever the list holds at that moment;
	 * the response handler sorts again after refilling it.
	 */
	public void initdata() {
		Coupon_Back_Detatl();
		sortData();
	}
	
	/**
	 * Orders entries by ascending num, e.g. nums 5, 1, 3 become 1, 3, 5; equal nums compare as 0
	 * and keep their relative order, since Collections.sort is stable.
	 */
	public void sortData() {
		Comparator comp = new Comparator() {
			public int compare(Object o1, Object o2) {
				int i = 0;
				Coupons_Data p1 = (Coupons_Data) o1;
				Coupons_Data p2 = (Coupons_Data) o2;
				if (p1.getNum() < p2.getNum()) {
					i = -1;
				} else if (p1.getNum() == p2.getNum()) {
					i = 0;
				} else if (p1.getNum() > p2.getNum()) {
					i = 1;
				}
				return i;
			}
		};
		Collections.sort(data, comp);
	}
	
	private View popupView;
	private LinearLayout layout_active_1,layout_active_2,layout_active_3,layout_rule;
	private TextView tv_active_1,tv_active_2,tv_active_3,tv_name,tv_rule;
	/**
	 * Totals filled in by on_balance_btn and read by updatePopuWindowView when type is 1.
	 */
	private int standard_coupons,un_standard_coupons,all_coupons;
	public void showPopupWindow(Coupons_Data popu_data) {
		
		popupView = LayoutInflater.from(this).inflate(R.layout.popuwinow_coupons, null);
		Dialog mDialog = new Dialog(this, R.style.dialog);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay(); //为获取屏幕宽、高
		// Dialog width is 90% of the display width, truncated to int; a 1080-pixel-wide display
		// gives 972.
		lp.width = (int) (display.getWidth() * 0.90); //设置宽度
		
		layout_active_1 = (LinearLayout) popupView.findViewById(R.id.layout_active_1);
		layout_active_2 = (LinearLayout) popupView.findViewById(R.id.layout_active_2);
		layout_active_3 = (LinearLayout) popupView.findViewById(R.id.layout_active_3);
		layout_rule = (LinearLayout) popupView.findViewById(R.id.layout_rule);
		
		tv_name = (TextView) popupView.findViewById(R.id.tv_name);
		tv_active_1 = (TextView) popupView.findViewById(R.id.tv_active_1);
		tv_active_2 = (TextView) popupView.findViewById(R.id.tv_active_2);
		tv_active_3 = (TextView) popupView.findViewById(R.id.tv_active_3);
		tv_rule = (TextView) popupView.findViewById(R.id.tv_rule);
		// The views above are looked up in popupView before it is attached, and
		// updatePopuWindowView runs after show; it relies on those fields already pointing at this
		// dialog's views.
		mDialog.addContentView(popupView, lp);
		mDialog.show();
		updatePopuWindowView(popu_data);
	}
	
	/**
	 * Selects the dialog contents: 1 for the balance summary, 2 for one coupon's activity status.
	 * Other values leave the dialog's views as inflated.
	 */
	private int type;
	
	/**
	 * A null entry leaves the dialog unchanged. For type 2 the texts come from the static
	 * Coupons_Data values, not from the entry; the entry only supplies isweek.
	 */
	public void updatePopuWindowView(Coupons_Data popu_data) {
		if(popu_data != null) {
			if(type == 1) {
				tv_name.setText(getResources().getString(R.string.balance));
				layout_active_1.setVisibility(View.VISIBLE);
				layout_active_2.setVisibility(View.VISIBLE);
				layout_active_3.setVisibility(View.VISIBLE);
				layout_rule.setVisibility(View.GONE);
				tv_active_1.setText(getResources().getString(R.string.balance_tv_1,all_coupons));
				tv_active_2.setText(getResources().getString(R.string.balance_tv_2,un_standard_coupons));
				tv_active_3.setText(getResources().getString(R.string.balance_tv_3,standard_coupons));
			} else if(type == 2) {
				tv_name.setText(getResources().getString(R.string.coupons_active_state));
				// isweek is set by the response handler from num: 0 for num 1, 1 for num up to 4,
				// 2 above that.
				switch(popu_data.getIsweek()) {
				case 0:
					layout_active_1.setVisibility(View.VISIBLE);
					layout_active_2.setVisibility(View.GONE);
					layout_active_3.setVisibility(View.GONE);
					tv_active_1.setText(getResources().getString(R.string.coupons_tv_free_use,Coupons_Data.getEnd_time()));
					layout_rule.setVisibility(View.VISIBLE);
					tv_rule.setText(getResources().getString(R.string.coupons_rule_free));
					break;
				case 1:
					layout_active_1.setVisibility(View.VISIBLE);
					layout_active_2.setVisibility(View.VISIBLE);
					layout_active_3.setVisibility(View.GONE);
					tv_active_1.setText(getResources().getString(R.string.coupons_tv_week_1,Coupons_Data.getStandard_time()));
					tv_active_2.setText(getResources().getString(R.string.coupons_tv_week_2,Coupons_Data.getEnd_time()));
					layout_rule.setVisibility(View.VISIBLE);
					tv_rule.setText(getResources().getString(R.string.coupons_rule_week));
					break;
				case 2:
					layout_active_1.setVisibility(View.VISIBLE);
					layout_active_2.setVisibility(View.VISIBLE);
						tv_active_1.setText(getResources().getString(R.string.coupons_tv_month_1,Coupons_Data.getStandard_time()));
						tv_active_2.setText(getResources().getString(R.string.coupons_tv_month_2,Coupons_Data.getEnd_time()));
						layout_rule.setVisibility(View.VISIBLE);
						tv_rule.setText(getResources().getString(R.string.coupons_rule_month));
					break;
					default:
						break;
				}
			}
		}
	}
	
	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	/**
	 * Sums back_money by state: state 1 goes to standard, states 3 and 6 go to un_standard, and
	 * every entry goes to all. With entries (state 1, 150), (state 3, 350), (state 0, 400):
	 * standard 150, un_standard 350, all 900.
	 */
	public void on_balance_btn(View view) {
		standard_coupons = 0;
		un_standard_coupons = 0;
		all_coupons = 0;
		Coupons_Data popu_data = new Coupons_Data();
		type = 1;
		for (int i = 0; i < data.size(); i++) {
			Coupons_Data coupons_data = data.get(i);
			if(coupons_data.getState() == 1) {
				standard_coupons += coupons_data.getMoney();
			} else if(coupons_data.getState() == 6 || coupons_data.getState() == 3) {
				un_standard_coupons += coupons_data.getMoney();
			}
			all_coupons += coupons_data.getMoney();
		}
		// State 0 money is counted through Receive_Coupons rather than inside the loop; in the
		// example above un_standard becomes 350 + 400 = 750.
		un_standard_coupons += Receive_Coupons;
		showPopupWindow(popu_data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 统计时长
		initdata();
        listView.invalidate();
        MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 统计时长
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Sends account, device id and fixed client and device type values; all three onFailure
	 * overloads switch the notice to a tap-to-retry message through onErr.
	 */
	public void Coupon_Back_Detatl() {
		RequestParams params = new RequestParams();
		params.put("account", MApplication.getCurrentUser().getAccount());
		params.put("device_id", MApplication.getCurrentUser().getMac());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		
		HttpRestClient.post("controller/hc/coupon_back_detail.php", params, HttpRestClient.TOKEN,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						onErr();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.d("error", responseString);
						super.onFailure(statusCode, headers, responseString, throwable);
						onErr();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
						Log.d("error", errorResponse.toString());
						super.onFailure(statusCode, headers, throwable, errorResponse);
						onErr();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						super.onSuccess(statusCode, headers, responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Log.d("HC", String.valueOf(statusCode));
						int resultCode = 0;
						try {
							// If resultcode is missing or not an int, resultCode stays 0 and none
							// of the branches below runs.
							resultCode = response.getInt("resultcode");
						} catch (JSONException e) {
							e.printStackTrace();
				        }
										
						if(statusCode == 200) {
							Log.d("resultcode", String.valueOf(resultCode));
					        if(resultCode == 200 ){
					        	un_standard_coupons = 0;
					        	standard_coupons = 0;
					        	Receive_Coupons = 0;
					        	// Counters and the list are reset before parsing, so a parse
					        	// failure below leaves an empty list rather than duplicated
					        	// entries.
					        	data.clear();
					        	
					        	lazz_notify.setVisibility(View.GONE);
								lazz_notify.setOnClickListener(null);
					        	
					        	try {
					        		JSONObject value = response.getJSONObject("value");
						        	// The parsed count is discarded; a non-numeric count throws,
						        	// skipping the whole record loop.
						        	Integer.parseInt(value.getString("count"));
						        	JSONArray records = value.getJSONArray("record");
						        	
						        	// These values are stored statically and read later by rows
						        	// (current_num) and by the type 2 dialog (period and end
						        	// days).
						        	Coupons_Data.setCurrent_num(Integer.parseInt(value.getString("current_num")));
									Coupons_Data.setStandard_time(value.getInt("current_period"));
									Coupons_Data.setEnd_time(value.getInt("current_enddays"));
									
									for (int i = 0; i < records.length(); i++) {
										JSONObject record = records.getJSONObject(i);
										
										Coupons_Data coupons_data = new Coupons_Data();
										// A failure here is swallowed, so the entry keeps whatever
										// fields were set before the failure and is still added.
										try {
											coupons_data.setNum(Integer.parseInt(record.getString("num")));
											coupons_data.setState(Integer.parseInt(record.getString("state")));
											coupons_data.setMoney(Integer.parseInt(record.getString("back_money")));
										} catch (Exception e) {
										}
										
										// num 1 maps to isweek 0 and has state 2 turned into 5;
										// num 2 to 4 maps to 1; any other num maps to 2. Values
										// below 1 also fall into the second branch.
										if(coupons_data.getNum() == 1) {
											coupons_data.setIsweek(0);
											if(coupons_data.getState() == 2) {
												coupons_data.setState(5);
											}
										} else if(coupons_data.getNum() <= 4) {
											coupons_data.setIsweek(1);
										} else {
											coupons_data.setIsweek(2);
										}
										
										// Only the entry whose num equals current_num has state 3
										// turned into 6, which makes its row button open the
										// activity dialog.
										if(coupons_data.getNum() == Coupons_Data.getCurrent_num() && coupons_data.getState() == 3) {
											coupons_data.setState(6);
										}
										
										if(coupons_data.getState() == 0) {
											Receive_Coupons += coupons_data.getMoney();
										}
										
										data.add(coupons_data);
									}
									
									// Sorting happens before notifying the adapter so the list is
									// drawn in num order.
									sortData();
									listadapter.notifyDataSetChanged();
					        	} catch (Exception e) {
								}
					        } else if(resultCode == 206){
					        	Log.e("206", "参数错误");
					        } else if(resultCode == 201){
					        	// Codes 201 and 212 clear the user's device type, show a toast and
					        	// close the screen. Code 206 is only logged, and other codes do
					        	// nothing.
					        	MApplication.getCurrentUser().setDevice_type(0);
					        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupons_error_201), Toast.LENGTH_LONG).show();
					        	Log.e("201", "设备没有参加返券活动或者没有记录");
					        	finish();
					        } else if(resultCode == 212){
					        	MApplication.getCurrentUser().setDevice_type(0);
					        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.un_zhonglian_mac), Toast.LENGTH_LONG).show();
					        	Log.e("212", "设备MAC与账户不匹配");
					        	finish();
					        }
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onStart() {
						super.onStart();
					}
				});
	}
	
	/**
	 * The retry listener sends the request again; a later successful response removes it and hides
	 * the notice.
	 */
	public void onErr(){
		lazz_notify.setText(getResources().getString(R.string.network_slow));
		lazz_notify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lazz_notify.setText(getResources().getString(R.string.loading));
				Coupon_Back_Detatl();
			}
		});
	}
	
	/**
	 * Positions passed to getView are adapter positions, so header and footer do not shift the
	 * index into list.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context contex = null;
		private List<Coupons_Data> list = null;

		public ListAdapter(Context contex, List<Coupons_Data> list) {
			this.contex = contex;
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(Set_CouponsAty.this).inflate(R.layout.set_coupons_info_item, null);
			
			ViewHolder holder;
			if (view.getTag() != null) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder();

				holder.coupons_time = (TextView) view.findViewById(R.id.coupons_time);
				holder.coupons_money = (ImageView) view.findViewById(R.id.coupons_money);
				holder.btn_click = (Button) view.findViewById(R.id.btn_click);

				view.setTag(holder);
			}

			// Only the row whose num matches the static current number is coloured blue.
			if (list.get(position).getNum() == Coupons_Data.getCurrent_num()) {
				holder.coupons_time.setTextColor(getResources().getColor(R.color.blue_text));
			}
			
			// Coupons_time is indexed by num minus 1, so num 1 reads index 0; num must be at least
			// 1 and within that array.
			holder.coupons_time.setText(Utils.Coupons_time[list.get(position).getNum()-1]);
			
			String[] ss = { "2130837766", "2130837640", "2130837641", "2130837642", "2130837636", "2130837637" };
			// Image is chosen by num: 1 to 4 and 13 have their own drawables, every other num
			// shares one.
			if (list.get(position).getNum() == 1) {
				holder.coupons_money.setImageResource(R.drawable.trial_week);
			} else if (list.get(position).getNum() == 2) {
				holder.coupons_money.setImageResource(R.drawable.coupons_350);
			} else if (list.get(position).getNum() == 3) {
				holder.coupons_money.setImageResource(R.drawable.coupons_400);
			} else if (list.get(position).getNum() == 4) {
				holder.coupons_money.setImageResource(R.drawable.coupons_450);
			} else if (list.get(position).getNum() == 13) {
				holder.coupons_money.setImageResource(R.drawable.coupons_200);
			} else {
				holder.coupons_money.setImageResource(R.drawable.coupons_150);
			}

			// The button background follows the state after remapping, so 5 and 6 come from the
			// handler's changes rather than from the server.
			if (list.get(position).getState() == 5) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.finish));
			} else if (list.get(position).getState() == 2) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.fail));
			} else if (list.get(position).getState() == 0) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.receive));
			} else if (list.get(position).getState() == 1) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.receive_ok));
			} else if (list.get(position).getState() == 3) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.wait));
			} else if (list.get(position).getState() == 6) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.check));
			} else if (list.get(position).getState() == 4) {
				holder.btn_click.setBackgroundDrawable(getResources().getDrawable(R.drawable.over_time));
			}
			

			// The listener reads the entry's state when clicked rather than when the row is drawn,
			// so it follows changes made before the next redraw.
			holder.btn_click.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(list.get(position).getState() == 0) {
						Intent intent = new Intent();
						Bundle bundle=new Bundle();
					    // The total is sent as a String under the key "receive_coupons".
					    bundle.putSerializable("receive_coupons", String.valueOf(Receive_Coupons));
					    intent.putExtras(bundle);
						intent.setClass(Set_CouponsAty.this, Receive_CouponsAty.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.no);
					} else if(list.get(position).getState() == 6) {
						// type must be set before showPopupWindow, because updatePopuWindowView
						// reads it as the dialog is shown.
						type = 2;
						showPopupWindow(list.get(position));
					} else if(list.get(position).getState() == 5) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupons_toast_tv_finish), Toast.LENGTH_SHORT).show();
					} else if(list.get(position).getState() == 2) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupons_toast_tv_fail), Toast.LENGTH_SHORT).show();
					} else if(list.get(position).getState() == 3) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupons_toast_tv_wait), Toast.LENGTH_SHORT).show();
					} else if(list.get(position).getState() == 1) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupons_toast_tv_receive_ok), Toast.LENGTH_SHORT).show();
					} else if(list.get(position).getState() == 4) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupons_toast_tv_over_time), Toast.LENGTH_SHORT).show();
					}
				}
			});
			return view;
		}

		class ViewHolder {
			TextView coupons_time;
			ImageView coupons_money;
			Button btn_click;
		}

	}
}
