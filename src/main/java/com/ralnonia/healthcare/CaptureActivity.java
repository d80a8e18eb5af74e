/*
 * Opens the camera on resume and releases it on pause, so the camera is held only while the screen
 * is visible. The preview needs both the camera and the SurfaceView's surface, and these can
 * become ready in either order. Whichever of onResume and surfaceCreated runs second calls
 * startPreview, and hasSurface records whether the surface exists. Each preview frame goes to a
 * ZXing QR reader, and the first frame that decodes ends the activity with RESULT_OK and the
 * decoded text under "code".
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/*
 * 扫一扫：摄像头预览帧中识别设备二维码，返回RESULT_OK和"code"（设备mac）
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final String mPageName = "CaptureActivity";
	/**
	 * Holder of the preview SurfaceView; onCreate registers this activity as its callback, so
	 * surface events reach surfaceCreated and surfaceDestroyed.
	 */
	SurfaceHolder holder = null;
	boolean hasSurface = false;
	Camera camera = null;
	/**
	 * One reader is reused for every frame; the finally block in onPreviewFrame resets it after
	 * each attempt.
	 */
	QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// Camera.open throws a RuntimeException when it cannot connect to the camera; the
		// exception is swallowed so the null check below handles that case and a missing back
		// camera the same way.
		try {
			camera = Camera.open();// 没有后置摄像头时为null
		} catch (RuntimeException e) {
		}
		if (camera == null) {
			Toast.makeText(this, getResources().getString(R.string.camera_error), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when the camera lists it, so setParameters is never given a
		// mode the device lacks.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// Turns only the on-screen preview for portrait use; the byte array passed to
		// onPreviewFrame keeps the sensor's orientation, and ZXing reads it as is.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		if (camera != null) {
			// The callback is removed before stopPreview and release, so no frame is delivered for
			// a camera that has been released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	// 每一帧（NV21）取亮度识别二维码，识别到即返回
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Takes the whole frame, from offset 0,0 at full width and height, as the luminance plane.
		// In NV21 the first width*height bytes are the Y values, so a 640x480 preview reads 307200
		// bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Stops further frames at once, so a later frame that also decodes cannot call
			// setResult and finish a second time.
			camera.setPreviewCallback(null);
			Intent intent = new Intent();
			intent.putExtra("code", code);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(0, R.anim.out_to_right);
		} catch (ReaderException e) {
			// 本帧没有二维码
		} finally {
			// Runs whether the decode succeeded or threw, so state from one frame never carries
			// into the next.
			reader.reset();
		}
	}

	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.out_to_right);
	}
}
