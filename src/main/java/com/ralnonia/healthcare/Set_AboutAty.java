/*
 * Shows whether a newer app version exists and manages downloading and installing its APK through
 * the system DownloadManager. The server Version arrives as an intent extra and is compared with
 * the installed versionCode. The DownloadManager id is saved in preferences under the verson_name
 * string plus that versionCode, so a later visit restores progress. The update button's text acts
 * as the state: the updated label starts a download, the cancel label removes it, and
 * update_success installs it after a signature check. Between onResume and onPause, QueryRunnable
 * polls progress every second, and two receivers react to download completion and notification
 * clicks.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.obj.Version;
import com.ralnonia.healthcare.utils.Utils;

import java.util.Arrays;

public class Set_AboutAty extends Activity {
	/**
	 * Stays null when the extra is missing or not a Version, which makes initView treat the app as
	 * up to date.
	 */
	Version version = null;
	boolean isUpdate = false;
	TextView update_data_text, verson_is_update, version_update_text;
	ProgressBar update_data_progre;
	Button version_update_btn;
	boolean is_downloading = false;
	private final String mPageName = "Set_AboutAty";
	
	

	/*  以下用于下载*/
	
	public  final static int UPDATE_DATA_ING_ = 0;
	public  final static int UPDATE_DATA_CENCEL_ = 1;

	/**
	 * 0 means no known download; it is restored from preferences in onCreate, replaced by
	 * DownFile, and startQuery ignores 0.
	 */
	public  long mDownloadId;
	
	DownloadManager downloadManager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about_info);
		
		 try{
			 version=(Version) getIntent().getSerializableExtra("version");
		 }catch(Exception e){
			 
		 }
		 
		 downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		 
		//判断下载文件是否存在
	    	try {
	    		//版本号
	    		PackageInfo pi=getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
	    		int versioncode = pi.versionCode;
	    		//根据版本号获取相应的下载ID
				mDownloadId=Integer.parseInt(Utils.getStringByKey(getApplicationContext(), getResources().getString(R.string.verson_name)+versioncode));
	
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	initView();
       }


	@Override
	protected void onResume() {
		// receiver 是 BroadcastReceiver 的子类
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Both receivers are registered only while resumed and are unregistered in onPause, so
		// completion broadcasts during a pause are picked up by queryState polling instead.
		registerReceiver(receiver, filter);
		
		IntentFilter  filter2 = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(receiver2, filter2);
		
		startQuery(mDownloadId);
		
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		//不阅读版本信息的时候停止计时任务，但是下载任务继续执行
		stopQuery();
		//取消广播接收者的注册
		unregisterReceiver(receiver);
		//取消广播接收者
		unregisterReceiver(receiver2);

		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	/*
	 * 初始化根据版本显示信息
	 */
	public void initView(){
		// isUpdate becomes true only when the installed versionCode is below the server's
		// versioncode parsed as an int; a parse or lookup failure leaves it false.
		if (version == null) {
			isUpdate = false;
		}
		else{
				PackageInfo pi;
				try {
					pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					int versioncode = pi.versionCode;
					if (versioncode < Integer.parseInt(version.getVersioncode())){
						isUpdate = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
		}
		verson_is_update = (TextView) findViewById(R.id.verson_is_update);
		version_update_text = (TextView) findViewById(R.id.version_update_text);
		update_data_text = (TextView) findViewById(R.id.update_data_text);
		update_data_progre = (ProgressBar) findViewById(R.id.update_data_progre);
		version_update_btn = (Button) findViewById(R.id.version_update_btn);
		
		//如果不是更新的状态
		if(!isUpdate){
			version_update_btn.setEnabled(false);
			verson_is_update.setText(R.string.not_updated);
			
			version_update_text.setVisibility(View.GONE);
		}else{
			//是更新的状态则根据用户上次离开此界面的下载进度显示界面信息
			version_update_text.setText(version.getVersionname());
			
			// Rebuilds the screen from the saved download. With no cursor or no row, it shows the
			// download label. With a known size, it shows progress and the install label at 100%
			// or the cancel label below that. A total of -1 leaves the views and label untouched.
			Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
			if(c==null){
				verson_is_update.setVisibility(View.VISIBLE);
				version_update_text.setVisibility(View.VISIBLE);
				update_data_text.setVisibility(View.GONE);
				update_data_progre.setVisibility(View.GONE);
				version_update_btn.setText(R.string.updated);
			}
			else{
				if (!c.moveToFirst()) {
					c.close();
					verson_is_update.setVisibility(View.VISIBLE);
					version_update_text.setVisibility(View.VISIBLE);
					update_data_text.setVisibility(View.GONE);
					update_data_progre.setVisibility(View.GONE);
					version_update_btn.setText(R.string.updated);
				}
				//只能成功下载完成或者下载没有完成
				else{
					long total_size = c.getLong(c
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					long bytes_so_far = c.getLong(c
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					//可以计算出完成百分比
					if (total_size != -1) {
						// Multiplying before dividing keeps integer precision, e.g. 3,000,000 of
						// 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50.
						int progre = (int) (bytes_so_far * 100 / total_size);
						update_data_progre.setProgress(progre);
						update_data_text.setText(progre+"%");
						if(progre==100){
							verson_is_update.setVisibility(View.GONE);
							version_update_text.setVisibility(View.GONE);
							update_data_text.setVisibility(View.VISIBLE);
							update_data_progre.setVisibility(View.VISIBLE);
							version_update_btn.setText(R.string.update_success);
						}
						else{
							verson_is_update.setVisibility(View.GONE);
							version_update_text.setVisibility(View.GONE);
							update_data_text.setVisibility(View.VISIBLE);
							update_data_progre.setVisibility(View.VISIBLE);
							version_update_btn.setText(R.string.cancel);
						}
					}
					c.close();
				}
			}
			
		}
		
	}
	
	/**
	 * 点击版本更新时的相应操作，
	 * 如果点击下载，则下载文件
	 * 如果点击安装，则安装文件
	 * 如果点击取消，则取消下载并且删除部分下载的文件
	 * @param view
	 */
	public void on_update_version_data(View view){

		// The trimmed button text is compared with string resources to pick the action, so these
		// labels must match what initView, queryState and the receiver set.
		if(version_update_btn.getText().toString().trim().equals(getResources().getString(R.string.updated))){
			is_downloading = true;
			verson_is_update.setVisibility(View.GONE);
			
			version_update_text.setVisibility(View.GONE);
			update_data_text.setVisibility(View.VISIBLE);
			update_data_progre.setVisibility(View.VISIBLE);
			version_update_btn.setText(R.string.cancel);
			
			DownFile(version.getUrl());
			
		}
		else if (version_update_btn.getText().toString().trim().equals(getResources().getString(R.string.update_success))) {
			
            //数据库查询语句
    		DownloadManager.Query query=new DownloadManager.Query();
    		query.setFilterById(mDownloadId);
    		Cursor c=downloadManager.query(query);

    		if (c.moveToFirst()) {
    			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);//获取下载状态位置
    			if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
    				String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));//获取文件名
    				Uri apkUri = Uri.parse(uriString);
    				//打开文件（仅当安装包与当前应用包名及签名一致）
    				if (hasSameSigner(apkUri.getPath())) {
    					Intent i= new Intent(Intent.ACTION_VIEW);
    					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					i.setDataAndType(apkUri, "application/vnd.android.package-archive");
    		            startActivity(i);
    				}
				}
			}
			c.close();
		}
		else{
			// Any other label, in practice cancel, removes the download and its partial file and
			// resets the views. mDownloadId and the saved preference keep the old id.
			is_downloading = false;
			removeDownload(mDownloadId);
			verson_is_update.setVisibility(View.VISIBLE);
			
			version_update_text.setVisibility(View.VISIBLE);
			update_data_text.setVisibility(View.GONE);
			update_data_progre.setVisibility(View.GONE);
			version_update_btn.setText(R.string.updated);
			
		}
	}
	
	
	/**
	 * @param urlPath 下载文件的地址
	 * 调用DownloadManager进行下载，并且用SharedPrefences保存下载ID，以便下次打开此Activity时判断是否有已下载未安装的文件
	 *
	 */
	public void DownFile(String urlPath) {
		// Downloads over Wi-Fi or mobile data but not while roaming, saving as ralnonia.apk in the
		// public Downloads directory.
		DownloadManager.Request request=new DownloadManager.Request(Uri.parse(urlPath));
		//设置下载网路
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE)
		//设置是否允许手机在漫游状态下下载
		.setAllowedOverRoaming(false)
		//设置保存位置
		.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"ralnonia.apk");
		
		//获取下载ID
		mDownloadId=downloadManager.enqueue(request);
		try{
			//根据版本号保存下载文件ID
    		PackageInfo pi=getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
    		int versioncode = pi.versionCode;
    		// Saving and starting the poll share one try, so if the version lookup or the save
    		// throws, polling does not start until the next onResume.
    		Utils.saveStringByKey(getApplicationContext(), getResources().getString(R.string.verson_name)+versioncode, ""+mDownloadId);
    		startQuery(mDownloadId);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 查询更具体的下载信息
	 * @param downID 下载ID
	 */
	private void queryState(long downID) {
		// Runs every second from QueryRunnable. It also switches the label to update_success once
		// the status is successful, which covers completions missed while the receivers were
		// unregistered.
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downID));
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
			} else {
				// A download that finished while the screen was paused (its receiver unregistered)
				// turns the button to install here.
				if (isUpdate && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
					version_update_btn.setText(R.string.update_success);
				}
				long total_size = c.getLong(c
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long bytes_so_far = c.getLong(c
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				if (total_size != -1) {
					// Same integer percentage as in initView; the progress bar takes values from 0
					// to 100.
					int progre = (int) (bytes_so_far * 100 / total_size);
					update_data_progre.setProgress(progre);
					update_data_text.setText(progre+"%");
				}
				c.close();
			}
		}
	}
	


	/** 通过返回STATUS当前状态
	 * @param st STATUS
	 * @return 状态字符串
	 */
	private String statusMessage(int st) {
//		STATUS_SUCCESSFUL :下载成功
//		STATUS_RUNNING :下载中
//		STATUS_PAUSED :服务暂停并且将恢复服务运行，比如网络断开或SDcard不存在或SD卡满
//		STATUS_PENDING : 等待开始下载
//		STATUS_FAILED :由于一些错误下载失败，将不会再继续
		
		switch (st) {
		case DownloadManager.STATUS_PAUSED:
			return "Download paused";
		case DownloadManager.STATUS_PENDING:
			return "Download pending";
		case DownloadManager.STATUS_RUNNING:
			return "Download in progress!";
		case DownloadManager.STATUS_FAILED:
			return "Download failed";
		case DownloadManager.STATUS_SUCCESSFUL:
			return "Download finished";
		default:
			return "Unknown Information";
		}
	}
	/*
	 * 返回按钮触发方法，调用Activity的finish()方法
	 */
	public void on_back_btn(View view){
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	/**
	 * 该方法用于查看具体下载信息
	 */
	public void lookDownload(){
		Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
	}

	
	/**
	 * 删除下载文件
	 * @param downloadId 下载ID
	 * @return 如果删除成功则返回对应数目下载请求
	 */
	private int removeDownload(long downloadId) {
		return downloadManager.remove(downloadId);
	}

	/**
	 * 判断安装包的包名和签名是否与当前应用一致
	 * @param apkPath 安装包路径
	 */
	private boolean hasSameSigner(String apkPath) {
		// Accepts the APK only when it parses, declares this app's package name, has at least one
		// signature, and its signature array equals the installed one element by element. A null
		// path or any exception yields false.
		if (apkPath == null) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	//监听下载完成广播
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	//获取到DownloadManager
        	DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            String action = intent.getAction();
            //判断是否下载完成的广播  
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {  
            	//获取下载的ID
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);  
                DownloadManager.Query query = new DownloadManager.Query();  
                query.setFilterById(downloadId);
                //查询数据库
                Cursor c = dm.query(query);
                //如果存在
                if (c.moveToFirst()) {  
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);  
                    //如果下载成功
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {  
                    	version_update_btn.setText(R.string.update_success);
                    }
                }
                // Closed whether or not a row was found; with no matching row the label is
                // unchanged.
                c.close();
            }
        }
  
    };  

	
	//监听通知          
	
    BroadcastReceiver receiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            String action = intent.getAction(); 
            //点击状态栏的通知时的处理
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {  
            	lookDownload();
            }
        }
    };  

	    
    
    // 每个一段时间更新进度
  	class QueryRunnable implements Runnable {
  		/**
  		 * Set by startQuery before each post; queryState reads it on every run.
  		 */
  		public long DownID;

  		public void run() {
  			queryState(DownID);
  			// Reposts itself with a one-second delay, forming a polling chain that only stopQuery
  			// ends.
  			handler.postDelayed(runnable, step);
  		}
  	}
  	
    /**
     * Used only to schedule QueryRunnable on the main thread; handleMessage adds no behaviour.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	int step = 1000;// milliseconds

	QueryRunnable runnable = new QueryRunnable();
    
    private void startQuery(long downloadId){  
        // An id of 0 means nothing to watch, so no polling starts.
        if (downloadId != 0)  
        {  
            runnable.DownID = downloadId;  
            handler.postDelayed(runnable, step);  
        }  
    }
    /**
     * Removes every pending post of runnable, ending the polling chain; the download itself keeps
     * running in DownloadManager.
     */
    private void stopQuery(){  
        handler.removeCallbacks(runnable);  
    }  
		
}
