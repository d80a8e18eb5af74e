/*
 * Static helpers shared by the screens: MD5 hashing; SharedPreferences storage for the
 * "healthcare" file, the saved user and per-day history maps as Gson JSON; blocking HTTP
 * downloads; date formatting and arithmetic in the default time zone; dip-to-pixel conversion; and
 * regex input checks. No method keeps state between calls, and each builds its own
 * SimpleDateFormat, Calendar or Gson.
 */
package com.ralnonia.healthcare.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.fragment.StatisticsFragmentXinlvDay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * 返券周期名称，下标为周期num-1：第1期为免费试用周，第2-4期按周，之后按月
	 */
	public static String[] Coupons_time = { "第1周(免费试用)", "第2周", "第3周", "第4周", "第2个月", "第3个月", "第4个月",
			"第5个月", "第6个月", "第7个月", "第8个月", "第9个月", "第10个月" };

	/**
	 * File behind getStringByKey and saveStringByKey; the user record and the history maps use
	 * other files.
	 */
	private static final String PREFS_NAME = "healthcare";

	// ============================账号、网络、存储===========================================

	/**
	 * 字符串的MD5，32位小写十六进制
	 */
	public static String stringMD5(String input) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// Hashes UTF-8 bytes, so the digest does not depend on the device's default charset.
			byte[] digest = messageDigest.digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// & 0xff drops the sign and %02x pads, so byte 0x0A prints "0a" and 16 bytes
				// always give 32 characters.
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 保存当前登录用户（明文密码），StartAty启动时读回
	 */
	public static void saveUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// Stores the current user as JSON under "user" in "user_info"; commit writes to disk
		// before returning.
		sp.edit().putString("user", new Gson().toJson(MApplication.getCurrentUser())).commit();
	}

	/**
	 * HTTP GET，返回响应内容
	 */
	public static byte[] getImage(String path) throws IOException {
		// Fetches the body of any URL, not only images; it is a blocking call, which Android
		// rejects on the main thread.
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		// A status of 400 or above makes getInputStream throw, so error bodies are never returned
		// as data.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	/**
	 * 把图片以JPEG保存到dir+fileName，dir以"/"结尾
	 */
	public static void saveBitmap(Bitmap bitmap, String dir, String fileName) throws IOException {
		// Plain concatenation: dir "photos" with "x.jpg" would write "photosx.jpg".
		FileOutputStream out = new FileOutputStream(new File(dir + fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * 下载文件到localPath，上级目录不存在时先创建
	 */
	public static File downFile(String url, String localPath) throws IOException {
		File file = new File(localPath);
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// Downloads before opening the file, so a failed request leaves any existing file
		// untouched; success overwrites it with the whole body held in memory.
		byte[] data = getImage(url);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * 没有保存过时返回""
	 */
	public static String getStringByKey(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void saveStringByKey(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 读一天按分钟统计的历史数据缓存，key为账号+日期，dataType为"xinlv"或"huxi"；没有缓存时返回null
	 */
	public static Map<Long, StatisticsFragmentXinlvDay.HistoryData> getHistoryDatatoData(Context context, String key,
			String dataType) {
		SharedPreferences sp = context.getSharedPreferences("history_" + dataType, Context.MODE_PRIVATE);
		// Gson turns an empty stored string into null, which is how a missing key yields null;
		// JSON keys come back as Long.
		return new Gson().fromJson(sp.getString(key, ""),
				new TypeToken<Map<Long, StatisticsFragmentXinlvDay.HistoryData>>() {
				}.getType());
	}

	public static void saveHistoryDatabyData(Context context, Map<Long, StatisticsFragmentXinlvDay.HistoryData> data,
			String key, String dataType) {
		SharedPreferences sp = context.getSharedPreferences("history_" + dataType, Context.MODE_PRIVATE);
		sp.edit().putString(key, new Gson().toJson(data)).commit();
	}

	// ============================日期===========================================

	/**
	 * 当天0点
	 */
	public static Date getDateyyMMdd(Date date) {
		// Formats to day text and parses it back in the default time zone, so 13:45:20.500 on a
		// day becomes 00:00:00.000 of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdf.parse(sdf.format(date));
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getyyMMdd(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static Date getNowDay() {
		return new Date();
	}

	public static boolean isSameDay(Date date1, Date date2) {
		// Compares year and day of year in the default time zone, so 23:59 and 00:01 of the next
		// day differ.
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static Date getNextDay(Date date) {
		return getDay(date, 1);
	}

	/**
	 * first之后第i天
	 */
	public static Date getDay(Date first, int i) {
		Calendar c = Calendar.getInstance();
		c.setTime(first);
		// Calendar rolls over into the next month or year and accepts a negative i; the time of
		// day is kept.
		c.add(Calendar.DAY_OF_MONTH, i);
		return c.getTime();
	}

	/**
	 * 解析服务器时间"yyyy-MM-dd HH:mm:ss"，只有日期时按"yyyy-MM-dd"解析，都不是时返回null
	 */
	public static Date getDate2String(String time) {
		try {
			// The full pattern goes first: parse ignores trailing text, so trying "yyyy-MM-dd"
			// first would accept a full timestamp and drop its time.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(time);
			} catch (ParseException e1) {
				return null;
			}
		}
	}

	public static String getStringDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 日期标题，如"2015年06月01日"
	 */
	public static String getStringDay(Date date) {
		return new SimpleDateFormat("yyyy年MM月dd日").format(date);
	}

	/**
	 * 周标题用的短日期，如"06月01日"
	 */
	public static String getStringTime(Date date) {
		return new SimpleDateFormat("MM月dd日").format(date);
	}

	public static String getHHmm(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	public static String getDateyyMMddHHmmss(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * 两个时间相差的分钟数
	 */
	public static float TimeSuTime(Date begin, Date end) {
		// Fractional: 90 seconds apart gives 1.5, and end before begin gives a negative value.
		return (end.getTime() - begin.getTime()) / 60000f;
	}

	/**
	 * 两个时间相差的毫秒数
	 */
	public static long TimesSuTimes(Date begin, Date end) {
		return end.getTime() - begin.getTime();
	}

	// ============================界面、校验===========================================

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 1 dp at density 1.5 is 1.5, plus 0.5 gives 2 px
		// instead of 1.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 中国大陆手机号：1开头，第二位3-9，共11位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches needs the whole string to fit, so a "+86" prefix, spaces or dashes fail.
		return mobiles.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * MAC地址：12位十六进制字符
	 */
	public static boolean checkNum(String mac) {
		// Bare digits only: "AA:BB:CC:DD:EE:FF" with colons fails, "AABBCCDDEEFF" passes.
		return mac.matches("^[0-9A-Fa-f]{12}$");
	}

	/**
	 * 是否含有中文
	 */
	public static boolean isCN(String str) {
		// find searches anywhere, so one character in U+4E00 to U+9FA5 is enough; fullwidth
		// punctuation such as "，" does not count.
		return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find();
	}

	/**
	 * 旺旺号中含有不允许的字符时返回true（只允许中文、字母、数字、"_"和"-"）
	 */
	public static boolean isAliww(String aliww) {
		// True means rejected; an empty string also returns true, since + needs at least one
		// character.
		return !aliww.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_\\-]+$");
	}
}
