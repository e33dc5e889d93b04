/*
 * Runs a now-playing screen for the current track. On creation it binds every playback button to
 * PlaybackController and builds a sleep-timer dialog and a playback-speed dialog; on Marshmallow
 * and later this waits until storage permission is granted. A self-reposting progressUpdater,
 * queued on the seek bar every 100 ms, keeps position, time text and the play/pause icon in step.
 * When the audio ID changes, or when appConfig.refreshOpenScreen is raised, it refreshes the
 * labels and starts an artwork load. Artwork comes from the album-art provider, a stored gallery
 * image or the placeholder, through three AsyncTask subclasses, and each result is faded into
 * rotationImage and blurred into the background. A separate 100 ms countdown runnable runs on the
 * start button; onStop removes both loops and onResume queues them again.
 */
package com.evbevia.etmusicplayer.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.permission.PermissionCallback;
import com.evbevia.etmusicplayer.permission.PermissionHelper;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.evbevia.etmusicplayer.widgets.PlayPauseDrawable;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Extends MusicBaseActivity, from which it inherits the appConfig object used throughout,
 * getScreenDensity, and the onRefresh hook it overrides. Much of its state, such as lastSongId,
 * the sleep-timer fields and the selection fields, lives in appConfig rather than here, so it
 * survives this activity being recreated.
 */
public class NowPlayingSquareImageStyle extends MusicBaseActivity {
    ImageView backgroundImage;
    TextView titleText;
    TextView artistText;
    TextView currentTimeText;
    TextView totalTimeText;
    SeekBar seekBar;
    ImageButton playPauseButton;
    MaterialIconView repeatButton;
    MaterialIconView shuffleButton;
    MaterialIconView sleepButton;
    MaterialIconView previousButton;
    MaterialIconView nextButton;
    ImageView equalizerButton;
    MaterialIconView addToPlaylistButton;
    MaterialIconView shareButton;
    MaterialIconView moreOptionButton;
    /**
     * Path of the gallery image to decode. loadBackground sets it on the main thread, and
     * ArtworkLoadTask reads it on its worker thread, so it must be assigned before that task is
     * executed.
     */
    String artworkPath;
    /**
     * Carries the decoded bitmap from ArtworkLoadTask's background step to its onPostExecute. It
     * is set back to null after use, so a later decode that yields nothing is seen as a failure
     * and falls back to the placeholder.
     */
    Bitmap artworkBitmap;
    ImageView rateButton;
    MaterialIconView backButton;
    MaterialIconView searchButton;
    ImageView playlistButton;
    ImageView rotationImage;

    /**
     * One drawable is shared by the play/pause button, its click handler and updatePlayButton. It
     * morphs between the play and pause shapes, animated only when the argument passed is true.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    LinearLayout sleepLayout;
    EditText minuteInput;
    Button closeButton;
    Button startButton;
    TextView minuteHint;
    TextView timerHint;
    /**
     * Stays null until buildSleepDialog runs after bindViews, which is why the sleep button checks
     * for null before showing it; speedDialog is guarded the same way.
     */
    AlertDialog sleepDialog;
    TextView speedText;
    AlertDialog speedDialog;

    /**
     * Read from appConfig.placeholderImageUri when the instance is constructed, and currentArtPath
     * starts out holding the same value.
     */
    final String defaultArtPath = this.appConfig.placeholderImageUri;
    String currentArtPath = this.defaultArtPath;

    /**
     * Holds the result of PlaybackController.isPlaying() from the last updatePlayButton call, so
     * the icon is redrawn only when that state changes.
     */
    boolean isPlayPaused = false;

