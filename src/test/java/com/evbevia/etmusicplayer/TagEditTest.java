/*
 * Exercises the tag editor end to end on the sample files: a test puts the edit kind and selected
 * file paths into AppState, opens EditInfo, types into its fields, presses OK, then reads tags
 * back from the files with jaudiotagger and rows back from the library. Kind 1 edits one song, 2
 * an album and 3 an artist. The ok helper waits on the AppState songsChanged flag, so a test
 * making a second edit clears the flag first.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.loader.GenreLoader;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagEditTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start(AppHost.SAMPLES);
    }

    private File file(String path) {
        // Resolves a path inside the host's music folder.
        return new File(host.music, path);
    }

    private static Track track(String path) {
        // Scans the whole loaded library for the track at that path; returns null when none
        // matches.
        for (Track track : PlaylistStore.loadTracks(RuntimeEnvironment.getApplication())) {
            if (track.getFilePath().equals(path)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Fills AppState before building EditInfo, which takes what to edit from there; the album id
     * comes from the first file, so at least one file must be given and it must already be in the
     * library.
     */
    private EditInfo edit(int kind, File... files) {
        AppState state = AppState.getInstance();
        state.editKind = kind;
        state.selectedPaths = new ArrayList<>();
        for (File file : files) {
            state.selectedPaths.add(file.getPath());
        }
        state.selectedAlbumId = track(files[0].getPath()).getAlbumId();
        EditInfo editor = Robolectric.buildActivity(EditInfo.class).setup().get();
        AppHost.run(200);
        return editor;
    }

    private static void type(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    /** Presses OK and waits for the tags to be written and the files scanned again. */
    private static void ok(Activity editor) {
        editor.findViewById(R.id.btnOk).performClick();
        // Waits at most 50 rounds of AppHost.run(100), stopping as soon as songsChanged turns
        // true; a timeout does not fail here, only the asserts that follow do.
        for (int i = 0; i < 50 && (AppState.getInstance().songsChanged == false); i++) {
            AppHost.run(100);
        }
    }

    private static Tag tag(File file) throws Exception {
        // Reads the file fresh from disk on every call, so it sees what the editor wrote.
        return AudioFileIO.read(file).getTag();
    }

    private static void pick(EditInfo editor, File picture) {
        editor.findViewById(R.id.imgAlbumArt).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        // The picker is answered with the picture's file URI, as a gallery choice would be.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.run(300);
    }

    @Test
    public void songEditChangesTheFileAndTheLibrary() throws Exception {
        File morning = file("first/morning_light.wav");
        EditInfo editor = edit(1, morning);
        type(editor, R.id.editTextTitle, "Dawn");
        type(editor, R.id.editTextAlbum, "Sunrise");
        type(editor, R.id.editTextArtist, "Ana R");
        type(editor, R.id.editTextGenres, "Blues");
        ok(editor);
        assertEquals("Dawn", tag(morning).getFirst(FieldKey.TITLE));
        assertEquals("Blues", tag(morning).getFirst(FieldKey.GENRE));
        Track row = track(morning.getPath());
        // Title, album and artist of the library row follow the edit.
        assertEquals(Arrays.asList("Dawn", "Sunrise", "Ana R"), Arrays.asList(row.getTitle(), row.getAlbumName(), row.getArtist()));
        List<String> genres = new ArrayList<>();
        for (Album genre : GenreLoader.loadGenres(editor)) {
            genres.add(genre.getName());
        }
        // The new genre Blues joins the genre list, which reads Blues, Jazz, Rock.
        assertEquals(Arrays.asList("Blues", "Jazz", "Rock"), genres);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void songEditWithAPickedPictureRetitlesThatSongOnly() throws Exception {
        File morning = file("first/morning_light.wav");
        EditInfo editor = edit(1, morning);
        pick(editor, host.picture("cover.png", 8, 8));
        type(editor, R.id.editTextTitle, "Dawn");
        ok(editor);
        // An extra wait covers the picture handling; then only this file is retitled while River
        // Song keeps its title.
        AppHost.run(1000);
        assertEquals("Dawn", tag(morning).getFirst(FieldKey.TITLE));
        assertEquals("River Song", tag(file("first/river_song.wav")).getFirst(FieldKey.TITLE));
    }

    @Test
    public void albumAndArtistEditsChangeEverySongOfIt() throws Exception {
        File morning = file("first/morning_light.wav"), river = file("first/river_song.wav");
        EditInfo album = edit(2, morning, river);
        type(album, R.id.editTextAlbum, "Steps Again");
        ok(album);
        assertEquals("Steps Again", tag(river).getFirst(FieldKey.ALBUM));
        assertEquals("Steps Again", track(morning.getPath()).getAlbumName());
        // An album edit leaves each song's title unchanged.
        assertEquals("River Song", tag(river).getFirst(FieldKey.TITLE));

        // ok waits on songsChanged, so the flag left by the album edit must be cleared or the
        // artist edit's wait would end at once.
        AppState.getInstance().songsChanged = false;
        EditInfo artist = edit(3, morning, river);
        type(artist, R.id.editTextArtist, "Ana Ray Trio");
        ok(artist);
        assertEquals("Ana Ray Trio", tag(morning).getFirst(FieldKey.ARTIST));
        assertEquals("Ana Ray Trio", track(river.getPath()).getArtist());
    }

    @Test
    public void cancelAndUnchangedOkLeaveTheFileAsItWas() throws Exception {
        File city = file("second/city_lights.wav");
        // The modification time is kept to prove that neither cancel nor an unchanged OK writes
        // the file.
        long written = city.lastModified();
        EditInfo editor = edit(1, city);
        type(editor, R.id.editTextTitle, "Other");
        editor.findViewById(R.id.btnCancel).performClick();
        assertTrue(editor.isFinishing());
        editor = edit(1, city);
        // OK with nothing typed still finishes the screen.
        editor.findViewById(R.id.btnOk).performClick();
        AppHost.run(500);
        assertTrue(editor.isFinishing());
        assertEquals(written, city.lastModified());
        assertEquals("City Lights", tag(city).getFirst(FieldKey.TITLE));
    }

    @Test
    public void artistEditOfAFileWithNoTagAtAllWritesOne() throws Exception {
        File silent = file("second/silent.mp3");
        // Builds an MP3 with no tag: 40 copies of one 417-byte frame, 16680 bytes, with only its
        // first four bytes set.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = 0x64;
        try (FileOutputStream out = new FileOutputStream(silent)) {
            for (int i = 0; i < 40; i++) {
                out.write(frame);
            }
        }
        // Scanning adds the new file to the library, which edit needs for its album id.
        host.scan(silent);
        EditInfo artist = edit(3, silent);
        type(artist, R.id.editTextArtist, "Cara Mell");
        ok(artist);
        assertEquals("Cara Mell", tag(silent).getFirst(FieldKey.ARTIST));
    }

    @Test
    public void songEditKeepsTheArtworkOfTheFile() throws Exception {
        File tone = file("second/tone.ogg"), picture = host.picture("cover.png", 8, 8);
        Files.copy(new File("src/test/resources/tone.ogg").toPath(), tone.toPath());
        AudioFile audio = AudioFileIO.read(tone);
        ((VorbisCommentTag) audio.getTag()).setArtworkField(Files.readAllBytes(picture.toPath()), "image/png");
        audio.commit();
        host.scan(tone);
        EditInfo editor = edit(1, tone);
        type(editor, R.id.editTextTitle, "Tone");
        ok(editor);
        assertEquals("Tone", tag(tone).getFirst(FieldKey.TITLE));
        // The artwork must come back byte for byte the same as the PNG embedded.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), tag(tone).getFirstArtwork().getBinaryData());
    }

    @Test
    public void fileWithoutTagsGetsThem() throws Exception {
        File untitled = file("second/untitled_tune.wav");
        EditInfo editor = edit(1, untitled);
        // A file without tags opens with an empty title field.
        assertEquals("", ((EditText) editor.findViewById(R.id.editTextTitle)).getText().toString());
        type(editor, R.id.editTextTitle, "Named Tune");
        ok(editor);
        assertEquals("Named Tune", tag(untitled).getFirst(FieldKey.TITLE));
        assertEquals("Named Tune", track(untitled.getPath()).getTitle());
    }

    @Test
    public void pickedPictureBecomesTheAlbumArt() throws Exception {
        File picture = host.picture("cover.png", 8, 8);
        File city = file("second/city_lights.wav");
        EditInfo editor = edit(2, city);
        pick(editor, picture);
        // An album edit with only a picture and no typed change still stores the art.
        editor.findViewById(R.id.btnOk).performClick();
        AppHost.run(300);
        // The albumart row for the track's album id must point its DATA column at the picked
        // picture's path.
        Cursor art = editor.getContentResolver().query(ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), track(city.getPath()).getAlbumId()),
                new String[]{MediaStore.Audio.AudioColumns.DATA}, null, null, null);
        art.moveToFirst();
        assertEquals(picture.getPath(), art.getString(0));
        art.close();
    }
}
