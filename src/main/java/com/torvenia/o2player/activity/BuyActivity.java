package com.torvenia.o2player.activity;

import android.os.Bundle;

import com.torvenia.o2player.R;
import com.torvenia.o2player.common.AppUtils;

/**
 * "Buy" row of SettingActivity: the web page screen opened on the brand's web site, the inland or
 * the overseas one as AppUtils.isInland() says.
 */
public class BuyActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // WebViewActivity loads the "url" extra in its onCreate, so it is set first.
        getIntent().putExtra("url", getString(AppUtils.isInland()
                ? R.string.o2_http_inland : R.string.o2_http_oversea));
        // The extra is put on the launching intent, so it replaces any "url" the caller passed.
        super.onCreate(savedInstanceState);
    }
}
