/*
 * Fragment screen for editing the title, album, artist and genre of the files in
 * AppState.selectedPaths, and for replacing the album's cover. bindViews marks the first art load
 * pending and starts a SongArtLoader, which shows the stored albumart for AppState.selectedAlbumId
 * or a fallback from loadDefaultArt. setArt later feeds a chosen image's path back through the
 * same loader. OK saves a chosen image and rescans every track of the album, then writes all four
 * tags to the selected files unless none changed, in which case it only closes. Original values
 * come from the first selected file.
 */
package com.evbevia.etmusicplayer.tagedit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.AlbumSongLoader;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.tagging.MediaScanner;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class SongInfoDialog extends Fragment {

    ImageView albumArtView;
    EditText titleField;
    EditText albumField;
    EditText artistField;
    EditText genreField;
    Button okButton;
    Button cancelButton;

    private String originalTitle;
    private String originalAlbum;
    private String originalArtist;
    private String originalGenre;
    private String newTitle;
    private String newAlbum;
    private String newArtist;
    private String newGenre;
    Uri artUri;
    /**
     * Written on the loader's background thread and read in onPostExecute, which clears it after
     * showing it, so a run that decodes nothing leaves the current image in place.
     */
    Bitmap albumArt;

    AppState appState = AppState.getInstance();
    /**
     * Set by bindViews just before the first load and cleared by that load, so later runs started
     * by setArt decode artPath.
     */
    boolean needsLoad = false;
    /**
     * Path of the chosen image. A non-null value makes OK save art and rescan the album.
     */
    String artPath = null;

    private void loadArt(){
        new SongArtLoader().execute("");
    }

    /**
     * Falls back to 2.0 when getResources() throws IllegalStateException, so decoding still gets a scale
     * factor.
     */
    private float getDensity() {
        try {
            return getResources().getDisplayMetrics().density;
        }
        catch (IllegalStateException ex){
            ex.printStackTrace();
            return 2.0f;
        }
    }

    /**
     * Fallback order is the shared album art, then the thumbnail, then ImageLoader.getInstance().loadImageSync() on
     * placeholderImageUri.
     */
    private Bitmap loadDefaultArt() {
        if(AppState.getInstance().albumArtBitmap != null){
            return AppState.getInstance().albumArtBitmap;
        }
        else if(AppState.getInstance().thumbnailBitmap != null){
            return AppState.getInstance().thumbnailBitmap;
        }
        else{
            return ImageLoader.getInstance().loadImageSync(AppState.getInstance().placeholderImageUri);
        }
    }

    private class SongArtLoader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The first load shows the album's stored art; later loads decode the picked image.
            if(needsLoad) {
                needsLoad = false;

                // Only a positive album id is looked up; otherwise the shared album bitmap is
                // shown.
                if(appState.selectedAlbumId > 0){
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    Uri albumUri = ContentUris.withAppendedId(sArtworkUri, appState.selectedAlbumId);
                    String artPath = getPathFromUri(albumUri);
                    if(artPath != null)
                        albumArt = AppHelper.decodeSampledFile(artPath, getDensity(), 300);

                    // If there is no stored path or the decode failed, loadDefaultArt is used. If
                    // that also yields null, control falls through to the shared bitmap below.
                    if(albumArt == null){
                        albumArt = loadDefaultArt();
                    }
                    if(albumArt != null)
                        return "Executed";
                }
                albumArt = AppState.getInstance().albumArtBitmap;
            }
            else if(artPath != null){
                albumArt = AppHelper.decodeSampledFile(artPath, getDensity(), 300);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing after display lets a later run that decodes nothing leave the current image
            // on screen.
            if(albumArt != null){
                albumArtView.setImageBitmap(albumArt);
                albumArt = null;
            }


        }
    }

    // Looks up the file path of a content URI through its _data column.
    public String getPathFromUri(Uri uri) {
        // Without an attached activity there is no resolver to query, so null is returned.
        if(getActivity() == null)
            return null;
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // A provider failure is printed and leaves cursor null, which the check below turns
            // into a null result.
            cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        }
        catch (SQLiteException | IllegalStateException ex){
            ex.printStackTrace();
        }

        if (cursor == null) {
            return null;
        }

        final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = null;

        // An empty cursor leaves path null; when several rows match, only the first is read.
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            path = cursor.getString(columnIndex);
        }


        cursor.close();

        return path;
    }

    /**
     * Stores the chosen image's URI and path; the bitmap argument is not used. Only a non-null
     * path starts a load, and that load decodes the path once the first run has cleared needsLoad.
     */
    public void setArt(Uri uri, Bitmap bitmap, String path) {
        this.artUri = uri;
        this.artPath = path;

        if (artPath != null) {
            new SongArtLoader().execute("");
        }
    }

    private void bindViews(View view) {
        // Set before loadArt so the first run shows the stored album art rather than decoding
        // artPath.
        needsLoad = true;
        albumArtView = (ImageView) view.findViewById(R.id.imgAlbumArt);
        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        "Select Picture"), 1);
            }
        });
        loadArt();

        titleField = (EditText) view.findViewById(R.id.editTextTitle);
        albumField = (EditText) view.findViewById(R.id.editTextAlbum);
        artistField = (EditText) view.findViewById(R.id.editTextArtist);
        genreField = (EditText) view.findViewById(R.id.editTextGenres);

        okButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                newTitle = String.valueOf(titleField.getText());
                newAlbum = String.valueOf(albumField.getText());
                newArtist = String.valueOf(artistField.getText());
                newGenre = String.valueOf(genreField.getText());

                // A picked image is saved first. Then every album track is scanned again; the tag
                // update below still gets only selectedPaths.
                if (artPath != null){
                    saveAlbumArt(artPath);
                    // Tracks are looked up from the album id at click time; an empty result skips
                    // the scan.
                    ArrayList<Track> songs = AlbumSongLoader.getSongsForAlbum(getActivity(), appState.selectedAlbumId);
                    if (songs.size()>0){
                        ArrayList<String> albumPaths = new ArrayList<>();
                        for (Track track : songs) {
                            albumPaths.add(track.getFilePath());
                        }
                        MediaScanner.scanPaths(albumPaths, null);
                    }
                }

                // Unchanged values close the screen; any change writes the tags and leaves the
                // screen open. For example, after a failed read, leaving all four fields as the
                // placeholders closes without writing.
                try{
                    if(originalTitle.equals(newTitle) && originalAlbum.equals(newAlbum) && originalArtist.equals(newArtist)
                            && originalGenre.equals(newGenre)) {
                        getActivity().finish();
                    }
                    else
                    {
                        MediaUtils.updateSongTags(getActivity(), appState.selectedPaths, newTitle,
                                newAlbum, newArtist, newGenre);
                    }
                }
                catch (NullPointerException ex){
                    ex.printStackTrace();
                    MediaUtils.updateSongTags(getActivity(), appState.selectedPaths, newTitle,
                            newAlbum, newArtist, newGenre);
                }
            }
        });

        cancelButton.setOnClickListener(view1 -> onCancelClicked(view1));

        try {
            final File file = new File(appState.selectedPaths.get(0));
            final AudioFile audioFile = AudioFileIO.read(file);
            // Asks jaudiotagger for the tag, creating a default one when the file has none. A null
            // result still sets all four placeholders.
            final Tag tag = audioFile.getTagOrCreateAndSetDefault();
            if (tag == null) {
                originalTitle = "Unknown";
                originalArtist = "unknown";
                originalAlbum = "unknown";
                originalGenre = "unknown";
                return;
            }

            originalTitle = tag.getFirst(FieldKey.TITLE);
            originalAlbum = tag.getFirst(FieldKey.ALBUM);
            originalArtist = tag.getFirst(FieldKey.ARTIST);
            originalGenre = tag.getFirst(FieldKey.GENRE);

        } catch (IOException|IndexOutOfBoundsException|InvalidAudioFrameException|TagException|ReadOnlyFileException|CannotReadException e) {
            originalTitle = "Unknown";
            originalArtist = "unknown";
            originalAlbum = "unknown";
            originalGenre = "unknown";
        }

        titleField.setText(originalTitle);
        albumField.setText(originalAlbum);
        artistField.setText(originalArtist);
        genreField.setText(originalGenre);
    }

    /**
     * Closes without saving art or tags.
     */
    private void onCancelClicked(View view) {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_edit_song_info, container, false);

        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Nothing happens when getActivity() is null. SecurityException and NullPointerException from the
     * provider are only logged. If the insert throws, the old row stays deleted.
     */
    public void saveAlbumArt(String artPath){
        if(getActivity() != null) {
            try {
                ContentValues values = new ContentValues();
                ContentResolver res = getActivity().getContentResolver();
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                // The album id is appended to the albumart URI for the delete; the count is only
                // logged.
                int result = res.delete(ContentUris.withAppendedId(sArtworkUri, appState.selectedAlbumId), null, null);
                Log.d("ALbumArt", "No of album arts deleted is " + String.valueOf(result));

                // album_id ties the new row to the album, and the data column holds the image
                // path.
                values.put("album_id", appState.selectedAlbumId);
                values.put(MediaStore.Audio.AudioColumns.DATA, artPath);

                Uri uri = res.insert(sArtworkUri, values);
                Log.d("ALbumArt", "Inserted Uri is " + uri);
            }
            catch (SecurityException|NullPointerException ex){
                ex.printStackTrace();
            }
        }
    }
}
