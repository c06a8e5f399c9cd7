package com.torvenia.o2player.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.AboutActivity;
import com.torvenia.o2player.activity.WebViewActivity;

/**
 * Click listener shared by the two buttons of SettingFragment: "about" opens the about screen,
 * "help" opens the vendor's web site in the app's web view.
 */
class SettingClickListener implements View.OnClickListener {

    private final Fragment fragment;

    SettingClickListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The fragment is read at click time, so a click after it was detached does nothing.
        if (fragment.getActivity() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_about:
                // startActivity needs the fragment to be attached, which the check above ensures.
                fragment.startActivity(new Intent(fragment.getActivity(), AboutActivity.class));
                break;
            case R.id.btn_help:
                Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
                // WebViewActivity receives the address under the extra key "url".
                intent.putExtra("url", "http://www.torvenia.com");
                fragment.startActivity(intent);
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
