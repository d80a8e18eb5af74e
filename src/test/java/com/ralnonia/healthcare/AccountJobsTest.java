package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Account jobs: start, guide, login, register, forgotten password, change password, log out. */
public class AccountJobsTest extends JobTest {

	@Test
	public void firstStartOpensTheGuide() {
		follow(open(StartAty.class), GuideAty.class);
	}

	@Test
	public void loginOpensTheHomeScreenWithTheUsersData() {
		HealthCareAty home = login(ME, PWD);
		assertEquals("Zhang", MApplication.getUser_2().getNickname());
		assertEquals("AABBCCDDEEFF", MApplication.getUser_2().getMac());
		assertSame(MApplication.getUser_2(), MApplication.reportUser);
	}
}
