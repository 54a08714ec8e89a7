package com.velvovex.util;

public class Patern {

	/** 11位大陆手机号: 1, then 3 to 9, then nine digits. */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}
}
