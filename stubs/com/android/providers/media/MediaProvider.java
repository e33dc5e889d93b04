/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric, this app's host,
 * does not have. Over SQLite it serves the audio media, albums, artists, genres and playlists
 * with their members, and album art, as the app's loaders and actions use them. Keys, counts and
 * album and artist ids are computed from the rows. The "scan_file" call, which
 * MediaScannerConnection makes, reads an audio file's tags the way the real media scanner does,
 * and passes over files that are not audio.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, ARTIST_ALBUMS = 5,
            GENRES = 6, GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_MEMBERS = 9, PLAYLIST_MEMBER_ID = 10,
            ALBUM_ART = 11, ALBUM_ART_ID = 12;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment is the volume, and it matches any name. Internal and external uris
        // therefore read and write the same tables, while Android's provider keeps one database
        // per volume.
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
    }

    private static final String AUDIO_COLUMNS = "_data, title, title_key, artist, artist_id, artist_key, "
            + "album, album_id, album_key, duration, track, year, date_added, mime_type, is_music";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper is given no database name, so SQLite keeps every table in memory and the rows
        // are lost whenever this provider is created again. Android's media provider keeps its
        // rows in database files.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                        + "_display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, "
                        + "artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT, album_key TEXT, "
                        + "album_id INTEGER, track INTEGER, year INTEGER, duration INTEGER, "
                        + "date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1, "
                        + "is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, "
                        + "is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_key TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_key TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                        + "_data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, album_key, "
                        + "MIN(artist) AS artist, MIN(artist_id) AS artist_id, COUNT(*) AS numsongs, "
                        + "MIN(year) AS minyear, MAX(year) AS maxyear, "
                        + "(SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art "
                        + "FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key, "
                        + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                        + "FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio._id AS audio_id, "
                        + "genre_id, " + AUDIO_COLUMNS + " FROM audio JOIN audio_genres_map "
                        + "ON audio._id = audio_genres_map.audio_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, "
                        + "audio_id, playlist_id, play_order, " + AUDIO_COLUMNS + " FROM audio_playlists_map "
                        + "JOIN audio ON audio._id = audio_playlists_map.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The sort and search key of a name, as the media store makes it: case and articles left out. */
    static String keyFor(String name) {
        // The key stays readable text here, while MediaStore.Audio.keyFor returns a collation key.
        // For example, "The Beatles!" is trimmed and lowercased, loses "the ", then loses the "!",
        // giving "beatles".
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase();
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (key.startsWith(article)) {
                key = key.substring(article.length());
                break;
            }
        }
        return key.replaceAll("[^\\p{L}\\p{N} ]", "").trim();
    }

    private static String[] append(String[] args, String... more) {
        List<String> all = new ArrayList<>();
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    private static String and(String selection, String condition) {
        return selection == null || selection.isEmpty() ? condition : "(" + selection + ") AND " + condition;
    }

    /** Per kind of uri: the table or view read, and the condition its id in the path adds. */
    private static final String[][] QUERIES = new String[13][];

    static {
        QUERIES[MEDIA] = new String[]{"audio", null};
        QUERIES[MEDIA_ID] = new String[]{"audio", "_id = ?"};
        QUERIES[ALBUMS] = new String[]{"album_info", null};
        QUERIES[ARTISTS] = new String[]{"artist_info", null};
        QUERIES[ARTIST_ALBUMS] = new String[]{"album_info", "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)"};
        QUERIES[GENRES] = new String[]{"genres", "_id IN (SELECT genre_id FROM audio_genres_map)"};
        QUERIES[GENRE_MEMBERS] = new String[]{"genre_members", "genre_id = ?"};
        QUERIES[PLAYLISTS] = new String[]{"playlists", null};
        QUERIES[PLAYLIST_MEMBERS] = new String[]{"playlist_members", "playlist_id = ?"};
        QUERIES[ALBUM_ART_ID] = new String[]{"album_art", "album_id = ?"};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = MATCHER.match(uri);
        String[] query = match < 0 ? null : QUERIES[match];
        if (query == null) {
            return null;
        }
        if (query[1] != null) {
            selection = and(selection, query[1]);
            if (query[1].contains("?")) {
                args = append(args, uri.getPathSegments().get(3));
            }
        }
        if (match == PLAYLIST_MEMBERS && sortOrder == null) {
            sortOrder = "play_order";
        }
        Cursor cursor = helper.getReadableDatabase().query(query[0], projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                id = db.insert("audio", null, withKeys(db, values));
                break;
            case PLAYLISTS:
                ContentValues playlist = new ContentValues(values);
                playlist.put("date_added", System.currentTimeMillis() / 1000);
                id = db.insert("playlists", null, playlist);
                break;
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues(values);
                String playlistId = uri.getPathSegments().get(3);
                member.put("playlist_id", playlistId);
                if (!member.containsKey("play_order")) {
                    member.put("play_order", count(db, "audio_playlists_map", "playlist_id = ?", playlistId));
                }
                id = db.insert("audio_playlists_map", null, member);
                break;
            case ALBUM_ART:
                db.replace("album_art", null, values);
                id = values.getAsLong("album_id");
                break;
            default:
                return null;
        }
        notifyChange();
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** The one change the app makes to a row: a playlist member moved to another play order. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Any other uri changes nothing and returns 0, while Android's provider also updates
        // audio, playlist and other rows.
        if (MATCHER.match(uri) != PLAYLIST_MEMBER_ID) {
            return 0;
        }
        int count = moveMember(helper.getWritableDatabase(), Long.parseLong(uri.getPathSegments().get(3)),
                Integer.parseInt(uri.getLastPathSegment()), values.getAsInteger("play_order"));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
                selection = and(selection, "_id = ?");
                args = append(args, uri.getLastPathSegment());
                // fall through
            case MEDIA:
                String inAudio = "audio_id IN (SELECT _id FROM audio WHERE " + (selection == null ? "1" : selection) + ")";
                db.delete("audio_genres_map", inAudio, args);
                db.delete("audio_playlists_map", inAudio, args);
                count = db.delete("audio", selection, args);
                break;
            case PLAYLIST_MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                count = db.delete("audio_playlists_map", and(selection, "playlist_id = ?"), append(args, playlistId));
                renumber(db, Long.parseLong(playlistId));
                break;
            case ALBUM_ART_ID:
                count = db.delete("album_art", "album_id = ?", new String[]{uri.getLastPathSegment()});
                break;
            default:
                return 0;
        }
        notifyChange();
        return count;
    }

    /** The files the app opens through the store: album art. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art rows inserted through this provider can be opened. Android's provider
        // also opens the audio files themselves and takes art embedded in them.
        Cursor cursor = helper.getReadableDatabase().query("album_art", new String[]{"_data"}, "album_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
        String path = MATCHER.match(uri) == ALBUM_ART_ID && cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaScannerConnection's scan: the file's tags are read again into its row. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Uri uri = scanFile(new File(arg));
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, uri);
        notifyChange();
        return result;
    }

    private Uri scanFile(File file) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String path = file.getAbsolutePath();
        long id = -1;
        Cursor cursor = db.query("audio", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        if (!file.exists()) {
            if (id >= 0) {
                delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
            }
            return null;
        }
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            // The media store lists audio files only.
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", mimeType);
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = null, album = null, genre = null;
        try {
            AudioFile audio = AudioFileIO.read(file);
            // jaudiotagger gives the length in whole seconds, so the duration is always a multiple
            // of 1000 ms. The real scanner stores the length in milliseconds.
            values.put("duration", audio.getAudioHeader().getTrackLength() * 1000L);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orDefault(tag.getFirst(FieldKey.TITLE), title);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                genre = tag.getFirst(FieldKey.GENRE);
                values.put("track", toInt(tag.getFirst(FieldKey.TRACK)));
                values.put("year", toInt(tag.getFirst(FieldKey.YEAR)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("title", title);
        values.put("artist", orDefault(artist, MediaStore.UNKNOWN_STRING));
        values.put("album", orDefault(album, file.getParentFile().getName()));
        if (id < 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, withKeys(db, values));
        } else {
            db.update("audio", withKeys(db, values), "_id = ?", new String[]{String.valueOf(id)});
        }
        db.delete("audio_genres_map", "audio_id = ?", new String[]{String.valueOf(id)});
        if (genre != null && !genre.isEmpty()) {
            ContentValues genreRow = new ContentValues();
            genreRow.put("name", genre);
            db.insertWithOnConflict("genres", null, genreRow, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues member = new ContentValues();
            member.put("audio_id", id);
            member.put("genre_id", idFor(db, "genres", "name", genre));
            db.insert("audio_genres_map", null, member);
        }
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static int toInt(String number) {
        try {
            return Integer.parseInt(number.split("/")[0].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Adds the keys of the names given, and the album and artist ids those keys stand for. */
    private ContentValues withKeys(SQLiteDatabase db, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (row.containsKey("title")) {
            row.put("title_key", keyFor(row.getAsString("title")));
        }
        if (row.containsKey("artist")) {
            String key = keyFor(row.getAsString("artist"));
            row.put("artist_key", key);
            row.put("artist_id", idFor(db, "artists", "artist_key", key));
        }
        if (row.containsKey("album")) {
            String key = keyFor(row.getAsString("album"));
            row.put("album_key", key);
            row.put("album_id", idFor(db, "albums", "album_key", key));
        }
        return row;
    }

    private static long idFor(SQLiteDatabase db, String table, String column, String value) {
        ContentValues row = new ContentValues();
        row.put(column, value);
        db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor cursor = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{value}, null, null, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    private static int count(SQLiteDatabase db, String table, String selection, String arg) {
        Cursor cursor = db.query(table, new String[]{"COUNT(*)"}, selection, new String[]{arg}, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Moves the member at play order from to play order to, and the others up or down. */
    private static int moveMember(SQLiteDatabase db, long playlistId, int from, int to) {
        List<Long> members = memberIds(db, playlistId);
        if (from < 0 || from >= members.size() || to < 0 || to >= members.size()) {
            return 0;
        }
        members.add(to, members.remove(from));
        writeOrder(db, members);
        return 1;
    }

    private static void renumber(SQLiteDatabase db, long playlistId) {
        writeOrder(db, memberIds(db, playlistId));
    }

    private static List<Long> memberIds(SQLiteDatabase db, long playlistId) {
        List<Long> members = new ArrayList<>();
        Cursor cursor = db.query("audio_playlists_map", new String[]{"_id"}, "playlist_id = ?",
                new String[]{String.valueOf(playlistId)}, null, null, "play_order, _id");
        while (cursor.moveToNext()) {
            members.add(cursor.getLong(0));
        }
        cursor.close();
        return members;
    }

    private static void writeOrder(SQLiteDatabase db, List<Long> members) {
        for (int i = 0; i < members.size(); i++) {
            ContentValues order = new ContentValues();
            order.put("play_order", i);
            db.update("audio_playlists_map", order, "_id = ?", new String[]{String.valueOf(members.get(i))});
        }
    }

    private void notifyChange() {
        // Every change is announced on the external audio media uri, whatever uri was written.
        // Android's provider announces the uri that changed.
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }
}
