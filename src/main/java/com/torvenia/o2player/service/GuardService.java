/*
 * Keeps the app in the foreground: on creation it builds a status-bar notification from the
 * current brand's icon, title and text, whose tap opens FragmentChangeActivity, and hands it to
 * startForeground under a fixed id. Binding returns whatever is stored in the public binder field.
 */
package com.torvenia.o2player.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.brand.BrandHolder;
import com.valdanor.common.Logger;

/**
 * Foreground service that keeps a notification in the status bar.
 */
public class GuardService extends Service {

  private static final String TAG = GuardService.class.getSimpleName();
  /**
   * Fixed notification id passed to startForeground, which requires it to be non-zero.
   */
  private static final int ID = 6536;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Notification notification = new Notification(BrandHolder.getBrand().notificationIcon, BrandHolder.getBrand().notificationText, System.currentTimeMillis());
    Intent notificationIntent = new Intent(this, FragmentChangeActivity.class);
    // Request code 0 and no flags; the intent only names the activity to open when the
    // notification is tapped.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    notification.setLatestEventInfo(this, BrandHolder.getBrand().notificationTitle, BrandHolder.getBrand().notificationText, pendingIntent);

    Logger.debug(TAG, String.format("notification = %s", notification));
    startForeground(ID, notification);

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public Binder binder;
}
