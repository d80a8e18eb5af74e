package com.ralnonia.healthcare.obj;

import java.io.Serializable;

/**
 * One WiFi scan entry; Serializable, so every field must stay serializable.
 */
public class Canresult implements Serializable 
{
	public String BSSID; //mac地址
	public String Capabilities;//设备相关能力
    public int Frequency; //频率
    public int Level;//信号强度
    public String SSID;//WiFi Name
}
