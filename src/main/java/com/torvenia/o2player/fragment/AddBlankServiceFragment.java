/*
 * Displays the add_blank layout and nothing more: the view is inflated without being attached to
 * the container and is returned so the host can place it.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvenia.o2player.R;

public class AddBlankServiceFragment extends Fragment {

    public AddBlankServiceFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_blank, container, false);
        return rootView;
    }

}
