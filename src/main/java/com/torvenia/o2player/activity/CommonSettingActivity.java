package com.torvenia.o2player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.fragment.CommonSettingFragment;
import com.torvenia.o2player.fragment.DistrictSettingFragment;
import com.torvenia.o2player.manager.LocationManager;

/**
 * Common settings. It shows CommonSettingFragment in the title layout's content frame; the
 * fragment's district button opens DistrictSettingFragment on top, and the country picker that
 * one starts (request code 13) refreshes the region it shows.
 */
public class CommonSettingActivity extends BaseTitleActivity {

    /**
     * Null until the district screen is first opened. The result check below skips the refresh
     * while it is null or not attached.
     */
    private DistrictSettingFragment districtFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonVisible(false);
        // The fragments take the content frame directly, so the loading view is hidden here.
        findViewById(R.id.loading).setVisibility(View.GONE);
        // On recreation the fragment manager restores its fragments, so adding one again would put
        // a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_view, new CommonSettingFragment()).commit();
        }
    }

    /**
     * Called by the hosted fragments to name the screen they show.
     */
    public void setHeaderTitle(int resId) {
        setTitleText(resId);
    }

    /**
     * Called by CommonSettingFragment's district button: shows the district setting screen over
     * the common settings; Back returns to them.
     */
    public void playEnterTransition() {
        // Each open builds a new fragment, and this field then points at the latest one.
        districtFragment = new DistrictSettingFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, districtFragment)
                .addToBackStack(null).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The country picker has already stored the new region in LocationManager.
        if (requestCode == 13 && resultCode == RESULT_OK && districtFragment != null
                && districtFragment.isAdded()) {
            districtFragment.showLocation(LocationManager.getLocation());
        }
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        // Back pops the district screen to the common settings first, and leaves the activity only
        // when nothing is stacked.
        onBackPressed();
    }
}