    /**
     * If read-external-storage is already granted, content loads at once. Otherwise the outcome of
     * the request arrives through permissionCallback, which either builds the screen or finishes
     * the activity.
     */
    private void checkStoragePermission() {
        if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            loadContent();
        } else {
            PermissionHelper.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE", this.permissionCallback);
        }
    }

    /**
     * Builds the screen in three steps. The click handlers wired in bindViews read the dialog
     * fields only when tapped, so it is fine for the dialogs to be created after them.
     */
    private void loadContent() {
        bindViews();
        buildSleepDialog();
        buildSpeedDialog();
    }

    /**
     * Finds each control in the inflated layout and attaches its handler, then wires the seek bar
     * and pulls the current track, shuffle and repeat state. Every ID looked up here must exist in
     * the layout, because the results are used without null checks.
     */
    private void bindViews() {
        this.backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NowPlayingSquareImageStyle.this.finish();
                // Called right after finish so that leaving the screen uses the slide-down exit
                // animation instead of the default transition.
                NowPlayingSquareImageStyle.this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
        this.searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NowPlayingSquareImageStyle.this, SearchLibraryActivity.class);
                // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition when the search
                // screen opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                NowPlayingSquareImageStyle.this.startActivity(intent);
            }
        });
        this.playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
        this.playlistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NowPlayingSquareImageStyle.this.startActivity(new Intent(NowPlayingSquareImageStyle.this, PlayingQueueActivity.class));
            }
        });
        this.moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
        this.moreOptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Gravity.END anchors the menu to the end edge of the button.
                PopupMenu popupMenu = new PopupMenu(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.moreOptionButton, Gravity.END);
                popupMenu.inflate(R.menu.more_option_classical);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each track-related option looks up the current audio ID through
                        // appConfig and does nothing when no Track is found. Every path returns
                        // false from the listener.
                        switch (item.getItemId()) {
                            case R.id.option_delete_song:
                                Track trackInfo = NowPlayingSquareImageStyle.this.appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (trackInfo != null) {
                                    try {
                                        // Deletes by a one-element ID array that holds only the
                                        // current track. An IndexOutOfBoundsException from the
                                        // delete is printed and otherwise swallowed.
                                        MediaUtils.deleteTracks(NowPlayingSquareImageStyle.this, trackInfo.getTitle(), new long[]{trackInfo.getId()});
                                        break;
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                                break;
                            case R.id.option_follow_us:
                                // Opens a web page through a VIEW intent. If no installed app can
                                // handle it, the ActivityNotFoundException is printed and the menu
                                // simply closes.
                                Intent facebookIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.social.example/app-developer/"));
                                try {
                                    NowPlayingSquareImageStyle.this.startActivity(facebookIntent);
                                    break;
                                } catch (ActivityNotFoundException e2) {
                                    e2.printStackTrace();
                                    break;
                                }
                            case R.id.option_update_info:
                                Track trackInfo3 = NowPlayingSquareImageStyle.this.appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (trackInfo3 != null) {
                                    // Fills the shared selection before EditInfo is launched:
                                    // editKind becomes 1, selectedPaths becomes a new list holding
                                    // only this track's file path, and selectedAlbumId takes the
                                    // track's album ID.
                                    NowPlayingSquareImageStyle.this.appConfig.editKind = 1;
                                    NowPlayingSquareImageStyle.this.appConfig.selectedPaths = new ArrayList<>();
                                    NowPlayingSquareImageStyle.this.appConfig.selectedPaths.add(trackInfo3.getFilePath());
                                    NowPlayingSquareImageStyle.this.appConfig.selectedAlbumId = trackInfo3.getAlbumId();
                                    NowPlayingSquareImageStyle.this.startActivity(new Intent(NowPlayingSquareImageStyle.this, EditInfo.class));
                                    break;
                                }
                                break;
                            case R.id.popup_song_goto_album:
                                Track trackInfo4 = NowPlayingSquareImageStyle.this.appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (trackInfo4 != null) {
                                    // The album ID and name are written into appConfig before
                                    // AppHelper.openAlbumDetail is called with only this activity,
                                    // so the selection has to be in place first; the artist option
                                    // below works the same way.
                                    NowPlayingSquareImageStyle.this.appConfig.selectedAlbumId = trackInfo4.getAlbumId();
                                    NowPlayingSquareImageStyle.this.appConfig.selectedAlbumName = trackInfo4.getAlbumName();
                                    AppHelper.openAlbumDetail(NowPlayingSquareImageStyle.this);
                                    break;
                                }
                                break;
                            case R.id.popup_song_goto_artist:
                                Track trackInfo5 = NowPlayingSquareImageStyle.this.appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (trackInfo5 != null) {
                                    NowPlayingSquareImageStyle.this.appConfig.selectedArtistId = trackInfo5.getArtistId();
                                    NowPlayingSquareImageStyle.this.appConfig.selectedArtistName = trackInfo5.getArtist();
                                    AppHelper.openArtistDetail(NowPlayingSquareImageStyle.this);
                                    break;
                                }
                                break;
                            case R.id.popup_song_ringtone:
                                Track trackInfo6 = NowPlayingSquareImageStyle.this.appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (trackInfo6 != null) {
                                    // Branches on API level. Marshmallow and later go through
                                    // requestRingtone, older versions call applyRingtone directly,
                                    // and both receive the track's media ID.
                                    if (MediaUtils.isMarshmallow()) {
                                        NowPlayingSquareImageStyle.this.appConfig.requestRingtone(NowPlayingSquareImageStyle.this, trackInfo6.getId());
                                        break;
                                    } else {
                                        NowPlayingSquareImageStyle.this.appConfig.applyRingtone(NowPlayingSquareImageStyle.this, trackInfo6.getId());
                                        break;
                                    }
                                }
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        this.rateButton = (ImageView) findViewById(R.id.btnRate);
        this.rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // First tries the store app through a market: URI for this package. NO_HISTORY,
                // NEW_DOCUMENT and MULTIPLE_TASK open it as a separate document task that is not
                // kept in history. If nothing handles market:, the catch retries with the web
                // details URL for the same package.
                Uri uri = Uri.parse("market://details?id=" + NowPlayingSquareImageStyle.this.getPackageName());
                Intent goToMarket = new Intent("android.intent.action.VIEW", uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    NowPlayingSquareImageStyle.this.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    NowPlayingSquareImageStyle.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + NowPlayingSquareImageStyle.this.getPackageName())));
                }
            }
        });
        // On Marshmallow and later the rate button is hidden and a speed label shows the saved
        // speed in its place. On older versions speedText stays null, which setPlaybackSpeed
        // checks for.
        if (MediaUtils.isMarshmallow()) {
            this.rateButton.setVisibility(View.GONE);
            this.speedText = (TextView) findViewById(R.id.txtSpeed);
            this.speedText.setVisibility(View.VISIBLE);
            this.speedText.setText(String.valueOf(AppSettings.getInstance(this).getSpeedMusic()));
            this.speedText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NowPlayingSquareImageStyle.this.speedDialog != null) {
                        NowPlayingSquareImageStyle.this.speedDialog.show();
                    }
                }
            });
        }
        this.shareButton = (MaterialIconView) findViewById(R.id.btnShare);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds the share intent for the current audio ID and wraps it in a chooser
                // titled with the share string.
                Intent shareIntent = MediaUtils.getShareIntent(NowPlayingSquareImageStyle.this, PlaybackController.getCurrentAudioId());
                NowPlayingSquareImageStyle.this.startActivity(Intent.createChooser(shareIntent, NowPlayingSquareImageStyle.this.getString(R.string.share)));
            }
        });
        this.addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        this.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens PlaylistDialog only when the current audio ID maps to a known Track. The
                // add-to-playlist string also serves as the fragment tag.
                Track trackInfo = NowPlayingSquareImageStyle.this.appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                if (trackInfo != null) {
                    PlaylistDialog.newInstance(trackInfo).show(NowPlayingSquareImageStyle.this.getSupportFragmentManager(), NowPlayingSquareImageStyle.this.getString(R.string.add_to_playlist));
                }
            }
        });
        this.equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
        this.equalizerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaUtils.openEqualizer(NowPlayingSquareImageStyle.this);
            }
        });
        this.sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
        this.sleepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NowPlayingSquareImageStyle.this.sleepDialog != null) {
                    NowPlayingSquareImageStyle.this.sleepDialog.show();
                }
            }
        });
        this.shuffleButton = (MaterialIconView) findViewById(R.id.btnShuffle);
        this.shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles the mode first, then reads the new state back from PlaybackController for
                // the toast, the shuffle color and the repeat icon, so all three show the
                // controller's state after the change.
                PlaybackController.cycleShuffleMode();
                NowPlayingSquareImageStyle.this.showShuffleToast();
                NowPlayingSquareImageStyle.this.updateShuffleColor();
                NowPlayingSquareImageStyle.this.updateRepeatIcon();
            }
        });
        this.previousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The skip runs 200 ms after the click, on a Handler created on the thread that
                // handles the click, which is the main thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaybackController.previous(NowPlayingSquareImageStyle.this, true);
                    }
                }, 200);
            }
        });
        this.playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        this.playPauseButton.setImageDrawable(this.playPauseDrawable);
        // Sets the starting icon without animation so that it matches whether playback is already
        // running when the screen opens.
        if (PlaybackController.isPlaying()) {
            this.playPauseDrawable.transformToPause(false);
        } else {
            this.playPauseDrawable.transformToPlay(false);
        }
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon animates to the opposite state at once, while the actual toggle runs
                // 200 ms later. Since isPlayPaused is not touched here, the next updatePlayButton
                // tick sees the changed state and sets the same shape again without animation.
                if (PlaybackController.isPlaying())
                    NowPlayingSquareImageStyle.this.playPauseDrawable.transformToPlay(true);
                else
                    NowPlayingSquareImageStyle.this.playPauseDrawable.transformToPause(true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaybackController.playOrPause();
                    }
                }, 200);
            }
        });
        this.nextButton = (MaterialIconView) findViewById(R.id.btnPlayNextSong);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaybackController.next();
                    }
                }, 200);
            }
        });
        this.repeatButton = (MaterialIconView) findViewById(R.id.btnRepeatSong);
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same order as the shuffle handler: cycle first, then read the new mode back for
                // the toast, the repeat icon and the shuffle color.
                PlaybackController.cycleRepeatMode();
                NowPlayingSquareImageStyle.this.showRepeatToast();
                NowPlayingSquareImageStyle.this.updateRepeatIcon();
                NowPlayingSquareImageStyle.this.updateShuffleColor();
            }
        });
        this.titleText = (TextView) findViewById(R.id.txt_title_playing_song);
        this.artistText = (TextView) findViewById(R.id.txt_artist_playing_song);
        this.currentTimeText = (TextView) findViewById(R.id.txtCurrentTime);
        this.totalTimeText = (TextView) findViewById(R.id.txtTotalTime);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        setupSeekBar();
        // Runs last so that the seek bar, labels, shuffle and repeat buttons have all been looked
        // up before they are filled.
        refreshControls();
    }

    private void refreshControls() {
        updateTrackInfo();
        updateShuffleColor();
        updateRepeatIcon();
    }

    /**
     * Only drags by the user seek. The setProgress calls from progressUpdater arrive with fromUser
     * false and are ignored, which prevents seeking back to the position just read. Progress uses
     * the same unit as getPosition and getDuration, which both get divided by 1000 for the time
     * labels.
     */
    private void setupSeekBar() {
        if (this.seekBar != null) {
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        PlaybackController.seekTo(progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Background mode 5 with a non-empty stored gallery path decodes that file in ArtworkLoadTask.
     * Any other mode, or an empty path, loads the placeholder image instead.
     */
    private void loadBackground() {
        // Background mode 5 uses an image picked from the gallery
        if (AppSettings.getInstance(this).getBackground() == 5) {
            String gImage = AppSettings.getInstance(this).getGalleryImage();
            if (!gImage.equals("")) {
                this.artworkPath = gImage;
                // The task ignores its argument and reads artworkPath, which is set on the line
                // above.
                new ArtworkLoadTask().execute(new String[]{""});
                return;
            }
        }
        loadDefaultBackground();
    }

    /**
     * Loads the placeholder image asynchronously with disk caching, configured to show a gradient
     * while loading. On success the bitmap is stored in appConfig.albumArtBitmap for
     * applyBackground to reuse. rotationImage gets AppState's thumbnail if one exists, otherwise
     * the placeholder, and the placeholder is blurred into the background. A failed load leaves
     * both images as they were.
     */
    private void loadDefaultBackground() {
        ImageLoader.getInstance().loadImage(this.appConfig.placeholderImageUri, new DisplayImageOptions.Builder().cacheOnDisk(true).showImageOnLoading(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
            public void onLoadingComplete(String imageUri, View view, Bitmap capturedImage) {
                NowPlayingSquareImageStyle.this.appConfig.albumArtBitmap = capturedImage;
                if (AppState.getInstance().thumbnailBitmap == null) {
                    NowPlayingSquareImageStyle.this.fadeInBitmap(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.rotationImage, capturedImage);
                } else {
                    NowPlayingSquareImageStyle.this.fadeInBitmap(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.rotationImage, AppState.getInstance().thumbnailBitmap);
                }
                NowPlayingSquareImageStyle.this.loadBlurredBackground(capturedImage);
            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }
        });
    }

    /**
     * Reuses the cached background drawable and album-art bitmap when both are present. If either
     * is null it falls back to loadBackground, which loads a gallery or placeholder image and
     * fills the cache.
     */
    private void applyBackground() {
        if (this.appConfig.backgroundDrawable == null || this.appConfig.albumArtBitmap == null) {
            loadBackground();
            return;
        }
        // Cross-fades over 200 ms from the drawable currently shown. With no previous drawable
        // there is nothing to fade from, so the new drawable is set directly.
        if (this.backgroundImage.getDrawable() != null) {
            TransitionDrawable tDrawable = new TransitionDrawable(new Drawable[]{this.backgroundImage.getDrawable(), this.appConfig.backgroundDrawable});
            this.backgroundImage.setImageDrawable(tDrawable);
            tDrawable.startTransition(200);
        } else {
            this.backgroundImage.setImageDrawable(this.appConfig.backgroundDrawable);
        }
        // A thumbnail in AppState takes priority over the cached album-art bitmap for the rotating
        // image.
        if (AppState.getInstance().thumbnailBitmap == null) {
            fadeInBitmap(this, this.rotationImage, this.appConfig.albumArtBitmap);
        } else {
            fadeInBitmap(this, this.rotationImage, AppState.getInstance().thumbnailBitmap);
        }
    }

    /**
     * Records the current audio ID first, so that progressUpdater no longer sees a track change on
     * its next tick. It then uses album art or the stored background depending on the album-cover
     * setting.
     */
    private void startArtworkLoad() {
        this.appConfig.lastSongId = PlaybackController.getCurrentAudioId();
        if (AppSettings.getInstance(this).isUseAlbumCoverBg()) {
            new AlbumArtTask().execute(new String[]{""});
        } else {
            applyBackground();
        }
    }

    /**
     * Inflates the sleep-timer view and builds the dialog around it. The start button acts as
     * start or stop depending on appConfig.sleepTimerState, and it also hosts the countdown
     * runnable's queue.
     */
    private void buildSleepDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View sleepView = inflater.inflate(R.layout.content_alarm, null);
        this.sleepLayout = (LinearLayout) sleepView.findViewById(R.id.content_alarm);
        this.minuteInput = (EditText) sleepView.findViewById(R.id.editText_minute);
        this.closeButton = (Button) sleepView.findViewById(R.id.btnClose);
        this.startButton = (Button) sleepView.findViewById(R.id.btnStart);
        this.minuteHint = (TextView) sleepView.findViewById(R.id.textView1);
        this.timerHint = (TextView) sleepView.findViewById(R.id.textView2);
        // A timer may already be running from an earlier visit, because its state is kept in
        // appConfig. In that case the dialog opens in its running form and the countdown is queued
        // again.
        if (this.appConfig.sleepTimerState == 0) {
            this.startButton.setText(getString(R.string.start));
        }
        if (this.appConfig.sleepTimerState == 1) {
            showSleepTimerRunning();
            if (this.sleepTimerRunnable != null) {
                // Removing before posting keeps a single copy of the countdown in the queue.
                this.startButton.removeCallbacks(this.sleepTimerRunnable);
            }
            this.startButton.postDelayed(this.sleepTimerRunnable, 100);
        }
        this.startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long minute;
                // sleepTimerState 0 means no sleep timer is running and 1 means one is running. The
                // same button either starts or stops the timer depending on this value.
                if (NowPlayingSquareImageStyle.this.appConfig.sleepTimerState == 0) {
                    // Empty input, text that is not a number, or a value of zero or less leaves
                    // the timer off, and nothing tells the user.
                    if (!NowPlayingSquareImageStyle.this.minuteInput.getText().toString().equals("")) {
                        try {
                            minute = Long.parseLong(NowPlayingSquareImageStyle.this.minuteInput.getText().toString());
                        } catch (NumberFormatException e) {
                            minute = 0;
                        }
                        if (minute > 0) {
                            // Converts minutes to milliseconds in long arithmetic. For example, 15
                            // minutes gives 1000 * 15 * 60 = 900000.
                            NowPlayingSquareImageStyle.this.appConfig.sleepTimerDuration = 1000 * minute * 60;
                            NowPlayingSquareImageStyle.this.appConfig.sleepTimerState = 1;
                            NowPlayingSquareImageStyle.this.startSleepTimer(NowPlayingSquareImageStyle.this.appConfig.sleepTimerDuration);
                            if (NowPlayingSquareImageStyle.this.sleepTimerRunnable != null) {
                                // Clears any queued countdown before posting a new one, so only
                                // one loop ticks.
                                NowPlayingSquareImageStyle.this.startButton.removeCallbacks(NowPlayingSquareImageStyle.this.sleepTimerRunnable);
                            }
                            NowPlayingSquareImageStyle.this.startButton.postDelayed(NowPlayingSquareImageStyle.this.sleepTimerRunnable, 100);
                            NowPlayingSquareImageStyle.this.sleepDialog.cancel();
                            NowPlayingSquareImageStyle.this.showSleepTimerRunning();
                        }
                    }
                } else {
                    // Stopping resets sleepTimerState, cancels the timer in PlaybackController,
                    // restores the idle dialog and stops the countdown ticks.
                    NowPlayingSquareImageStyle.this.appConfig.sleepTimerState = 0;
                    NowPlayingSquareImageStyle.this.cancelSleepTimer(NowPlayingSquareImageStyle.this.getApplicationContext());
                    NowPlayingSquareImageStyle.this.resetSleepTimer();
                    if (NowPlayingSquareImageStyle.this.sleepTimerRunnable != null) {
                        NowPlayingSquareImageStyle.this.startButton.removeCallbacks(NowPlayingSquareImageStyle.this.sleepTimerRunnable);
                    }
                }
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only hides the dialog; a running timer keeps going.
                NowPlayingSquareImageStyle.this.sleepDialog.cancel();
            }
        });
        builder.setView(sleepView);
        this.sleepDialog = builder.create();
    }

    /**
     * Maps the five radio buttons to speeds 1.0, 1.2, 1.5, 1.8 and 2.0. A choice is applied
     * through setPlaybackSpeed as soon as a button is checked, with no confirm step.
     */
    private void buildSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View speedView = inflater.inflate(R.layout.content_speed_option, null);
        final RadioButton speed10x = (RadioButton) speedView.findViewById(R.id.speed10x);
        final RadioButton speed12x = (RadioButton) speedView.findViewById(R.id.speed12x);
        final RadioButton speed15x = (RadioButton) speedView.findViewById(R.id.speed15x);
        final RadioButton speed18x = (RadioButton) speedView.findViewById(R.id.speed18x);
        final RadioButton speed20x = (RadioButton) speedView.findViewById(R.id.speed20x);
        ((RadioGroup) speedView.findViewById(R.id.radioGroupSpeedOption)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedSpeed = group.getCheckedRadioButtonId();
                // Starts at 1.0, so a checked ID that matches none of the five buttons plays at
                // normal speed.
                float f = 1.0f;
                if (selectedSpeed == speed10x.getId()) {
                    f = 1.0f;
                }
                if (selectedSpeed == speed12x.getId()) {
                    f = 1.2f;
                }
                if (selectedSpeed == speed15x.getId()) {
                    f = 1.5f;
                }
                if (selectedSpeed == speed18x.getId()) {
                    f = 1.8f;
                }
                if (selectedSpeed == speed20x.getId()) {
                    f = 2.0f;
                }
                NowPlayingSquareImageStyle.this.setPlaybackSpeed(f);
            }
        });
        // Runs after the listener is attached, so setChecked here also fires onCheckedChanged and
        // applies the saved speed to the player again. A saved value that is not exactly one of
        // the five floats leaves every button unchecked.
        Float speedNow = AppSettings.getInstance(this).getSpeedMusic();
        if (speedNow.floatValue() == 1.0f) {
            speed10x.setChecked(true);
        }
        if (speedNow.floatValue() == 1.2f) {
            speed12x.setChecked(true);
        }
        if (speedNow.floatValue() == 1.5f) {
            speed15x.setChecked(true);
        }
        if (speedNow.floatValue() == 1.8f) {
            speed18x.setChecked(true);
        }
        if (speedNow.floatValue() == 2.0f) {
            speed20x.setChecked(true);
        }
        builder.setView(speedView);
        this.speedDialog = builder.create();
    }

    /**
     * Puts the dialog in its running form: the button reads stop, the hints are hidden and the
     * minute field is locked so that it can show the countdown.
     */
    private void showSleepTimerRunning() {
        this.startButton.setText(getString(R.string.stop));
        this.minuteHint.setVisibility(View.GONE);
        this.timerHint.setVisibility(View.GONE);
        this.minuteInput.setEnabled(false);
    }

    /**
     * Returns the dialog to its idle form with "00" in the field. It is used when the timer is
     * stopped, when it expires, and when onResume finds it off.
     */
    private void resetSleepTimer() {
        this.startButton.setText(getString(R.string.start));
        this.minuteInput.setText("00");
        this.minuteHint.setVisibility(View.VISIBLE);
        this.timerHint.setVisibility(View.VISIBLE);
        this.minuteInput.setEnabled(true);
    }

    /**
     * Saves the speed in settings, applies it to the player, then updates the label. The label
     * exists only on Marshmallow and later.
     */
    private void setPlaybackSpeed(float newSpeed) {
        AppSettings.getInstance(this).setSpeedMusic(newSpeed);
        PlaybackController.setPlaybackSpeed(newSpeed);
        if (this.speedText != null) {
            this.speedText.setText(String.valueOf(newSpeed));
        }
    }

    /**
     * The last countdown value in whole seconds. It drops below zero once the timer has run out,
     * and that ends the countdown loop.
     */
    long remainingSeconds = 0;
    // Shows the remaining sleep time in the dialog and resets it once the timer has run out
    public Runnable sleepTimerRunnable = new Runnable() {
        // Posts itself again every 100 ms only while the state is 1 and time remains. Otherwise it
        // resets the dialog and removes any queued copy, which ends the loop.
        public void run() {
            if (NowPlayingSquareImageStyle.this.sleepDialog != null) {
                if (NowPlayingSquareImageStyle.this.appConfig.sleepTimerState != 1) {
                    NowPlayingSquareImageStyle.this.resetSleepTimer();
                    if (NowPlayingSquareImageStyle.this.sleepTimerRunnable == null) {
                        return;
                    }
                } else {
                    // Remaining seconds are the timer length minus the time elapsed since
                    // appConfig.sleepTimerStart, divided by 1000 with truncation. For example, a
                    // 15-minute timer (900000 ms) with 120500 ms elapsed gives (900000 - 120500) /
                    // 1000 = 779 seconds.
                    NowPlayingSquareImageStyle.this.remainingSeconds = (NowPlayingSquareImageStyle.this.appConfig.sleepTimerDuration - (System.currentTimeMillis() - NowPlayingSquareImageStyle.this.appConfig.sleepTimerStart)) / 1000;
                    // Integer division truncates toward zero, so the display reaches 0 and the
                    // loop continues until the overrun reaches a full second. For example, a
                    // remainder of -999 ms gives 0 and keeps ticking, while -1000 ms gives -1 and
                    // resets.
                    if (NowPlayingSquareImageStyle.this.remainingSeconds >= 0) {
                        EditText input = NowPlayingSquareImageStyle.this.minuteInput;
                        input.setText(MediaUtils.formatTime(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.remainingSeconds));
                        NowPlayingSquareImageStyle.this.startButton.postDelayed(NowPlayingSquareImageStyle.this.sleepTimerRunnable, 100);
                        return;
                    }
                    NowPlayingSquareImageStyle.this.resetSleepTimer();
                    if (NowPlayingSquareImageStyle.this.sleepTimerRunnable == null) {
                        return;
                    }
                }
                // Reached after a reset from either branch; removes any queued copy so no further
                // ticks run.
                NowPlayingSquareImageStyle.this.startButton.removeCallbacks(NowPlayingSquareImageStyle.this.sleepTimerRunnable);
            }
        }
    };

    /**
     * Reads the _data column of a media content URI and returns the value from the first row. It
     * returns null when the query throws SQLiteException or IllegalStateException, when there is
     * no cursor, or when there are no rows. It is called from AlbumArtTask's worker thread, and
     * getColumnIndexOrThrow throws if the provider has no _data column.
     */
    public String getPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        String[] proj = {"_data"};
        try {
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow("_data");
        String imagePath = null;
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            imagePath = cursor.getString(column_index);
        }
        cursor.close();
        return imagePath;
    }

    /**
     * Hands the duration in milliseconds, as computed by the start button, to PlaybackController.
     */
    public void startSleepTimer(long durationMs) {
        PlaybackController.startSleepTimer(durationMs);
    }

    /**
     * Cancels the timer through PlaybackController.
     */
    public void cancelSleepTimer(Context mContext) {
        PlaybackController.cancelSleepTimer();
    }

    /**
     * Chains two framework animations on the same view: fade out, set the new bitmap when the
     * fade-out ends, then fade in. Waiting for the end of the fade-out means the old image is
     * never swapped in the middle of a fade.
     */
    public void fadeInBitmap(Context context, final ImageView imageView, final Bitmap bitmap) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bitmap);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(fadeInAnimation);
            }
        });
        imageView.startAnimation(fadeOutAnimation);
    }

    /**
     * Runs the blur on a worker thread. The result cross-fades into backgroundImage in
     * BackgroundBlurTask's onPostExecute.
     */
    public void loadBlurredBackground(Bitmap image) {
        new BackgroundBlurTask().execute(new Bitmap[]{image});
    }

    /**
     * Refreshes the title, artist and total time, sets the seek range, and restarts
     * progressUpdater. Removing before posting keeps one copy ticking even though this runs on
     * every track change.
     */
    public void updateTrackInfo() {
        // While appConfig.showDefaultInfo is set, generic labels replace the track title and
        // artist.
        if (!this.appConfig.showDefaultInfo) {
            if (this.titleText != null) {
                this.titleText.setText(PlaybackController.getTrackName());
            }
            if (this.artistText != null) {
                this.artistText.setText(PlaybackController.getArtistName());
            }
        } else {
            this.titleText.setText(getString(R.string.songs));
            this.artistText.setText(getString(R.string.artists));
        }
        if (this.totalTimeText != null) {
            // Duration is divided by 1000 before formatting. For example, a duration of 245000
            // gives formatTime of 245.
            this.totalTimeText.setText(MediaUtils.formatTime(this, PlaybackController.getDuration() / 1000));
        }
        if (this.seekBar != null) {
            // The seek range equals the duration cast to int, on the same scale as the position
            // that progressUpdater writes.
            this.seekBar.setMax((int) PlaybackController.getDuration());
            if (this.progressUpdater != null) {
                this.seekBar.removeCallbacks(this.progressUpdater);
            }
            this.seekBar.postDelayed(this.progressUpdater, 100);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance restarts the app from the splash screen
        if (savedInstanceState != null) {
            Intent startAppIntent = new Intent(this, SplashActivity.class);
            startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startAppIntent);
            finish();
            return;
        }
        setContentView(R.layout.activity_now_playing_square_image_style);
        // Resetting lastSongId to 0 makes the first progress tick see a different audio id, which
        // triggers the initial track-info refresh and artwork load.
        this.appConfig.lastSongId = 0;
        this.backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
        this.rotationImage = (ImageView) findViewById(R.id.image_rotation);
        // Stores the playlist entries in appConfig before the controls are bound.
        this.appConfig.stringPairs = AppHelper.getPlaylistEntries(this);
        // Below Marshmallow there is no runtime permission check, so content loads directly.
        if (MediaUtils.isMarshmallow()) {
            checkStoragePermission();
        } else {
            loadContent();
        }
    }

    /**
     * Each time this activity is destroyed, the paused flag is written to settings.
     */
    public void onDestroy() {
        super.onDestroy();
        AppSettings.getInstance(this).setPaused(true);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionHelper, with which permissionCallback was registered in
        // checkStoragePermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Queues the ticks again after onStop removed them. seekBar and startButton stay null until
     * loadContent runs, so nothing is posted while a permission request is pending.
     */
    public void onResume() {
        super.onResume();
        if (this.seekBar != null) {
            this.seekBar.postDelayed(this.progressUpdater, 100);
        }
        if (this.startButton != null && this.appConfig != null) {
            if (this.appConfig.sleepTimerState == 1) {
                this.startButton.postDelayed(this.sleepTimerRunnable, 100);
            }
            if (this.appConfig.sleepTimerState == 0) {
                resetSleepTimer();
            }
        }
    }

    /**
     * Stops both 100 ms loops while the activity is not visible, so they do not keep touching
     * views in the background.
     */
    protected void onStop() {
        super.onStop();
        if (this.progressUpdater != null && this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.sleepTimerRunnable != null && this.startButton != null) {
            this.startButton.removeCallbacks(this.sleepTimerRunnable);
        }
    }

    /**
     * Each tick copies the position to the seek bar and the time label, syncs the play/pause icon,
     * checks for a track change or a refresh request, and then queues itself again 100 ms later.
     */
    public Runnable progressUpdater = new Runnable() {
        public void run() {
            if (NowPlayingSquareImageStyle.this.seekBar != null) {
                long position = PlaybackController.getPosition();
                // The position is cast to int to match the int maximum set in updateTrackInfo.
                NowPlayingSquareImageStyle.this.seekBar.setProgress((int) position);
                if (NowPlayingSquareImageStyle.this.currentTimeText != null) {
                    NowPlayingSquareImageStyle.this.currentTimeText.setText(MediaUtils.formatTime(NowPlayingSquareImageStyle.this, position / 1000));
                    NowPlayingSquareImageStyle.this.updatePlayButton();
                }
            }
            // This detects a track change. startArtworkLoad stores the current audio id in
            // lastSongId, so the refresh runs once per change and not on every tick. An id of -1
            // means no current track and is skipped.
            if (NowPlayingSquareImageStyle.this.appConfig.lastSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId() != -1) {
                NowPlayingSquareImageStyle.this.refreshControls();
                NowPlayingSquareImageStyle.this.startArtworkLoad();
            }
            // The refreshOpenScreen flag is cleared before refreshing, so each time it is raised it
            // causes exactly one refresh and artwork load.
            if (NowPlayingSquareImageStyle.this.appConfig.refreshOpenScreen) {
                NowPlayingSquareImageStyle.this.appConfig.refreshOpenScreen = false;
                NowPlayingSquareImageStyle.this.refreshControls();
                NowPlayingSquareImageStyle.this.startArtworkLoad();
            }
            NowPlayingSquareImageStyle.this.seekBar.postDelayed(NowPlayingSquareImageStyle.this.progressUpdater, 100);
        }
    };
    /**
     * On grant, if no track is current, it toggles playback and refreshes the controller before
     * building the screen. On denial the activity closes.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onGranted() {
            if (PlaybackController.getCurrentAudioId() == -1) {
                PlaybackController.playOrPause();
                PlaybackController.refresh();
            }
            NowPlayingSquareImageStyle.this.loadContent();
        }

        @Override
        public void onDenied() {
            NowPlayingSquareImageStyle.this.finish();
        }
    };

    @Override
    protected void onRefresh() {
    }

    /**
     * Redraws only when the state changes, and without animation. After a tap the click handler
     * has already animated the icon, so this just brings the cached value up to date.
     */
    public void updatePlayButton() {
        if (this.isPlayPaused != PlaybackController.isPlaying()) {
            this.isPlayPaused = PlaybackController.isPlaying();
            if (this.isPlayPaused) {
                this.playPauseDrawable.transformToPause(false);
            } else {
                this.playPauseDrawable.transformToPlay(false);
            }
        }
    }

    /**
     * Mode 0 shows the off message and mode 1 the on message; any other value shows nothing. The
     * duration 0 is Toast.LENGTH_SHORT.
     */
    public void showShuffleToast() {
        if (PlaybackController.getShuffleMode() == 0) {
            Toast.makeText(this, getString(R.string.shuffle_off), 0).show();
        }
        if (PlaybackController.getShuffleMode() == 1) {
            Toast.makeText(this, getString(R.string.shuffle_on), 0).show();
        }
    }

    /**
     * Mode 0 is off, 1 repeats one track and 2 repeats all; other values show no toast.
     */
    public void showRepeatToast() {
        if (PlaybackController.getRepeatMode() == 0) {
            Toast.makeText(this, getString(R.string.repeat_off), 0).show();
        }
        if (PlaybackController.getRepeatMode() == 1) {
            Toast.makeText(this, getString(R.string.repeat_one), 0).show();
        }
        if (PlaybackController.getRepeatMode() == 2) {
            Toast.makeText(this, getString(R.string.repeat_all), 0).show();
        }
    }

    /**
     * -1 is ARGB 0xFFFFFFFF, opaque white, used for off; on uses the app's accent color.
     */
    public void updateShuffleColor() {
        if (PlaybackController.getShuffleMode() == 0) {
            this.shuffleButton.setColor(-1);
        }
        if (PlaybackController.getShuffleMode() == 1) {
            this.shuffleButton.setColor(MediaUtils.getAccentColor(this));
        }
    }

    /**
     * Picks the icon that matches repeat mode 0, 1 or 2; any other value keeps the current icon.
     */
    public void updateRepeatIcon() {
        if (PlaybackController.getRepeatMode() == 0) {
            this.repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
        }
        if (PlaybackController.getRepeatMode() == 1) {
            this.repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);
        }
        if (PlaybackController.getRepeatMode() == 2) {
            this.repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
        }
    }

    /**
     * Decodes the gallery image at artworkPath on a worker thread with
     * AppHelper.decodeSampledFile, passing the screen density and 300. The bitmap reaches the main
     * thread through the artworkBitmap field.
     */
    private class ArtworkLoadTask extends AsyncTask {
        private ArtworkLoadTask() {
        }

        protected String decodeArtwork(String... params) {
            if (NowPlayingSquareImageStyle.this.artworkPath != null) {
                // If artworkPath is null, nothing is decoded, and artworkBitmap keeps whatever it
                // held.
                NowPlayingSquareImageStyle.this.artworkBitmap = AppHelper.decodeSampledFile(NowPlayingSquareImageStyle.this.artworkPath, NowPlayingSquareImageStyle.this.getScreenDensity(), 300);
            }
            return "Executed";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeArtwork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyArtwork((String) result);
        }

        /**
         * On success the bitmap becomes appConfig.albumArtBitmap, is shown in rotationImage unless
         * AppState has a thumbnail, and is blurred into the background. Without a bitmap, the
         * placeholder is loaded instead.
         */
        protected void applyArtwork(String result) {
            if (NowPlayingSquareImageStyle.this.artworkBitmap != null) {
                NowPlayingSquareImageStyle.this.appConfig.albumArtBitmap = NowPlayingSquareImageStyle.this.artworkBitmap;
                if (AppState.getInstance().thumbnailBitmap == null) {
                    NowPlayingSquareImageStyle.this.fadeInBitmap(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.rotationImage, NowPlayingSquareImageStyle.this.artworkBitmap);
                } else {
                    NowPlayingSquareImageStyle.this.fadeInBitmap(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.rotationImage, AppState.getInstance().thumbnailBitmap);
                }
                NowPlayingSquareImageStyle.this.loadBlurredBackground(NowPlayingSquareImageStyle.this.artworkBitmap);
                NowPlayingSquareImageStyle.this.artworkBitmap = null;
                return;
            }
            NowPlayingSquareImageStyle.this.loadDefaultBackground();
        }
    }

    /**
     * Builds the album-art content URI for the current album ID, resolves it to a file path and
     * decodes that file with the screen density and 270. A null result means the album has no art.
     */
    private class AlbumArtTask extends AsyncTask {
        private AlbumArtTask() {
        }

        protected Bitmap loadAlbumArt(String... params) {
            // Appends the current album ID as the last path segment of the album-art base URI, and
            // getPathFromUri then looks up the file behind it.
            Uri selectedImage = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), PlaybackController.getCurrentAlbumId());
            String imagePath = NowPlayingSquareImageStyle.this.getPathFromUri(selectedImage);
            if (imagePath != null) {
                return AppHelper.decodeSampledFile(imagePath, NowPlayingSquareImageStyle.this.getScreenDensity(), 270);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbumArt((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyAlbumArt((Bitmap) result);
        }

        /**
         * Shows the art and blurs it, but unlike the other loaders it does not store it in
         * appConfig.albumArtBitmap. With no art it falls back to applyBackground, which uses the
         * cached drawable or loads one.
         */
        protected void applyAlbumArt(Bitmap result) {
            if (result != null) {
                NowPlayingSquareImageStyle.this.fadeInBitmap(NowPlayingSquareImageStyle.this, NowPlayingSquareImageStyle.this.rotationImage, result);
                NowPlayingSquareImageStyle.this.loadBlurredBackground(result);
                return;
            }
            NowPlayingSquareImageStyle.this.applyBackground();
        }
    }

    /**
     * Blurs params[0] with ArtworkUtils.createBlurredDrawable on a worker thread, passing 6. Any
     * exception is printed and returns null.
     */
    private class BackgroundBlurTask extends AsyncTask {
        private BackgroundBlurTask() {
        }

        protected Drawable decodeBlurred(Bitmap... params) {
            Drawable result = null;
            try {
                return ArtworkUtils.createBlurredDrawable(params[0], NowPlayingSquareImageStyle.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeBlurred((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyBlurred((Drawable) result);
        }

        /**
         * A null drawable leaves the background as it was. Otherwise it follows the same rule as
         * applyBackground: cross-fade over 200 ms when a drawable is already shown, or set it
         * directly.
         */
        protected void applyBlurred(Drawable result) {
            if (result != null) {
                if (NowPlayingSquareImageStyle.this.backgroundImage.getDrawable() != null) {
                    TransitionDrawable tDrawable = new TransitionDrawable(new Drawable[]{NowPlayingSquareImageStyle.this.backgroundImage.getDrawable(), result});
                    NowPlayingSquareImageStyle.this.backgroundImage.setImageDrawable(tDrawable);
                    tDrawable.startTransition(200);
                    return;
                }
                NowPlayingSquareImageStyle.this.backgroundImage.setImageDrawable(result);
            }
        }
    }
}
