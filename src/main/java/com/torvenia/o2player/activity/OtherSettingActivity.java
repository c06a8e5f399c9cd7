/*
 * Hosts one settings fragment in fl_contaier, chosen by the FragmentType extra that MyO2Activity
 * sets from the tapped grid position: 1 timing stop, 2 rename, 3 about, 4 multiroom. Position 4
 * commits its fragment only after the selected device has reported system info with software
 * version 120 or above; otherwise a toast is shown and the container stays empty.
 */
package com.torvenia.o2player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.fragment.AboutO2Fragment;
import com.torvenia.o2player.fragment.MultiroomFragment;
import com.torvenia.o2player.fragment.RenameDeviceFragment;
import com.torvenia.o2player.fragment.TimingPlayFragment;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.valdanor.common.Assertions;

/**
 * 其他设置
 */
public class OtherSettingActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_other_setting);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A missing extra reads as -1 and, like any other unlisted value, commits no fragment,
        // leaving the screen blank.
        switch (intent.getIntExtra("FragmentType", -1)) {
            case 1:
                //定时停止播放
                Fragment timingFragment = new TimingPlayFragment();
                // Receives MyO2Activity's timingBundle as the fragment's arguments.
                timingFragment.setArguments(intent.getBundleExtra("TimingBundle"));
                transaction.replace(R.id.fl_contaier, timingFragment).commit();
                break;
            case 2:
                //重命名
                transaction.replace(R.id.fl_contaier, new RenameDeviceFragment()).commit();
                break;
            case 3:
                //关于O2
                transaction.replace(R.id.fl_contaier, new AboutO2Fragment()).commit();
                break;
            case 4:
                //多房间
                Device device = DeviceManager.getSelectedDevice();
                Assertions.assertNotNull(device);
                if (null != device) {
                    //如果获取不到版本号
                    if (!device.isSystemInfoReceived()) {
                        Toast.makeText(this,
                                R.string.verison_fetching,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Same threshold MyO2Activity uses to choose the multiroom grid, e.g.
                        // version 119 gets the hint toast.
                        if (device.getSoftwareVersion() < 120) {
                            Toast.makeText(this, R.string.verison_hint, Toast.LENGTH_LONG).show();
                        } else {
                            transaction.replace(R.id.fl_contaier, new MultiroomFragment()).commit();
                        }
                    }
                }
                break;
        }

    }
}
