/*
 * Builds dialogs from static methods: a two-button confirm dialog, a picker that adds one media
 * item to a playlist or creates a new one, an exit prompt and an update prompt. showConfirmDialog
 * keeps its last dialog in a static field and dismisses it, if still showing, before showing the
 * next; showUpdateDialog goes through it too. The add-to-playlist flow chains a loading dialog, a
 * playlist fetch and a material dialog whose row clicks call addMediaToPlaylist. Each of its
 * result callbacks closes the loading dialog through dismissDialog.
 */
package com.torvenia.o2player.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.PlayListLinearAdapter;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.playlist.PlayListApi;
import com.torvenia.o2player.playlist.PlayListCallback;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDialogs {
    /**
     * Last dialog built by showConfirmDialog; being static, it outlives each call and holds the
     * activity it was built with until replaced.
     */
    private static android.support.v7.app.AlertDialog currentDialog;
    /**
     * Receives the confirm dialog's outcome; one method runs per button press, after the dialog is
     * dismissed.
     */
    public interface ConfirmCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * message may be null to omit the body. callback must not be null, because both buttons call
     * it unconditionally. Any nonzero iconResId shows R.mipmap.ic_launcher, while zero shows no
     * icon.
     */
    public static void showConfirmDialog(final Activity activity, String title,
                                         String message, int iconResId, final ConfirmCallback callback) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        if (iconResId != 0) {
            builder.setIcon(R.mipmap.ic_launcher);
        }
        builder.setPositiveButton(activity.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onConfirm();
                    }
                });
        builder.setNegativeButton(activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onCancel();
                    }
                });
        // The previous dialog is closed first, so at most one dialog created here shows at a time.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = builder.create();
        currentDialog.show();
    }



    /**
     *播放列表
     * @param activity
     * @param media
     */
    public static void showAddToPlaylistDialog(final Activity activity, final MediaMetadata media) {
        // Both arguments are asserted; with no selected device the method returns without showing
        // anything.
        Assertions.assertNotNull(activity);
        Assertions.assertNotNull(media);

        //获取设备
        Device device = DeviceManager.getSelectedDevice();
        //判断是否需要固件升级
        if (device != null) {
            //如果非法返回
            if (device.checkFirmwareUpgrade(activity, 5.1f) == false) {
                // A false result from the firmware check ends the flow before any dialog is built.
                return;
            }
            //不支持集合
            if (media.getServiceId() != null
                    && media.getServiceId().equalsIgnoreCase("baidu")) {
                // Media whose service id matches the checked value, ignoring case, gets a toast
                // and no dialog.
                ToastUtils.showMessage(activity,
                        activity.getResources().getString(R.string.unsupport_addToList));
                return;
            }
            // The picker and loading dialogs are final so the nested listeners can reach them; the
            // picker is shown only after the playlists load.
            final com.rey.material.app.Dialog materialDialog = new com.rey.material.app.Dialog(activity);

            final WindowLayoutDialog loadingDialog = new WindowLayoutDialog(activity,true);
            final View view = View.inflate(activity, R.layout.bottom_layout_playlist, null);
            // One-item list handed to showCreatePlayListDialog when the user asks for a new
            // playlist.
            final List<MediaMetadata> medias = new ArrayList<>();
            medias.add(media);
            final ListView listView= (ListView) view.findViewById(R.id.lv_play_lists);

            loadingDialog.show();
            // The loading dialog is shown first. loadDiyPlayLists reports success through
            // handleInput and failure through handleResult, and with the raw SimpleCallback the
            // cast in handleInput is unchecked.
            PlayListDataManager.loadDiyPlayLists(new SimpleCallback() {

                @Override
                public void handleInput(Object playLists) {
                    showPlayLists((List<PlayListBean>) playLists);
                }

                public void showPlayLists(final List<PlayListBean> playLists) {
                    //对话框取消
                    PlaylistDialogs.dismissDialog(loadingDialog);
                    listView.setAdapter(new PlayListLinearAdapter(
                            playLists, activity));
                    //第一步添加歌曲
                    ((ListView) view.findViewById(R.id.lv_play_lists)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // A fresh one-item list is built per click, so separate adds never
                            // share a list.
                            List<MediaMetadata> medias = new ArrayList<>();
                            medias.add(media);
                            loadingDialog.show();
                            PlayListBean playListBean = playLists.get(position);
                            // More than 500 items only triggers a notice and the add is still
                            // sent; for example media_count 501 shows full_notice and then
                            // addMediaToPlaylist runs.
                            if (playListBean.getMedia_count() > 500)//超过500首
                                Toast.makeText(activity, R.string.full_notice, Toast.LENGTH_SHORT).show();
                            String playListId = playListBean.getId();
                            PlaylistDialogs.addMediaToPlaylist(listView, playListId ,
                                    medias, materialDialog, playLists, loadingDialog, activity);
                        }
                    });
                    //第二步创建播放列表
                    view.findViewById(R.id.lv_addPlayList).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // The loading dialog is shown again over the create dialog. onSuccess
                            // closes both it and the picker, while onFailure closes only the
                            // loading dialog, so the picker stays open.
                            loadingDialog.show();
                            PlayListDataManager.showCreatePlayListDialog(activity,medias, new PlayListCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    PlaylistDialogs.dismissDialog(loadingDialog);
                                    if (materialDialog != null && materialDialog.isShowing()) {
                                        materialDialog.cancel();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    //隐藏对话框
                                    PlaylistDialogs.dismissDialog(loadingDialog);
                                }
                            });
                        }
                    });
                    //设置内容
                    materialDialog.setContentView(view);
                    // Width is capped at 300dp, converted to pixels for the current screen
                    // density.
                    materialDialog.maxWidth(ToastUtils.dpToPx(activity, 300.0F));
                    materialDialog.maxHeight(200);

                    //显示
                    materialDialog.show();
                }

                // Load failure closes the loading dialog and shows request_failed. The picker
                // check is for safety only, since materialDialog.show runs only on the success
                // path.
                @Override
                public void handleResult(Object err) {
                    //隐藏对话框
                    PlaylistDialogs.dismissDialog(loadingDialog);
                    Toast.makeText(activity, R.string.request_failed,
                            Toast.LENGTH_SHORT).show();
                    if (materialDialog != null && materialDialog.isShowing()) {
                        materialDialog.cancel();
                    }
                }
            }, DeviceManager.getSelectedDevice());
        }
    }

    ///////////////////////////私有方法////////////////////////////

    /**
     *添加多媒体
     * @param listView
     * @param playListId 播放列表ID号
     * @param media  媒体
     * @param materialDialog //集合对话框
     * @param playLists //播放列表
     * @param loadingDialog //加载中
     * @param context //上下文
     */
    private static void addMediaToPlaylist(final ListView listView, String playListId,
                                    List<MediaMetadata> media, final com.rey.material.app.Dialog materialDialog,
                                    final List<PlayListBean> playLists, final WindowLayoutDialog loadingDialog,final Context context) {
        // Success needs a "code" key equal to 0, and anything else is reported as a failure. In
        // both cases the loading dialog and the picker close. The adapter is rebuilt from the same
        // playLists list that was passed in.
        PlayListApi.addMedia(playListId, media, new ResultCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                if (json.has("code") && json.getInt("code") == 0) {
                    Toast.makeText(context, R.string.add_music_success,Toast.LENGTH_SHORT).show();
                    if (listView != null)   {   //设置适配器
                        listView.setAdapter(new PlayListLinearAdapter(playLists,context));
                    }
                } else
                    Toast.makeText(context, R.string.add_music_failed,Toast.LENGTH_SHORT).show();
                //加载中
                PlaylistDialogs.dismissDialog(loadingDialog);
                if (materialDialog != null && materialDialog.isShowing()) {
                    materialDialog.cancel();
                }
            }
            // A thrown error closes only the loading dialog, leaving the picker open.
            @Override
            public void onException(Exception e) {
                //隐藏对话框
                PlaylistDialogs.dismissDialog(loadingDialog);
                Toast.makeText(context, R.string.add_music_failed,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 释放加载对话框
     * @param dialog
     */
    private static void dismissDialog(Dialog dialog){
        // Skips null or hidden dialogs; cancel is used rather than dismiss, so any cancel listener
        // on the dialog also runs.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    //////////////////////////杂项//////////////////////////////////
    /**
     * 显示退出对话框
     */
    public static void showExitDialog(final Activity activity) {
        // Confirm calls onTerminate on the application instance directly; the cancel listener does
        // nothing.
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                O2PlayerApplication.getInstance().onTerminate();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        new ThemedAlertDialog(activity)
                .setTitle(R.string.kindly_hint)
                .setMessage(R.string.exit_app_hint)
                .setPositiveButton(R.string.confirm, confirm)
                .setNegativeButton(R.string.cancel, cancel)
                .show();
    }

    /**
     * 显示更新对话框
     * @param activity 上下文
     * @param updateInfo 更新信息
     */
    public static void showUpdateDialog(final Activity activity, String updateInfo) {
        // The message is update_hint, a space, then updateInfo. The icon argument 0 means no icon,
        // and going through showConfirmDialog replaces any confirm dialog still open.
        PlaylistDialogs.showConfirmDialog(activity,
                activity.getString(R.string.hint),
                activity.getString(R.string.update_hint) + " "
                        + updateInfo,
                0,
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        //跳转下载连接
                        Uri uri = Uri
                                .parse("http://downloads.example/app");
                        // ACTION_VIEW hands the address to whatever app handles it; if none does,
                        // startActivity throws ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    }
                    @Override
                    public void onCancel() {
                    }
                });
    }
}
