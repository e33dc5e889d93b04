/*
 * Displays search results of mixed kinds in one RecyclerView. Track entries are shown as songs,
 * Song entries in the album layout, Album entries in the artist layout and String entries as
 * section headers, with getItemViewType mapping each class to the view type that
 * createSearchViewHolder and bindHolder both switch on. setItems replaces the whole list, and each
 * row's overflow button opens a popup menu. For album and artist rows the tap on that button
 * stores the row id in albumId or artistId, then an AsyncTask loads the matching tracks into the
 * shared songs field off the main thread and acts on the chosen item in onPostExecute, where
 * collectSongIds turns them into an id array for PlaybackController. Choices meant for other
 * screens, such as the album or artist to open or the files to edit, are written into the AppState
 * singleton before that activity starts.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.AlbumSongLoader;
import com.evbevia.etmusicplayer.loader.ArtistSongLoader;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Song;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity context;
    /**
     * Raw list holding Track, Song, Album and String entries side by side. It starts as an
     * immutable empty list, which setItems never clears because oldCount is 0 at that point.
     */
    private List items = Collections.emptyList();
    /**
     * Id of the album or artist row whose menu was opened last; AlbumSongsTask and ArtistSongsTask
     * read it in doInBackground.
     */
    long albumId, artistId;
    /**
     * Position of the row whose menu was opened last; the song delete action hands it to
     * MediaUtils.deleteTracks together with this adapter.
     */
    int clickedPosition;
    /**
     * Tracks loaded by the latest task, written on the background thread and read back on the main
     * thread by handleMenu and collectSongIds; empty until a task has run.
     */
    List<Track> songs = new ArrayList<>();
    /**
     * Bound to the looper of the thread that builds the adapter; AlbumSongsTask posts its delayed
     * actions through it.
     */
    Handler handler = new Handler();
    AppState state;

    public SearchAdapter(final Activity context) {
        this.context = context;
        state = AppState.getInstance();
    }

    /**
     * Replaces the song row's overflow listener on every bind, capturing the bind-time position.
     * On a tap the track id is wrapped in a one-element array, because PlaybackController and
     * deleteTracks take arrays of ids.
     */
    private void setupSongMenu(final SearchViewHolder holder, final int position) {
        holder.endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PopupMenu popupMenu = new PopupMenu(context, holder.endLayout, Gravity.END);
                popupMenu.inflate(R.menu.option_song_search);
                final long[] songIds = new long[1];
                final Track track = (Track) items.get(position);
                songIds[0] = track.getId();
                clickedPosition = position;
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_song_ringtone:
                                // On Marshmallow and later the ringtone goes through
                                // state.requestRingtone; on older versions applyRingtone sets it
                                // directly.
                                if (MediaUtils.isMarshmallow()) {
                                    state.requestRingtone(context, track.getId());
                                } else {
                                    state.applyRingtone(context, track.getId());
                                }

                                break;
                            case R.id.popup_song_addto_queue:
                                PlaybackController.addToQueue(context, songIds, -1L, MediaUtils.PlaySource.NA);
                                break;
                            case R.id.popup_song_addto_playlist:
                                PlaylistDialog.newInstance(track).show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "ADD_PLAYLIST");
                                break;
                            case R.id.popup_song_share:
                                context.startActivity(Intent.createChooser(MediaUtils.getShareIntent(context, track.getId()), context.getString(R.string.share)));
                                break;
                            case R.id.popup_song_delete:
                                MediaUtils.deleteTracks(context, track.getTitle(), songIds, SearchAdapter.this, clickedPosition);
                                break;
                            case R.id.popup_edit_info:
                                // editKind 1 marks a single-song edit, and selectedPaths is
                                // refilled with only this track's file before EditInfo starts.
                                state.editKind = 1;
                                state.selectedPaths = new ArrayList<>();
                                state.selectedPaths.add(track.getFilePath());
                                context.startActivity(new Intent(context, EditInfo.class));
                                break;
                            case R.id.popup_song_play:
                                // Plays the one-track array from index 0, then opens the now
                                // playing screen.
                                PlaybackController.playAll(context, songIds, 0, -1L, MediaUtils.PlaySource.NA, false);
                                AppHelper.openNowPlaying(context);
                                break;
                            case R.id.popup_song_play_next:
                                PlaybackController.playNext(context, songIds, -1L, MediaUtils.PlaySource.NA);
                                break;
                        }
                        // Returning false reports the click as not consumed; the chosen action has
                        // already run in the switch above.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * The row's Song id becomes albumId when the button is tapped, not when an item is picked. The
     * chosen item id is then passed to AlbumSongsTask, which loads the album's tracks before
     * acting on it.
     */
    private void setupAlbumMenu(final SearchViewHolder holder, final int position) {
        holder.albumMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clickedPosition = position;
                albumId = ((Song) items.get(position)).getId();

                final PopupMenu popupMenu = new PopupMenu(context, holder.albumMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_album_search);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        new AlbumSongsTask().execute(item.getItemId());
                        return false;
                    }

                });
                popupMenu.show();
            }
        });
    }

    /**
     * Same flow as the album menu: the row's Album id becomes artistId on the button tap, and
     * ArtistSongsTask receives the chosen item id.
     */
    private void setupArtistMenu(final SearchViewHolder holder, final int position) {
        holder.artistMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clickedPosition = position;
                artistId = ((Album) items.get(position)).getId();

                final PopupMenu popupMenu = new PopupMenu(context, holder.artistMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_artist_search);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        new ArtistSongsTask().execute(item.getItemId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Starts the album detail screen with a bare intent; the holder's click sets selectedAlbumId
     * and selectedAlbumName in AppState just before.
     */
    private void openAlbumDetail() {
        Intent intent = new Intent(context, AlbumDetailActivity.class);
        context.startActivity(intent);
    }

    private void openArtistDetail() {
        Intent intent = new Intent(context, ArtistDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Track is tested first, so the earliest matching check decides the type. Any other class
        // falls to 3, which createSearchViewHolder inflates as a song row but bindHolder leaves
        // unfilled.
        if (items.get(position) instanceof Track) return 0;
        else if (items.get(position) instanceof Song) return 1;
        else if (items.get(position) instanceof Album) return 2;
        else if (items.get(position) instanceof String) return 10;
        else return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast holds because createSearchViewHolder returns a SearchViewHolder for every view
        // type.
        onRecycle((SearchViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SearchViewHolder) holder, position);
    }

    public void onRecycle(SearchViewHolder holder) {
    }

    /**
     * Fills only the views of the layout chosen for this view type. The holder's other fields are
     * null here, since findViewById finds no such id in that layout.
     */
    public void bindHolder(final SearchViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0:
                Track track = (Track) items.get(position);
                holder.songTitle.setText(track.getTitle());
                holder.songArtist.setText(track.getAlbumName());
                setupSongMenu(holder, position);
                break;
            case 1:
                Song song = (Song) items.get(position);
                holder.albumTitle.setText(song.getTitle());
                holder.albumArtist.setText(song.getArtist());
                setupAlbumMenu(holder, position);
                break;
            case 2:
                Album album = (Album) items.get(position);
                holder.artistName.setText(album.getName());

                // The two formatted plural strings are joined by formatArtistAndCount into the
                // second line of the artist row.
                String albums = MediaUtils.formatCount(context, R.plurals.Nalbums, album.getSongCount());
                String songs = MediaUtils.formatCount(context, R.plurals.Nsongs, album.getYear());
                holder.artistSongCount.setText(MediaUtils.formatArtistAndCount(context, albums, songs));
                setupArtistMenu(holder, position);
                break;
            case 10:
                //Header
                holder.sectionHeader.setText((String)items.get(position));
                break;
        }
    }

    /**
     * A null argument becomes an empty list. The old list is cleared in place before being
     * dropped, so a caller still holding it sees it emptied. With 5 old rows and 3 new ones it
     * signals removal of positions 0–4 and then insertion of 0–2.
     */
    public void setItems(List newItems) {
        if (newItems == null) {
            newItems = new ArrayList<>();
        }
        int oldCount = items.size();
        if (oldCount != 0) {
            items.clear();
            items = newItems;
            notifyItemRangeRemoved(0, oldCount);
        } else {
            items = newItems;
        }
        notifyItemRangeInserted(0, newItems.size());
    }

    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent, false);
                return new SearchViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_album_search, parent, false);
                return new SearchViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_artist_list, parent, false);
                return new SearchViewHolder(view);
            case 10:
                // Header rows are inflated without a parent, so the layout parameters on the XML
                // root are not applied.
                View v10 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_search_header,null);
                return new SearchViewHolder(v10);
            // Serves type 3 and any unknown type with the song layout.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent, false);
                return new SearchViewHolder(view);
        }
    }

    /**
     * The entry at position must be a Track, and its id is also dropped from playback. The change
     * is signalled as removing everything from position to the end, then reinserting the shorter
     * tail. With 10 rows and position 3, 7 rows are removed, the list shrinks to 9, and 6 rows are
     * inserted back at 3.
     */
    public void removeItem(final int position) {
        PlaybackController.removeTrack(((Track)items.get(position)).getId());
        notifyItemRangeRemoved(position, items.size() - position);
        items.remove(position);
        notifyItemRangeInserted(position, items.size() - position);

    }

    /**
     * Copies the ids of the shared songs list in order; an empty or not yet loaded list yields a
     * zero-length array.
     */
    public long[] collectSongIds() {
        final long[] songIds = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            songIds[i] = songs.get(i).getId();
        }
        return songIds;
    }


    /**
     * Works in two steps. doInBackground loads the tracks of albumId into songs and passes the
     * menu item id through, then onPostExecute dispatches on that id on the main thread.
     */
    private class AlbumSongsTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(final Integer... value) {
            final int menuId = value[0];
            // Replaces songs with a new list rather than appending, so only the latest load is
            // used.
            songs = AlbumSongLoader.getSongsForAlbum(context, albumId);
            return menuId;
        }

        protected void handleMenu(final Integer menuId) {
            switch (menuId) {
                case R.id.popup_song_play:
                    // Playback and playlist actions are posted through handler with a 50 ms delay,
                    // while share and edit run at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.playAll(context, collectSongIds(), 0, -1L, MediaUtils.PlaySource.NA, false);
                        }
                    }, 50L);
                    break;
                case R.id.popup_song_play_next:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.playNext(context, collectSongIds(), -1L, MediaUtils.PlaySource.NA);
                        }
                    }, 50L);
                    break;
                case R.id.popup_song_addto_queue:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.addToQueue(context, collectSongIds(), -1L, MediaUtils.PlaySource.NA);
                        }
                    }, 50L);
                    break;
                case R.id.popup_song_addto_playlist:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaylistDialog.newInstance(songs).show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "ADD_PLAYLIST");
                        }
                    }, 50L);
                    break;
                case R.id.popup_share:
                    MediaUtils.shareTracks(context, songs);
                    break;
                case R.id.popup_edit_info:
                    // editKind 2 marks an album edit. The album id and the path of every loaded
                    // track are stored in AppState before EditInfo starts.
                    state.selectedAlbumId = albumId;
                    state.editKind = 2;
                    state.selectedPaths = new ArrayList<>();
                    for (Track track: songs) {
                        state.selectedPaths.add(track.getFilePath());
                    }
                    context.startActivity(new Intent(context, EditInfo.class));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(final Integer menuId) {
            handleMenu(menuId);
        }
    }

    /**
     * Same load-then-dispatch flow as AlbumSongsTask, but for artistId through ArtistSongLoader;
     * here every action runs at once without the handler delay.
     */
    private class ArtistSongsTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(final Integer... value) {
            final int menuId = value[0];
            songs = ArtistSongLoader.getSongsForArtist(context, artistId);
            return menuId;
        }

        protected void handleMenu(final Integer menuId) {
            switch (menuId) {
                case R.id.popup_song_play:
                    PlaybackController.playAll(context, collectSongIds(), 0, -1L, MediaUtils.PlaySource.NA, false);
                    break;
                case R.id.popup_song_play_next:
                    PlaybackController.playNext(context, collectSongIds(), -1L, MediaUtils.PlaySource.NA);
                    break;
                case R.id.popup_song_addto_queue:
                    PlaybackController.addToQueue(context, collectSongIds(), -1L, MediaUtils.PlaySource.NA);
                    break;
                case R.id.popup_song_addto_playlist:
                    // The fragment tag here is the add_to_playlist string rather than a fixed
                    // literal.
                    PlaylistDialog.newInstance(songs).show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.add_to_playlist));
                    break;
                case R.id.popup_share:
                    MediaUtils.shareTracks(context, songs);
                    break;
                case R.id.popup_edit_info:
                    // editKind 3 marks an artist edit. Only the track paths are written to
                    // AppState; no selected id is stored.
                    state.editKind = 3;
                    state.selectedPaths = new ArrayList<>();
                    for (Track track: songs) {
                        state.selectedPaths.add(track.getFilePath());
                    }
                    context.startActivity(new Intent(context, EditInfo.class));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(final Integer menuId) {
            handleMenu(menuId);
        }
    }

    /**
     * One holder type serves all four layouts. It looks up every view id, and only those present
     * in the inflated layout end up non-null. The whole row is its own click target.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView songTitle, songArtist;
        protected LinearLayout endLayout;

        protected TextView artistName, artistSongCount;
        protected ImageView artistMenuButton;
        protected TextView albumTitle, albumArtist;
        protected ImageView albumMenuButton;
        protected TextView sectionHeader;

        public SearchViewHolder(final View view) {
            super(view);

            songTitle = view.findViewById(R.id.msong_title);
            songArtist = view.findViewById(R.id.msong_artist);
            endLayout = view.findViewById(R.id.end_layout);

            artistSongCount = view.findViewById(R.id.m_artist_album_song_count);
            artistName = view.findViewById(R.id.m_artist_name);
            albumMenuButton = view.findViewById(R.id.m_album_popupmenu);
            albumTitle = view.findViewById(R.id.album_title);
            albumArtist = view.findViewById(R.id.album_artist);
            artistMenuButton = view.findViewById(R.id.m_artist_popupmenu);
            sectionHeader = view.findViewById(R.id.section_header);

            view.setOnClickListener(this);
        }


        /**
         * Dispatches on the holder's view type, so a tap on a header or a type 3 row does nothing.
         * Positions come from getAdapterPosition at tap time, not from bind time.
         */
        @Override
        public void onClick(final View view) {

            switch (getItemViewType()) {
                case 0:
                    // A tapped song plays on its own after 100 ms. The position is read when the
                    // runnable runs, and an ArrayIndexOutOfBoundsException from the lookup is only
                    // printed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long[] songIds = {((Track) items.get(getAdapterPosition())).getId()};
                                PlaybackController.playAll(context, songIds, 0, -1L, MediaUtils.PlaySource.NA, false);
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 100L);
                    break;
                case 1:
                    // Album and artist taps store the chosen id and name in AppState before the
                    // detail screen opens, since the intent carries no extras.
                    state.selectedAlbumId = ((Song) items.get(getAdapterPosition())).getId();
                    state.selectedAlbumName = ((Song) items.get(getAdapterPosition())).getTitle();
                    openAlbumDetail();
                    break;
                case 2:
                    state.selectedArtistId = ((Album) items.get(getAdapterPosition())).getId();
                    state.selectedArtistName = ((Album) items.get(getAdapterPosition())).getName();
                    openArtistDetail();
                    break;
            }
        }
    }
}
