/*
 * Shows the device settings screen: a grid of setting cells, the connected device's name and
 * status, a switch-device link and a parent-child mode icon. The grid starts with the basic
 * six-cell adapter. On each resume it is swapped for the multiroom adapter once the selected
 * device has reported system info with software version 120 or above. Grid taps open the alarm
 * clock screen for position 0, or OtherSettingActivity with the tapped position as its fragment
 * type, and a rename result code of 6 comes back through onActivityResult. Device add and remove
 * events arrive over EventBus between onStart and onStop and keep the switch-device label in step
 * with the device count.
 */
package com.torvenia.o2player.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的O2
 */
public class MyO2Activity extends BaseTitleActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Object.toString includes the identity hash, so each instance logs under its own tag.
     */
    private final String tag = this.toString();
    private DeviceManager deviceManager;
    private GridView gridSettings;
    private O2FontTextView connectedDeviceView, connectedStatusView, changeDeviceView;
    private boolean inited;
    /**
     * Indexed by grid position; only index 0 is ever read, by the alarm clock case in onItemClick.
     */
    private Class[] activityClasses = null;
    /**
     * Sent unchanged with every OtherSettingActivity launch, where position 1 hands it to the
     * timing fragment as its arguments.
     */
    private Bundle timingBundle = new Bundle();
    private ImageView parentChildImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityClasses = new Class[]{
                SetAlarmClockActivity.class,
                null,
                null,
                null, null,
        };

        super.onCreate(savedInstanceState);
        inited = false;
        deviceManager = DeviceManager.getInstance();
        playEnterTransition();
    }

    /**
     * Called from onCreate; onResume, refreshConnectedStatus and the click handlers all rely on
     * the views found here.
     */
    private void playEnterTransition() {
        setContentView(R.layout.activity_my_o2);

        super.setRightButtonVisible(false);

        gridSettings = (GridView) findViewById(R.id.gv_all_setting);
        gridSettings.setAdapter(new BasicSettingsAdapter());
        gridSettings.setOnItemClickListener(this);

        connectedDeviceView = (O2FontTextView) findViewById(R.id.tv_connected_dev);
        connectedStatusView = (O2FontTextView) findViewById(R.id.tv_connected_status);
        changeDeviceView = (O2FontTextView) findViewById(R.id.tv_change_other_device);
        changeDeviceView.setOnClickListener(this);

        // One device or none gets the single-device text and two or more get the change-device
        // text, the same split that onMessage and onClick use.
        if (deviceManager.getDevices().values().size() <= 1) {
            changeDeviceView.setText(BrandHolder.getBrand().singleDeviceText);
        } else {
            changeDeviceView.setText(BrandHolder.getBrand().changeDeviceText);
        }
        setTitleText(BrandHolder.getBrand().titleText);

        parentChildImage = (ImageView) findViewById(R.id.img_parentchild);
        //默认未打开亲子模式
        if (DeviceManager.getSelectedDevice() != null) {
            // With a selected device the icon starts from "normal", which updateParentChildIcon
            // maps to the off image; without one the icon keeps its layout image and gets no click
            // listener.
            updateParentChildIcon("normal");
            parentChildImage.setOnClickListener(this);
        }
    }

    /**
     * Only the exact string "parentchild" shows the on image; any other non-empty value shows off,
     * and null or empty leaves the icon unchanged.
     */
    private void updateParentChildIcon(String kid_mode) {
        if (!TextUtils.isEmpty(kid_mode)) {
            if (kid_mode.equals("parentchild")) {
                //打开亲子模式
                parentChildImage.setImageResource(R.drawable.set_parentchild_on);
            } else {
                //未打开亲子模式
                parentChildImage.setImageResource(R.drawable.set_parentchild_off);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshConnectedStatus();
        // A missing device, or one still fetching system info, leaves the current adapter in
        // place; otherwise the software version picks it, e.g. 119 gives the basic grid without a
        // multiroom cell and 120 the multiroom one.
        Device device = DeviceManager.getSelectedDevice();
        if (null != device && false != device.isSystemInfoReceived()) {
            if (device.getSoftwareVersion() < 120) {
                gridSettings.setAdapter(new BasicSettingsAdapter());
            } else {
                gridSettings.setAdapter(new MultiroomSettingsAdapter());
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so events reach the activity only while it is started; MAIN delivery
        // lets the handler touch the label directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final Events.DeviceEvent event) {
        // Only the two crossings of the one-device threshold change the label; other event names
        // are ignored.
        if (event.name.equals("device_add")) {
            if (deviceManager.getDevices().values().size() > 1) {
                Logger.debug(tag, "onMessagedevice_add");
                changeDeviceView.setText(BrandHolder.getBrand().changeDeviceText);
            }
        } else if (event.name.equals("device_remove")) {
            if (deviceManager.getDevices().values().size() <= 1) {
                Logger.debug(tag, "onMessagedevice_remove");
                changeDeviceView.setText(BrandHolder.getBrand().singleDeviceText);
            }
        }

    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        this.finish();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions follow the titleIds order in both adapters: 0 alarm, 1 timing, 2 rename, 3
        // about, 4 multiroom; position 5 has no case and does nothing.
        switch (position) {
            //闹钟设置
            case 0: {
                Device device = DeviceManager.getSelectedDevice();
                // The null check below still guards the body if the assertion does not throw.
                Assertions.assertNotNull(device);
                if (null != device) {
                    //如果获取不到版本号
                    if (!device.isSystemInfoReceived()) {
                        Toast.makeText(this,
                                R.string.verison_fetching,
                                Toast.LENGTH_SHORT).show();
                    } else if (4.5 > device.getProtocolVersion()) {
                        // Reached when the protocol version is below 4.5, e.g. 4.4, so the alarm
                        // screen is not opened.
                        Toast.makeText(this,
                                R.string.verison_hint,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, activityClasses[position]);
                        startActivity(i);
                    }
                }
                break;
            }
            //定时停止播放,重命名，关于O2，多房间
            case 1:
            case 2:
            case 3:
            case 4: {
                // In the basic grid position 4 is a blank cell, so the tap is dropped before any
                // device check.
                if (position == 4 && parent.getAdapter() instanceof BasicSettingsAdapter) {
                    break;
                }
                Device device = DeviceManager.getSelectedDevice();
                Assertions.assertNotNull(device);
                if (null != device) {
                    //如果获取不到版本号
                    if (!device.isSystemInfoReceived()) {
                        Toast.makeText(this,
                                R.string.verison_fetching,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // OtherSettingActivity picks its fragment from FragmentType, so the
                        // position numbering must match its switch; request code 0 brings the
                        // result back to onActivityResult.
                        Intent i = new Intent(this, OtherSettingActivity.class);
                        i.putExtra("TimingBundle", timingBundle);
                        i.putExtra("FragmentType", position);
                        startActivityForResult(i, 0);
                    }
                }
                break;
            }
        }

    }


    public void changeDevice(View v) {
        Intent intent = new Intent(this, ChangeDeviceActivity.class);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_other_device:
                // With one device or none the tap only shows the single-device text as a toast.
                if (deviceManager.getDevices().values().size() > 1) {
                    changeDevice(v);
                } else {
                    Toast.makeText(this, BrandHolder.getBrand().singleDeviceText, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_parentchild:
                toggleParentChild(parentChildImage);
                break;
        }
    }

    /**
     * Flips only the icon between on and off. Drawables loaded from the same resource share a
     * ConstantState, so equality with a freshly loaded off image means the off image is showing;
     * any other image switches to off.
     */
    private void toggleParentChild(ImageView v) {
        Drawable.ConstantState one = v.getDrawable().getCurrent().getConstantState();
        Drawable.ConstantState two = this.getResources().getDrawable(R.drawable.set_parentchild_off).getConstantState();
        if (one.equals(two)) {
            v.setImageResource(R.drawable.set_parentchild_on);
        } else {
            v.setImageResource(R.drawable.set_parentchild_off);
        }
    }

    /**
     * Fills the name and a default status text only when a selected device returns a non-null
     * status; otherwise both views keep their previous text. The switch has only a default branch
     * and changes nothing.
     */
    private void refreshConnectedStatus() {
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        Device.PlayerStatus status;
        if (device == null) {
            status = null;
        } else {
            status = device.getStatus();
        }

        if (status != null) {
            connectedDeviceView.setText(device.getName());
            connectedStatusView.setText(R.string.status_default);
            switch (status) {
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //重命名成功
        if (resultCode == 6) {
            // Result code 6 is the one this screen treats as a successful rename; other codes,
            // including a cancelled screen, show nothing.
            Toast.makeText(this, R.string.rename_success, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Grid adapter for devices below software version 120: four settings plus two blank cells,
     * bound the same way as MultiroomSettingsAdapter.
     */
    class BasicSettingsAdapter extends BaseAdapter {
        /**
         * Six cells keep the grid full; the last two are blank placeholders that onItemClick
         * ignores because it has no case for position 5 and skips position 4 for this adapter.
         */
        private int[] titleIds = new int[]{
                R.string.clock_seeting,
                R.string.stop_play_timing,
                R.string.rename,
                BrandHolder.getBrand().aboutText,
                R.string.empty,
                R.string.empty
        };
        private int[] iconIds = new int[]{
                R.drawable.my_o2_alarm,
                R.drawable.my_o2_timing,
                R.drawable.my_o2_rename,
                R.drawable.my_o2_about,
                R.drawable.empty_shape,
                R.drawable.empty_shape
        };
        /**
         * Set once from the first icon that is not a ColorDrawable and reused as the bounds for
         * every later cell; -1 means not measured yet.
         */
        int cachedIconWidth = -1;
        int cachedIconHeight = -1;

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return titleIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(MyO2Activity.this, R.layout.item_all_setting, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_all_setting_item);
            tv.setText(titleIds[position]);
            Drawable drawable = null;
            //部分icon读取为空
            try {
                // A missing resource is caught here and replaced below by a white ColorDrawable,
                // so every cell still gets a top drawable.
                drawable = MyO2Activity.this.getResources().getDrawable(iconIds[position]);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            if (null == drawable) {
                drawable = new ColorDrawable(Color.WHITE);
            }
            //图标缩小为原尺寸的1/1.2
            if (null != drawable && !(drawable instanceof ColorDrawable)
                    && -1 == cachedIconWidth && -1 == cachedIconHeight) {
                // Scales to 1/1.2 of the intrinsic size, e.g. a 96 by 72 icon gives 80 by 60; the
                // int cast truncates, so 100 gives 83.
                cachedIconWidth = (int) (drawable.getIntrinsicWidth() / 1.2F);
                cachedIconHeight = (int) (drawable.getIntrinsicHeight() / 1.2F);
            }
            // Every cell, the white fallback included, takes the cached bounds, so the icons line
            // up at one size.
            drawable.setBounds(0, 0, cachedIconWidth, cachedIconHeight);
            tv.setCompoundDrawables(null, drawable, null, null);
            // Sets the activity title again on every cell bind.
            setTitle(R.string.common_setting);
            return convertView;
        }
    }

    /**
     * Grid adapter for software version 120 and above; it matches BasicSettingsAdapter except that
     * position 4 is the multiroom cell that opens MultiroomFragment.
     */
    class MultiroomSettingsAdapter extends BaseAdapter {
        private int[] titleIds = new int[]{
                R.string.clock_seeting,
                R.string.stop_play_timing,
                R.string.rename,
                BrandHolder.getBrand().aboutText,
                R.string.multiroom,
                R.string.empty
        };
        private int[] iconIds = new int[]{
                R.drawable.my_o2_alarm,
                R.drawable.my_o2_timing,
                R.drawable.my_o2_rename,
                R.drawable.my_o2_about,
                R.drawable.multi_room1,
                R.drawable.empty_shape
        };
        /**
         * Cached per adapter instance, so each new adapter set in onResume measures again on its
         * first icon.
         */
        int cachedIconWidth = -1;
        int cachedIconHeight = -1;

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return titleIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(MyO2Activity.this, R.layout.item_all_setting, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_all_setting_item);
            tv.setText(titleIds[position]);
            Drawable drawable = null;
            //部分icon读取为空
            try {
                drawable = MyO2Activity.this.getResources().getDrawable(iconIds[position]);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            if (null == drawable) {
                drawable = new ColorDrawable(Color.WHITE);
            }
            //图标缩小为原尺寸的1/1.2
            if (null != drawable && !(drawable instanceof ColorDrawable)
                    && -1 == cachedIconWidth && -1 == cachedIconHeight) {
                cachedIconWidth = (int) (drawable.getIntrinsicWidth() / 1.2F);
                cachedIconHeight = (int) (drawable.getIntrinsicHeight() / 1.2F);
            }
            drawable.setBounds(0, 0, cachedIconWidth, cachedIconHeight);
            tv.setCompoundDrawables(null, drawable, null, null);
            setTitle(R.string.common_setting);
            return convertView;
        }
    }

}
