/*
 * Shows a daily news list that fills backward one day at a time. Each day is read from cached JSON
 * when the device is offline, or fetched from the server when online, and its rows are prepended
 * to the adapter. Loading and the message handler take turns: a finished day posts INIT, and INIT
 * posts REFESH to load the day before timestr until count reaches REFESH_MAX. After that, each
 * pull-to-refresh loads one more earlier day. The static timestr and the count field are the
 * shared state driving this chain, and tapping a news row opens the detail screen with that row's
 * data.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.net.NetworkUtil;
import com.ralnonia.healthcare.utils.BitmapCache;
import com.ralnonia.healthcare.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationAty extends Activity{
	private final String mPageName="InformationAty";
	private final int REFESH=1;
	private final int INIT=2;
	/**
	 * Date (yyyy-MM-dd) of the most recently loaded day. The REFESH handler steps back one day
	 * from it, so every load path sets it before posting INIT. Because it is static it is shared
	 * by all instances, and onCreate resets it to today.
	 */
	private static String timestr="";
	/**
	 * Counts the INIT messages handled, starting at 1. It is compared with REFESH_MAX both to
	 * continue the automatic chain and, in setData, to decide whether to scroll to the last row.
	 */
	private int count=1;
	/**
	 * With count starting at 1, INIT posts REFESH while count is 1 to 4. That loads today plus
	 * four earlier days before the refresh indicator is completed on the fifth INIT.
	 */
	private int REFESH_MAX=5;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Created lazily in setData and then reused, so rows from every loaded day accumulate in one
	 * adapter.
	 */
	InforMationAdapter mationAdapter;
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_information);
		
		// Only a warning; loading still goes ahead and falls back to cached data when offline.
		if(!NetworkUtil.isNetworkAvailable(this)){
			Toast.makeText(InformationAty.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}
		timestr=Utils.getStringDate(new Date(), "yyyy-MM-dd");
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		LinearLayout hearderViewLayout=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.infomation_footview,null);
		// Added as a footer, so it sits below the last list row.
		mPullRefreshListView.getRefreshableView().addFooterView(hearderViewLayout);
		mPullRefreshListView.setOnRefreshListener(new  PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull only updates the "last updated" label and hands off to the handler, which
				// loads the day before timestr.
				handler.obtainMessage(REFESH).sendToTarget();
			}
		});
		
		// Starts the chain with today's date.
		LoadJsonNewsCache(timestr);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking, paired with the calls in onPause.
		MobclickAgent.onPageStart(mPageName);          
	    MobclickAgent.onResume(this);
	}
    @Override
    protected void onPause() {
       super.onPause();
       MobclickAgent.onPageEnd(mPageName); 
       MobclickAgent.onPause(this);
    }
	/**
	 * Loads the day dtimestr. Cached JSON under "news"+dtimestr is only shown offline; when online
	 * the server is queried through getMationInfo, whose success handler rewrites that cache.
	 * Offline with no cache or unparsable cache, the day shows a date header plus a "wait"
	 * placeholder. Every offline branch ends by posting INIT.
	 */
	public void LoadJsonNewsCache(String dtimestr){
	String newJson=Utils.getStringByKey(InformationAty.this,("news"+dtimestr));
	// An empty string skips parsing and goes to the no-cache branch below.
	if(!newJson.equals("")){
		try {
			List<Map<String,String>> list_data = new ArrayList<Map<String,String>>();
			JSONObject newsJson=new JSONObject(newJson);
			JSONObject data=newsJson.getJSONObject("newscontent");
			JSONArray list=data.getJSONArray("list");
			// Each element becomes a row map with info_* keys that getView and the click listener
			// read. A missing field throws and lands in the catch block.
			for(int i=0;i<list.length();i++){
				JSONObject maps=list.getJSONObject(i);
				Map<String,String> map=new HashMap<String, String>();
				map.put("info_id",maps.getString("id"));
				map.put("info_title", maps.getString("title"));
				map.put("info_context", maps.getString("content"));
				map.put("info_img", maps.getString("imageurl"));
				map.put("info_keyword", maps.getString("keywords"));
				map.put("info_summary", maps.getString("summary"));
				list_data.add(map);
			}
			
			// The date header row (info_id "time") is prepended only when there are news rows, so
			// an empty cached list adds no rows at all.
			if(list_data.size()>0){
				Map<String,String> map=new HashMap<String, String>();
				map.put("info_id","time");
				map.put("info_time", dtimestr);
				list_data.add(0, map);
			}
			// Set before branching, so the next REFESH steps back from this day whichever way it
			// loads.
			timestr=dtimestr;
			
			if(!NetworkUtil.isNetworkAvailable(this)){
				setData(list_data);
				handler.obtainMessage(INIT).sendToTarget();
			}else{
				getMationInfo(dtimestr);
			}
		} catch (Exception e) {
			if(!NetworkUtil.isNetworkAvailable(this)){
				List<Map<String,String>> list_data = new ArrayList<Map<String,String>>();
				Map<String,String> map=new HashMap<String, String>();
				map.put("info_id","time");
				map.put("info_time", dtimestr);
				list_data.add(0, map);
				Map<String,String> map1=new HashMap<String, String>();
				map1.put("info_id","wait");
				list_data.add(1, map1);
				setData(list_data);
				timestr=dtimestr;
				handler.obtainMessage(INIT).sendToTarget();
			}else{
				getMationInfo(dtimestr);
			}
		}
	}else{
		
		if(!NetworkUtil.isNetworkAvailable(this)){
			List<Map<String,String>> list_data = new ArrayList<Map<String,String>>();
			Map<String,String> map=new HashMap<String, String>();
			map.put("info_id","time");
			map.put("info_time", dtimestr);
			list_data.add(0, map);
			Map<String,String> map1=new HashMap<String, String>();
			map1.put("info_id","wait");
			list_data.add(1, map1);
			setData(list_data);
			timestr=dtimestr;
			handler.obtainMessage(INIT).sendToTarget();
		}else{
			getMationInfo(dtimestr);
		}
	}
	}
	
	   /**
	    * Returns <cacheDir>/<dir>/ with a trailing slash, creating the directory first if it is
	    * absent.
	    */
	   public static String getAppCache(Context context,String dir) {
	     String savePath = context.getCacheDir().getAbsolutePath() + "/" + dir + "/";
	     File savedir = new File(savePath);

	     if (!savedir.exists()) {
	         savedir.mkdirs();
	     }
	      return savePath;
	 }
	/**
	 * Fetches the news for dtimestr and turns the response into rows for that day. Every failure
	 * overload ends in onErr. Only the JSONObject success overload builds rows; the JSONArray and
	 * String success overloads just call super.
	 */
	public void getMationInfo(final String dtimestr){
		RequestParams params = new RequestParams();
    	params.put("module","hc");
    	params.put("datetime",dtimestr);
		HttpRestClient.get("controller/hc/news.php",params,HttpRestClient.TOKEN,new JsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Status 0 means no HTTP status came back, so a timeout toast is shown before the
				// error rows.
				if(statusCode==0){
					Toast.makeText(InformationAty.this, InformationAty.this.getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
				}
				onErr(dtimestr);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onErr(dtimestr);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onErr(dtimestr);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// resultCode stays 0 when the field is absent or not a number, and 0 falls through
				// to onErr below.
				int resultCode=0;
				try {
					resultCode=response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(statusCode==200){
					List<Map<String,String>> list_data = new ArrayList<Map<String,String>>();
					// Outcomes: resultcode 200 with count > 0 gives news rows; 200 with count 0,
					// or resultcode 261, gives a header plus "wait"; any other code, or an HTTP
					// status other than 200, goes to onErr.
					if(resultCode==200){
						try {
							JSONObject data=response.getJSONObject("newscontent");
							if(data.getInt("count")>0){
								JSONArray list=data.getJSONArray("list");
								for(int i=0;i<list.length();i++){
									JSONObject maps=list.getJSONObject(i);
									Map<String,String> map=new HashMap<String, String>();
									map.put("info_id",maps.getString("id"));
									map.put("info_title", maps.getString("title"));
									map.put("info_context", maps.getString("content"));
									map.put("info_img", maps.getString("imageurl"));
									map.put("info_keyword", maps.getString("keywords"));
									map.put("info_summary", maps.getString("summary"));
									list_data.add(map);
								}
								
								if(list_data.size()>0){
									Map<String,String> map=new HashMap<String, String>();
									map.put("info_id","time");
									map.put("info_time", dtimestr);
									list_data.add(0, map);
								}
								setData(list_data);
								timestr=dtimestr;
								// Only days with news are cached, and LoadJsonNewsCache reads this
								// raw response back when offline.
								Utils.saveStringByKey(InformationAty.this,("news"+dtimestr), response.toString());
							}else{
								Map<String,String> map=new HashMap<String, String>();
								map.put("info_id","time");
								map.put("info_time", dtimestr);
								list_data.add(0, map);
								Map<String,String> map1=new HashMap<String, String>();
								map1.put("info_id","wait");
								list_data.add(1, map1);
								setData(list_data);
								timestr=dtimestr;
							}
							// Posted after both count branches, so the chain carries on to the
							// previous day.
							handler.obtainMessage(INIT).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(resultCode==261){
						Map<String,String> map=new HashMap<String, String>();
						map.put("info_id","time");
						map.put("info_time", dtimestr);
						list_data.add(0, map);
						Map<String,String> map1=new HashMap<String, String>();
						map1.put("info_id","wait");
						list_data.add(1, map1);
						setData(list_data);
						timestr=dtimestr;
						handler.obtainMessage(INIT).sendToTarget();
					}else{
						onErr(dtimestr);
					}
					
				}else{
					onErr(dtimestr);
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
	 * Prepends the new rows and sets the adapter again, so older days appear above newer ones.
	 * While count is at most REFESH_MAX, the list jumps to its last row, which belongs to the
	 * newest day. For example, after today and then yesterday load, the rows are yesterday's
	 * header and news followed by today's header and news, and the selection lands on today's
	 * final row.
	 */
	public void setData(List<Map<String,String>> data_list){
		if(mationAdapter==null){
			mationAdapter = new InforMationAdapter();
		}
		mationAdapter.AddData(data_list);
		mPullRefreshListView.setAdapter(mationAdapter);
		mPullRefreshListView.setSelected(false);
		if(count<=REFESH_MAX){
			mPullRefreshListView.getRefreshableView().setSelection(mationAdapter.getCount()-1);
		}
		// A new listener is installed on every call; neither of its callbacks performs any action.
		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() { 

		    public void onScrollStateChanged(AbsListView view, int scrollState) { 

		    if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) { //如果滚动到最后一行 
		     } 

		    } 
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
		    } 

		    }); 
	}
	/**
	 * Closes the screen with the out_to_right exit animation, the same as onBackPressed.
	 */
	public void on_back_btn(View view){
		this.finish();
		overridePendingTransition(0,R.anim.out_to_right);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(0,R.anim.out_to_right);
	}
	/**
	 * A Handler built with no Looper argument binds to the thread that creates it. Here that is
	 * the main thread constructing the activity, so handleMessage can touch views.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REFESH:
				// REFESH parses timestr, subtracts one calendar day and loads that day. Calendar
				// rolls over month and year, so setting DATE to 0 on the first of a month gives
				// the last day of the previous month.
				SimpleDateFormat dft=new SimpleDateFormat("yyyy-MM-dd");
				Date beginDate=null;
				try {
					beginDate=dft.parse(timestr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar date=Calendar.getInstance();
				date.setTime(beginDate);
				date.set(Calendar.DATE, date.get(Calendar.DATE)-1);
				Date endDate=null;
				try {
					// Formatting and then re-parsing drops the time of day, leaving midnight of
					// the previous day.
					endDate = dft.parse(dft.format(date.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				LoadJsonNewsCache(Utils.getStringDate(endDate, "yyyy-MM-dd"));
				break;
			case INIT:
				// Trace: INIT handled with count 1, 2, 3 and 4 posts REFESH each time. The fifth
				// INIT (count 5) only completes the refresh. Later pulls arrive with count at 6 or
				// more and also just complete.
				if(count<REFESH_MAX){
					handler.obtainMessage(REFESH).sendToTarget();
				}else{
					mPullRefreshListView.onRefreshComplete();
				}
				count++;
				break;
			}
		}
	};
	/**
	 * Handles any failed or unusable response. It stops the pull indicator (exceptions ignored),
	 * shows the day as a header plus a "wait" placeholder, updates timestr and posts INIT, so the
	 * chain still moves on to the previous day.
	 */
	public void onErr(String dtimestr){
		try {
			mPullRefreshListView.onRefreshComplete();
		} catch (Exception e) {
		} 
		{
			List<Map<String,String>> list_data = new ArrayList<Map<String,String>>();
			Map<String,String> map=new HashMap<String, String>();
			map.put("info_id","time");
			map.put("info_time", dtimestr);
			list_data.add(0, map);
			Map<String,String> map1=new HashMap<String, String>();
			map1.put("info_id","wait");
			list_data.add(1, map1);
			setData(list_data);
			timestr=dtimestr;
			handler.obtainMessage(INIT).sendToTarget();
		}
		
	}

	/***************************************************************************************
	 * 
	 * 
	 * 资讯列表适配器
	 * 
	 *  
	 **************************************************************************************/
	class InforMationAdapter extends BaseAdapter{
		/**
		 * Shared singleton keyed by image URL; the detail screen reads the same cache.
		 */
		BitmapCache bitmapCache=null;
	    /**
	     * Rows in display order, with the oldest loaded day first.
	     */
	    public List<Map<String,String>> data_list=null;
	    LayoutInflater mInflater=null;   
	    public InforMationAdapter(){
	    	data_list=new ArrayList<Map<String,String>>();
	    	mInflater = LayoutInflater.from(InformationAty.this); 
	    	bitmapCache=BitmapCache.getInstance();
	    }
	    /**
	     * Builds a new list with the new rows first and the existing rows after them. Each load is
	     * one day earlier than the one before, so prepending keeps the dates ascending from top to
	     * bottom.
	     */
	    public void AddData(List<Map<String,String>> new_data_list){
	    	List<Map<String,String>> maps=new ArrayList<Map<String,String>>();
	    	maps.addAll(new_data_list);
	    	maps.addAll(data_list);
	    	data_list=maps;
	    }
		@Override
		public int getCount() {
			return data_list.size();
		}

		@Override
		public Object getItem(int position) {
			return data_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			Log.i("getView", position+"getView");
			View view=null;
			Horder horder=null;
			// The row kind is chosen by info_id: "time" gives a date header, "wait" gives the
			// no-news placeholder, and any other value gives a news item.
			if(data_list.get(position).get("info_id").equals("time")){
				 view=mInflater.inflate(R.layout.informationtime_item, null);
				TextView timetext=(TextView) view.findViewById(R.id.timetest);
				timetext.setText(data_list.get(position).get("info_time"));
			}else if(data_list.get(position).get("info_id").equals("wait")){
				view=mInflater.inflate(R.layout.fragment_not_news_item, null);
				TextView content=(TextView) view.findViewById(R.id.information_info);
				content.setText(getResources().getString(R.string.today_no_information));
			}else{
				view=mInflater.inflate(R.layout.fragment_information_list_item, null);
				// A freshly inflated view carries no tag, so this path creates a new Horder.
				if(view.getTag()!=null){
					horder=(Horder) view.getTag();
				}else{
					horder=new Horder();
				}
					horder.information_view=(RelativeLayout) view.findViewById(R.id.information_view);
					// The row map is stored as the tag so the click listener can read it back
					// without a position.
					horder.information_view.setTag(data_list.get(position));
					horder.information_view.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onClick(View v) {
							Map<String,String> data_map=(Map<String, String>) v.getTag();
							Intent intent=new Intent();
							// These extra keys match the ones InformationShowAty.initView reads.
							intent.putExtra("title_txt",data_map.get("info_title"));
							intent.putExtra("context_txt",data_map.get("info_context"));
							intent.putExtra("info_img",data_map.get("info_img"));
							intent.setClass(InformationAty.this, InformationShowAty.class);
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right,R.anim.no);
						}
					});
					horder.information_info=(TextView) view.findViewById(R.id.information_info);
					horder.information_info.setText(data_list.get(position).get("info_title"));
					horder.information_info_tiao_img=(ImageView) view.findViewById(R.id.information_info_tiao_img);
					
					// Image lookup order: the memory cache by URL, then a file in the app cache
					// directory, then an async download. The file is named after the last path
					// segment, so "img/a/b.jpg" maps to <cacheDir>/b.jpg. With no "/", lastIndexOf
					// returns -1, and -1 + 1 = 0, so the whole string becomes the name.
					Bitmap bitmap=bitmapCache.getBitmap(data_list.get(position).get("info_img"));
					if(bitmap==null){
						String dataPath=data_list.get(position).get("info_img");
						int last_in=dataPath.lastIndexOf("/")+1;
						dataPath=dataPath.substring(last_in, dataPath.length());
						try {
							bitmap=BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath);
						}catch (Exception e){}
						if(bitmap==null){
							// The task keeps this row's ImageView and sets the bitmap on the main
							// thread once the download finishes.
							ImageLoadTask imageLoadTask=new ImageLoadTask(InformationAty.this, horder.information_info_tiao_img);
							imageLoadTask.execute(data_list.get(position).get("info_img"));
						}else{
							horder.information_info_tiao_img.setImageBitmap(bitmap);
						}
					}else{
						horder.information_info_tiao_img.setImageBitmap(bitmap);
					}
					view.setTag(horder);
			}
			return view;
		}
		class Horder{
			RelativeLayout information_view;
			ImageView information_info_tiao_img;
			TextView information_info;
		}
		class HorderTime{
			TextView info_time;
		
		}
		/**
		 * Downloads the image off the main thread and decodes it with inSampleSize 2, which is a
		 * quarter of the pixels. It then stores the bitmap in the memory cache and as a file, so
		 * later getView calls find it without downloading again.
		 */
		class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
			
			Context context=null;
			ImageView imageView=null;
			ImageLoadTask(Context context,ImageView imageView){
				this.context=context;
				this.imageView=imageView;
			}
			@Override
			protected Bitmap doInBackground(String... params) {
				// If the download throws, data stays null; decoding then fails inside the catch
				// below and the task returns null.
				byte[] data=null;
				try {
					data = Utils.getImage(params[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap bitmap=null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 2; // 宽和高缩小为原来的一半 
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
					bitmapCache.putSoftReference(bitmap, params[0]);
					String dataPath=params[0];
					int last_in=dataPath.lastIndexOf("/")+1;
					dataPath=dataPath.substring(last_in, dataPath.length());
					Utils.saveBitmap(bitmap,getCacheDir().getAbsolutePath() + "/",dataPath); //先把图片文件保存下，以便下次之用 
					}catch(Exception e){}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result leaves the ImageView showing whatever it had before.
				if(result!=null){
					try{
						imageView.setImageBitmap(result);
					}catch (Exception e){
					}
				}
			}
		}
	}
}
