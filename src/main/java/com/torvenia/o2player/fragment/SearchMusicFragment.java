/*
 * Hosts a search bar over a tabbed pager of result pages and waits for typing to pause before
 * searching. Each text change cancels the pending message and queues a new one a second later. The
 * Handler passes it to performSearch, which searches only the visible page and marks it in
 * searchedPages. Moving to another tab through onPageSelected searches the newly shown page with
 * lastQuery when that page has not been searched for it. onResume resets needsSearch and
 * searchedPages so each return starts fresh, and hiding the search bar pops the fragment from
 * FragmentChangeActivity.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltarex.widget.searchbar.SearchBarView;
import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.adapter.SearchPagerAdapter;
import com.torvenia.o2player.model.SearchType;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.rey.material.widget.TabPageIndicator;

public class SearchMusicFragment extends Fragment implements
        ViewPager.OnPageChangeListener {

    private static final String TAG = "SearchMusicFragment";

    private SearchBarView searchBar;

    private SearchPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private TabPageIndicator tabIndicator;

    private View rootView;

    // 是否是全局的变换？
    private boolean queryChanged;

    /**
     * Set by text changes and by onResume. performSearch searches only while it is true and then
     * clears it.
     */
    private boolean needsSearch = true;

    /**
     * Text of the last searched query, null until the first search.
     */
    private String lastQuery;

    /**
     * Maps a page index to whether that page has been searched for lastQuery. A missing entry
     * counts as not searched.
     */
    private SparseArray<Boolean> searchedPages;

    /**
     * The what-code that lets the delayed search message be recognised and cancelled.
     */
    private final int searchMessage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.debug(TAG, "SearchMusicFragment has been created");

        rootView = inflater.inflate(R.layout.fragment_search_music, container,
                false);

        searchBar = (SearchBarView) rootView.findViewById(R.id.searchbar);
        searchBar.setOnSearchBarStateChnagedListener(new SearchBarView.StateListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the latest text survives: the pending search is removed before a new one is
                // queued.
                if (handler.hasMessages(searchMessage))
                    handler.removeMessages(searchMessage);

                if (!s.equals(lastQuery)) {
                    needsSearch = true;
                }

                Message msg = Message.obtain();
                msg.what = searchMessage;
                // The Editable itself is sent, so the search reads its content when the message is
                // delivered.
                msg.obj = s;
                // Example: typing "ab" quickly queues a search at "a", removes it at "b" and
                // queues again, so one search for "ab" runs 1000 ms after the last keystroke.
                handler.sendMessageDelayed(msg, 1000);
            }

            @Override
            public void onShown(EditText view) {
            }

            @Override
            public void onHidden(EditText view) {
                FragmentActivity activity = getActivity();
                Assertions.assertTrue(activity instanceof FragmentChangeActivity);
                FragmentChangeActivity changeActivity = (FragmentChangeActivity)activity;
                changeActivity.popFragment(SearchMusicFragment.this);
                // Calls the fragment's own onDestroy() lifecycle method directly after popping it.
                onDestroy();
            }

            @Override
            public boolean onSearch(EditText view) {
                return false;
            }
        });

        searchedPages = new SparseArray<Boolean>();

        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), getActivity());

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby result
        // fragments keep their lists.
        viewPager.setOffscreenPageLimit(3);

        // Bind the tabs to the ViewPager
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        tabIndicator.setViewPager(viewPager);
        // Page selections reach onPageSelected through the indicator.
        tabIndicator.setOnPageChangeListener(this);

        ((FragmentChangeActivity)getActivity()).setCurrentFragment(this);
        return rootView;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Searches page i with lastQuery when a query change is pending, or when the current query has
     * been searched and page i has no true entry. It passes true, so the page clears old results
     * first. Example: after "jazz" was searched on page 0, selecting page 1 finds needsSearch
     * false and no entry, so page 1 searches "jazz" and is marked.
     */
    @Override
    public void onPageSelected(int i) {
        Logger.debug(TAG, new Boolean(needsSearch) + "");
        Boolean hasSearched = searchedPages.get(i);
        if (queryChanged || (!needsSearch && (hasSearched == null || !hasSearched.equals(true)))) {
            SearchMusicResultFragment fragment = pagerAdapter.getFragment(i);
            SearchType searchType = pagerAdapter.getSearchType(i);
            Logger.error(TAG, searchType.toString());
            fragment.search(true, searchType, lastQuery);
            searchedPages.put(i, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Only search messages
     * carrying an Editable reach performSearch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == searchMessage && (msg.obj instanceof Editable))
                performSearch((Editable) msg.obj);

        }
    };

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "SearchMusicFragment destroyed");

        // Drops any queued search so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        O2PlayerApplication.getInstance().getRefWatcher().watch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        needsSearch = true;
        // Each resume forgets which pages were searched and re-arms needsSearch, so the next
        // delayed search runs even for unchanged text.
        searchedPages = new SparseArray<Boolean>();
    }

    /**
     * When the text differs from a non-null lastQuery, records it and marks every known page
     * unsearched. Then, only while needsSearch holds, searches the current page and marks it
     * searched.
     */
    public void performSearch(Editable s) {
        // queryChanged is only set once a first query exists. The first search leaves it false,
        // and it is cleared once the current page has been searched for the new query.
        if (lastQuery != null && !lastQuery.equals(s.toString())) {
            queryChanged = true;
            lastQuery = s.toString();
            for (int i = 0; i < searchedPages.size(); i++)
                searchedPages.setValueAt(i, false);
        }

        if (needsSearch) {
            Logger.debug(TAG, "afterTextChanged");
            int currentPage = viewPager.getCurrentItem();
            SearchMusicResultFragment fragment = pagerAdapter.getFragment(currentPage);
            SearchType searchType = pagerAdapter.getSearchType(currentPage);
            // Setting lastQuery here also covers the first search, when it was still null.
            lastQuery = s.toString();
            Logger.debug(TAG, searchType.toString());
            fragment.search(queryChanged, searchType, lastQuery);
            queryChanged = false;
            needsSearch = false;
            searchedPages.put(viewPager.getCurrentItem(), true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Only marks the fragment visible to the user. The override above adds nothing to the
     * superclass.
     */
    public void showSearchMenu() {
        setUserVisibleHint(true);
    }
}
