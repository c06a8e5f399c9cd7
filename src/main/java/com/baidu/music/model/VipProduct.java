/*
 * Models the reply to a VIP product request. Its "result" field is read differently depending on
 * the error code already set on the object when parse runs.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipProduct extends BaseObject{
	private List<FirmProductList>  mItems;
	private String mResult;
	
	public VipProduct() {
		super();
	}
	private void setItems(List<FirmProductList> items) {
		mItems = items;
	}
	public List<FirmProductList> getItems() {
		return mItems;
	}
	public String getResult(){
		return mResult;
	}
	@Override
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (FirmProductList item : mItems) {
				if (item != null)
					size += item.calculateMemSize();
			}
		}
		return size;
	}
	@Override
	protected void parse(JSONObject jsonObj) {
		// Code 50000 is the value normalizeErrorCode assigns to -800 and 22000. With it, "result"
		// is an object whose "product" array becomes FirmProductList items; with any other code,
		// "result" is kept as plain text in mResult.
		if(getErrorCode() == 50000){
			try{
				JSONObject firmObject = jsonObj.getJSONObject("result");
				JSONArray jsonArrayList = firmObject.optJSONArray("product");
				List<FirmProductList>  items = new ListParser<FirmProductList>().parseList(jsonArrayList, new FirmProductList());
				setItems(items);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}else{
			try {
				mResult = jsonObj.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}
