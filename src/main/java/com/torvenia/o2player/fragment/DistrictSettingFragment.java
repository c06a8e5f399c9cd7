/*
 * Shows the current region inside CommonSettingActivity. Once the activity exists, it sets the
 * header title, shows a fetching message and asks LocationManager.fetchRegion for the region. On
 * success it displays LocationManager's shared location through showLocation; on failure it shows
 * a toast and leaves the fetching text in place. Tapping choose_district opens CountryListActivity
 * for a result.
 */
package com.torvenia.o2player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.CommonSettingActivity;
import com.torvenia.o2player.activity.CountryListActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.LocationBean;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONObject;

public class DistrictSettingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = DistrictSettingFragment.class.getSimpleName();
    private View rootView;
    private TextView locationText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_district_setting, container, false);
        locationText = (TextView) rootView.findViewById(R.id.tv_show_country);
        rootView.findViewById(R.id.choose_district).setOnClickListener(this);
        return rootView;
    }

    /**
     * An Mp01 device shows the district; any other device, or no selected device, shows the
     * country name.
     */
    public void showLocation(LocationBean locationBean) {
        Assertions.assertNotNull(locationBean);

        if (DeviceManager.getSelectedDevice() != null) {
            if (Device.isMp01(DeviceManager.getSelectedDevice())) {
                locationText.setText(locationBean.getDistrict());
            } else {
                locationText.setText(locationBean.getCountryName());
            }
        } else {
            locationText.setText(locationBean.getCountryName());
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((CommonSettingActivity) getActivity()).setHeaderTitle(R.string.district_set);


        locationText.setText(getResources().getString(R.string.locationinfo_fetching));
        // handleInput carries the JSON on success and handleResult the exception on failure,
        // matching the casts below.
        new LocationManager().fetchRegion(getActivity(), new SimpleCallback() {
            @Override
            public void handleResult(Object obj) {
                onFailure((Exception) obj);
            }

            @Override
            public void handleInput(Object obj) {
                onSuccess((JSONObject) obj);
            }

            public void onSuccess(JSONObject result) {
                // The reply is only logged; the text shown comes from the shared location, which
                // fetchRegion is expected to have updated.
                Logger.debug(TAG, "synDistrictFromMPtoMc json:" + result.toString());

                showLocation(LocationManager.getLocation());

            }

            public void onFailure(final Exception exception) {

                // On failure the label keeps the fetching message.
                Toast.makeText(getActivity(), getResources().getString(R.string.syn_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_district:
                Intent intent = new Intent(getActivity(), CountryListActivity.class);
                // Started through the activity, so request code 13 and the returned
                // "LoacationInfo" arrive in the activity's onActivityResult rather than in this
                // fragment.
                getActivity().startActivityForResult(intent, 13);
                break;


            default:
                break;
        }
    }
}
