/*
 * Shared settings: the text charset, and Logger debug mode switched on when the class loads.
 */
package com.baidu.music;

import com.baidu.music.util.Logger;

public class AppConfig {

	/** 字符集编码 */
	public static String charset = "UTF-8";

	static{
		Logger.setDebugMode(true);
	}
}
