/*
 * Singleton wrapper over the app's default SharedPreferences for flow-service state: user status,
 * phone number and signature, membership, display flag, service times and two proxy host and port
 * pairs. Every setter writes through one shared Editor and commits at once, so each value is
 * stored when the call returns. Getters supply a default when a key is missing. The phone-sign and
 * start-time keys end with the stored phone number, so setPhoneNo must run before them for those
 * values to land under the new number.
 */
package com.baidu.music.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.baidu.music.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FlowPreferences {

    private static FlowPreferences flowPref;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;
    /**
     * Computed once, when the class loads, from the external storage path at that moment.
     */
    public static final String DOWNLOAD_DIR = StoragePaths.getDownloadDir();
    private ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>> listeners;

    private FlowPreferences(Context context) {
        listeners = new ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>>();
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = prefs.edit();
    }

    /**
     * The first caller's Context is kept for the life of the process; contexts passed later are
     * ignored.
     */
    public static synchronized FlowPreferences getInstance(Context context) {
        if (flowPref == null) {
            flowPref = new FlowPreferences(context);
        }
        return flowPref;
    }

    //验证API使用
    public void setUserStatus(int state) {
        editor.putInt("flow_user_status", state);
        editor.commit();
    }

    public int getUserStatus() {
        // Defaults to 0, which isFlowEnabled does not count as a flow user.
        return prefs.getInt("flow_user_status", 0);
    }

    //验证API使用
    public void setPhoneSign(String sign) {
        // With phone number 123 stored, the key becomes flow_phone_sign123; with no number stored
        // it is plain flow_phone_sign.
        editor.putString("flow_phone_sign"+getPhoneNo(), sign);
        editor.commit();
    }

    //验证API使用
    public void setMembership(int ship) {
        editor.putInt("flow_membership", ship);
        editor.commit();
    }

    //验证API使用，是否显示免流标识
    public void setDisplay(boolean display) {
        editor.putBoolean("flow_display", display);
        editor.commit();
    }

    //验证API使用
    public void setProxyWapUrl(String proxyUrl) {
        editor.putString("flow_proxy_wap_url", proxyUrl);
        editor.commit();
    }

    public String getProxyWapUrl() {
        return prefs.getString("flow_proxy_wap_url",
                "10.123.254.46");
    }

    public void setProxyWapPort(String proxyPort) {
        editor.putString("flow_proxy_wap_port", proxyPort);
        editor.commit();
    }

    public String getProxyWapPort() {
        return prefs.getString("flow_proxy_wap_port", "8080");
    }

    public void setProxyUrl(String proxyUrl) {
        editor.putString("flow_proxy_url", proxyUrl);
        editor.commit();
    }

    public String getProxyUrl() {
        return prefs.getString("flow_proxy_url",
                "music-proxy.example");
    }

    public void setProxyPort(String proxyPort) {
        editor.putString("flow_proxy_port", proxyPort);
        editor.commit();
    }

    public String getProxyPort() {
        return prefs.getString("flow_proxy_port", "8080");
    }

    //验证API使用
    public void setPhoneNo(String no) {
        editor.putString("flow_phone_no", no);
        editor.commit();
    }

    public String getPhoneNo() {
        return prefs.getString("flow_phone_no", "");
    }


    /**
     * 当 NetworkUtils.isMobileNetwork 为真且用户状态为1、2或3时，为免流用户
     */
    public boolean isFlowEnabled() {

        int userStatus = getUserStatus();

        // Status 2 gives true only while isMobileNetwork is true; status 0 or -1 gives false on
        // any network.
        return NetworkUtils.isMobileNetwork(context)
                && (userStatus == 2 || userStatus == 1 || userStatus == 3);
    }

    //验证API使用
    public void setStartTime(String time) {
        // Keyed by the stored phone number, the same way as setPhoneSign.
        editor.putString("flow_start_time"+getPhoneNo(), time);
        editor.commit();
    }

    //验证API使用
    public void setServiceOpen(boolean open) {
        editor.putBoolean("flow_service_open", open);
        editor.commit();
    }

    public boolean isServiceOpen() {
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("flow_service_open", true);
    }

    public void setServiceTime(String time) {
        editor.putString("flow_service_time", time);
        editor.commit();
    }

}
