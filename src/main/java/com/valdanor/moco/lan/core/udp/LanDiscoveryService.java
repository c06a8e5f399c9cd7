/*
 * Keeps LAN peer discovery running inside an Android service. Binding and start commands both
 * start the same discovery instance, and its running flag turns a repeated start into a logged
 * no-op. The returned binder exposes no methods.
 */
package com.valdanor.moco.lan.core.udp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valdanor.common.file.DeviceUtil;

public class LanDiscoveryService extends Service{

	private LanPeerDiscovery discovery = new LanPeerDiscovery(this);


	@Override
	public IBinder onBind(Intent intent) {
		try{
			discovery.start();
		} catch(Exception e){
			e.printStackTrace();
			Log.d("LanDiscoveryService", "LanDiscoveryServer start failure");
		}
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			Log.e("ProcessId","LanDiscoveryService's ProcessId is :"+DeviceUtil.getProcessId(getApplication(),"com.valdanor.moco.lan.core.udp"));
			discovery.start();
		} catch(Exception e){
			Log.d("LanDiscoveryService", "HttpJsonServerService start failure");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Wakes and ends the broadcast loop, then closes the listener and sender before the
		// service goes away.
		discovery.stop();
		super.onDestroy();
	}

	public class LocalBinder extends Binder {
	}
}
