package com.torvenia.o2player.fragment;

import android.support.v4.app.Fragment;

/**
 * Current fragment registry interface
 */
public interface FragmentRegistry {
    /**
     * Called from onResume-style hooks so the host knows which fragment is in front.
     */
    public void setCurrentFragment(Fragment fragment);
}
