/*
 * Shows the settings screen: it sets the title text and wires the about and help buttons to a
 * single shared click listener.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvenia.o2player.R;
import com.torvenia.o2player.widget.O2FontTextView;

/**
 * 设置界面
 */
public class SettingFragment extends Fragment {
    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        O2FontTextView title=(O2FontTextView)rootView.findViewById(R.id.text_title);
        title.setText("设置");

        // 点击响应
        rootView.findViewById(R.id.btn_about).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_help).setOnClickListener(clickListener);

        return rootView;
    }
    /**
     * Field initializers run during construction, so this listener already exists when
     * onCreateView attaches it. Both buttons share this one instance.
     */
    View.OnClickListener clickListener = new SettingClickListener(this);
}
