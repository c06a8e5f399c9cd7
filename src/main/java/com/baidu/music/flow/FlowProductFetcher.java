/*
 * Asks the flow-product endpoint for this device's status and returns the parsed FlowProduct. It
 * sends the stored phone number when one exists, or else a one-off key built from the current time
 * and the IMEI, plus the IMSI when it can be read. The load always passes a cache duration of 0,
 * so the cache is never read.
 */
package com.baidu.music.flow;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.util.Md5Util;
import com.baidu.music.data.DataAcquirer;
import com.baidu.music.data.FlowPreferences;
import com.baidu.music.util.DeviceInfo;
import com.baidu.music.model.FlowProduct;

import java.util.Date;
import java.util.HashMap;

public class FlowProductFetcher {


	public FlowProduct fetchFlowProduct(Context context) {
		
		String apiurl = "https://music-api.example/v1/restserver/ting?from=android&version=5.5.2.3&method=baidu.ting.flow.checkProduct&";
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		 String phoneNo = FlowPreferences.getInstance(context).getPhoneNo();
		//判断phone_no条件
			if (!TextUtils.isEmpty(phoneNo)) {
				paramsMap.put("phone_no", phoneNo);
			} else {
				paramsMap.put("unikey",buildUnikey(context));
			}
		//判断phone_no条件完成
		FlowProduct flowProduct = new FlowProduct();
		// 获取SIM卡imsi
		String imsi = DeviceInfo.getImsi(context);
		if (!TextUtils.isEmpty(imsi)) {
			paramsMap.put("imsi", imsi);
		}
		
		DataAcquirer<FlowProduct> acquirer = new DataAcquirer<FlowProduct>();
		flowProduct = acquirer.load(context, apiurl, paramsMap, flowProduct, 0L);	
		return flowProduct;
	}
	
	private String buildUnikey(Context context) {
		Date date = new Date();
		long millis = date.getTime();
		String prefix;
		String imei = new DeviceInfo(context).getImei();
		
			// e.g. millis 1000 and IMEI abc give 1000abc, which is then hashed and upper-cased;
			// since the time changes, each call builds a different key.
			prefix = String.valueOf(millis) + imei;

		return Md5Util.md5(prefix).toUpperCase();

	}

}
