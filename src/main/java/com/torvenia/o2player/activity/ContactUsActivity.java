package com.torvenia.o2player.activity;

import android.os.Bundle;
import android.view.View;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.fragment.ContactUsFragment;

/**
 * "Contact us" screen opened from AboutActivity: hosts ContactUsFragment, which shows the
 * maker's web page.
 */
public class ContactUsActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonVisible(false);
        setTitleText(R.string.contact_us);
        // The fragment takes the content frame directly, so the loading view is hidden here.
        findViewById(R.id.loading).setVisibility(View.GONE);
        // On recreation the restored fragment is kept; adding another would stack two in the
        // frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_view, new ContactUsFragment()).commit();
        }
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        // Return closes the screen directly; nothing is stacked here.
        finish();
    }
}
