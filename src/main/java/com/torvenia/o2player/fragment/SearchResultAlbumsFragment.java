/*
 * Lists media related to the MediaMetadata given in the fragment's arguments. onCreate reads that
 * metadata, and onCreateView builds the list, the adapter and the loading dialog, then calls
 * loadAlbums. loadAlbums shows the dialog, asks MusicSearcher for related items and hands them to
 * the adapter, dismissing the dialog on both success and error. The arguments must hold a
 * "MediaMetadata" entry, because onCreate reads it without a check.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.MediaListAdapter;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.widget.MusicSearcher;
import com.torvenia.o2player.widget.WindowLayoutDialog;

import java.util.List;

public class SearchResultAlbumsFragment extends Fragment {

    private MediaListAdapter adapter;
    private PullToRefreshListView listView;

    /**
     * Holds the latest related items. It is null when the adapter is first built.
     */
    protected List<MediaMetadata> albums;

    private MediaMetadata metadata;

    protected WindowLayoutDialog loader;

    public SearchResultAlbumsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        metadata = (MediaMetadata) getArguments().getSerializable(
                "MediaMetadata");
    }

    /**
     * Fetches size items from offset, and onCreateView asks for 20 from 0. It relies on loader and
     * adapter already existing, which onCreateView ensures by creating both first.
     */
    private void loadAlbums(MediaMetadata metadata, int size, int offset) {
        loader.showSafely();

        MusicSearcher.loadRelated(metadata, size, offset, new SimpleCallback<List<MediaMetadata>, Exception>() {
            @Override
            public void handleInput(List<MediaMetadata> items) {
                super.handleInput(items);
                // The new items replace albums as a whole and are passed to the adapter.
                albums = items;
                if (adapter != null) {
                }

                adapter.setItems(albums);
                adapter.notifyDataSetChanged();
                loader.dismissSafely();
            }

            @Override
            public void handleResult(Exception error) {
                super.handleResult(error);
                loader.dismissSafely();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_searchtracks_artist,
                container, false);

        listView = (PullToRefreshListView) view
                .findViewById(R.id.searchTracksOfArtist_lv);

        adapter = new MediaListAdapter(getActivity(), albums);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

            }

        });

        // Created before loadAlbums, which shows it at once.
        loader = new WindowLayoutDialog(getActivity(), false);

        loadAlbums(metadata, 20, 0);

        return view;
    }
}
