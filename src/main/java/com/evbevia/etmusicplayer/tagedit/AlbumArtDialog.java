/*
 * Fragment screen for changing an album's cover image and album name for the tracks in
 * AppState.selectedPaths. onCreateView marks the first art load pending, and bindViews then starts
 * an AlbumArtLoader. That first load shows the MediaStore albumart for AppState.selectedAlbumId, a
 * bundled background chosen by the settings, or the shared AppState album bitmap. setAlbumArt
 * stores a chosen image's URI and path and runs the loader again to show it. OK writes the
 * albumart row and rescans the selected files when an image was chosen, rewrites album tags when
 * the name changed, and then finishes the activity.
 */
package com.evbevia.etmusicplayer.tagedit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.AlbumSongLoader;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.tagging.MediaScanner;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

public class AlbumArtDialog extends Fragment {

    ImageView albumArtView;
    EditText albumField;
    EditText genresField;
    Button okButton;
    Button cancelButton;

    private String originalTitle;
    private String originalAlbum;
    private String originalArtist;
    private String editedAlbum;
    /**
     * Set by setAlbumArt. A non-null value is what makes OK save art; artPath supplies the file
     * that gets saved.
     */
    Uri newArtUri;
    private static Bitmap cachedArt;
    /**
     * Written on the loader's background thread and read in onPostExecute, which shows it and then
     * clears it, so a later run that decodes nothing leaves the current image on screen.
     */
    Bitmap albumArt;

    AppState appState = AppState.getInstance();
    List<Track> songs = new ArrayList<>();
    /**
     * File path of the chosen image. The loader decodes it and OK passes it to saveAlbumArt.
     */
    String artPath = null;
    /**
     * True only until the first loader run. onCreateView sets it before bindViews starts that run
     * and doInBackground clears it, so runs started by setAlbumArt take the chosen-image branch.
     */
    boolean needsLoad = false;


    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    private void startArtLoad(){
        (new AlbumArtLoader()).execute("");
    }


    /**
     * Picks one of four bundled backgrounds from the saved background setting and decodes it
     * through AppHelper.decodeSampledStream with the screen density. For example, a setting of 3
     * gives background3, while 1 or any value outside 2 to 4 gives background1.
     */
    private Bitmap loadDefaultArt(Context context) {

        final AppSettings settings = AppSettings.getInstance(context);
        final int bgChoice = settings.getBackground();
        final Resources r = context.getResources();
        final int resId;

        switch (bgChoice) {
            case 2:
                resId = R.drawable.background2;
                break;
            case 3:
                resId = R.drawable.background3;
                break;
            case 4:
                resId = R.drawable.background4;
                break;
            default:
                resId = R.drawable.background1;
                break;
        }

        final InputStream is = r.openRawResource(resId);
        return AppHelper.decodeSampledStream(is, getDensity(), 250);
    }

