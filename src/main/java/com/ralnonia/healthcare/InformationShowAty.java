/*
 * Shows one news item on a detail screen, read from the launching intent's extras: the title
 * (shown in two views), the HTML content rendered as styled text, and an image. The image is found
 * with the same fallback as the list screen: memory cache, then a cache-directory file, then a
 * download. A downloaded image is decoded at full size, put in the shared BitmapCache and written
 * to the cache directory for later use.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.utils.BitmapCache;
import com.ralnonia.healthcare.utils.Utils;

import java.io.IOException;

public class InformationShowAty extends Activity {
	private final String mPageName="InformationShowAty";
	TextView information_title_txt;
	TextView information_h1_txt;
	TextView information_info_context;
	ImageView info_img=null;
	/**
	 * The same singleton the list screen fills, so an image it already loaded for this URL is
	 * reused here.
	 */
	BitmapCache bitmapCache=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_information_show);
		bitmapCache=BitmapCache.getInstance();
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);         
	    MobclickAgent.onResume(this);
	}
    @Override
    protected void onPause() {
       super.onPause();
       MobclickAgent.onPageEnd(mPageName); 
       MobclickAgent.onPause(this);
    }
	public void initView(){
		Intent intent=getIntent();
		information_title_txt=(TextView) findViewById(R.id.information_title_txt);
		information_h1_txt=(TextView) findViewById(R.id.information_h1_txt);
		information_title_txt.setText(intent.getStringExtra("title_txt"));
		information_h1_txt.setText(intent.getStringExtra("title_txt"));
		information_info_context=(TextView) findViewById(R.id.information_info_context);
		// Html.fromHtml turns the content's HTML tags into text spans; the string comes from the
		// list row's info_context.
		Spanned spanned=Html.fromHtml(intent.getStringExtra("context_txt"));

		information_info_context.setText(spanned);
		info_img=(ImageView) findViewById(R.id.info_img);
		
		Bitmap bitmap=bitmapCache.getBitmap(intent.getStringExtra("info_img"));
		if(bitmap==null){
			String dataPath=intent.getStringExtra("info_img");
			// The same last-path-segment naming as the list screen, so image files saved there are
			// found here.
			int last_in=dataPath.lastIndexOf("/")+1;
			dataPath=dataPath.substring(last_in, dataPath.length());
			try {
				bitmap=BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath);
			}catch (Exception e){}
			if(bitmap==null){
				ImageLoadTask imageLoadTask=new ImageLoadTask(InformationShowAty.this, info_img);
				imageLoadTask.execute(intent.getStringExtra("info_img"));
			}else{
				info_img.setImageBitmap(bitmap);
			}
		}else{
			info_img.setImageBitmap(bitmap);
		}
	}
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
	 * Unlike the list screen's task, this one sets no sample size, so the image is decoded at full
	 * resolution. Any exception yields null, and the image is then left unset.
	 */
	class ImageLoadTask extends AsyncTask<String, Integer, Bitmap>{
		
		Context context=null;
		ImageView imageView=null;
		ImageLoadTask(Context context,ImageView imageView){
			this.context=context;
			this.imageView=imageView;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			byte[] data=null;
			try {
				data = Utils.getImage(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap=null;
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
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
			if(result!=null){
				try{
					imageView.setImageBitmap(result);
				}catch (Exception e){
					
				}
			}
		}
	}
}
