/*
 * On every broadcast it receives, reads the current Wi-Fi and mobile network states and prints a
 * console line for each one that is connected. It prints a disconnect line when neither is
 * connected. It only logs and keeps no state.
 */
package com.ralnonia.healthcare.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
       
    	ConnectivityManager connectivityManager = 
    			(ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        
        boolean connect = false;
        NetworkInfo.State s = connectivityManager.
                getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if(NetworkInfo.State.CONNECTED == s ){
            System.out.println("xxxxxxxxxxxxxxxxxxx wifi");
            connect = true;
        }
        
       

        NetworkInfo mobile =  connectivityManager.
                getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//无移动网络的设备为null
        // Devices without a mobile radio return null here; a null state never equals CONNECTED, so
        // it counts as not connected.
        s = mobile == null ? null : mobile.getState();
        if(NetworkInfo.State.CONNECTED == s ){
            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxx GPRS");
            connect = true;
        }
        
       
        // Reached only when both checks failed.
        if(!connect){
            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxx   断开");
        }
    }
    
    
}
