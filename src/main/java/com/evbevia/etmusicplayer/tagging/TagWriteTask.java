/*
 * Runs a batch tag edit off the main thread. For each path in order, it reads the audio file with
 * jaudiotagger and loads its current values into a TagData. It then applies artist and genre, plus
 * album and title when their update flags are set, and writes only if something differs. When
 * document access is needed and any path in the batch is on a removable volume, the edit is made
 * on an app-private copy. That copy is then streamed back through the DocumentFile at the same
 * index. Progress and the final result go to the optional listener on the main thread.
 */
package com.evbevia.etmusicplayer.tagging;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.evbevia.etmusicplayer.BoboApp;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Writes edited tags to audio files in the background.
 */

public class TagWriteTask extends AsyncTask {
    /**
     * Temporary copies still on disk. Each iteration's finally block deletes and empties this
     * list, so no copy outlives its file.
     */
    private List<File> pendingCopies = new ArrayList<>();
    private String album;
    private boolean updateAlbum;
    private String artist;
    private String title;
    private boolean updateTitle;
    private String genre;
    private TagWriteListener listener;
    private List<String> filePaths;
    /**
     * Matched to filePaths by index: documentUris.get(i) is the writable target for
     * filePaths.get(i).
     */
    private List<DocumentFile> documentUris;

    /**
     * Every field can be filled in afterwards through the chained setters.
     */
    public TagWriteTask() {

    }

    public TagWriteTask(boolean updateAlbum, boolean updateTitle, List<String> filePaths, List<DocumentFile> documentUris, String title,
                        String album, String artist, String genre, TagWriteListener listener) {
        this.updateAlbum = updateAlbum;
        this.updateTitle = updateTitle;
        this.filePaths = filePaths;
        this.documentUris = documentUris;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.genre = genre;
        this.listener = listener;
    }

    /**
     * Builds a new task with the same settings, sharing the same list and listener references.
     * This is useful because an AsyncTask instance can be executed only once.
     */
    public TagWriteTask copy() {
        TagWriteTask copy = new TagWriteTask(updateAlbum, updateTitle, filePaths, documentUris, title, album, artist, genre,
                listener);
        return copy;
    }

    public TagWriteTask setListener(TagWriteListener listener) {
        this.listener = listener;
        return this;
    }

    public TagWriteTask setTitleValue(String title) {
        this.title = title;
        return this;
    }

    public TagWriteTask setFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
        return this;
    }

    public TagWriteTask setUpdateAlbum(boolean updateAlbum) {
        this.updateAlbum = updateAlbum;
        return this;
    }

    /**
     * Returns true if at least one file finished without an exception, even if others failed; a
     * file with no changes still counts. A null tag breaks out of the loop, leaving later files
     * untouched.
     */
    protected Boolean writeTags(Object... params) {

        boolean success = false;

        // Computed once for the whole batch: one removable path is enough to send every changed
        // file through the temp-copy route.
        boolean needsTempCopy = FileUtils.isAnyOnExternalStorage(filePaths);

        for (int i = 0; i < filePaths.size(); i++) {
            String path = filePaths.get(i);
            File tempFile = null;

            try {
                File k = new File(path);
                AudioFile f = AudioFileIO.read(k);
                Tag t = f.getTagOrCreateAndSetDefault();

                if (t == null)
                    break;

                TagData td = new TagData(t); // fetch file's original tag data

                td.setArtist(artist);
                td.setGenre(genre);

                if (updateAlbum) {
                    td.setAlbum(album);
                }

                if (updateTitle)
                    td.setTitle(title);

                if (td.hasChanges()) { //only if some tags has changed
                    // Special handling for external storage
                    if (MediaUtils.needsDocumentAccess()
                            && FileUtils.isAnyOnExternalStorage(filePaths)) {

                        // The copy is named after the source file inside getFilesDir. It is
                        // registered before copying, so a failed copy is still cleaned up in
                        // finally.
                        tempFile = new File(BoboApp.getInstance()
                                .getFilesDir(), k.getName());
                        pendingCopies.add(tempFile);

                        FileUtils.copyFile(k, tempFile);
                        // The tag is re-read from the copy so that applyTo and write act on the
                        // AudioFile that gets saved.
                        f = AudioFileIO.read(tempFile);
                        t = f.getTag();
                        if (t == null)
                            break;
                    }

                    td.applyTo(t);
                    AudioFileIO.write(f); //important: saves the changes

                    // Special handling for external storage
                    if (MediaUtils.needsDocumentAccess()
                            && needsTempCopy && tempFile != null && documentUris.size() > i) {

                        // Write-back happens only when a temp copy exists and a matching
                        // DocumentFile is present. Otherwise the edited copy is just deleted in
                        // finally and the original stays as it was.
                        DocumentFile targetFile = documentUris.get(i);
                        if (targetFile != null) {
                            ParcelFileDescriptor pfd = BoboApp
                                    .getInstance()
                                    .getContentResolver()
                                    .openFileDescriptor(
                                            targetFile.getUri(), "w");

                            if (pfd != null) {
                                try {
                                    FileUtils.copyFileToStream(tempFile,
                                            new FileOutputStream(pfd.getFileDescriptor()));
                                } finally {
                                    pfd.close();
                                }
                            }

                            // After a successful delete the entry is dropped here; otherwise the
                            // finally loop tries to delete it again.
                            boolean deleted = tempFile.delete();
                            if (deleted && pendingCopies.contains(tempFile)) {
                                pendingCopies.remove(tempFile);
                            }
                        }
                    }
                }
                // Publishes the 0-based index; notifyProgress adds 1, so after the first file the
                // listener receives 1.
                publishProgress(new Integer[]{i});
                success = true;
            } catch (CannotWriteException | IOException | CannotReadException | InvalidAudioFrameException | TagException | ReadOnlyFileException e) {
                e.printStackTrace();
            } finally {
                if (pendingCopies != null && pendingCopies.size() != 0) {
                    // Walks backwards so that removing by index never shifts an entry not yet
                    // visited.
                    for (int j = pendingCopies.size() - 1; j >= 0; j--) {
                        pendingCopies.get(j).delete();
                        pendingCopies.remove(j);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Runs on the main thread through onPostExecute; without a listener the result is dropped.
     */
    protected void notifyResult(Boolean result) {
        if (listener != null) {
            if (result) {
                listener.onTagsWritten();
            } else {
                listener.onTagsFailed();
            }
        }
    }

    protected void notifyProgress(Integer... progress) {
        if (listener != null) {
            listener.onProgress(progress[0] + 1);
        }
    }

    public TagWriteTask setDocumentUris(List<DocumentFile> uris) {
        this.documentUris = uris;
        return this;
    }

    public TagWriteTask setAlbumValue(String s) {
        this.album = s;
        return this;
    }

    public TagWriteTask setUpdateTitle(boolean titleIsSame) {
        this.updateTitle = titleIsSame;
        return this;
    }

    public TagWriteTask setArtistValue(String artist) {
        this.artist = artist;
        return this;
    }

    public TagWriteTask setGenreValue(String genre) {
        this.genre = genre;
        return this;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return writeTags(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((Integer[]) values);
    }

    public interface TagWriteListener {
        void onTagsWritten();

        void onProgress(int i);

        void onTagsFailed();
    }
}
