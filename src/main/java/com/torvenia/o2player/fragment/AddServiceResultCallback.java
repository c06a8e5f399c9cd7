package com.torvenia.o2player.fragment;

import android.app.Activity;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.woker.channel.MusicServiceCallBack;

/**
 * Tells the user whether the selected device took a newly added music service. On success the
 * add-service screen is closed; on failure it stays open so the user can try again.
 */
class AddServiceResultCallback extends MusicServiceCallBack {

    private final Activity activity;

    AddServiceResultCallback(MusicService service, Activity activity) {
        super(service);
        this.activity = activity;
    }

    @Override
    protected void onSuccess() {
        Toast.makeText(activity, R.string.add_service_success, Toast.LENGTH_SHORT).show();
        // Finishing the activity closes the add-service screen.
        activity.finish();
    }

    @Override
    protected void onFailure() {
        // The screen stays open; subclasses that call super keep this toast.
        Toast.makeText(activity, R.string.add_service_failed, Toast.LENGTH_SHORT).show();
    }
}
