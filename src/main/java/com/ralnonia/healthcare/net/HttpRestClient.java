/*
 * Sends the app's HTTP requests through two shared AsyncHttpClient instances. One talks to the
 * health server: relative endpoint paths are joined to BASE_URL, and a "Token" Authorization
 * header can be added. The other posts to the Wi-Fi module's configuration pages with Basic
 * credentials and a Referer header. Headers added to either client stay on it for every later
 * request, as the library's addHeader does. An HTTPS test call builds a socket factory that trusts
 * one certificate from the app's assets, and uses the default factory when that fails.
 */
package com.ralnonia.healthcare.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;

import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpRestClient {
	/**
	 * Read once when the class is initialised; every server URL below is built from it then, so
	 * the property must be set before the class first loads.
	 */
	public static final String 	BASE_IP = System.getProperty("healthcare.server", "203.0.113.10");
	/**
	 * Integer.getInteger falls back to the default when the property is absent or not a valid
	 * integer.
	 */
	public static final int SOCKET_PORT = Integer.getInteger("healthcare.socket.port", 8899);//实时数据socket端口
	/**
	 * Relative paths, turned into full URLs by getAbsoluteUrl; paths that already carry an
	 * "action" query select an operation within the same script.
	 */
	public static final String URL_LOGIN = "controller/hc/login.php";
	public static final String URL_AUTH = "controller/hc/auth.php";////保持session
	public static final String URL_RANDCODE = "controller/hc/randcode.php?action=register";////注册随机码
	public static final String URL_RANDCODE_RESET = "controller/hc/randcode.php?action=reset";////重置随机码
	public static final String URL_REGISTER = "controller/hc/register.php";
	public static final String URL_MODIFY = "controller/hc/modify.php";
	public static final String URL_ADDDEVICE = "controller/hc/adddevice.php";//记录智能终端信息
	public static final String URL_DELADDDEVICE = "controller/hc/deldevice.php";//删除
	public static final String URL_HISTORY = "controller/hc/history.php";//查询健康信息
	public static final String URL_REPORT = "controller/hc/report.php";//上传健康报告
	public static final String URL_NEWS_HC = "controller/hc/news.php";//获取新闻列表
	public static final String URL_CHECKCODE_REGISTER = "controller/hc/checkcode.php?action=register";//验证码
	public static final String URL_CHECKCODE_RESET = "controller/hc/checkcode.php?action=reset";//验证码重置
	public static final String URL_CHANGEPWD = "controller/hc/changepassword.php";//修改密码
	public static final String URL_AVATAR = "controller/hc/avatar.php";//修改头像
	public static final String URL_FAMILY_ALL = "controller/hc/family.php?action=all";//家庭成员所有信息
	public static final String URL_FAMILY_ADD = "controller/hc/family.php?action=add";//添加家庭成员
	public static final String URL_FAMILY_DEL = "controller/hc/family.php?action=del";//删除家庭成员
	public static final String URL_FAMILY_MODIFY = "controller/hc/family.php?action=modify";//修改家庭成员信息
	public static final String URL_FAMILY_ACCEPT = "controller/hc/family.php?action=accept";//确认成员请求
	public static final String URL_FAMILY_REJECT = "controller/hc/family.php?action=reject";//拒绝成员请求
	public static final String URL_FEEDBACK = "controller/hc/feedback.php";//意见反馈
	public static final String URL_PASSWORDCHECK = "controller/hc/mobilecheck.php";//验证密码
	public static final String URL_COUPON_BACK_ACCOUNT = "controller/hc/coupon_back_account.php";//接收积分优惠券后台账户
	public static final String URL_COUPON_BACK_DETAIL = "controller/hc/coupon_back_detail.php";//接收支付详情
	public static final String URL_VERSION = "controller/hc/version.php";//version
	/**
	 * Absolute URLs; they are not passed through getAbsoluteUrl.
	 */
	public static final String TEST_URL = "http://203.0.113.20/";
	public static final String URL_HTTPS_TEST = "https://203.0.113.20/index.php";
	/**
	 * Has no trailing slash, unlike BASE_URL, so any path appended to it must start with one.
	 */
	public static final String BASE_HISTORYFILE_URL = "http://" + BASE_IP;

	/**
	 * Mutable; get and post take a parameter of the same name that shadows this field, so those
	 * methods do not read it.
	 */
	public static String TOKEN = "";
	//============================WIFI===========================================
	public static final String DEVICE_IP = System.getProperty("healthcare.device", "10.10.100.254");
	/**
	 * Full module page URLs, passed as-is to post_Wifi.
	 */
	public static final String BASE_WIFI_URL = "http://" + DEVICE_IP + "/do_cmd_cn.html";//选择配置跳网页的返回指令
	public static final String WIFI_STA_URL = "http://" + DEVICE_IP + "/select_cn.html";//选择配置网关的WIFI
	public static final String WIFI_WIRELESS_URL = "http://" + DEVICE_IP + "/wireless_cn.html";//修改当前联接信息
	public static final String WIFI_ACCOUNT_URL = "http://" + DEVICE_IP + "/account_cn.html";
	public static final String WIFI_RESTART_URL = "http://" + DEVICE_IP + "/restart_cn.html";//软件重启
	/**
	 * Shared by all server calls, so the headers and SSL factory set on it affect every later
	 * request from any caller.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Kept separate so the module's Basic credentials and Referer are never sent on server
	 * requests.
	 */
	private static AsyncHttpClient wifiClient = new AsyncHttpClient();//WiFi模块的登录只随发往模块的请求
	public static final String BASE_URL = "http://" + BASE_IP+"/";
	
		
		/**
		 * With an empty TOKEN the header is sent as "Token " with nothing after it.
		 */
		public static void get(String url, RequestParams params, String TOKEN, AsyncHttpResponseHandler responseHandler) {
			client.addHeader("Authorization", "Token " + TOKEN);
			client.get(getAbsoluteUrl(url), params, responseHandler);
		}

		public static void post(String url, RequestParams params, String TOKEN,
				AsyncHttpResponseHandler responseHandler) {
			client.addHeader("Authorization", "Token " + TOKEN);
			client.post(getAbsoluteUrl(url), params, responseHandler);
		}
		
		/**
		 * Adds no header itself, but any Authorization header set by an earlier call remains on
		 * the shared client and is sent.
		 */
		public static void post(String url, RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			client.post(getAbsoluteUrl(url), params, responseHandler);
		}

		/**
		 * The url is used unchanged, so callers pass a full URL here.
		 */
		public static void delete(String url,AsyncHttpResponseHandler responseHandler) {
			client.delete(url, responseHandler);
		}
		
		public static void post_Wifi(String url,String referer,RequestParams params,String userName_password,
				AsyncHttpResponseHandler responseHandler) {
			// Basic auth expects "user:password"; NO_WRAP stops the encoder adding a line break,
			// which would corrupt the header value.
			String enToStr = Base64.encodeToString(userName_password.getBytes(), Base64.NO_WRAP);
			wifiClient.addHeader("Authorization", "Basic " +enToStr);
			wifiClient.addHeader("Referer", referer);
			wifiClient.post(url, params, responseHandler);
		}

		private static String getAbsoluteWiFiUrl(String relativeUrl) {
			// Plain concatenation onto the do_cmd page URL, with no separator added.
			return BASE_WIFI_URL + relativeUrl;
		}
		
		private static String getAbsoluteUrl(String relativeUrl) {
			return BASE_URL + relativeUrl;
		}
		
		public static void get_Https_Test(String url, Context context,AsyncHttpResponseHandler responseHandler) {
			// A null factory means the pinned certificate could not be loaded, so the default
			// factory is used instead.
			SSLSocketFactory socketFactory = getTrustSSLSocketFactory(context);
			if (socketFactory == null) {
				socketFactory = SSLSocketFactory.getSocketFactory();
			}
			// Set on the shared client, so it also applies to later HTTPS requests made by get and
			// post.
			client.setSSLSocketFactory(socketFactory);
			client.get(url, responseHandler);
		}

		/**
		 * 获取SSLSocketFactory
		 */
		
		private static SSLSocketFactory getTrustSSLSocketFactory(
				Context context) {
			// Each step below catches its own exceptions, prints them and carries on; a failure in
			// the last step makes the method return null.
			InputStream ins = null;
			try {
				ins = context.getAssets().open("app_pay.cer");

			} catch (IOException e) {
				e.printStackTrace();
			}

			// 获得证书工厂
			CertificateFactory cerFactory = null;
			try {
				cerFactory = CertificateFactory.getInstance("X.509");
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			Certificate cer = null;
			try {
				cer = cerFactory.generateCertificate(ins);
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			// 创建一个证书库，并将证书导入证书库
			KeyStore keyStore = null;
			try {
				// A PKCS12 store from the Bouncy Castle ("BC") provider, used here only as an
				// in-memory trust store.
				keyStore = KeyStore.getInstance("PKCS12", "BC");
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}

			try {
				// Loading with null creates an empty store; a key store must be loaded before
				// entries can be set.
				keyStore.load(null, null);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Stored as a trusted certificate entry under the alias "trust".
				keyStore.setCertificateEntry("trust", cer);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			SSLSocketFactory socketFactory = null;
			try {
				// The KeyStore passed to this constructor is used as the trust store, so servers
				// are accepted only if their chain leads to the stored certificate.
				socketFactory = new SSLSocketFactory(keyStore);
			} catch (KeyManagementException e) {
				// The exception message serves as both the log tag and the log text.
				Log.e(""+ e.getMessage(), e.getMessage());
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				Log.e("" + e.getMessage(), e.getMessage());
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				Log.e("" + e.getMessage(), e.getMessage());
				e.printStackTrace();
			} catch (KeyStoreException e) {
				Log.e("" + e.getMessage(), e.getMessage());
				e.printStackTrace();
			}

			return socketFactory;
		}

}
