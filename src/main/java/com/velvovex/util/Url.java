package com.velvovex.util;

public class Url {
	
	/**
	 * 存放各接口地址
	 */
	
	public static String URL=System.getProperty("keyless.url", "http://api.example:8080/KeyLess/AndroidControl?action=");//服务器路径, 可由 keyless.url 设置
}
