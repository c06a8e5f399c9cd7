/*
 * Hosts one settings screen of an alarm clock editor in a single container and returns the user's
 * choice to the caller. onCreate reads which screen to open, a duration string and a repeat list
 * from the launching intent, and loadSettingFragment puts the matching fragment into the
 * container. Ring selection can move on to detail fragments. The current fragment is recorded
 * through setCurrentFragment so that onBackPressed can pass the back key to it, and
 * finishWithResult ends the activity with RESULT_OK and the chosen value.
 */
package com.torvenia.o2player.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.torvenia.o2player.R;
import com.torvenia.o2player.fragment.EditClockFragment;
import com.torvenia.o2player.fragment.FragmentRegistry;
import com.torvenia.o2player.fragment.SelectMyMusicsRingDetailFragment;
import com.torvenia.o2player.fragment.SelectRingDetailFragment;
import com.torvenia.o2player.fragment.SelectRingFragment;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;

import java.util.ArrayList;

public class EditAlarmClockActivity extends FragmentActivity implements FragmentRegistry {

    /**
     * Set only through setCurrentFragment and null until that is called; while null, back uses the
     * default handling.
     */
    private Fragment currentFragment;
    private ArrayList<Integer> repeatValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_alarm_clock);

        Intent intent = getIntent();
        int fragment_number = intent.getIntExtra("fragment number", 0);
        String duration = intent.getStringExtra("duramin");
        // If the extra is absent this is null, and the repeat screen is then handed a null list.
        repeatValues = (ArrayList<Integer>) intent.getSerializableExtra("repeatValue");
        // A missing "fragment number" extra defaults to 0, which opens the ring selection screen.
        loadSettingFragment(fragment_number, duration);
    }

    public void loadSettingFragment(int fragment_number, String duartion) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any number other than 0, 1 or 2 commits nothing and leaves the container empty. None of
        // these transactions goes on the back stack, so back from here leaves the activity unless
        // the registered fragment handles it.
        switch (fragment_number) {
            case 0:
                SelectRingFragment ringFragment = new SelectRingFragment();
                Bundle ringArgs = new Bundle();
                ringArgs.putString("fragmentName", getString(R.string.ring_service));
                ringFragment.setArguments(ringArgs);
                ft.replace(R.id.fl_containerer, ringFragment).commit();
                break;
            case 1:
                EditClockFragment durationFragment = new EditClockFragment();
                Bundle durationArgs = new Bundle();
                durationArgs.putString("fragmentName", getString(R.string.duration));
                durationArgs.putString("mDuration", duartion);
                durationFragment.setArguments(durationArgs);
                ft.replace(R.id.fl_containerer, durationFragment).commit();
                break;
            case 2:
                EditClockFragment repeatFragment = new EditClockFragment();
                Bundle repeatArgs = new Bundle();
                repeatArgs.putString("fragmentName", getString(R.string.repeat_set));
                repeatArgs.putIntegerArrayList("repeatValue", repeatValues);
                repeatFragment.setArguments(repeatArgs);
                ft.replace(R.id.fl_containerer, repeatFragment).commit();
                break;
        }
    }

    /**
     * Replaces the current screen with the detail list for the given service. Unlike
     * showRingDetail, it records the step on the back stack so the previous fragment can come
     * back.
     */
    public void showMyMusicsRingDetail(MusicService service) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        SelectMyMusicsRingDetailFragment myMusicsDetailFragment = new SelectMyMusicsRingDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Service", service);

        myMusicsDetailFragment.setArguments(args);
        ft.replace(R.id.fl_containerer, myMusicsDetailFragment);
        ft.setTransition(4097);
        ft.addToBackStack((String) null);
        ft.commit();
    }

    /**
     * Swaps in the ring detail fragment for the service without a back stack entry, so returning
     * depends on onBackPressed reaching the fragment's goBack.
     */
    public void showRingDetail(MusicService service) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SelectRingDetailFragment selectRingDetailFragment = new SelectRingDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Service", service);
        selectRingDetailFragment.setArguments(args);

        ft.replace(R.id.fl_containerer, selectRingDetailFragment).commit();
    }
    public void finishWithResult(Object result) {
        Intent intent = new Intent();
        // Only a String or a MediaMetadata is attached under "result". A null or any other type
        // still finishes with RESULT_OK but with no extra, so the caller has to check for the
        // extra.
        if (result != null && result instanceof String) {
            intent.putExtra("result", (String) result);
        } else if (result != null && result instanceof MediaMetadata) {
            intent.putExtra("result", (MediaMetadata) result);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        // For the ring list, exitToEditor runs and the default back handling still follows because
        // there is no return. The two detail fragments consume the key through goBack and return
        // early.
        if (currentFragment != null && currentFragment instanceof SelectRingFragment) {
            ((SelectRingFragment) currentFragment).exitToEditor();
        } else if (currentFragment != null && currentFragment instanceof SelectRingDetailFragment) {
            ((SelectRingDetailFragment) currentFragment).goBack();
            return;
        } else if (currentFragment != null && currentFragment instanceof SelectMyMusicsRingDetailFragment) {
            ((SelectMyMusicsRingDetailFragment) currentFragment).goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }
}
