/*
 * Plain holder for the server's app version record (installer md5, version code and name, download
 * url), each a String filled through setters.
 */
package com.ralnonia.healthcare.obj;

import java.io.Serializable;

/**
 * 服务器上的应用版本信息；Serializable，用于在Activity之间传递
 */
public class Version implements Serializable
{
	private String md5;// 安装包md5
	private String versioncode;// 版本号
	private String versionname;// 版本名称
	private String url;// 下载地址

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * Kept as a String, so comparing versions needs parsing, because string order puts "10" before
	 * "9".
	 */
	public String getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(String versioncode) {
		this.versioncode = versioncode;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
