/*
 * Shows details for the artist of a MediaMetadata passed in the fragment arguments under
 * "metadata": a title, album art and a text fetched asynchronously. onCreate reads the metadata,
 * and onCreateView inflates the layout and binds the views. onViewCreated calls loadArtist only
 * when the metadata is present, so loadArtist can rely on the views and the loading dialog already
 * existing. loadArtist shows the loading dialog, sets the title and image URL, then asks
 * MetadataLoader for the artist text, hiding the dialog on both success and error.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.callback.MetadataCallback;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.widget.LoadingDialog;
import com.torvenia.o2player.widget.MetadataLoader;
import com.valdanor.common.Logger;

public class AboutArtistFragment extends Fragment {
    private final static String TAG = AboutArtistFragment.class.getSimpleName();

    private View rootView;
    private MediaMetadata mediaMetadata;
    private NetworkImageView artistImage;
    private TextView artistText, artistNameText, playlistNameText;
    protected LoadingDialog loadingDialog;
    private ImageView backButton;
    private RelativeLayout titleBar;
    private NestedScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is kept across view recreation, such as a return from the back stack, so the
        // layout is inflated only once. The views are looked up again and a new loading dialog is
        // created on every call.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.about_artist, container, false);
        }

        artistImage = (NetworkImageView) rootView.findViewById(R.id.artist_img);
        artistText = (TextView) rootView.findViewById(R.id.artist_txt);
        artistNameText = (TextView) rootView.findViewById(R.id.artist_name);
        playlistNameText = (TextView) rootView.findViewById(R.id.tv_playlist_name);
        loadingDialog = new LoadingDialog(getContext(), false);

        // Clears the text so it stays empty until the artist info callback fills it in.
        artistText.setText("");


        backButton = (ImageView) rootView.findViewById(R.id.iv_left);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back pops the fragment back stack and returns to the previous fragment.
                getFragmentManager().popBackStack();
            }
        });
        titleBar = (RelativeLayout) rootView.findViewById(R.id.titleBar);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mediaMetadata != null)
            loadArtist();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle. A missing "metadata" entry leaves
        // mediaMetadata null, and onViewCreated then skips loading.
        mediaMetadata = (MediaMetadata) getArguments().getSerializable("metadata");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadArtist() {
        loadingDialog.showLoading();
        Logger.info(TAG, "title=" + mediaMetadata.getTitle() + "  artist=" + mediaMetadata.getAlbum() + "  creator=" + mediaMetadata.getCreator() + "  album=" + mediaMetadata.getAlbum());
        artistNameText.setText(mediaMetadata.getTitle());
        playlistNameText.setText(mediaMetadata.getTitle());
        if (mediaMetadata.getProvider().equalsIgnoreCase("wangyi")) {
            // Replace the size parameter to request a 320x320 image
            int start = mediaMetadata.albumArtURI.lastIndexOf("param") + "param".length();
            String header = mediaMetadata.albumArtURI.substring(0, start);
            mediaMetadata.albumArtURI = header + "=320y320";
        }
        Logger.info(TAG, "url=" + mediaMetadata.albumArtURI);
        // The shared ImageLoader from ImageLoaderManager fetches and caches the album art for the
        // NetworkImageView.
        artistImage.setImageUrl(mediaMetadata.albumArtURI, ImageLoaderManager
                .getInstance().getImageLoader());
        MetadataLoader.loadArtistInfo(mediaMetadata, new MetadataCallback<Exception, String>() {
            @Override
            public void onSuccess(String s) {
                // Both callbacks hide the dialog, so it never stays up after the request ends; on
                // error the artist text stays empty.
                loadingDialog.hideLoading();
                artistText.setText(s);
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.hideLoading();
            }
        });
    }
}
