/*
 * Shows the user a success or failure toast for a finished player command, then closes the
 * progress dialog if one is showing. onResponse lets the base class parse the reply and uses its
 * code, where zero means success, while onException always reports failure. Both paths go through
 * commandToast, which picks a command description string by a case-insensitive match on the
 * command name.
 */
package com.torvenia.o2player.woker.channel;

import android.app.Activity;
import android.app.Dialog;

import com.torvenia.o2player.R;
import com.torvenia.o2player.common.ToastUtils;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用命令处理回调，根据命令结果提示用户
 */
public class CommandCallBack extends O2BaseCallBack {
    /**
     * Command name, matched without regard to case to choose the toast text; it must not be blank
     * when a toast is shown.
     */
    private String command;
    private Dialog progressDialog;
    private Activity activity;
    /**
     * Only read for FAVORITE, where it selects the added or removed wording.
     */
    private boolean favorite;

    public CommandCallBack(Activity act, String commandStr) {
        this.command = commandStr;
        activity = act;
    }

    @Override
    public void onResponse(JSONObject rsp) throws JSONException {
        super.onResponse(rsp);
        if (code == 0) {
            // 命令请求正常
            if (command.equalsIgnoreCase("FAVORITE")) {
                Logger.debug("CommonCallBack", "Favorite: " + rsp.toString());
            }
            commandToast(activity, command, true, favorite);
        } else {
            // 命令请求失败
            commandToast(activity, command, false, favorite);
        }

        // Checked for null and for being shown, so dismiss is only called on a dialog that is
        // actually displayed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onException(Exception e) {
        super.onException(e);
        // 命令请求失败
        commandToast(activity, command, false, favorite);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the message as an optional command description followed by the success or failure
     * word, and passes true as the last ToastUtils flag only on failure.
     */
    private static void commandToast(Activity activity, String command, boolean success, boolean favorite) {
        // Default text, kept when the command is "command" or "PLAY", since those skip the inner
        // chain below.
        int resId = R.string.music_play;
        Assertions.assertNotBlank(command);
        if (command.equalsIgnoreCase("SET_VOLUME")) {
            resId = R.string.music_voice;
        } else if (command.equalsIgnoreCase("getcurrenttime")) {
            resId = R.string.music_time;
        } else if (command.equalsIgnoreCase("getstatus")) {
            resId = R.string.o2_status;
        } else if (!command.equalsIgnoreCase("command") && !command.equalsIgnoreCase("PLAY")) {
            if (command.equalsIgnoreCase("REMOVE_SERVICE")) {
                resId = R.string.remove_music_service;
            } else if (command.equalsIgnoreCase("PAUSE")) {
                resId = R.string.music_pause;
            } else if (command.equalsIgnoreCase("PLAY_SINGLE_SONG")) {
                resId = R.string.play_music;
            } else if (command.equalsIgnoreCase("ADD_URI_TO_QUEUE")) {
                resId = R.string.add_music_list;
            } else if (command.equalsIgnoreCase("PREVIOUS")) {
                resId = R.string.music_change;
            } else if (command.equalsIgnoreCase("NEXT")) {
                resId = R.string.music_change;
            } else if (command.equalsIgnoreCase("SET_AV_TRANSPORT_URI")) {
                resId = R.string.play_radio;
            } else if (command.equalsIgnoreCase("SEEK")) {
                resId = R.string.adjust_progress;
            } else if (command.equalsIgnoreCase("FAVORITE")) {
                if (favorite) {
                    resId = R.string.add_favorite;
                } else {
                    resId = R.string.remove_favorite;
                }
            } else {
                // -1 表示提示中不带命令描述
                resId = -1;
            }
        }
        // Example: a successful PAUSE shows the music_pause text followed by the success text,
        // while an unmatched name such as STOP that fails shows only the failure text.
        ToastUtils.show(activity,
                (resId == -1 ? "" : activity.getString(resId))
                + (success ? activity.getString(R.string.success) : activity.getString(R.string.failure)), true, !success);
    }
}
