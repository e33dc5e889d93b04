/*
 * Shows a list of Track objects as RecyclerView rows, each with a title, a second line that is
 * either the artist or the album, and a formatted duration. A tap plays the whole list from that
 * row, unless AppState's shared selectionMode is on, in which case taps and long presses toggle
 * each track's selected flag and highlight the row. A per-row popup runs its actions through a
 * Handler after 50 ms. Several actions first write the chosen track's ids or names into the
 * AppState singleton and then open another screen. The adapter also gives the fast scrollbar a
 * letter per row and reports which tracks are selected.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.DataActivity;
import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.Activity.FolderDetailActivity;
import com.evbevia.etmusicplayer.Activity.GenresDetailActivity;
import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.Activity.MusicBaseActivity;
import com.evbevia.etmusicplayer.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> implements INameableAdapter
{

    /**
     * Holds the row view from the most recent inflateViewHolder call; each new inflation replaces
     * it.
     */
    private View inflatedView;
    /**
     * Starts as an empty list so setSongs and the selection helpers can call size() and iterate
     * without a null check when the one-argument constructor is used.
     */
    private List<Track> songs = new ArrayList<>();
    /**
     * Only removeSong changes this: it is decremented when a track before it is removed, so it
     * keeps pointing at the same track.
     */
    private int anchorPosition = -1;
    private int pendingPosition = -1;
    /**
     * Position of the last bound row; bindSongRow compares each new position with it to pick the
     * entrance animation's direction.
     */
    private int lastPosition = 0;
    private Activity activity;
    private AppState appState;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter; the popup menu actions are delayed through it.
     */
    final Handler handler = new Handler();



    public SongAdapter(Activity activity)
    {
        this.activity = activity;
        appState = AppState.getInstance();
    }
    /**
     * Keeps a reference to the caller's list rather than a copy, so setSongs and removeSong change
     * that same list.
     */
    public SongAdapter(Activity activity, List<Track> mItems)
    {
        songs = mItems;
        appState = AppState.getInstance();
        this.activity = activity;
    }

    /**
     * True only for 0 through size()-1; for example, with 5 tracks, 4 passes and 5 or -1 fail.
     */
    private boolean isValidPosition(
            List<Track> mItems, int position) {
        return mItems.size() > position
                && position >= 0;
    }

    @Override
    public int getItemCount() {
        // Returns 0 while songs is null, so RecyclerView sees an empty list instead of failing.
        return songs != null ? songs.size() : 0;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return inflateViewHolder(viewGroup, position);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        bindSongRow(holder,position);
    }


    /**
     * Clears any running entrance animation when a row leaves the window, so a reused row does not
     * carry an unfinished slide into its next bind.
     */
    public void recycleHolder(SongViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }


    /**
     * The track index comes from the holder's adapter position, and every listener below captures
     * that value. The pos argument is used only for the placeholder labels.
     */
    public void bindSongRow(final SongViewHolder holder, int pos) {
        final int position = holder.getBoundPosition();

        // When showDefaultInfo is set, real tags are replaced by the songs and artists strings
        // followed by the row number.
        if(!appState.showDefaultInfo)
        {
            holder.titleView.setText(songs.get(position).getTitle());
            // The artist screen shows the album name. The album screen always shows the artist.
            // Every other screen shows the album name only when the saved song sort order is
            // "album".
            if (activity instanceof ArtistDetailActivity || (!(activity instanceof AlbumDetailActivity) && AppSettings.getInstance(activity).getSongSortOrder().equals("album"))) {
                holder.artistView.setText((songs.get(position).getAlbumName()));
            } else {
                holder.artistView.setText((songs.get(position).getArtist()));
            }
        }else{
            holder.titleView.setText(activity.getString(R.string.songs) + " " + String.valueOf(pos));
            holder.artistView.setText(activity.getString(R.string.artists) + " " + String.valueOf(pos));
        }


        holder.durationView.setText(MediaUtils.formatTime(activity, songs.get(position).getDurationSeconds()));


        // A colour of 0 is fully transparent, so unselected rows lose the highlight. This has to
        // be set on every bind because recycled rows keep the colour from their previous track.
        holder.rowView.setBackgroundColor((songs.get(position).isSelected() ? ContextCompat.getColor(activity,R.color.multiselected) : 0));
        //set animation
        Animation animation =
                AnimationUtils.loadAnimation(activity,
                        (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;



        final int finalPosition = position %2;
        holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            /**
             * When row is long clicked
             */
            public boolean onLongClick(View view) {
                // A long press always turns selection mode on, and it stays on until other code
                // clears it.
                if(!appState.selectionMode){
                    appState.selectionMode = true;
                }
                // The marked flag tells the click handler that this touch was a long press.
                // Because this listener returns false, the platform also delivers a click when the
                // finger lifts, and that click must not toggle the selection back.
                songs.get(position).marked = true;

                songs.get(position).setSelected(!songs.get(position).isSelected());
                holder.rowView.setBackgroundColor(songs.get(position).isSelected() ? ContextCompat.getColor(activity,R.color.multiselected) : 0);

                // Lets the hosting screen refresh its own views, such as a selection count, after
                // the selection changes.
                if (activity instanceof MusicBaseActivity) {
                    ((MusicBaseActivity) activity).onPlaybackUpdate();
                }
                return false;
            }
        });



        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            /**
             * When a row is clicked
             */
            public void onClick(View view) {
                // Outside selection mode, the full id list is sent with the tapped index, so
                // playback starts at this row and continues through the rest of the list.
                if(!appState.selectionMode)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            PlaybackController.playAll(activity, getAllSongIds(), position, -1L, MediaUtils.PlaySource.NA, false);
                        }
                    }, 50);
                }else{
                    if (isValidPosition(songs, position)) {
                        // Skipped when the click follows a long press on the same row, because the
                        // long press already toggled it.
                        if(!songs.get(position).marked){
                            songs.get(position).setSelected(!songs.get(position).isSelected());

                            holder.rowView.setBackgroundColor(songs.get(position).isSelected() ? ContextCompat.getColor(activity,R.color.multiselected) : 0);

                            if (activity instanceof MusicBaseActivity) {
                                ((MusicBaseActivity) activity).onPlaybackUpdate();
                            }
                        }
                    }
                }

                try
                {
                    // Always resets marked after a click, so the next plain tap in selection mode
                    // toggles again. The catch covers a position that is no longer inside the
                    // list.
                    songs.get(position).marked = false;
                }catch (IndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
        });


        // define an on click listener to open PopupMenu
        holder.endLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The popup is anchored to the row's end area and aligned to its end edge.
               PopupMenu popupMenu = new PopupMenu(activity, holder.endLayout, Gravity.END);
               // The menu depends on the hosting screen: album detail gets its own menu, the
               // listed screens get the menu with an edit entry, and any other host gets an empty
               // popup.
               if (activity instanceof ArtistDetailActivity || activity instanceof MainActivity
                       || activity instanceof DataActivity || activity instanceof GenresDetailActivity
                       || activity instanceof FolderDetailActivity || activity instanceof PlaylistDetailActivity) {
                   popupMenu.inflate(R.menu.option_song_has_edit_tab);
               }
               if (activity instanceof AlbumDetailActivity) {
                   popupMenu.inflate(R.menu.song_option_album);
               }

               // menu item click listener
               popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                   @Override
                   public boolean onMenuItemClick(MenuItem item) {
                       Runnable runnable;
                       switch (item.getItemId()) {
                           // Edit info runs at once rather than through the delayed handler. It
                           // sets up AppState for a single-track edit (kind 1, one file path, and
                           // the album id) before starting EditInfo.
                           case R.id.popup_edit_info:
                               appState.editKind = 1;
                               appState.selectedPaths = new ArrayList<>();
                               appState.selectedPaths.add(songs.get(position).getFilePath());
                               appState.selectedAlbumId = songs.get(position).getAlbumId();
                               activity.startActivity(new Intent(activity, EditInfo.class));
                               return false;
                           case R.id.popup_song_addto_playlist:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       // The dialog is shown through AppCompatActivity's fragment
                                       // manager, so this option needs the host to be an
                                       // AppCompatActivity.
                                       PlaylistDialog.newInstance(songs.get(position))
                                               .show(((AppCompatActivity) activity).getSupportFragmentManager(), activity.getString(R.string.add_to_playlist));
                                   }
                               };
                               break;
                           case R.id.popup_song_addto_queue:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       // The queue and play-next actions send a one-element id
                                       // array holding only this track.
                                       long[] ids = {songs.get(position).getId()};
                                       PlaybackController.addToQueue(activity, ids, -1L, MediaUtils.PlaySource.NA);
                                   }
                               };
                               break;
                           case R.id.popup_song_delete:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       // The index is read only when the runnable runs 50 ms
                                       // later. The catch stops an out-of-range position from
                                       // throwing out of the handler callback.
                                       try
                                       {
                                           long[] ids = {songs.get(position).getId()};
                                           // The adapter and position are passed along so that
                                           // MediaUtils can update this list after the deletion.
                                           MediaUtils.deleteTracks(activity, songs.get(position).getTitle(), ids, SongAdapter.this, position);
                                       }catch (IndexOutOfBoundsException e)
                                       {
                                           e.printStackTrace();
                                       }
                                   }
                               };
                               break;
                           case R.id.popup_song_goto_album:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       // Album and artist navigation store the id and name in
                                       // AppState first, because the detail screens are opened
                                       // without any arguments from here.
                                       appState.selectedAlbumId = songs.get(position).getAlbumId();
                                       appState.selectedAlbumName = songs.get(position).getAlbumName();
                                       AppHelper.openAlbumDetail(activity);
                                   }
                               };
                               break;
                           case R.id.popup_song_goto_artist:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       appState.selectedArtistId = songs.get(position).getArtistId();
                                       appState.selectedArtistName = songs.get(position).getArtist();
                                       AppHelper.openArtistDetail(activity);
                                   }
                               };
                               break;
                           case R.id.popup_song_play:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       PlaybackController.playAll(activity, getAllSongIds(), position, -1L, MediaUtils.PlaySource.NA, false);
                                       AppHelper.openNowPlaying(activity);
                                   }
                               };
                               break;
                           case R.id.popup_song_play_next:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       long[] ids = {songs.get(position).getId()};
                                       PlaybackController.playNext(activity, ids, -1L, MediaUtils.PlaySource.NA);
                                   }
                               };
                               break;
                           case R.id.popup_song_ringtone:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       // The ringtone goes through requestRingtone when
                                       // MediaUtils.isMarshmallow() is true and through
                                       // applyRingtone otherwise.
                                       if (MediaUtils.isMarshmallow()) {
                                           appState.requestRingtone(activity, songs.get(position).getId());
                                       } else {
                                           appState.applyRingtone(activity, songs.get(position).getId());
                                       }
                                   }
                               };
                               break;
                           case R.id.popup_song_share:
                               runnable = new Runnable() {
                                   @Override
                                   public void run() {
                                       activity.startActivity(Intent.createChooser(MediaUtils.getShareIntent(activity, songs.get(position).getId()),
                                               activity.getString(R.string.share)));
                                   }
                               };
                               break;
                           default:
                               return false;
                       }
                       // Every case that breaks out of the switch has assigned the runnable, so
                       // the post always has a task to run. Unknown ids return earlier.
                       handler.postDelayed(runnable, 50L);
                       return false;
                   }
               });
               //displaying the popup
               popupMenu.show();
           }
       });

    }


    /**
     * A null argument is treated as an empty list. The old rows are announced as removed and the
     * new ones as inserted. For example, going from 10 tracks to 4 sends removed(0, 10) and then
     * inserted(0, 4). An empty adapter sends only the insert.
     */
    public void setSongs(List<Track> songsList)
    {
        if(songsList == null)
        {
            songsList = new ArrayList<Track>();
        }
        int oldCount = songs.size();

        if(oldCount!=0)
        {

            // The contents are replaced in place, so a list passed to the two-argument constructor
            // is changed too.
            songs.clear();
            songs.addAll(songsList);
            notifyItemRangeRemoved(0, oldCount);
        }else{
            songs.addAll(songsList);
        }
        notifyItemRangeInserted(0, songsList.size());

    }




    public SongAdapter.SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent, false);
        return new SongAdapter.SongViewHolder(inflatedView);
    }

    @Override
    public Character getCharacterForElement(final int position) {
        // The first letter of the title labels the scrollbar thumb. An out-of-range position, an
        // empty title or a null title all give '#'.
        if(songs!=null && songs.size()!=0 && songs.size()>position)
        {
            try{return songs.get(position).getTitle().charAt(0);}
            catch (StringIndexOutOfBoundsException | NullPointerException e) {e.printStackTrace();}
        }

        return '#';
    }


    @Override
    public void onViewDetachedFromWindow(SongViewHolder holder) {
        recycleHolder(holder);
    }


    public long[] getAllSongIds() {


        // The array is sized from getItemCount and filled in list order, so index x of the result
        // matches adapter position x, as playAll expects.
        long[] ret = new long[getItemCount()];
        for (int x = 0; x < ret.length; x++) {
            ret[x] = songs.get(x).getId();
        }
        return ret;
    }



    /**
     * Get a count of how many are selected
     *
     * @return The number of items selected
     */
    public int getSelectedCount() {

        // Counts tracks whose selected flag is set. It returns 0 when the list is null.
        int count = 0;

        if(songs == null)
        {
            return 0;
        }

        for(Track song : songs)
        {
            if (song.isSelected()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Called when a song is removed
     *
     * @param position the position of the song which is removed
     */
    public void removeSong(int position)
    {
        // The anchor shifts down one only when the removed track was before it. For example,
        // removing 2 while the anchor is 5 moves it to 4, and removing 7 leaves it at 5.
        if (position < anchorPosition) {
            anchorPosition--;
        }
        // The track is also taken out of playback through its id, which must be read before the
        // list entry is removed.
        PlaybackController.removeTrack(songs.get(position).getId());
        // Everything from the removed row to the end is reported gone and then re-inserted one
        // shorter. For example, with 10 tracks, removing index 3 sends removed(3, 7) and then
        // inserted(3, 6).
        notifyItemRangeRemoved(position, songs.size() - position);
        songs.remove(position);
        notifyItemRangeInserted(position, songs.size() - position);
    }

    /**
     * Get a list of the selected items
     *
     * @return The selected items
     */
    public ArrayList<Track> getSelectedSongs() {



        // Keeps list order, so the result follows the order the tracks are displayed in, not the
        // order they were tapped.
        ArrayList<Track> selected = new ArrayList<Track>();

        for(Track song : songs)
        {
            if(song.isSelected())
            {
                selected.add(song);
            }
        }

        return selected;
    }


    public long[] getSelectedSongIds() {
        // Both calls walk the same list with the same isSelected test, so the count equals the
        // size of the selected list. With nothing selected, the result is an empty array rather
        // than null.
        ArrayList<Track> tracks = getSelectedSongs();
        int nSongs = getSelectedCount();

        if (nSongs > 0) {
            long[] ret = new long[nSongs];
            for (int x = 0; x < ret.length; x++) {
                ret[x] = tracks.get(x).getId();
            }
            return ret;
        } else {
            return new long[0];
        }

    }


    /**
     * Finds the title, artist, duration and end-area views from item_m_song once, so binding can
     * reuse them.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        View rowView;
        LinearLayout endLayout;
        public SongViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            titleView = (TextView) rowView
                    .findViewById(R.id.msong_title);
            artistView = (TextView) rowView
                    .findViewById(R.id.msong_artist);
            endLayout = (LinearLayout) rowView.findViewById(R.id.end_layout);
            durationView = (TextView) rowView
                    .findViewById(R.id.txtDuration);

        }

        /**
         * Returns the holder's current adapter position, which bindSongRow uses as the track
         * index.
         */
        public int getBoundPosition() {
            return getAdapterPosition();
        }
    }

}
