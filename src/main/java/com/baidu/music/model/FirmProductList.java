/*
 * Holds either a subscription product or, on a non-50000 error code, only a raw result string. On
 * 50000, name, type, description and the "detail" array of Product come from result.product when
 * "result" exists, and from the top-level object otherwise. calculateMemSize sums string lengths
 * plus each Product's estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务订购专辑列表
 * 
 * @Package com.baidu.music.model
 * @ClassName: FirmProductList
 * 
 */

public class FirmProductList extends BaseObject {

	/**
	 * Set only on the error path, when the error code is not 50000.
	 */
	private String mResult;
	private String mName;
	private String mType;
	private String mDesc;
	private List<Product> mItems;

	// 此处处理专辑列表: 是普通歌曲专辑还是黄金音乐包
	public final String VIP_COMMON = "comm";
	public final String VIP_GOLD = "gold";

	public FirmProductList() {
		super();

	}

	public String getResult() {
		return mResult;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getDesc() {
		return mDesc;
	}

	/**
	 * This is private, so callers get items only through parse.
	 */
	private void setItems(List<Product> items) {
		mItems = items;
	}

	public List<Product> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		total += mName == null ? 0 : mName.length();
		total += mDesc == null ? 0 : mDesc.length();
		total += mType == null ? 0 : mType.length();
		total += mResult != null ? mResult.length() : 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (Product item : mItems) {
				if (item != null) {
					total += item.calculateMemSize();
				}
			}
		}
		return total;
	}

	@Override
	protected void parse(JSONObject data) {
		if (getErrorCode() == 50000) {
			try {
				if (data.has("result")) {
					// getJSONObject throws JSONException when "result" or "product" is missing or
					// is not an object. The catch below then leaves the name, type, description
					// and items unset.
					JSONObject result = data.getJSONObject("result");
					JSONObject product = result.getJSONObject("product");
					mName = product.optString("name");
					mType = product.optString("type");
					mDesc = product.optString("desc");
					JSONArray detail = product.optJSONArray("detail");
					ListParser<Product> parser = new ListParser<Product>();
					setItems(parser.parseList(detail, new Product()));
				} else {
					// This handles the flat layout, where the same keys sit directly on the
					// top-level object.
					mName = data.optString("name");
					mType = data.optString("type");
					mDesc = data.optString("desc");
					JSONArray detail = data.optJSONArray("detail");
					ListParser<Product> parser = new ListParser<Product>();
					setItems(parser.parseList(detail, new Product()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Any other error code stores only the "result" value, as a string.
			mResult = data.optString("result");
		}
	}

}
