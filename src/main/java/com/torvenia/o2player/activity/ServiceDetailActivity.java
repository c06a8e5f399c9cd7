/*
 * Shows one music service passed in the "Service" Parcelable extra and lets the user add it to, or
 * remove it from, the currently selected device. Whether the service counts as subscribed is
 * decided by asking the device for a service with the same provider, on each resume and again on
 * each button press. Removal is confirmed in a dialog, sent through the device's worker on a
 * background task, and answered by DeleteServiceCallback. That callback updates the device and the
 * button on success and shows a toast on failure. Adding hands the service to AddServiceActivity.
 */
package com.torvenia.o2player.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.common.AppUtils;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.torvenia.o2player.providers.ServicesBean;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.TaskHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseTitleActivity {
	private O2FontTextView nameText;
	private NetworkImageView serviceImage;
	private O2FontTextView actionButton;
	private O2FontTextView actionText;
	private Context appContext;
	private MusicServiceInfo service;
	private O2FontTextView noteText;
	/**
	 * True when the selected device holds a service with this provider. It starts false, so the
	 * button shows the add label until onResume recomputes it.
	 */
	private boolean subscribed;
	private String buttonLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setRightButtonVisible(false);
		setContentView(R.layout.activity_status_service);
		setTitleText(R.string.config_service);
		setRightButtonText(R.string.over);
		appContext = this;
		// Read before initViews because both the view setup and the click handler use the
		// service's provider.
		service = getIntent().getParcelableExtra("Service");
		Assertions.assertNotNull(service);
		initViews();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final Device device = DeviceManager.getSelectedDevice();
		Assertions.assertNotNull(device);
		if (device != null) {
			// Recomputed on every resume, so changes to the device's services made while this
			// screen was hidden show up in the button.
			subscribed = null != device.getService(service.getProvider());
			refreshButton();
		}
	}

	private void initViews() {
		serviceImage = (NetworkImageView) findViewById(R.id.service_img);
		nameText = (O2FontTextView) findViewById(R.id.service_name);
		actionButton = (O2FontTextView) findViewById(R.id.btn_add_remove_service);
		actionText = (O2FontTextView) findViewById(R.id.service_action);
		noteText = (O2FontTextView) findViewById(R.id.tv_baidu_note);

		// The note is shown only for the provider "baidu", compared without regard to case.
		if ("baidu".equalsIgnoreCase(service.getProvider())) {
			noteText.setText(BrandHolder.getBrand().baiduNoteText);
			noteText.setVisibility(View.VISIBLE);
		} else {
			noteText.setVisibility(View.GONE);
		}
		findViewById(R.id.tv_baidu_note).setVisibility(
				"baidu".equalsIgnoreCase(service.getProvider()) ? View.VISIBLE
						: View.GONE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Device device = DeviceManager.getSelectedDevice();
				if (device == null) {
					ToastUtils
							.showWarning(ServiceDetailActivity.this,
									getResources().getString(
											R.string.disconnect_note));
				} else {
					final MusicService oldService = device
							.getService(service.getProvider());
					// The added flag is taken from the device at click time, not from the
					// subscribed field, so the branch below follows the device's current service
					// list.
					service.setIsAdded(null != oldService);

					if (service.getIsAdded()) {
						new ThemedAlertDialog(ServiceDetailActivity.this)
								.setTitle(R.string.kindly_hint)
								.setCancelable(false)
								.setMessage(R.string.service_delete_confirm)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												TaskHelper
														.submitTask(new TaskHelper.NamedTask(
																"REMOVE_SERVICE") {
															@Override
															public void execute() {
																// The device is looked up again inside the task
																// because the selection can change between opening
																// the dialog and the task running; nothing is sent
																// if no device is selected by then.
																final Device device2 = DeviceManager
																		.getSelectedDevice();
																if (device2 != null) {
																	final MusicService oldService = device2
																			.getService(service
																					.getProvider());
																	Assertions
																			.assertNotNull(oldService);
																	device2.getWorker()
																			.sendService(oldService,
																					new DeleteServiceCallback(
																							oldService));
																}
															}
														});
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					} else if ("baidu".equalsIgnoreCase(service.getProvider())
							&& device.getProtocolVersion() < 5.2f) {
						// The branches are checked in order: removal comes first, then a baidu
						// service on a device with protocol version below 5.2 is refused, then
						// missing Wi-Fi. For example, version 5.1 with baidu shows the version
						// hint even when Wi-Fi is connected.
						Toast.makeText(ServiceDetailActivity.this,
								R.string.verison_hint, Toast.LENGTH_SHORT)
								.show();
					} else if (!AppUtils.isWifiConnected()) {
						Toast.makeText(ServiceDetailActivity.this,
								R.string.warn_wifi_not_connected,
								Toast.LENGTH_SHORT).show();
					} else {
						// Only reached when the service is not on the device, the version check
						// passed and Wi-Fi is connected.
						Intent intent = new Intent(appContext,
								AddServiceActivity.class);
						Bundle bundleObj = new Bundle();
						bundleObj.putParcelable("Service",
								service);
						intent.putExtras(bundleObj);
						appContext.startActivity(intent);
					}
				}
			}
		});
	}

	private void bindData() {
		ServicesBean.setServiceImage(service, serviceImage);
		serviceImage.setImageResource(service.getImageResId());
		nameText.setText(service.getName());
		refreshButton();
		actionText.setText(service.getDesc());
	}

	private void refreshButton() {
		// When subscribed is false the button gets the add label and is selected; when it is true
		// it gets the delete label and is not selected.
		buttonLabel = !subscribed ? getString(R.string.add_service)
				: getString(R.string.delete_service);
		actionButton.setText(buttonLabel);
		actionButton.setSelected(!subscribed);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onRightButtonClick() {
	}

	@Override
	protected void onReturnClick() {
		finish();
	}

	/**
	 * Handles the device's answer to the removal request; on success, the service this callback
	 * was created with is the one taken off the device.
	 */
	private class DeleteServiceCallback extends O2BaseCallBack {
		private MusicService deletingService;

		public DeleteServiceCallback(MusicService deletingService) {
			this.deletingService = deletingService;
		}

		@Override
		public void onResponse(JSONObject response) throws JSONException {
			super.onResponse(response);
			// A code of 0 is treated as success; any other value shows the failure toast.
			if (this.code == 0) {
				TaskHelper.execute(new TaskHelper.EmptyTask() {
					@Override
					public void onError(Exception error) {
						ToastUtils
								.showSuccess(ServiceDetailActivity.this,
										getString(R.string.delete_service_successed));
						// The local flags are cleared even if no device is selected any more; only
						// removing from the device's list and refreshing the button need a device.
						subscribed = false;
						service.setIsAdded(false);
						final Device device = DeviceManager.getSelectedDevice();
						if (device != null) {
							device.removeService(deletingService);
							refreshButton();
						}
					}
				});
			} else {
				showDeleteFailed();
			}
		}

		@Override
		public void onException(Exception e) {
			// A failed request is reported the same way as a non-zero code.
			super.onException(e);
			showDeleteFailed();
		}

		private void showDeleteFailed() {
			TaskHelper.execute(new TaskHelper.EmptyTask() {
				@Override
				public void onError(Exception error) {
					Toast.makeText(ServiceDetailActivity.this,
							getString(R.string.delete_service_failed),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
