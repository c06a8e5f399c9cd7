package com.torvenia.o2player.fragment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client of the contact-us page: links on the company site open inside the same WebView
 * rather than in an outside browser, as long as the fragment is still added.
 */
public class ContactWebViewClient extends WebViewClient {

    private final ContactUsFragment fragment;

    public ContactWebViewClient(ContactUsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Once the fragment has gone, the link is left to the default handling.
        if (!fragment.isAdded()) {
            return false;
        }
        // Loading the link here and returning true keeps the page in this WebView instead of an
        // outside browser.
        view.loadUrl(url);
        return true;
    }
}
