/*
 * Reads and writes the selected device's region settings, keeping them in one lazily created
 * static LocationBean shared by every caller. syncRegionToServer and fetchRegion both check for a
 * device and a protocol version of at least 5.4, force MP01 devices to zh and CN, then hand the
 * shared bean to the worker's setRegion with a command key and a callback wrapper. The wrappers
 * turn a command code of 0 into handleInput and anything else, or an exception, into handleResult;
 * the get wrapper also copies the returned region fields into the bean first. The callback classes
 * are inner classes, so each needs a LocationManager instance.
 */
package com.torvenia.o2player.manager;

import android.app.Activity;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.LocationBean;
import com.torvenia.o2player.woker.channel.CommandCallBack;
import com.valdanor.common.Assertions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {
    static private LocationBean location;
    /**
     * Never returns null; the first call creates an empty bean that later calls share.
     */
    static public LocationBean getLocation() {
        if (location == null) {
            location = new LocationBean();
        }
        return location;
    }

    public enum LocationType {
        INLAND, OVERSEAS
    }

    public class SetRegionCallback extends CommandCallBack {
        private Callback<JSONObject, Exception> callback;

        public SetRegionCallback(Activity activity, String key,
                                 Callback<JSONObject, Exception> callback) {
            super(activity, key);
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) throws JSONException {
            // super.onResponse runs first; the inherited code field is checked only after it.
            super.onResponse(response);
            if (0 == code) {
                callback.handleInput(response);
            } else {
                // Non-zero codes become an exception, e.g. code 3 gives the message "return code
                // is 3 not 0".
                callback.handleResult(new Exception(
                        "return code is " + code + " not 0"));
            }
        }

        @Override
        public void onException(Exception exception) {
            super.onException(exception);
            callback.handleResult(exception);
        }
    }

    public class GetRegionCallback extends CommandCallBack {
        private Callback<JSONObject, Exception> callback;

        public GetRegionCallback(Activity activity, String key,
                                 Callback<JSONObject, Exception> callback) {
            super(activity, key);
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) throws JSONException {
            super.onResponse(response);
            if (0 == code) {
                Assertions.assertTrue(response.has("data"));
                JSONObject data = response.getJSONObject("data");
                Assertions.assertTrue(data.has("region"));
                // The region is used as a country code: new Locale("", "DE") with an English
                // default locale displays Germany, which is stored as the country name while the
                // raw code goes into region.
                String country = data.getString("region");
                Locale locale = new Locale("", country);
                getLocation().setCountryName(locale.getDisplayCountry());
                getLocation().setRegion(country);
                Assertions.assertTrue(data.has("lang"));
                getLocation().setLang(data.getString("lang"));
                // Province, city and district are read only for MP01 devices, judged by the device
                // selected when the reply arrives.
                if (null != DeviceManager.getSelectedDevice() && Device.isMp01(DeviceManager.getSelectedDevice())) {
                    Assertions.assertTrue(data.has("province"));
                    getLocation().setProvince(data.getString("province"));
                    Assertions.assertTrue(data.has("city"));
                    getLocation().setCity(data.getString("city"));
                    Assertions.assertTrue(data.has("district"));
                    getLocation().setDistrict(data.getString("district"));
                }
                // The bean is fully updated before handleInput, so callers can read getLocation()
                // inside the callback.
                callback.handleInput(response);
            } else {
                callback.handleResult(new Exception("return code is " + code
                        + " not 0"));
            }
        }

        @Override
        public void onException(Exception exception) {
            super.onException(exception);
            callback.handleResult(exception);
        }
    }

    public void syncRegionToServer(Activity activity,
                                   Callback<JSONObject, Exception> callback) {
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        Assertions.assertNotNull(callback);

        if (device == null) {
            callback.handleResult(new Exception(
                    "on synDistrictFromMcToMp : device must not null"));
            return;
        }
        // Below version 5.4 only a toast is shown and the callback is never called, so callers
        // should not wait on it in this case.
        if (5.4 > device.getProtocolVersion()) {
            Toast.makeText(activity, R.string.verison_hint, Toast.LENGTH_LONG)
                    .show();
            return;
        }


        // MP01 devices are fixed to the Chinese region.
        if (null != DeviceManager.getSelectedDevice() && Device.isMp01(DeviceManager.getSelectedDevice())) {
            getLocation().setLang("zh");
            getLocation().setRegion("CN");
        }

        // Sends the shared bean as it stands, so callers set its fields through getLocation()
        // before calling.
        device.getWorker().setRegion(
                new SetRegionCallback(activity, "SET_REGION", callback),
                "SET_REGION", getLocation());
    }

    /**
     * Same checks and MP01 override as syncRegionToServer; the difference is the GET_REGION key
     * and the wrapper that writes the reply back into the shared bean.
     */
    public void fetchRegion(Activity activity,
                            Callback<JSONObject, Exception> callback) {
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        Assertions.assertNotNull(callback);

        if (device == null) {
            callback.handleResult(new Exception(
                    "on synDistrictFromMcToMp : device must not null"));
            return;
        }
        if (5.4 > device.getProtocolVersion()) {
            Toast.makeText(activity, R.string.verison_hint, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // MP01 devices are fixed to the Chinese region.
        if (null != DeviceManager.getSelectedDevice() && Device.isMp01(DeviceManager.getSelectedDevice())) {
            getLocation().setLang("zh");
            getLocation().setRegion("CN");
        }

        device.getWorker().setRegion(
                new GetRegionCallback(activity, "GET_REGION", callback),
                "GET_REGION", getLocation());
    }
}
