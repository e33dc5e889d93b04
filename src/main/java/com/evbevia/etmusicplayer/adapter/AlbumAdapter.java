/*
 * Drives a RecyclerView list or grid of albums, each held as a Song entry, and handles each row's
 * cover art, multi-selection and options menu. Binding fills a row's labels and then loads its
 * cover in one of two ways: an AsyncTask that looks up the media store album-art file and decodes
 * it, or Universal Image Loader; a Palette swatch from the cover then tints the footer. Long press
 * and click share a selection mode kept in AppState, and a MusicBaseActivity host is told of each
 * change through onPlaybackUpdate. The footer opens a popup whose choice runs AlbumMenuTask, which
 * loads the album's tracks into selectedSongs before it plays, queues, edits, shares or deletes
 * them.
 */
package com.evbevia.etmusicplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.Activity.MusicBaseActivity;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.AlbumSongLoader;
import com.evbevia.etmusicplayer.model.Song;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter implements INameableAdapter {

    /**
     * The host activity is used for resources, the content resolver, starting screens and popup
     * menus, so the adapter must not outlive it.
     */
    private Activity activity;
    private AppState appState;
    private boolean isGridLayout;
    private List<Song> albums = new ArrayList<>();
    private int previousPosition = -1;
    /**
     * Rows at pendingPosition skip the entry animation once; it goes back to -1 after that row is
     * bound.
     */
    private int pendingPosition = -1;
    /**
     * The position bound most recently, which bindAlbum compares against to pick the slide
     * direction.
     */
    private int lastPosition = 0;
    Bitmap defaultArt = null;
    /**
     * Chooses between AlbumArtTask and Universal Image Loader for covers. It starts from the saved
     * setting and can flip to true inside loadAlbumArt.
     */
    boolean useImageLoader = false;
    /**
     * Counts the albums whose art came back null. It is compared against albums.size() to decide
     * when to stop using AlbumArtTask.
     */
    int missingArtCount = 0;
    /**
     * Set when a row's footer is tapped and read by AlbumMenuTask, so it always refers to the
     * album whose popup was opened last.
     */
    long selectedAlbumId;
    /**
     * Replaced by AlbumMenuTask with the tracks of selectedAlbumId. getSongIds, removeAlbum and
     * the menu actions all read this list.
     */
    List<Track> selectedSongs = new ArrayList<>();
    /**
     * Created with no Looper argument, so it posts to the thread that built the adapter; the menu
     * actions use it for their 50 ms delayed runs.
     */
    final Handler uiHandler = new Handler();
    int selectedPosition;
    private View currentView;
    /**
     * Used by Universal Image Loader as the in-progress image, built from the same bitmap that
     * getDefaultBitmap returns.
     */
    Drawable placeholderDrawable;

    public AlbumAdapter(Activity activity) {
        this.activity = activity;
        isGridLayout = AppSettings.getInstance(this.activity).isAlbumGrid();
        appState = AppState.getInstance();
        useImageLoader = AppSettings.getInstance(activity).isAlbumHidden();
        placeholderDrawable = new BitmapDrawable(activity.getResources(), getDefaultBitmap());
    }

    /**
     * Runs on AlbumArtTask's background thread. Ids of 0 or less skip the media store lookup and
     * fall back to the default bitmap, while a found path is decoded at a size scaled by screen
     * density and 150. A null result only comes from a failed decode or an absent default bitmap.
     */
    private Bitmap loadAlbumArt(long albumId) {

        Bitmap bitmap;
        String path = null;
        if (albumId > 0) {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            path = getFilePath(uri);
        }
        if (path != null)
            bitmap = AppHelper.decodeSampledFile(path, getDensity(), 150);
        else
            bitmap = getDefaultBitmap();

        // once every album has come back without art, switch to the image loader for good
        if (bitmap == null && !useImageLoader) {
            // For example, with 20 albums the twentieth null result sets useImageLoader and saves
            // the setting, so later binds use Universal Image Loader.
            missingArtCount++;
            if (missingArtCount >= albums.size()) {
                useImageLoader = true;
                AppSettings.getInstance(activity).setAlbumHidden(true);
            }
        }
        return bitmap;
    }

    private Uri albumArtUri(long albumId) {

        return ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Screen density factor, passed to the sampled decode so the target cover size scales with the
     * display.
     */
    private float getDensity() {

        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Prefers AppState's thumbnailBitmap and falls back to albumArtBitmap when the thumbnail is
     * null; this may return null if both are unset.
     */
    private Bitmap getDefaultBitmap() {
        if (AppState.getInstance().thumbnailBitmap != null) {
            return AppState.getInstance().thumbnailBitmap;
        }
        return AppState.getInstance().albumArtBitmap;
    }

    @Override
    public int getItemCount() {

        return albums != null ? albums.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    /**
     * Returns the DATA column of the first row for the given content URI, or null if there is no
     * activity, the query throws or returns no cursor, or no row exists. getColumnIndexOrThrow
     * still throws if the provider omits the column.
     */
    public String getFilePath(final Uri uri) {

        if (activity == null) return null;

        String[] filePathColumns = {MediaStore.Audio.Media.DATA};

        Cursor cursor = null;
        try {
            // Query failures are caught and logged here, so a missing album-art table makes the
            // caller fall back to default art instead of crashing.
            cursor = activity
                    .getContentResolver()
                    .query(uri, filePathColumns, null, null, null);
        } catch (final SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return null;
        }

        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String path = null;
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            path = cursor.getString(columnIndex);
        }

        cursor.close();
        return path;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        bindAlbum((AlbumViewHolder) viewHolder, position);
    }

    /**
     * Runs on every detach: it passes the call to the base adapter and stops any running entry
     * animation, so a row that leaves the screen mid-slide does not keep animating when reused.
     */
    public void recycleViewHolder(AlbumViewHolder cache) {

        super.onViewDetachedFromWindow(cache);
        cache.itemRoot.clearAnimation();
    }

    /**
     * Caches the row's views and the bound album id, so binding does no lookups by id;
     * popupMenuButton is used only as the popup's anchor.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        View itemRoot;
        protected TextView titleView;
        protected TextView artistView;
        protected ImageView artView;
        protected View footerView;
        ImageView popupMenuButton;
        protected long albumId;

        public AlbumViewHolder(View view) {
            super(view);
            itemRoot = view;
            titleView = view.findViewById(R.id.m_album_title);
            artistView = view.findViewById(R.id.m_album_artist);
            artView = view.findViewById(R.id.m_album_art);
            footerView = view.findViewById(R.id.m_album_footer);

            popupMenuButton = view.findViewById(R.id.m_album_popupmenu);
        }
    }

    /**
     * The click, long-click and footer listeners are rebuilt on every bind and capture the
     * position passed here, so they act on whatever albums holds at that index when they fire.
     */
    public void bindAlbum(AlbumViewHolder cache, int position) {
        if (defaultArt == null)
            defaultArt = getDefaultBitmap();

        Song song = albums.get(position);
        // While showDefaultInfo is set, rows show numbered placeholder labels instead of the
        // album's title and artist.
        if (!appState.showDefaultInfo) {
            cache.titleView.setText(song.getTitle());
            String songNS = MediaUtils.formatCount(activity, R.plurals.Nsongs, song.getSongCount());
            cache.artistView.setText(MediaUtils.formatArtistAndCount(activity, song.getArtist(), songNS));
        } else {
            cache.titleView.setText(activity.getString(R.string.albums) + " " + String.valueOf(position));
            cache.artistView.setText(activity.getString(R.string.artists) + " " + String.valueOf(position));
        }
        cache.albumId = song.getId();

        // Shows the default art right away, so a reused row does not keep the previous album's
        // cover while the new one loads.
        cache.artView.setImageBitmap(defaultArt);
        if (cache.artView != null) {
            if (!useImageLoader) {
                new AlbumArtTask(cache).execute(cache.albumId);
            } else {
                ImageLoader.getInstance().displayImage(
                        albumArtUri(song.getId()).toString(), cache.artView,
                        new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(false).showImageOnLoading(placeholderDrawable)
                                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400)).build(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Footer tinting from the cover only applies to the grid layout.
                                if (isGridLayout) {

                                    Palette.Builder pb = new Palette.Builder(loadedImage);
                                    pb.generate(new Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(Palette palette) {
                                            int color;
                                            // Tries the dark vibrant swatch first, then the
                                            // vibrant one; if neither exists the footer keeps its
                                            // current color.
                                            Palette.Swatch sw = palette.getDarkVibrantSwatch();
                                            if (sw != null) {
                                                color = sw.getRgb();
                                            } else {
                                                sw = palette.getVibrantSwatch();
                                                if (sw != null) {
                                                    color = sw.getRgb();
                                                } else {
                                                    return;
                                                }
                                            }
                                            cache.footerView.setBackgroundColor(color);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // A failed load clears the grid footer to color 0, which is fully
                                // transparent.
                                if (isGridLayout)
                                    cache.footerView.setBackgroundColor(0);
                            }
                        });
            }
        }
        int defaultColor = 0;
        // Selected albums get the multiselected color, others 0 (transparent), so reused rows do
        // not keep a stale highlight.
        cache.itemRoot.setBackgroundColor(albums.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : defaultColor);

        // Picks the slide direction by comparing with the last bound row: binding 7 right after 6
        // slides up from the bottom, binding 3 after 4 slides down from the top.
        if (position != previousPosition && position != pendingPosition) {
            cache.itemRoot.startAnimation(AnimationUtils.loadAnimation(activity,
                    (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top));
        }

        if (position == pendingPosition) {
            pendingPosition = -1;
        }
        lastPosition = position;

        cache.itemRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press always enters selection mode; the mode is only switched off outside
                // this adapter.
                if (!appState.selectionMode) {
                    appState.selectionMode = true;
                }
                ///turn on marked
                albums.get(position).marked = true;

                ///make it selected
                albums.get(position).setSelected(!albums.get(position).isSelected());

                ///change color
                cache.itemRoot.setBackgroundColor(albums.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                if (activity instanceof MusicBaseActivity)
                    ((MusicBaseActivity) activity).onPlaybackUpdate();
                // Returning false leaves the long press unconsumed, so the click listener also
                // fires when the finger lifts; the marked flag set above is what stops that click
                // from toggling the album a second time.
                return false;
            }
        });
        cache.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appState.selectionMode) {
                    // Outside selection mode a tap stores the album title and id in AppState,
                    // which is where the album detail screen is opened from, after a 50 ms delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appState.selectedAlbumName = albums.get(position).getTitle();
                            appState.selectedAlbumId = albums.get(position).getId();
                            AppHelper.openAlbumDetail(activity);

                        }
                    }, 50);
                } else {
                    // In selection mode a plain tap toggles the album, but the click that directly
                    // follows a long press is skipped because marked is still true.
                    if (!albums.get(position).marked) {
                        //make it selected
                        albums.get(position).setSelected(!albums.get(position).isSelected());

                        ///change color
                        cache.itemRoot.setBackgroundColor(albums.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                        if (activity instanceof MusicBaseActivity)
                            ((MusicBaseActivity) activity).onPlaybackUpdate();
                    }
                }
                ///turn off marked
                albums.get(position).marked = false;
            }
        });
        // Tapping the footer records the row's position and album id, which AlbumMenuTask and the
        // delete action depend on, and opens the options popup anchored at the menu button.
        cache.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                selectedAlbumId = albums.get(position).getId();
                PopupMenu popupMenu = new PopupMenu(activity, cache.popupMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_album);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        new AlbumMenuTask().execute(item.getItemId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * A null argument is treated as an empty list. Any old rows are reported removed before the
     * whole new list is reported inserted: for 5 old and 3 new albums, the calls are removed(0,5)
     * then inserted(0,3).
     */
    public void setAlbums(List<Song> args) {

        if (args == null) args = new ArrayList<>();
        int oldSize = albums.size();
        if (oldSize != 0) {
            albums.clear();
            albums.addAll(args);
            notifyItemRangeRemoved(0, oldSize);
        } else {
            albums.addAll(args);
        }
        notifyItemRangeInserted(0, albums.size());
    }

    public AlbumViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        if (isGridLayout) {
            // The grid layout is inflated with no parent, while the list layout uses the parent
            // without attaching, so only list rows get layout params from the RecyclerView.
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_album_grid, null);
        } else {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_album_listview, parent, false);
        }
        return new AlbumViewHolder(currentView);
    }

    /**
     * Supplies the letter shown by the fast-scroll indicator: the first character of the album
     * title, or '#' when the position is past the end or the title is empty or null.
     */
    @Override
    public Character getCharacterForElement(int position) {

        if (albums == null || albums.size() <= position)
            return '#';
        try {
            return albums.get(position).getTitle().charAt(0);
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            return '#';
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {

        recycleViewHolder((AlbumViewHolder) holder);
    }

    /**
     * Holds its views through weak references so a pending decode does not keep a detached row's
     * views alive.
     */
    @SuppressLint("StaticFieldLeak")
    class AlbumArtTask extends AsyncTask<Long, Void, Bitmap> {

        private final WeakReference<ImageView> artView;
        private final WeakReference<View> footerView;

        public AlbumArtTask(AlbumViewHolder cache) {

            artView = new WeakReference<>(cache.artView);
            footerView = new WeakReference<>(cache.footerView);
        }

        @Override
        protected Bitmap doInBackground(Long... params) {

            return loadAlbumArt(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            showArt(result);
        }

        protected void showArt(Bitmap bitmap) {

            // A cancelled task shows nothing, and the row keeps the default art.
            if (this.isCancelled()) bitmap = null;
            ImageView art = artView.get();
            final View footer = footerView.get();
            if (art != null && bitmap != null) {
                art.setImageBitmap(bitmap);
                Palette.Builder pb = new Palette.Builder(bitmap);
                pb.generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // Only the vibrant swatch is used here; if there is none, the footer color
                        // stays as it was.
                        Palette.Swatch swatch = palette.getVibrantSwatch();
                        if (swatch != null) {
                            int color = swatch.getRgb();
                            footer.setBackgroundColor(color);
                        }
                    }
                });
            }
        }
    }

    /**
     * Converts selectedSongs, filled by the last AlbumMenuTask run, into an id array; it returns
     * an empty array before any menu action has loaded songs.
     */
    public long[] getSongIds() {
        long[] ret = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            ret[i] = selectedSongs.get(i).getId();
        }
        return ret;
    }

    /**
     * Counts albums with the selected flag set; it returns 0 for a null list.
     */
    public int getSelectedCount() {
        if (albums == null)
            return 0;
        int count = 0;
        for (Song song : albums) {
            if (song.isSelected())
                count++;
        }
        return count;
    }

    /**
     * Loads the chosen album's tracks off the UI thread, then runs the picked menu action on the
     * UI thread with those tracks. The action id passes through unchanged as the task's result.
     */
    private class AlbumMenuTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {

            int mode = params[0];
            selectedSongs = AlbumSongLoader.getSongsForAlbum(activity, selectedAlbumId);
            return mode;
        }

        @Override
        protected void onPostExecute(Integer mode) {

            switch (mode) {
                case R.id.popup_edit_info:
                    appState.selectedAlbumId = selectedAlbumId;
                    // The value 2 is read by EditInfo along with the selected album id and the
                    // file paths collected below.
                    appState.editKind = 2;
                    appState.selectedPaths = new ArrayList<>();
                    for (Track song : selectedSongs) {
                        appState.selectedPaths.add(song.getFilePath());
                    }
                    activity.startActivity(new Intent(activity, EditInfo.class));
                    break;
                case R.id.popup_song_play_next:
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            PlaybackController.playNext(activity, getSongIds(), -1, MediaUtils.PlaySource.NA);
                        }
                    }, 50);
                    break;

                case R.id.popup_song_play:
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            PlaybackController.playAll(activity, getSongIds(), 0, -1, MediaUtils.PlaySource.NA,
                                    false);
                            AppHelper.openNowPlaying(activity);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_queue:
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            PlaybackController.addToQueue(activity, getSongIds(), -1, MediaUtils.PlaySource.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_playlist:
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            PlaylistDialog.newInstance(selectedSongs).show(((AppCompatActivity) activity)
                                    .getSupportFragmentManager(), "ADD_PLAYLIST");
                        }
                    }, 50);
                    break;
                case R.id.popup_song_delete:
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Deletion uses the position and title recorded when the popup was
                            // opened, and passes this adapter so the row can be removed
                            // afterwards.
                            MediaUtils.deleteAlbum(activity, albums.get(selectedPosition).getTitle(), getSongIds(), AlbumAdapter.this, selectedPosition);
                        }
                    }, 50);
                    break;
                case R.id.popup_share:
                    MediaUtils.shareTracks(activity, selectedSongs);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes each track of the last menu-loaded album from playback, then removes the row at
     * position. Reporting the tail as removed and then reinserted redraws every later row: with 10
     * albums and position 3, this gives removed(3,7) and then, with 9 albums left, inserted(3,6).
     */
    public void removeAlbum(int position) {
        for(int i = 0; i<selectedSongs.size();i++){
            PlaybackController.removeTrack(selectedSongs.get(i).getId());
        }
        notifyItemRangeRemoved(position, albums.size() - position);
        albums.remove(position);
        notifyItemRangeInserted(position, albums.size() - position);
    }

    /**
     * Returns a new list of the selected albums in adapter order; an empty list if none are
     * selected.
     */
    public List<Song> getSelectedAlbums() {
        List<Song> selectedAlbums = new ArrayList<Song>();
        for (Song album : albums)
            if (album.isSelected())
                selectedAlbums.add(album);
        return selectedAlbums;
    }

    /**
     * Loads every selected album's tracks through AlbumSongLoader on the calling thread, in album
     * order, so it queries the media store once per selected album.
     */
    public ArrayList<Track> getSelectedSongs() {
        ArrayList<Track> songList = new ArrayList<>();
        List<Song> albumList = getSelectedAlbums();
        for (Song album : albumList) {
            songList.addAll(AlbumSongLoader.getSongsForAlbum(activity, album.getId()));
        }
        return songList;
    }

    /**
     * Flattens the selected albums' tracks into ids in the same order, or returns an empty array
     * when nothing is selected or the albums have no tracks.
     */
    public long[] getSelectedSongIds() {
        ArrayList<Track> selectedSongList = getSelectedSongs();
        if (selectedSongList.size() > 0) {
            long[] selectedIds = new long[selectedSongList.size()];
            for (int i = 0; i < selectedSongList.size(); i++)
                selectedIds[i] = selectedSongList.get(i).getId();
            return selectedIds;
        }
        return new long[0];
    }
}
