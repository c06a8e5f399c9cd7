/*
 * Shows a fixed web page inside a WebView. The layout is inflated first; once the view exists, the
 * WebView is looked up, given its own client and told to load the page.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvenia.o2player.R;

/**
 * 联系我们界面
 */
public class ContactUsFragment extends Fragment {

    // 到官方网站的Url
    private static final String URL_COMPANY = "http://www.vendor.example/";

    /**
     * 显示官网的WebView
     */
    private WebView webView;

    /**
     * 构造函数
     */
    public ContactUsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 初始化WebView
        webView = (WebView) view.findViewById(R.id.web_view);
        // The client is set before loadUrl so that the very first page load already goes through
        // it.
        webView.setWebViewClient(new ContactWebViewClient(this));
        webView.loadUrl(URL_COMPANY);
        super.onViewCreated(view, savedInstanceState);
    }

}
