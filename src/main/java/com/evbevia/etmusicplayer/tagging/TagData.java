/*
 * Snapshots the common text fields of a jaudiotagger Tag and records which ones were edited, so
 * only those are written back. The constructor copies each field's first value. The setters
 * replace a value only when the new one is non-null and different, and raise its flag. hasChanges
 * tells the caller whether a write is needed. applyTo copies just the flagged fields onto a tag,
 * which may be a different Tag object from the one read.
 */
package com.evbevia.etmusicplayer.tagging;

import com.evbevia.etmusicplayer.R;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Holds the tag values read from a file and tracks which of them were changed.
 */

public class TagData {
    /**
     * Per-field dirty flags. They are set to true and never reset here, so a TagData reflects
     * every edit made since it was built.
     */
    boolean titleChanged;
    boolean albumChanged;
    boolean artistChanged;
    boolean albumArtistChanged;
    boolean genreChanged;
    boolean yearChanged;
    boolean trackChanged;
    boolean trackTotalChanged;
    boolean discNoChanged;
    boolean discTotalChanged;
    boolean lyricsChanged;
    boolean commentChanged;
    String title;
    String album;
    String artist;
    String albumArtist;
    String genre;
    String year;
    String track;
    String trackTotal;
    String discNo;
    String discTotal;
    String lyrics;
    String comment;

    /**
     * Each field is read in its own try block. A format that rejects one key with
     * UnsupportedOperationException leaves just that field null, and the rest are still read.
     */
    public TagData(Tag tag) {
        try {
            title = tag.getFirst(FieldKey.TITLE);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            album = tag.getFirst(FieldKey.ALBUM);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            artist = tag.getFirst(FieldKey.ARTIST);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            genre = tag.getFirst(FieldKey.GENRE);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            year = tag.getFirst(FieldKey.YEAR);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            track = tag.getFirst(FieldKey.TRACK);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            trackTotal = tag.getFirst(FieldKey.TRACK_TOTAL);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            discNo = tag.getFirst(FieldKey.DISC_NO);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            discTotal = tag.getFirst(FieldKey.DISC_TOTAL);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            lyrics = tag.getFirst(FieldKey.LYRICS);
        } catch (UnsupportedOperationException ex) {
        }
        try {
            comment = tag.getFirst(FieldKey.COMMENT);
        } catch (UnsupportedOperationException ex) {
        }
    }

    /**
     * Null means leave unchanged and is ignored. With a stored title "Song", setTitle("Song")
     * changes nothing. setTitle("Song 2") replaces it and sets titleChanged, as does any value
     * when the file had no title.
     */
    public void setTitle(String newTitle) {
        if (newTitle == null)
            return;

        if (title == null || !title.equals(newTitle)) {
            title = newTitle;
            titleChanged = true;
        }
    }

    /**
     * Does nothing for a null tag. Each setField is wrapped on its own, so a field the target
     * format rejects is skipped without stopping the others. The tag changes only in memory; the
     * caller must still write the file.
     */
    public void applyTo(Tag t) {
        if (t == null) return;

        try {
            // Runs regardless of the change flags, but only on a tag with no artwork, so real art
            // is never replaced; any failure is ignored.
            if (t.getFirstArtwork() == null)
                t.setField(FieldKey.COVER_ART, "drawable://" + R.drawable.default_album_art);
        } catch (Exception rt) {
        }
        if (titleChanged)
            try {
                t.setField(FieldKey.TITLE, title);
            } catch (Exception rt) {
            }
        if (albumChanged)
            try {
                t.setField(FieldKey.ALBUM, album);
            } catch (Exception rt) {
            }

        if (artistChanged)
            try {
                t.setField(FieldKey.ARTIST, artist);
            } catch (Exception rt) {
            }

        if (albumArtistChanged)
            try {
                t.setField(FieldKey.ALBUM_ARTIST, albumArtist);
            } catch (Exception rt) {
            }

        if (genreChanged)
            try {
                t.setField(FieldKey.GENRE, genre);
            } catch (Exception rt) {
            }
        if (yearChanged)
            try {
                t.setField(FieldKey.YEAR, year);
            } catch (Exception rt) {
            }
        if (trackChanged)
            try {
                t.setField(FieldKey.TRACK, track);
            } catch (Exception rt) {
            }
        if (trackTotalChanged)
            try {
                t.setField(FieldKey.TRACK_TOTAL, trackTotal);
            } catch (Exception rt) {
            }
        if (discNoChanged)
            try {
                t.setField(FieldKey.DISC_NO, discNo);
            } catch (Exception rt) {
            }
        if (discTotalChanged)
            try {
                t.setField(FieldKey.DISC_TOTAL, discTotal);
            } catch (Exception rt) {
            }
        if (lyricsChanged)
            try {
                t.setField(FieldKey.LYRICS, lyrics);
            } catch (Exception rt) {
            }
        if (commentChanged)
            try {
                t.setField(FieldKey.COMMENT, comment);
            } catch (Exception rt) {
            }
    }

    /**
     * True if any one of the twelve flags is set; the writer uses this to skip files whose tags
     * would come out identical.
     */
    public boolean hasChanges() {
        return (titleChanged || albumChanged || artistChanged || albumArtistChanged || genreChanged || yearChanged || trackChanged || trackTotalChanged || discNoChanged || discTotalChanged || lyricsChanged || commentChanged);
    }

    /**
     * Same rule as setTitle: null is ignored, and an equal value leaves albumChanged untouched.
     */
    public void setAlbum(String newAlbum) {
        if (newAlbum == null)
            return;

        if (album == null || !album.equals(newAlbum)) {
            album = newAlbum;
            albumChanged = true;
        }
    }

    /**
     * Same null and equality rules as setTitle, applied to artist.
     */
    public void setArtist(String newArtist) {
        if (newArtist == null)
            return;

        if (artist == null || !artist.equals(newArtist)) {
            artist = newArtist;
            artistChanged = true;
        }
    }

    public void setGenre(String newGenre) {
        if (newGenre == null)
            return;

        if (genre == null || !genre.equals(newGenre)) {
            genre = newGenre;
            genreChanged = true;
        }
    }
}
