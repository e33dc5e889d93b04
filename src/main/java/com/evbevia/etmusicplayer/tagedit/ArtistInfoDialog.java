/*
 * Fragment screen for renaming the artist of the files in AppState.selectedPaths. bindViews reads
 * title, album and artist from the first selected file and shows the artist for editing. On OK it
 * passes the kept title and album with the new artist to MediaUtils.updateArtistTags, sets
 * AppState.scanning and finishes the activity. Cancel finishes without writing.
 */
package com.evbevia.etmusicplayer.tagedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class ArtistInfoDialog extends Fragment {

    EditText artistField;
    Button okButton;
    Button cancelButton;

    /**
     * Values read from the first selected file. Title and album are written back unchanged, and
     * the artist is the baseline for detecting an edit.
     */
    private String originalTitle;
    private String originalAlbum;
    private String originalArtist;
    private String editedArtist;

    AppState appState = AppState.getInstance();

    private void bindViews(View view) {

        artistField = (EditText) view.findViewById(R.id.editTextArtist);

        okButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                editedArtist = String.valueOf(artistField.getText());

                // When the text is unchanged nothing is written and the dialog stays open. OK
                // closes it only after a write. A file without a tag has no original artist, so
                // OK always writes.
                if(!editedArtist.equals(originalArtist)){
                    MediaUtils.updateArtistTags(getActivity(), appState.selectedPaths, originalTitle,
                            originalAlbum, editedArtist);
                    appState.scanning = true;

                    getActivity().finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Only the first selected file is read; its title and album go with the new artist to
        // every selected path.
        try {
            final File file = new File(appState.selectedPaths.get(0));
            final AudioFile audioFile = AudioFileIO.read(file);
            final Tag tag = audioFile.getTag();
            // Without a tag the originals stay null and the field keeps its layout text.
            if (tag == null) {
                return;
            }

            originalTitle = tag.getFirst(FieldKey.TITLE);
            originalAlbum = tag.getFirst(FieldKey.ALBUM);
            originalArtist = tag.getFirst(FieldKey.ARTIST);

        } catch (IOException | InvalidAudioFrameException | TagException | ReadOnlyFileException | CannotReadException e) {
            // On a read failure the field shows "unknown", so OK with that text unchanged writes
            // nothing.
            originalTitle = "Unknown";
            originalArtist = "unknown";
            originalAlbum = "unknown";
        }

        artistField.setText(originalArtist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_edit_artist_info, container, false);

        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
}
