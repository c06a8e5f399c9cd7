/*
 * Renames the selected device from a settings screen. initData captures the device, its current
 * name and its worker; createContentView builds a single-line field prefilled with that name above
 * a red hint and turns the right button into Save. Save runs submitRename, which checks the text,
 * asks for confirmation and sends the trimmed name as a system command. RenameCallback applies the
 * name locally and closes the activity only on a success code.
 */
package com.torvenia.o2player.fragment;

import android.graphics.Color;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontEditText;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PlaylistDialogs;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RenameDeviceFragment extends BaseSettingFrament {


	private O2ChannelWorker renameTask;
	private O2FontEditText nameEditText;
	private Device device;
	private String deviceName;

	@Override
	protected void onRightButtonClick() {
		submitRename();
	}

	@Override
	protected void onReturnClick() {
		// onDestroy() runs before the activity finishes.
		onDestroy();
		getActivity().finish();
	}

	@Override
	protected View createContentView() {

		LinearLayout linearLayout = new LinearLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// LayoutParams margins are in pixels, so this is 100 px whatever the screen density.
		params.topMargin = 100;
		linearLayout.setLayoutParams(params);
		// 1 is LinearLayout.VERTICAL, which stacks the field above the hint.
		linearLayout.setOrientation(1);

		O2FontTextView tv_rename_hint = new O2FontTextView(context);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params3.topMargin = 50;
		tv_rename_hint.setLayoutParams(params3);
		tv_rename_hint.setGravity(Gravity.CENTER_HORIZONTAL);
		tv_rename_hint.setTextSize(15);
		tv_rename_hint.setTextColor(Color.RED);
		tv_rename_hint.setText(R.string.rename_device_hint);

		nameEditText = new O2FontEditText(context);
		nameEditText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		// Prefilled from deviceName, which initData sets from the selected device.
		nameEditText.setText(deviceName);
		nameEditText.setSingleLine(true);
		linearLayout.addView(nameEditText);

		linearLayout.addView(tv_rename_hint);

		nameEditText.requestFocus();

		rightButton.setText(R.string.save);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setTextColor(Color.BLACK);

		headerImage.setImageResource(R.drawable.my_o2_rename_1);
		setTitle(R.string.rename);
		return linearLayout;
	}

	@Override
	protected void initData() {
		device = DeviceManager.getSelectedDevice();
		Assertions.assertNotNull(device);
		if (device != null) {
			deviceName = device.getName();
			renameTask = device.getWorker();
			Assertions.assertNotNull(renameTask);
		}

	}

	public void submitRename() {
		final Editable text = nameEditText.getText();
		if (text == null) {
			Toast.makeText(context, R.string.rename_hint_empty1,
					Toast.LENGTH_SHORT).show();
		} else if (text.toString().trim().equals("")) {
			Toast.makeText(context, R.string.rename_hint_empty2,
					Toast.LENGTH_SHORT).show();
		} else {
			PlaylistDialogs.showConfirmDialog(getActivity(), getString(R.string.hint),
					getString(R.string.device_rename_hint), 0,
					new PlaylistDialogs.ConfirmCallback() {

						@Override
						public void onConfirm() {
							// Stored before sending so RenameCallback applies the same trimmed
							// value; " Kitchen " becomes "Kitchen".
							deviceName = text.toString().trim();
							renameTask.sendSystemCommand(
									new RenameCallback(), deviceName);
						}

						@Override
						public void onCancel() {

						}
					});
		}
	}

	class RenameCallback implements ResultCallBack<JSONObject> {

		@Override
		public void onResponse(JSONObject result) throws JSONException {
			Logger.debug("RenameDeviceFragment", result.toString());
			// equals(0) compares with a boxed Integer, so only an Integer code of 0 counts as
			// success; any other response is only logged and the screen stays open.
			if (result.has("code") && (result.get("code").equals(0))) {
				device.setName(deviceName);
				// Result code 6 goes back to the starting activity before this one finishes.
				getActivity().setResult(6);
				getActivity().finish();
			}
		}

		@Override
		public void onException(Exception e) {
			// deviceName already holds the new name here, while the device object keeps its old
			// one.
			Toast.makeText(context, R.string.rename_failed,
					Toast.LENGTH_SHORT).show();
			Logger.debug("RenameDeviceFragment", e.toString());
		}
	}

}