    // Looks up the file path of a content URI through its _data column.
    public String getPathFromUri(Uri uri) {
        // When getActivity() returns null there is nothing to query through, so null is returned.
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
     * Stores the chosen image's URI and path; the bitmap argument is not used. A null path stores
     * the URI but starts no load, so nothing new is shown.
     */
    public void setAlbumArt(Uri uri, Bitmap bitmap, String path) {
        this.newArtUri = uri;
        this.artPath = path;

        if (artPath != null) {
            (new AlbumArtLoader()).execute("");
        }
    }
    
    /**
     * Decodes art off the main thread in doInBackground and shows it in onPostExecute. The String
     * parameter and result carry no data.
     */
    private class AlbumArtLoader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The first load shows the album's stored art; later loads decode the picked image.
            if(needsLoad) {
                needsLoad = false;

                // Only a positive appState.selectedAlbumId is looked up in the albumart provider.
                if(appState.selectedAlbumId > 0){
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    Uri albumUri = ContentUris.withAppendedId(sArtworkUri, appState.selectedAlbumId);
                    String artPath = getPathFromUri(albumUri);
                    if(artPath != null)
                        albumArt = AppHelper.decodeSampledFile(artPath, getDensity(), 300);

                    // If there is no stored art or the decode failed, the settings background is
                    // used.
                    if(albumArt == null){
                        albumArt = loadDefaultArt(getActivity());
                    }
                    if(albumArt != null)
                        return "Executed";
                }
                // Reached when the id is not positive or no bitmap was produced. The shared
                // AppState album bitmap, possibly null, is shown instead.
                albumArt = AppState.getInstance().albumArtBitmap;
            }
            else{
                // Later runs decode only when setAlbumArt supplied a path; otherwise albumArt
                // stays null and onPostExecute changes nothing.
                if (artPath != null){
                    albumArt = AppHelper.decodeSampledFile(artPath, getDensity(), 300);
                }
            }



            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (albumArt != null) {
                albumArtView.setImageBitmap(albumArt);
                albumArt = null;
            }
        }



    }

    /**
     * Wires the image picker, OK and Cancel, and starts the first art load. It then reads title,
     * album and artist from the first selected file so that OK can tell whether the album name
     * changed.
     */
    private void bindViews(View view) {

        albumArtView = (ImageView) view.findViewById(R.id.imgAlbumArt);
        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Opens a chooser for any image type with request code 1.
                startActivityForResult(Intent.createChooser(intent,
                        "Select Picture"), 1);
            }
        });
        startArtLoad();

        albumField = (EditText) view.findViewById(R.id.editTextAlbum);
        genresField = (EditText) view.findViewById(R.id.editTextGenres);


        okButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newArtUri != null){
                    appState.scanning = true;
                    // Art is saved only when setAlbumArt gave a URI; the scan then refreshes the
                    // selected files.
                    saveAlbumArt(artPath);
                    MediaScanner.scanPaths(appState.selectedPaths, null);
                }

                editedAlbum = String.valueOf(albumField.getText());

                // A null original album, as left when the file has no tag, always counts as
                // changed. The tags are then rewritten with the existing title and artist and the
                // new album.
                if(originalAlbum == null || !originalAlbum.equals(editedAlbum)){
                    MediaUtils.updateAlbumTags(getActivity(), appState.selectedPaths, originalTitle,
                            editedAlbum, originalArtist);
                    appState.scanning = true;
                }

                // The activity closes whether or not anything was written.
                getActivity().finish();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // jaudiotagger is put into Android mode before reading. Only the first selected path is
        // read, and its values stand for the whole selection.
        try {
            TagOptionSingleton.getInstance().setAndroid(true);

            final File file = new File(appState.selectedPaths.get(0));
            final AudioFile audioFile = AudioFileIO.read(file);
            final Tag tag = audioFile.getTag();
            // With no tag the method returns before filling the album field, so the field keeps
            // its layout text and all originals stay null.
            if (tag == null) {
                return;
            }

            originalTitle = tag.getFirst(FieldKey.TITLE);
            // A null title or artist is replaced so the update call gets a value for them; a null
            // album stays null.
            if (originalTitle == null) originalTitle = "Unknown";

            originalAlbum = tag.getFirst(FieldKey.ALBUM);
            originalArtist = tag.getFirst(FieldKey.ARTIST);
            if (originalArtist == null) originalArtist = "unknown";

        } catch (IOException | InvalidAudioFrameException | TagException | ReadOnlyFileException | CannotReadException e) {
            // A read failure sets all three to placeholders, so the album counts as changed unless
            // the field still reads "unknown".
            originalTitle = "Unknown";
            originalArtist = "unknown";
            originalAlbum = "unknown";
        }

        albumField.setText(originalAlbum);
        albumField.clearFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_edit_album_info, container, false);
        // Must be set before bindViews, which starts the loader that reads and clears it.
        needsLoad = true;
        songs = AlbumSongLoader.getSongsForAlbum(getActivity(), appState.selectedAlbumId);
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Deletes the albumart row for appState.selectedAlbumId, then inserts one whose album_id points
     * at artPath. The delete comes first so the row for this id ends up pointing at the new file.
     */
    public void saveAlbumArt(String artPath){
        ContentValues values = new ContentValues();

        ContentResolver res = getActivity().getContentResolver();

        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        // The delete count is only logged; zero means no row existed for this id.
        int result = res.delete(ContentUris.withAppendedId(sArtworkUri, appState.selectedAlbumId),null, null);
        Log.d("ALbumArt", "No of album arts deleted is " + String.valueOf(result));

        values.put("album_id", appState.selectedAlbumId);
        values.put(MediaStore.Audio.AudioColumns.DATA, artPath);

        // The returned URI, possibly null, is only logged.
        Uri uri = res.insert(sArtworkUri, values);
        Log.d("ALbumArt", "Inserted Uri is " + uri);
    }
}
