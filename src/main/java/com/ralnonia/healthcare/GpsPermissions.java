/*
 * Checks whether the GPS location provider is on. If it is, RequestGpsPermissions calls GpsIsOpen
 * on the listener at once; if not, it shows a dialog whose two buttons report confirm or cancel to
 * the listener and then close the dialog. The listener is optional, and each callback is skipped
 * when it is null. The dialog reads the listener field at click time, so a listener set after the
 * dialog is built still gets the click.
 */
package com.ralnonia.healthcare;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;

//请求gps权限
public class GpsPermissions {
    private Context context;
    private RequestPermissionsDialog requestPermissionsDialog;
    private ResultGpsPermissions resultGpsPermissions;

    public ResultGpsPermissions getResultGpsPermissions() {
        return resultGpsPermissions;
    }

    public void setResultGpsPermissions(ResultGpsPermissions resultGpsPermissions) {
        this.resultGpsPermissions = resultGpsPermissions;
    }
    public GpsPermissions(Context context) {
        this.context = context;
    }

    public void RequestGpsPermissions(){
        if(checkGPSIsOpen()){
            if(resultGpsPermissions != null){
                resultGpsPermissions.GpsIsOpen();
            }
        }else {
            // The dialog is built on the first call that finds GPS off and reused on later calls.
            if(requestPermissionsDialog == null){
                requestPermissionsDialog = new RequestPermissionsDialog(context);
            }
            requestPermissionsDialog.show();
        }
    }

    /**
     * Non-static inner class, so its click handlers read the enclosing instance's current
     * resultGpsPermissions.
     */
    public class RequestPermissionsDialog extends Dialog{
        public RequestPermissionsDialog(Context context) {
            super(context, R.style.dialog);
            View v = LayoutInflater.from(context).inflate(
                    R.layout.gpspermissions_layout, null);
            setContentView(v);
            /**
             * 进入设置页面设置
             */
            v.findViewById(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(resultGpsPermissions != null){
                        resultGpsPermissions.ConfirmOpenPermissions();
                    }
                    RequestPermissionsDialog.this.dismiss();
                }
            });
            /**
             * 取消
             */
            v.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(resultGpsPermissions != null){
                        resultGpsPermissions.CancleOpenPermissions();
                    }
                    RequestPermissionsDialog.this.dismiss();
                }
            });

            // Only outside taps are blocked; the back key can still close the dialog, and then
            // neither callback runs.
            setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
        }
    }

    /*判断gps是否可用*/
    public boolean checkGPSIsOpen() {
        boolean isOpen;
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on does not count as
        // open.
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }
    public interface ResultGpsPermissions{
        /*确定开启权限请求*/
        public void ConfirmOpenPermissions();
        /*取消开启权限请求*/
        public void CancleOpenPermissions();
        /*gps已开启*/
        public void GpsIsOpen();
    }
}
