/*
 * A serializable user profile holding heart-rate and breathing-rate limits, account and contact
 * details, body data and the paired device. Most String setters turn the literal text "null" into
 * an empty string, so a value read back is "" rather than that word. Because those setters call
 * equals on the argument, they need a non-null argument and throw NullPointerException otherwise.
 * The int fields stay 0 until set.
 */
package com.ralnonia.healthcare.obj;

import java.io.Serializable;

public class User implements Serializable
{
	/**
	 * The rr and hr limits are raw ints with no check that min is at most max; an unset limit
	 * reads as 0.
	 */
	private int rr_min;
	private int rr_max;
	private int hr_min;
	private int hr_max;
	private String is_notify;// 是否需要报警
	private String cid;// 个推cid
	private String avatar;// 个人头像
	private String account;// 个人账号
	private String uid;// 用户id
	private String nickname;// 用户昵称
	private String password;// 密码
	private String truename;// 真实姓名
	private int age;// 年龄
	private String sex; //性别
	private int height; //身高
	private int weight; //体重
	private String birdthday;//生日
	private String customer_type; //用户类型
	private String mobile;//移动电话
	private String tel;//办公电话
	private String email;//邮箱
	private String address;//地址
	/**
	 * The explicit 0 matches Java's default for int, so a User that never gets setDevice_type
	 * still reports type 0.
	 */
	private int device_type = 0;//设备类型
	
	private String mac;//胸带 mac地址
   
	public int getHr_min() {
		return hr_min;
	}

	public void setHr_min(int hr_min) {
		this.hr_min = hr_min;
	}

	public int getHr_max() {
		return hr_max;
	}

	public void setHr_max(int hr_max) {
		this.hr_max = hr_max;
	}

	public int getRr_min() {
		return rr_min;
	}

	public void setRr_min(int rr_min) {
		this.rr_min = rr_min;
	}

	public int getRr_max() {
		return rr_max;
	}

	public void setRr_max(int rr_max) {
		this.rr_max = rr_max;
	}

	public String getIs_notify() {
		return is_notify;
	}

	public void setIs_notify(String is_notify) {
		// Example: setIs_notify("null") stores "", setIs_notify("1") stores "1", and
		// setIs_notify(null) throws NullPointerException before anything is stored.
		this.is_notify = is_notify.equals("null")?"":is_notify;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid.equals("null")?"":cid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar.equals("null")?"":avatar;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account.equals("null")?"":account;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid.equals("null")?"":uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname.equals("null")?"":nickname;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Same "null"-to-empty mapping as the other text fields; the value is otherwise kept exactly
	 * as passed and travels with the object when it is serialized.
	 */
	public void setPassword(String password) {
		this.password = password.equals("null")?"":password;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename.equals("null")?"":truename;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		// Unlike the other String setters, sex is stored as given, so the text "null" stays "null"
		// and a null argument is accepted.
		this.sex = sex;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public String getBirdthday() {
		return birdthday;
	}

	public void setBirdthday(String birdthday) {
		// The field keeps this spelling, birdthday, and its getter and setter use the same name.
		this.birdthday = birdthday.equals("null")?"":birdthday;
	}

	public String getCustomer_type() {
		return customer_type;
	}

	public void setCustomer_type(String customer_type) {
		this.customer_type = customer_type.equals("null")?"":customer_type;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile.equals("null")?"":mobile;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel.equals("null")?"":tel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email.equals("null")?"":email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address.equals("null")?"":address;
	}

	

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		// The mac text is kept as passed apart from the "null" mapping; no format check is made
		// here.
		this.mac = mac.equals("null")?"":mac;
	}

	/**
	 * A plain int store with no range check; any value replaces the default 0.
	 */
	public void setDevice_type(int device_type) {
		this.device_type = device_type;
	}

	public int getDevice_type() {
		return device_type;
	}

	
}
