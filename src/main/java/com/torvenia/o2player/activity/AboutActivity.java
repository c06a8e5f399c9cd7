/*
 * Shows the brand's logo, app name, slogan and version, and routes taps on its rows. The function
 * row opens a web page in WebViewActivity, chosen by whether the selected device passes
 * Device.isMp01. The update row asks UpdateHelper to check the selected device, and the contact
 * row opens ContactUsActivity. A single click listener serves every tappable view, and a burst of
 * slogan taps turns on EditServiceActivity.enableTestMusic. Views are looked up and wired in
 * playEnterTransition, which onCreate calls only after setContentView.
 */
package com.torvenia.o2player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvenia.o2player.R;
import com.torvenia.o2player.brand.BlankBrand;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.common.UpdateHelper;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontTextView;

/**
 * 描述 : 应用程序图标和版本信息
 */

public class AboutActivity extends BaseTitleActivity {

	private ImageView logoImage;
	private O2FontTextView versionText;
	private LinearLayout funcationLayout;
	private LinearLayout updateLayout;
	private LinearLayout callmeLayout;
	private O2FontTextView appNameText;
	private O2FontTextView sloganText;
	private O2FontTextView addressText;

	private final String className = AboutActivity.class.getName();
	/**
	 * Rolling window of the last 20 slogan tap times from SystemClock.uptimeMillis, oldest at
	 * index 0; it starts all zero, so the oldest slot holds a real tap only after 20 taps have
	 * been recorded.
	 */
	private long[] clickTimes = new long[20];

	protected View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ll_funcation:
					// With no selected device the condition is false, so the else page is opened.
					if (DeviceManager.getSelectedDevice()!= null && Device.isMp01(DeviceManager.getSelectedDevice())) {
						openUrl("http://www.player-guide.example/guide");
					} else {
						openUrl("http://brand-home.example");
					}
					break;

				case R.id.ll_update:
				    // checkUpdate ignores a null device, so with no selected device this tap does
				    // nothing and shows nothing.
				    checkUpdate(DeviceManager.getSelectedDevice());
					break;

				case R.id.ll_callme: {
					Intent intent = new Intent(AboutActivity.this,
							ContactUsActivity.class);
					startActivity(intent);
				}
				break;

				case R.id.txtview_slogan:
					// 20 taps on the slogan within 3.4 s unlock the hidden test option
					if(!EditServiceActivity.enableTestMusic) {
						// Shifts every entry one slot toward index 0, dropping the oldest, so the
						// newest time can go into the last slot.
						System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length-1);
						clickTimes[clickTimes.length-1] = SystemClock.uptimeMillis();
						// The window holds exactly 20 taps, so comparing its oldest entry with now
						// minus 3400 ms tells whether all 20 fell within that span; taps running
						// from 1000 to 4200 ms pass (1000 >= 800), while a first tap at 500 ms
						// does not.
						if (clickTimes[0] >= (SystemClock.uptimeMillis()-3400)) {
							ToastUtils.show("被发现了！");
							// The flag is static, so it stays set for the rest of the process and
							// later slogan taps skip this whole block.
							EditServiceActivity.enableTestMusic = true;
						}
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setRightButtonVisible(false);
		// The layout must be set before playEnterTransition, because every findViewById there
		// needs it.
		setContentView(R.layout.activity_about);
		playEnterTransition();
		setTitleText(R.string.about);
	}

	private void playEnterTransition() {
		logoImage = (ImageView)this.findViewById(R.id.aboutLogo_image);

		funcationLayout = (LinearLayout) this.findViewById(R.id.ll_funcation);
		updateLayout = (LinearLayout) this.findViewById(R.id.ll_update);
		callmeLayout = (LinearLayout) this.findViewById(R.id.ll_callme);
		versionText = (O2FontTextView) this.findViewById(R.id.tv_version);
		sloganText = (O2FontTextView) this.findViewById(R.id.txtview_slogan);
		appNameText = (O2FontTextView)this.findViewById(R.id.txtview_appname);
		addressText = (O2FontTextView)this.findViewById(R.id.logo_address);

		logoImage.setImageResource(BrandHolder.getBrand().logoResId);
		sloganText.setText(BrandHolder.getBrand().slogan);
		appNameText.setText(BrandHolder.getBrand().appName);
		sloganText.setOnClickListener(clickListener);
		funcationLayout.setOnClickListener(clickListener);
		updateLayout.setOnClickListener(clickListener);
		callmeLayout.setOnClickListener(clickListener);
		// The app name gets the shared listener, but its id has no case in the switch, so its taps
		// fall to default and do nothing.
		appNameText.setOnClickListener(clickListener);

		// A BlankBrand hides the function row, the contact row and the address; any other brand
		// shows all three.
		if (BrandHolder.getBrand() instanceof BlankBrand) {
			funcationLayout.setVisibility(View.GONE);
			callmeLayout.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
		} else {
			funcationLayout.setVisibility(View.VISIBLE);
			callmeLayout.setVisibility(View.VISIBLE);
			addressText.setVisibility(View.VISIBLE);
		}
		versionText.setText(BrandHolder.getBrand().version);
	}

	private void checkUpdate(Device device) {
		if (device != null) {
			UpdateHelper.checkForUpdate(device, this);
		}
	}

	private void openUrl(String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@Override
	protected void onRightButtonClick() {

	}

	@Override
	protected void onReturnClick() {
		finish();
	}
}
