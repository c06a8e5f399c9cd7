/*
 * Resolves a device id once at startup and keeps it in the static uuid field. init first reads the
 * value cached under "uuid" in SettingsStore. When none is stored it asks UuidReader, swaps in a
 * fixed placeholder if that fails or gives a short value, and stores the result so later launches
 * reuse it.
 */
package com.valdanor.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torvenia.o2player.O2PlayerApplication;
import com.valdanor.common.file.UuidReader;

public class DeviceInfo {

    public static  String uuid = "";

    private static Context appContext = null;
    private static DeviceInfo instance = null;

    public static void init(Context context) {
    	getInstance();
        appContext = context;

        // SettingsStore keeps the first context it is given, so this call sets the store's context
        // if nothing did earlier.
        if (!SettingsStore.getInstance(appContext).getString("uuid","").equals("")) {
        	uuid = SettingsStore.getInstance(appContext).getString("uuid");
        }
        else {
            try{
            	uuid = UuidReader.readUuid(appContext);
            } catch (Exception ignored) {
            }
            // fall back to a fixed placeholder when no usable id was read
            if (TextUtils.isEmpty(uuid) || uuid.length() < 5) {
            	// A length of 4 or less is replaced; 5 or more is kept.
            	uuid = "11-22-33-44-55:F";
            }
            SettingsStore.getInstance(appContext).putString("uuid", uuid);
        }

        Assertions.assertNotBlank(uuid);
        Log.d("uuid", "uuid == " + uuid);
    }

    /**
     * Returns the application instance, not the context passed to init.
     */
    public static Context getAppContext() {
        return O2PlayerApplication.getInstance();
    }
    
    public static String getUuid() {
    	return uuid;
    }

    private DeviceInfo() {
    }
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }
}
