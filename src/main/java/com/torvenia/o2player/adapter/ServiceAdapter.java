/*
 * Lists music services, each with an image, a name, a description and an action label. The label
 * reads as added or as addable depending on the item's isAdded flag. updateMusicServiceStatus
 * recomputes that flag for every item from the services the selected device reports, then
 * refreshes the list.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.torvenia.o2player.providers.ServicesBean;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Logger;

public class ServiceAdapter extends ArrayAdapter<MusicServiceInfo> {
	private static final String TAG = ServiceAdapter.class.getSimpleName();
	private Context context;
	  private class ServiceViewHolder {
		O2FontTextView  actionView;
		NetworkImageView imageView;
		O2FontTextView  nameView;
		O2FontTextView  descView;
	}
	
	  public ServiceAdapter(Context context) {
		  super(context,0);
		  this.context = context;
}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MusicServiceInfo item = getItem(position);
		// convertView is not reused; a fresh row is inflated on each call, so the holder tagged
		// here is rebuilt every time.
		convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_item, null);
		ServiceViewHolder holder = new ServiceViewHolder();
		NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.service_img);
		O2FontTextView actionView =   (O2FontTextView) convertView.findViewById(R.id.service_action);
		O2FontTextView nameView =  (O2FontTextView) convertView.findViewById(R.id.service_name);
		O2FontTextView descView =   (O2FontTextView) convertView.findViewById(R.id.service_desc);
		holder.imageView = imageView;
		holder.actionView = actionView;
		holder.nameView  = nameView;
		holder.descView  = descView;
		convertView.setTag(holder);
		ServicesBean.setServiceImage(item, holder.imageView);
		holder.nameView.setText(getItem(position).getName());
		holder.descView.setText(getItem(position).getDesc());
		holder.descView.setTypeface(ToastUtils.getTypeface());
		// The label is built from separate string resources: alread, add and ed for added
		// services, allow and add otherwise.
		String  actionText = item.getIsAdded()? this.context.getString(R.string.alread) + this.context.getString(R.string.add) +this.context.getString(R.string.ed):this.context.getString(R.string.allow)+this.context.getString(R.string.add);
		// Only services not yet added get the selected state on their action view.
		holder.actionView.setSelected(!item.getIsAdded());
		holder.actionView.setText(actionText);
		return convertView;
	}
	
	/**
	* 根据当前的播放源刷新graskel listview的状态
	*/
	public void updateMusicServiceStatus() {
	// With no selected device the method only logs; the flags and the list stay unchanged.
	Device device = DeviceManager.getSelectedDevice();
	if (device == null) {
	Logger.error(TAG, "device is null : updateMusicServiceStatus fail");
	} else {
	for (int i=0; i<getCount(); i++) {
	MusicServiceInfo info = getItem(i);
	// A service counts as added when the device returns a non-null service for the item's
	// provider.
	info.setIsAdded(device.getService(info.getProvider()) != null);
	}
	notifyDataSetChanged();
	}
}
}
