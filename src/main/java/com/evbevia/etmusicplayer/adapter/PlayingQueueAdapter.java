/*
 * Drives a RecyclerView list of Track rows that serves both the playing-queue screen and the
 * playlist-detail screen, choosing its behaviour by checking which activity it was built with.
 * setSongs fills the adapter's own list, bindSong draws each row, and bindSong also attaches the
 * per-row popup menu and the drag handle. Drags go through onItemMove, which swaps entries,
 * mirrors the change to PlaybackController or MediaStore, and records touched positions that
 * onMoveFinished rebinds afterwards. Swipes, menu removals and removeFromQueue all shift
 * playingIndex and report the tail of the list as removed and reinserted. Selections and flags are
 * shared with other screens through the AppState singleton.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.Activity.PlayingQueueActivity;
import com.evbevia.etmusicplayer.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayer.CustomUI.NonScrollLayout;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.helpers.DragStartListener;
import com.evbevia.etmusicplayer.helpers.ItemTouchHelperAdapter;
import com.evbevia.etmusicplayer.helpers.ItemTouchHelperViewHolder;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.evbevia.etmusicplayer.widgets.MusicVisualizer;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class PlayingQueueAdapter extends RecyclerView.Adapter<PlayingQueueAdapter.SongViewHolder> implements ItemTouchHelperAdapter
        , INameableAdapter {
    /**
     * Index of the playing row, with -1 meaning none; in this class it is only shifted by removals
     * and moves, never set from playback.
     */
    private int playingIndex = -1;
    private int selectionIndex = 0;
    private Activity activity;
    /**
     * Copy of playingIndex taken after each drag move in the queue screen.
     */
    private int lastPlayingIndex = -1 ;
    /**
     * The adapter's own list; setSongs copies entries into it, so the caller's list object is
     * never held.
     */
    private List<Track> songs = new ArrayList<>();
    /**
     * Distinct positions touched during the current drag, rebound by flushPending when the drag
     * ends.
     */
    private List<Integer> pendingRefresh = new ArrayList<>();
    private final DragStartListener dragStarter;
    /**
     * Shared singleton that carries selections and flags between this adapter and other screens.
     */
    AppState appState;


    public PlayingQueueAdapter(Activity activity, DragStartListener dragStartListener){
        this.activity = activity;
        this.dragStarter = dragStartListener;
        appState = AppState.getInstance() ;
    }

    /**
     * Replaces the row's menu click listener on every bind, and position is the index the row had
     * at that bind; removals redraw later rows so their listeners get fresh indices.
     */
    private void setupPopupMenu(SongViewHolder holder, final int position){
        holder.endLayout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                final PopupMenu popup = new PopupMenu(activity, holder.endLayout, Gravity.END);
                // The menu follows the host activity: for a playlist only appState.playlistType 3
                // gets song_option_playlist_detail, other types get the auto-playlist menu, and
                // nothing is inflated for any other activity.
                if( activity instanceof PlaylistDetailActivity )
                    popup.inflate((appState.playlistType == 3)?R.menu.song_option_playlist_detail:R.menu.song_option_auto_playlist_detail);
                if( activity instanceof PlayingQueueActivity )
                    popup.inflate(R.menu.song_option_queue);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                        // Plays the whole adapter list starting at this row; the playlist screen
                        // also opens the now-playing screen.
                        case R.id.popup_song_play:
                            PlaybackController.playAll(activity, getSongIds(), position, -1, MediaUtils.PlaySource.NA, false);
                            if( activity instanceof PlaylistDetailActivity )
                                AppHelper.openNowPlaying(activity);
                            break;
                        case R.id.popup_song_play_next:
                            // Queues the track after the current one, then copies it into the
                            // local list just after the controller's queue position and reports
                            // the rows from there as removed and reinserted so the tail redraws.
                            if(position>=0&&position<songs.size()) {
                                long[] id = new long[1];
                                id[0] = songs.get(position).getId();
                                PlaybackController.playNext(activity, id, -1, MediaUtils.PlaySource.NA);
                                int t = PlaybackController.getQueuePosition();
                                notifyItemRangeRemoved(t + 1, songs.size() - (t + 1));
                                songs.add(t + 1, songs.get(position));
                                notifyItemRangeInserted(t + 1, songs.size() - (t + 1));
                            }
                            break;
                        case R.id.popup_song_addto_queue:
                            long[] ids = new long[1];

                            // Unlike play-next, this case has no bounds check and reads the track
                            // at position directly.
                            ids[0] = songs.get(position).getId();
                            PlaybackController.addToQueue(activity, ids, -1, MediaUtils.PlaySource.NA);


                            break;
                        case R.id.popup_song_addto_playlist:
                            PlaylistDialog.newInstance(songs.get(position))
                                    .show(((AppCompatActivity) activity).getSupportFragmentManager(), activity.getString(R.string.add_to_playlist));

                            break;
                        case R.id.popup_song_goto_album:
                            // The album selection is stored in the shared AppState before the
                            // detail screen is opened.
                            appState.selectedAlbumId = songs.get(position).getAlbumId();
                            appState.selectedAlbumName = songs.get(position).getAlbumName();

                            AppHelper.openAlbumDetail(activity);
                            break;
                        case R.id.popup_song_goto_artist:
                            // Same pattern as the album case: the artist selection goes into
                            // AppState first.
                            appState.selectedArtistId = songs.get(position).getArtistId();
                            appState.selectedArtistName = songs.get(position).getArtist();

                            AppHelper.openArtistDetail(activity);
                            break;
                        case R.id.popup_song_delete:
                            try{
                                // The adapter itself and the position are passed to deleteTracks;
                                // an index out of range is only logged.
                                long[] id = new long[1];
                                id[0] = songs.get(position).getId();
                                MediaUtils.deleteTracks(activity, songs.get(position).getTitle(),id,PlayingQueueAdapter.this,position);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.popup_song_remove:
                            // Same steps as a swipe in onItemDismiss, done from the menu.
                            appState.confirmed = true;
                            if(position<playingIndex) {
                                playingIndex--;
                            }
                            if( activity instanceof PlayingQueueActivity)
                                PlaybackController.removeTrack(songs.get(position).getId());
                            if( activity instanceof PlaylistDetailActivity) {
                                MediaUtils.removeFromPlaylist(activity, songs.get(position).getId(), appState.selectedPlaylistId);
                                appState.playlistsChanged = true;
                            }
                            notifyItemRangeRemoved(position, songs.size() - position);
                            songs.remove(position);
                            notifyItemRangeInserted(position, songs.size() - position);
                            break;
                        case R.id.popup_song_share:
                            activity.startActivity(Intent.createChooser(MediaUtils.getShareIntent(activity, songs.get(position).getId()), activity.getString(R.string.share)));

                            break;
                        case R.id.popup_song_ringtone:
                            if(MediaUtils.isMarshmallow())
                                appState.requestRingtone(activity, songs.get(position).getId());
                            else
                                appState.applyRingtone(activity, songs.get(position).getId());
                            break;
                        }
                        // Returning false reports that the click was not consumed.
                        return false;
                    }
                });
                popup.show();
            }
        });
    }



    // Platform Methods
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return songs != null ? songs.size() : 0;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        bindSong(holder, position);
    }



    // Data Methods
    // ///////////////////////////////////////////////////////////////////////////

    public void bindSong(SongViewHolder holder, int position) {
        // While appState.showDefaultInfo is set, the real title and artist are hidden and each row
        // shows the songs or artists string followed by its position.
        if(!appState.showDefaultInfo) {
            // Normal mode shows the track's own title and artist.
            holder.titleView.setText(songs.get(position).getTitle());
            holder.artistView.setText(songs.get(position).getArtist());
        } else {
            holder.titleView.setText(activity.getString(R.string.songs)+" "+String.valueOf(position));
            holder.artistView.setText(activity.getString(R.string.artists)+" "+String.valueOf(position));
        }
        holder.durationView.setText(MediaUtils.formatTime(activity,songs.get(position).getDurationSeconds()));
        // Highlighting only happens on the queue screen; playlist rows keep whatever colours the
        // layout gives them.
        if(activity instanceof PlayingQueueActivity) {
            // Both the id and the index must match, so if the same track is queued twice only the
            // entry at the controller's queue position is highlighted.
            if(songs.get(position).getId() == PlaybackController.getCurrentAudioId()
                    && position==PlaybackController.getQueuePosition())
                {
                    int accentColor = MediaUtils.getAccentColor(activity);


                    //change colour of text and show visualiser while playing
                    holder.titleView.setTextColor(accentColor);
                    holder.artistView.setTextColor(accentColor);
                    // The visualizer appears only while playback is running; a paused current
                    // track keeps the accent text without it.
                    if(PlaybackController.isPlaying() ){
                        holder.visualizer.setVisibility(android.view.View.VISIBLE);
                        holder.visualizer.setColor(accentColor);
                    }
                    else
                        holder.visualizer.setVisibility(View.GONE);
                }
            else
            {
                // themeIndex 1 gets dark text; every other theme gets -1, which as an ARGB int is
                // opaque white.
                if(appState.themeIndex==1)
                {
                    //change title and artist color to black
                    holder.titleView.setTextColor(ContextCompat.getColor(activity,R.color.blackl1));
                    holder.artistView.setTextColor(ContextCompat.getColor(activity,R.color.blackl1));
                }else
                {
                    //change colour to white
                    holder.titleView.setTextColor(-1);
                    holder.artistView.setTextColor(-1);
                }
                //hide visualiser for songs that are not the current one
                holder.visualizer.setVisibility(View.GONE);
            }
        }
        setupPopupMenu(holder,position);
        // Pressing the handle starts a drag at once, with no long press; returning false leaves
        // the touch unconsumed.
        holder.reorderHandle.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragStarter.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * A null list is treated as empty. With old size 3 and a new list of 5, rows 0–2 are reported
     * removed and then rows 0–4 inserted; from an empty start only the insert is sent.
     */
    public void setSongs(List<Track> songs){
        if(songs==null) songs = new ArrayList<>();
        int old = this.songs.size();
        if(old!=0) {

            this.songs.clear();
            this.songs.addAll(songs);

            notifyItemRangeRemoved(0, old);

        }else
        {
            this.songs.addAll(songs);
        }
        notifyItemRangeInserted(0, songs.size());
    }



    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both indices must lie inside the list, otherwise false tells the touch helper the move
        // was refused.
        if (fromPosition >= 0 && fromPosition < songs.size() && toPosition >= 0 && toPosition < songs.size()) {
            appState.confirmed = true;
            // Swaps the two entries instead of shifting the ones between them; this matches a move
            // only when the positions are neighbours.
            Collections.swap(songs, fromPosition, toPosition);
            // Both positions are rebound after the drag so their menu listeners capture the new
            // indices.
            markPending(fromPosition);
            markPending(toPosition);
            notifyItemMoved(fromPosition, toPosition);
            if (activity instanceof PlayingQueueActivity) {
                // The playing index follows the swap: with playingIndex 2, a move from 2 to 3
                // makes it 3, and a move from 3 to 2 makes it 3.
                if (playingIndex == fromPosition) {
                    playingIndex = toPosition;
                } else if (playingIndex == toPosition) {
                    playingIndex = fromPosition;
                }
                lastPlayingIndex = playingIndex;
                // The playback queue gets the same from/to pair, keeping it in the same order as
                // the list on screen.
                PlaybackController.moveQueueItem(fromPosition, toPosition);
            }
            if (activity instanceof PlaylistDetailActivity) {
                // The stored playlist is reordered with the same indices as the visible list, with
                // appState.selectedPlaylistId passed as the playlist id.
                MediaStore.Audio.Playlists.Members.moveItem(activity.getContentResolver(), appState.selectedPlaylistId, fromPosition, toPosition);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        // The index shift and list update match the menu's remove case; with 5 rows and position
        // 2, rows 2–4 are reported removed and, after the removal, rows 2–3 are reported inserted,
        // so every later row rebinds with its new index.
        appState.confirmed = true;
        if(position<playingIndex) {
            playingIndex--;
        }
        // Queue rows are removed from playback by track id, not by index.
        if( activity instanceof PlayingQueueActivity)
            PlaybackController.removeTrack(songs.get(position).getId());
        // Removal from a playlist also sets playlistsChanged.
        if( activity instanceof PlaylistDetailActivity) {
            MediaUtils.removeFromPlaylist(activity, songs.get(position).getId(), appState.selectedPlaylistId);
            appState.playlistsChanged = true;
        }
        notifyItemRangeRemoved(position, songs.size() - position);
        songs.remove(position);
        notifyItemRangeInserted(position, songs.size() - position);
    }

    /**
     * The row layout is inflated with attachToRoot false because RecyclerView adds the view
     * itself.
     */
    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final SongViewHolder holder = new SongViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_m_song_playing_queue, parent, false));



        return holder;

    }

    /**
     * Holds one row's views; it is also the click target for the whole row and gets the drag
     * highlight callbacks.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener, ItemTouchHelperViewHolder {
        public android.view.View rootView;
        protected TextView titleView;
        protected TextView artistView;
        protected MaterialIconView reorderHandle;
        private MusicVisualizer visualizer;
        TextView durationView;
        LinearLayout endLayout;



        public SongViewHolder(final android.view.View view) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.mqueue_song_title);
            artistView = (TextView) view.findViewById(R.id.mqueue_song_artist);
            durationView = view.findViewById(R.id.txtDuration);
            // The end layout is looked up as a NonScrollLayout and stored as a LinearLayout; it is
            // the anchor for the popup menu.
            endLayout = (NonScrollLayout) view.findViewById(R.id.end_layout);
            reorderHandle = view.findViewById(R.id.reorder);
            visualizer = (MusicVisualizer) view.findViewById(R.id.mqueue_visualizer);


            // The whole row is clickable; the end layout and the reorder handle carry their own
            // listeners from bindSong.
            view.setOnClickListener(this);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row being dragged.
            this.itemView.setBackgroundColor(Color.LTGRAY);
        }
        @Override
        public void onItemClear() {
            // Zero is fully transparent, which clears the drag highlight.
            this.itemView.setBackgroundColor(0);

        }

        @Override
        public void onClick(final android.view.View view) {

            // The action runs 100 ms after the click on this thread's looper, and getAdapterPosition() is read when
            // it runs, not at click time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(activity instanceof PlayingQueueActivity) {
                        // On the queue screen a tap jumps playback to that queue index.
                        PlaybackController.setQueuePosition(getAdapterPosition());
                        appState.confirmed = true;
                    }
                    if(activity instanceof PlaylistDetailActivity) {
                        // On the playlist screen a tap plays the whole playlist starting at the
                        // tapped row.
                        PlaybackController.playAll(activity, getSongIds(), getAdapterPosition(), -1, MediaUtils.PlaySource.NA, false);
                    }
                }
            },100);

        }
    }




    /**
     * Same index shift and range notifications as onItemDismiss, but it always removes from
     * playback, whatever the host activity, and leaves appState.confirmed unchanged.
     */
    public void removeFromQueue(int pos){
        if(pos<playingIndex) {
            playingIndex--;
        }
        PlaybackController.removeTrack(songs.get(pos).getId());
        notifyItemRangeRemoved(pos, songs.size() - pos);
        songs.remove(pos);
        notifyItemRangeInserted(pos, songs.size() - pos);
    }
    /**
     * Track ids in list order, the same order the play actions use to start playback at a row
     * index.
     */
    public long[] getSongIds() {
        long[] mSongs = new long[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            mSongs[i] = songs.get(i).getId();
        }
        return mSongs;
    }


    /**
     * Reports every row as removed and then reinserted, which rebinds all rows and so redraws the
     * highlight and visualizer state.
     */
    public void refreshAll() {



        notifyItemRangeRemoved(0, songs.size());
        notifyItemRangeInserted(0, songs.size());
    }

    /**
     * Gives the scrollbar the first character of the row's title.
     */
    @Override
    public Character getCharacterForElement(int position) {
        Character x;
        // An empty list, a position past the end, an empty title or a null title or track all give
        // '#'; for example a title "Hello" gives 'H'.
        if (songs == null || songs.size() == 0) return '#';
        if (songs.size() > position) {
            try {
                x = songs.get(position).getTitle().charAt(0);
            } catch (StringIndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
                x = '#';
            }

            return x;
        }
        return '#';
    }


    /**
     * Returns the live internal list, so changes made through it reach the adapter without any
     * notification.
     */
    public List<Track> getSongs(){

        return songs;
    }

    //Remembers a moved position so it can be refreshed once the move is finished
    private void markPending(int pos){
        boolean found = false;
        // Linear scan so each position is stored at most once; the Integer is unboxed for the
        // comparison.
        for(Integer i : pendingRefresh){
            if(i==pos){
                found = true;
                break;
            }
        }
        if(!found){
            pendingRefresh.add(pos);
        }
    }

    @Override
    public void onMoveFinished() {
        // Called by the touch helper when a drag ends, so moved rows are rebound only once at the
        // end instead of on every step.
        flushPending();

    }

    private void flushPending(){
        if(pendingRefresh.size()>0) {
            for (Integer i : pendingRefresh) {
                try {
                    // Failures while rebinding a position are logged and the remaining positions
                    // are still processed.
                    notifyItemChanged(i);
                } catch (IllegalStateException | IndexOutOfBoundsException ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        // A fresh list starts the next drag empty.
        pendingRefresh = new ArrayList<>();
    }
}
