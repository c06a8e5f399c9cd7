/*
 * Settings menu that opens the personal, buy, common-use and about screens, or closes itself
 * through the back view. One shared click listener routes each row by its view id. The rows are
 * bound, and the buy row's visibility decided, on every resume; the buy row is hidden for the
 * blank brand.
 */
package com.torvenia.o2player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.brand.BlankBrand;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.widget.O2FontTextView;

public class SettingActivity extends DeviceAwareActivity {

	private O2FontTextView titleText;
	private LinearLayout buyItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		titleText = (O2FontTextView) findViewById(R.id.myDeviceItem_tv);

		// The heading text comes from the current brand rather than from a string resource.
		titleText.setText(BrandHolder.getBrand().myDeviceTitle);
		O2FontTextView textview = (O2FontTextView) findViewById(R.id.edit_service_title);
		textview.setText(R.string.set);
	}

	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.ll_about).setOnClickListener(itemClickListener);
		findViewById(R.id.ll_me).setOnClickListener(itemClickListener);
		buyItem = (LinearLayout) findViewById(R.id.ll_buy);
		buyItem.setOnClickListener(itemClickListener);
		if (BrandHolder.getBrand() instanceof BlankBrand) {
			buyItem.setVisibility(View.GONE);
		} else {
			buyItem.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.ll_common_use).setOnClickListener(itemClickListener);
		findViewById(R.id.lv_back).setOnClickListener(itemClickListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The destroyed activity is handed to the application's ref watcher after super.onDestroy
		// has run.
		O2PlayerApplication.getInstance().getRefWatcher().watch(this);
	}

	/**
	 * One Intent is built per click and only given a target class for the row ids listed; any
	 * other id does nothing.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.lv_back:
				finish();
				break;
			case R.id.ll_me:
				intent.setClass(SettingActivity.this, MyO2Activity.class);
				SettingActivity.this.startActivity(intent);
				break;
			case R.id.ll_buy:
				intent.setClass(SettingActivity.this, BuyActivity.class);
				SettingActivity.this.startActivity(intent);
				break;
			case R.id.ll_common_use:
				intent.setClass(SettingActivity.this,
						CommonSettingActivity.class);
				SettingActivity.this.startActivity(intent);
				break;
			case R.id.ll_about:
				intent.setClass(SettingActivity.this, AboutActivity.class);
				SettingActivity.this.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
