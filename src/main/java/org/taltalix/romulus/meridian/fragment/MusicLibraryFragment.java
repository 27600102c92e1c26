/*
 * Shows the music library menu: six buttons that each open one browse list (artists, albums,
 * composers, genres, all tracks, playlists) as the fragment of SingleFragmentActivity, with null
 * as the second launch argument. The click listeners are attached in onResume and again on each
 * configuration change, both through decideOrientation to initViews, so they are in place whenever
 * the fragment is visible. Attaching again replaces the earlier listener on each button.
 */
package org.taltalix.romulus.meridian.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.core.browser.AllMusicBrowser;
import org.taltalix.romulus.meridian.fragment.index.AlbumListFragment;
import org.taltalix.romulus.meridian.fragment.index.ArtistListFragment;
import org.taltalix.romulus.meridian.fragment.index.ComposerListFragment;
import org.taltalix.romulus.meridian.fragment.index.GenreListFragment;
import org.taltalix.romulus.meridian.fragment.index.PlayQListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.AllAudioMediaListFragment;

public class MusicLibraryFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain all six button ids used in initViews, or findViewById returns
        // null there.
        return inflater.inflate(R.layout.music_library, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so getView() in initViews is non-null here.
        decideOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the listeners when the activity handles the configuration change itself and the
        // fragment is not recreated.
        decideOrientation();
    }

    private void decideOrientation() {
        // Only binds listeners; nothing here depends on the actual orientation.
        initViews();
    }

    private void initViews() {
        // Each listener starts a new screen through the static launcher and needs nothing from
        // this fragment.
        getView().findViewById(R.id.artists_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleFragmentActivity.launch(ArtistListFragment.class, null);
            }
        });

        getView().findViewById(R.id.albums_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleFragmentActivity.launch(AlbumListFragment.class, null);
            }
        });

        getView().findViewById(R.id.composers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleFragmentActivity.launch(ComposerListFragment.class, null);
            }
        });

        getView().findViewById(R.id.genres_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleFragmentActivity.launch(GenreListFragment.class, null);
            }
        });

        getView().findViewById(R.id.tracks_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleFragmentActivity.launch(AllAudioMediaListFragment.class, null);
            }
        });

        getView().findViewById(R.id.playlists_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleFragmentActivity.launch(PlayQListFragment.class, null);
            }
        });

    }

    private void launchAllSongs() {
        AllMusicBrowser.startActivity(getActivity());
    }
}
