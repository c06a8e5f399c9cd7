/*
 * Pages search results in tabs, one SearchMusicResultFragment per title (the music, artist and
 * radio strings), and maps a tab index to a SearchType. instantiateItem stores the fragment the
 * FragmentManager actually attached. As a result getFragment returns the live page rather than the
 * one built in the constructor.
 */
package com.torvenia.o2player.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torvenia.o2player.R;
import com.torvenia.o2player.fragment.SearchMusicResultFragment;
import com.torvenia.o2player.model.SearchType;
import com.valdanor.common.Assertions;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentPagerAdapter {
	/**
	 * getSearchType indexes this array by tab position, so entry i is the type for tab i.
	 */
	protected final static  SearchType[]  searchTypes = {SearchType.TRACK,SearchType.ARTIST,SearchType.RADIO,SearchType.ALBUM};
	protected String[] titles;
	private ArrayList<SearchMusicResultFragment> fragments;
	private int count;
	private Context context;
	
	public SearchPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
		super(fm);
        this.context = context;
		titles = new String[] { this.context.getString(R.string.music), this.context.getString(R.string.artist), this.context.getString(R.string.radio_pure) };
		count = titles.length;
		fragments  = new ArrayList<SearchMusicResultFragment>();
		for(int i=0;i<titles.length;i++){
			fragments.add(new SearchMusicResultFragment());
		}
	}

	@Override
	public Fragment getItem(int position) {
	   return  getFragment(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		// A fragment restored by the manager replaces the one the constructor created for this
		// position.
		fragments.set(position, (SearchMusicResultFragment) item);
		return item;
	}
	public SearchMusicResultFragment getFragment(int position){
		return fragments.get(position);
	}
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The position is below count, which equals titles.length, so the modulo leaves it
		// unchanged.
		return titles[position % titles.length];
	}
	
	public SearchType getSearchType(int index){
		Assertions.assertTrue(index>=0&&index<searchTypes.length);
		return searchTypes[index];
}
}
