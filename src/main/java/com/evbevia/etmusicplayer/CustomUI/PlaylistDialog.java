/*
 * Adds songs to a MediaStore playlist. The song ids travel as a long array in the fragment
 * arguments. The dialog lists "new playlist" first and then the user's playlists. Choosing a
 * playlist inserts one member row per song. Choosing "new" asks for a name, creates the playlist,
 * and inserts into it through the same addSongs path. After the inserts, AppState.playlistsChanged
 * is set.
 */
package com.evbevia.etmusicplayer.CustomUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.PlaylistLoader;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Add to playlist": lists the user's playlists under a first entry that makes a new one, and adds
 * the songs to the one chosen.
 */
public class PlaylistDialog extends DialogFragment {

    /**
     * Convenience overload for a single song.
     */
    public static PlaylistDialog newInstance(Track track) {
        return newInstance(Collections.singletonList(track));
    }

    /**
     * Only the ids are kept. For example, tracks with ids 7 and 9 give {7, 9} under "songs".
     */
    public static PlaylistDialog newInstance(List<Track> tracks) {
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).getId();
        }
        Bundle args = new Bundle();
        // Stored in the arguments, so the ids come back if the fragment is recreated.
        args.putLongArray("songs", ids);
        PlaylistDialog dialog = new PlaylistDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The click handlers insert through the application context, not the activity.
        final Context context = activity.getApplicationContext();
        final long[] songs = getArguments().getLongArray("songs");
        final List<Album> playlists = PlaylistLoader.loadPlaylists(context);
        List<String> names = new ArrayList<>();
        // Index 0 is the "new" entry, which shifts every playlist down by one.
        names.add(getString(R.string.new_playlist));
        for (Album playlist : playlists) {
            names.add(playlist.getName());
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.add_to_playlist)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, which 2 selects playlists.get(1), the second playlist
                        // loaded.
                        if (which == 0) {
                            askName(activity, songs);
                        } else {
                            // The playlist list captured here is the one loaded when the dialog
                            // was built.
                            addSongs(context, playlists.get(which - 1).getId(), songs);
                        }
                    }
                })
                .create();
    }

    private static void askName(final Activity activity, final long[] songs) {
        final Context context = activity.getApplicationContext();
        final EditText name = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.new_playlist)
                .setView(name)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed. A blank name creates nothing, and the
                        // dialog simply closes.
                        String text = name.getText().toString().trim();
                        if (text.isEmpty()) {
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, text);
                        // The insert returns the new playlist's uri, or null, in which case no
                        // songs are added.
                        Uri playlist = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        if (playlist != null) {
                            // The new playlist's id is the last segment of the returned uri.
                            addSongs(context, Long.parseLong(playlist.getLastPathSegment()), songs);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Inserts one member row per id, in array order. An empty array inserts nothing but still sets
     * the flag.
     */
    private static void addSongs(Context context, long playlistId, long[] songs) {
        // Members are addressed on the "external" volume, the same volume as the playlist insert
        // above.
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        for (long song : songs) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song);
            context.getContentResolver().insert(members, values);
        }
        // Set after the inserts so that screens reading this flag can reload their playlists.
        AppState.getInstance().playlistsChanged = true;
    }
}
