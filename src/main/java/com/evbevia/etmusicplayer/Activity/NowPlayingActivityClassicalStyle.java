/*
 * Runs the now-playing screen. On Marshmallow and later it first passes a storage permission
 * check, then wires the controls to PlaybackController and builds the sleep-timer and speed
 * dialogs. It then starts progressUpdater, a 100 ms loop posted on the seek bar that moves the
 * seek bar, updates the time label, syncs the play/pause icon and reloads text and artwork when
 * the playing audio id changes. AlbumArtTask or FileArtworkTask decodes a bitmap off the main
 * thread, crossfadeBitmap swaps it into the rotating image, and ArtworkDrawingTask turns it into
 * the blurred background. State shared with other screens lives in appConfig and AppState, and
 * views are bound only when loadContent runs.
 */
package com.evbevia.etmusicplayer.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.MediaStore;
import android.view.Gravity;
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

public class NowPlayingActivityClassicalStyle extends MusicBaseActivity {
	/**
	 * These view fields stay null until initViews runs, which is why progressUpdater and
	 * updateSongInfo null-check them before use.
	 */
	TextView titleView, artistView, currentTimeView, totalTimeView, speedView;
	// android image view
	ImageButton playPauseButton;
	ImageView backgroundView, rotationView, equalizerButton, rateButton, playlistButton;
	// material icon view
	MaterialIconView addToPlaylistButton, sleepIconView, shuffleButton, previousButton, nextButton, repeatButton, moreOptionButton, backButton, searchButton, shareButton;
	/**
	 * Path given to FileArtworkTask; loadAlbumArtOrDefault sets it to the saved gallery image
	 * path, not to a song file.
	 */
	String currentSongPath;
	/**
	 * Written by FileArtworkTask on its worker thread, then read and reset to null in its
	 * onPostExecute on the main thread.
	 */
	Bitmap fileArtwork;

	// SeekBar
	SeekBar seekBar;
		
	/**
	 * A single drawable shared by the play/pause click handler and updatePlayPauseIcon, so both
	 * morph the same icon.
	 */
	PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
	
	// dialog
	AlertDialog sleepDialog, speedDialog;
	// component for dialog
	LinearLayout sleepLayout;
	EditText minuteEditText;
	Button closeButton, startButton;
	TextView sleepHintView1, sleepHintView2;
		
	final String placeholderUri = appConfig.placeholderImageUri;
	String currentUri = placeholderUri;
	/**
	 * The playing state the icon was last drawn for; updatePlayPauseIcon redraws only when
	 * PlaybackController reports a different value, so the 100 ms poll does not redraw the icon on
	 * every tick.
	 */
	boolean isPlaying = false;
	
	// permission callback
	final PermissionCallback permissionCallback = new PermissionCallback() {
		@Override
		public void onGranted() {
			// An audio id of -1 means nothing is loaded, so playback is toggled and refreshed
			// before loadContent reads the title and duration.
			if (PlaybackController.getCurrentAudioId() == -1) {
				PlaybackController.playOrPause();
				PlaybackController.refresh();
			}
			// load all control
			loadContent();
		}

		@Override
		public void onDenied() {
			// Without storage access the screen has nothing to show, so it closes.
			finish();
		}
	};
			
	// progress updater
	public Runnable progressUpdater = new Runnable() {
		// Polls PlaybackController on the main thread. The position is in milliseconds, which is
		// the seek bar's unit, and it is divided by 1000 for the label: 83500 ms shows as 83
		// seconds through formatTime.
		public void run() {
			if (seekBar != null) {
				long currentDuration = PlaybackController.getPosition();
				seekBar.setProgress((int)currentDuration);
				
				if (currentTimeView != null) {
					currentTimeView.setText(MediaUtils.formatTime(NowPlayingActivityClassicalStyle.this, currentDuration / 1000));
					updatePlayPauseIcon();
				}
			}
			
			// A track change is found by comparing the current id with appConfig.lastSongId.
			// loadCurrentArt stores the new id, so this branch fires once per change, and an id of
			// -1 (nothing loaded) is ignored.
			if (appConfig.lastSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId() != -1) {
				refreshDisplay();
				loadCurrentArt();
			}
			
			// Another screen can raise this one-shot flag to force a redraw, and it is cleared
			// here so the redraw happens only once.
			if (appConfig.refreshOpenScreen) {
				appConfig.refreshOpenScreen = false;
				refreshDisplay();
				loadCurrentArt();
			}
			
			// The loop reposts itself, so it keeps running until onStop or updateSongInfo removes
			// the callback from the seek bar.
			seekBar.postDelayed(this, 100);
		}
	};
	
	// sleep timer runnable
	public Runnable sleepTimerRunnable = new Runnable() {
		@Override
		public void run() {
			if (sleepDialog != null) {
				if (appConfig.sleepTimerState == 1) {
					// Remaining time is worked out from the stored start time, so it stays correct
					// after the activity is recreated. For example, a 600000 ms timer started
					// 150000 ms ago gives (600000 - 150000) / 1000 = 450 seconds.
					remainingSeconds = (appConfig.sleepTimerDuration - (System.currentTimeMillis() - appConfig.sleepTimerStart)) / 1000;
					// When the time runs out, or the timer state is no longer 1, control falls
					// through: the dialog is reset and the callback is not posted again.
					if (remainingSeconds >= 0) {
						minuteEditText.setText(MediaUtils.formatTime(NowPlayingActivityClassicalStyle.this, remainingSeconds));
						startButton.postDelayed(this, 100);
						return;
					}
				}
				showSleepStopped();
				if (sleepTimerRunnable != null) {
					startButton.removeCallbacks(sleepTimerRunnable);
				}
			}
		}
	};
	
	long remainingSeconds = 0;
	
	private void checkPermissionAndLoad() {
		if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			loadContent();
		} else {
			PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
		}
	}
	
	/**
	 * initViews must run first so that speedView is bound when initSpeedDialog's initial radio
	 * check calls setPlaybackSpeed and updates the label.
	 */
	private void loadContent() {
		initViews();
		initSleepDialog();
		initSpeedDialog();
	}
	
	/**
	 * Initiate views
	 */
	private void initViews() {
		// go back button
				backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
				// The activity closes with a slide-down exit animation instead of the default
				// transition.
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
					}
				});
				
				// search button
				searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NowPlayingActivityClassicalStyle.this, SearchLibraryActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
				});
				
				// go to playlist button
				playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
				playlistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(NowPlayingActivityClassicalStyle.this, PlayingQueueActivity.class);
						startActivity(i);
					}
				});
				
				// more option button
				moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
				moreOptionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu popupMenu = new PopupMenu(NowPlayingActivityClassicalStyle.this, moreOptionButton, Gravity.END);
						popupMenu.inflate(R.menu.more_option_classical);
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								Track track;
								switch (item.getItemId()) {
									case R.id.option_delete_song:
										// Each menu action looks up the current track by its audio
										// id, and does nothing when the lookup returns null.
										track = appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
										if (track != null) {
											try {
												// deleteTracks takes an array of ids; a one-element
												// array deletes only the playing track, and an
												// IndexOutOfBoundsException from it is only logged.
												long[] array = {track.getId()};
												MediaUtils.deleteTracks(NowPlayingActivityClassicalStyle.this, track.getTitle(), array);
											} catch (IndexOutOfBoundsException ex) {
												ex.printStackTrace();
											}
										}
								        break;
									case R.id.option_follow_us:
										// go to fan page of developer
										Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("https://www.facebook.com/sampledeveloper/"));
										// Opens an external web page; if no app can handle
										// ACTION_VIEW, the exception is only logged and nothing
										// else happens.
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											e.printStackTrace();
										}
										break;
									case R.id.option_update_info:
										track = appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
										if (track != null) {
											// The intent carries no extras. The edit kind, a
											// one-element path list and the album id are placed in
											// appConfig fields just before EditInfo starts.
											appConfig.editKind = 1;
											appConfig.selectedPaths = new ArrayList<>();
											appConfig.selectedPaths.add(track.getFilePath());
											appConfig.selectedAlbumId = track.getAlbumId();
											Intent intent1 = new Intent(NowPlayingActivityClassicalStyle.this, EditInfo.class);
											startActivity(intent1);
										}
										break;
									case R.id.popup_song_goto_album:
										track = appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
						                if (track != null) {
						                	appConfig.selectedAlbumId = track.getAlbumId();
											appConfig.selectedAlbumName = track.getAlbumName();
											AppHelper.openAlbumDetail(NowPlayingActivityClassicalStyle.this);
										}
										break;
									case R.id.popup_song_goto_artist:
										track = appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
										if (track != null) {
											appConfig.selectedArtistId = track.getArtistId();
											appConfig.selectedArtistName = track.getArtist();
											AppHelper.openArtistDetail(NowPlayingActivityClassicalStyle.this);
						                }
										break;
									case R.id.popup_song_ringtone:
										track = appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
										if (track != null) {
											// Marshmallow and later go through requestRingtone;
											// older versions call applyRingtone directly with the
											// same track id.
											if (MediaUtils.isMarshmallow()) {
												appConfig.requestRingtone(NowPlayingActivityClassicalStyle.this, track.getId());
						                    } else {
						                    	appConfig.applyRingtone(NowPlayingActivityClassicalStyle.this, track.getId());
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
				
				// rate button
				rateButton = (ImageView) findViewById(R.id.btnRate);
				rateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tries the store app's URI scheme first; if no activity handles it, the
						// same listing is opened as a web URL.
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
						}
					}
				});
				
				// On Marshmallow and later the rate button is hidden and the speed label takes its
				// place, showing the saved speed such as 1.5.
				if(MediaUtils.isMarshmallow()) {
					rateButton.setVisibility(View.GONE);
					
					// speed button
					speedView = (TextView) findViewById(R.id.txtSpeed);
					speedView.setVisibility(View.VISIBLE);
					speedView.setText(String.valueOf(AppSettings.getInstance(this).getSpeedMusic()));
					speedView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (speedDialog != null) {
								speedDialog.show();
							}
						}
					});
				}
				
				// share button
				shareButton = (MaterialIconView) findViewById(R.id.btnShare);
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The share intent is built for the current audio id and shown through a
						// system chooser.
						startActivity(Intent.createChooser(MediaUtils.getShareIntent(NowPlayingActivityClassicalStyle.this,
								PlaybackController.getCurrentAudioId()), getString(R.string.share)));
					}
				});
						
		addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
		addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declared final so the anonymous listener can use the track looked up at click
				// time; with no current track nothing opens.
				final Track track = appConfig.findTrackById(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
				
				if (track != null) {
					// add to playlist
					PlaylistDialog.newInstance(track).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
					}
			}
		});
		
		// equalizer button
		equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
		equalizerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaUtils.openEqualizer(NowPlayingActivityClassicalStyle.this);
			}
		});
		
		// sleep timer button
		sleepIconView = (MaterialIconView)findViewById(R.id.btnSleep);
		sleepIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sleepDialog != null) {
					sleepDialog.show();
				}
			}
		});
		
		// shuffle button
		shuffleButton = (MaterialIconView)findViewById(R.id.btnShuffle);
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// Both icons are refreshed after the mode changes, which keeps the two buttons in
				// step with PlaybackController.
				PlaybackController.cycleShuffleMode();
				showShuffleToast();
				updateShuffleColor();
				updateRepeatIcon();
			}
		});
		
		// previous button
		previousButton = (MaterialIconView)findViewById(R.id.btnPlayPreviousSong);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// Each transport action runs 200 ms after the tap, on a new Handler bound to the
				// main thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						PlaybackController.previous(NowPlayingActivityClassicalStyle.this, true);
					}
				}, 200);
			}
		});
		
		// play button
		playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
		playPauseButton.setImageDrawable(playPauseDrawable);

		// The starting icon is set without animation, so it matches the player state when the
		// screen opens.
		if (PlaybackController.isPlaying()) {
			playPauseDrawable.transformToPause(false);
		} else {
			playPauseDrawable.transformToPlay(false);
		}
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The icon morphs at once, with animation, based on the state before the toggle,
				// and playOrPause runs 200 ms later. After that, the poll's updatePlayPauseIcon
				// keeps the icon in line with the real state.
				if (PlaybackController.isPlaying())
					playPauseDrawable.transformToPlay(true);
				else
					playPauseDrawable.transformToPause(true);
						
				new Handler().postDelayed(new Runnable() {
					public void run() {
						PlaybackController.playOrPause();
					}
				}, 200);
			}
		});
		
		// next button
		nextButton = (MaterialIconView)findViewById(R.id.btnPlayNextSong);
		nextButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	new Handler().postDelayed(new Runnable() {
			           public void run() {
			              PlaybackController.next();
			           }
			        }, 200);
		    }
		});
		
		// repeat button
		repeatButton = (MaterialIconView)findViewById(R.id.btnRepeatSong);
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaybackController.cycleRepeatMode();
				// toast text
				showRepeatToast();
				updateRepeatIcon();
				updateShuffleColor();
			}
		});
			
		// text view text
		titleView = (TextView) findViewById(R.id.txt_title_playing_song);
		artistView = (TextView) findViewById(R.id.txt_artist_playing_song);
		currentTimeView = (TextView) findViewById(R.id.txtCurrentTime);
		totalTimeView = (TextView) findViewById(R.id.txtTotalTime);
		
		// The seek bar is bound last because refreshDisplay, through updateSongInfo, sets its
		// maximum and starts progressUpdater on it.
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		setupSeekBar();
		
		refreshDisplay();
		}
	
	/**
	 * Refresh display
	 */
	private void refreshDisplay() {
		// Redraws the text, the shuffle color and the repeat icon from PlaybackController; it is
		// called on start and on every track change.
		updateSongInfo();
		updateShuffleColor();
		updateRepeatIcon();
	}
	
	
	/**
	 * Setup seek bar
	 */
	private void setupSeekBar() {
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// setProgress calls from progressUpdater also reach this listener with
					// fromUser set to false, so the guard keeps the poll from seeking the player
					// to the position it just read.
					if (fromUser) {
						PlaybackController.seekTo(progress);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// no op
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// no op
				}
			});
		}
	}
	
	
	/**
	 * Load gallery image background or default
	 */
	private void loadAlbumArtOrDefault() {
		// Only when the background setting is 5 and a non-empty gallery path is stored is that
		// image decoded; every other case loads the default background.
		if (AppSettings.getInstance(this).getBackground() == 5) {
			String localImagePath = AppSettings.getInstance(this).getGalleryImage();
			if (!localImagePath.equals("")) {
				currentSongPath = localImagePath;
				// The execute argument is ignored; the task reads currentSongPath instead.
				new FileArtworkTask().execute("");
				return;
			}
		}
		loadDefaultBackground();
	}
	

	
		/**
	 * Load default background
	 */
	private void loadDefaultBackground() {
		// Loads the placeholder without disk caching and in RGB_565, showing gradientbg1 while it
		// loads.
		ImageLoader.getInstance().loadImage(appConfig.placeholderImageUri,
				new DisplayImageOptions.Builder().cacheOnDisk(false).showImageOnLoading(R.drawable.gradientbg1).bitmapConfig(Bitmap.Config.RGB_565).build(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The loaded image is kept as albumArtBitmap for showCachedBackground. The
						// rotating view prefers AppState's thumbnail when one exists, and the blur
						// always uses the loaded image.
						appConfig.albumArtBitmap = loadedImage;
						if (AppState.getInstance().thumbnailBitmap == null) {
							crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, loadedImage);
						} else {
							crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, AppState.getInstance().thumbnailBitmap);
						}
						applyBlurredBackground(loadedImage);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						//
					}
				});
	}
	
	/**
	 * Show cached background
	 */
	private void showCachedBackground() {
		Drawable currentDrawable;
		// Both the cached blurred drawable and the cached bitmap must exist; if either is missing,
		// the background is rebuilt from scratch.
		if (appConfig.backgroundDrawable == null || appConfig.albumArtBitmap == null) {
			loadAlbumArtOrDefault();
		} else {
			if (backgroundView.getDrawable() != null) {
				currentDrawable = backgroundView.getDrawable();
				// Fades from the current image to the cached drawable over 200 ms; with no current
				// image it is set directly.
				TransitionDrawable td = new TransitionDrawable(new Drawable[]{currentDrawable, appConfig.backgroundDrawable});
				backgroundView.setImageDrawable(td);
				td.startTransition(200);
			}else {
				backgroundView.setImageDrawable(appConfig.backgroundDrawable);
					}
			if(AppState.getInstance().thumbnailBitmap==null){
				crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, appConfig.albumArtBitmap);
			}else{
				crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, AppState.getInstance().thumbnailBitmap);
			}
		}
	}
	
	private void loadCurrentArt() {
		// The id is stored before any loading starts, so progressUpdater does not detect the same
		// change again while the art is loading.
		appConfig.lastSongId = PlaybackController.getCurrentAudioId();
		if (AppSettings.getInstance(this).isUseAlbumCoverBg()) {
			new AlbumArtTask().execute("");
		} else {
			showCachedBackground();
		}
	}
	
	/**
	 * Initiate sleep dialog
	 */
	private void initSleepDialog() {
		// dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// The dialog layout is inflated on its own, so its views are looked up on this layout
		// rather than on the activity.
		View layout = getLayoutInflater().inflate(R.layout.content_alarm, null);
				
		// find views
		sleepLayout = (LinearLayout) layout.findViewById(R.id.content_alarm);
		minuteEditText = (EditText) layout.findViewById(R.id.editText_minute);
		closeButton = (Button) layout.findViewById(R.id.btnClose);
		startButton = (Button) layout.findViewById(R.id.btnStart);
		sleepHintView1 = (TextView) layout.findViewById(R.id.textView1);
		sleepHintView2 = (TextView) layout.findViewById(R.id.textView2);
			
		// sleepTimerState is 1 while a timer runs and 0 otherwise. The dialog is built to match
		// that state, so a timer started before this activity was created resumes its countdown
		// display.
		if (appConfig.sleepTimerState == 0) {
			startButton.setText(getString(R.string.start));
		}
		
		// show running sleep timer
		if (appConfig.sleepTimerState == 1) {
			showSleepRunning();
			if (sleepTimerRunnable != null) {
				// The pending callback is removed before posting, so only one countdown loop runs
				// on the start button.
				startButton.removeCallbacks(sleepTimerRunnable);
			}
			startButton.postDelayed(sleepTimerRunnable, 100);
		}
				
		// start button
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In state 0 the button starts a timer; in any other state it stops the running
				// one.
				if (appConfig.sleepTimerState == 0) {
					// check time if start timer
				if (!minuteEditText.getText().toString().equals("")) {
					long minutePeriod = 0;
					try {
						// Input that cannot be parsed leaves minutePeriod at 0, so no timer
						// starts. For example, "15" becomes 15 * 1000 * 60 = 900000 ms.
						minutePeriod = Long.parseLong(minuteEditText.getText().toString());
					} catch (NumberFormatException e) {
						//
					}
							
					if (minutePeriod > 0) {
						appConfig.sleepTimerDuration = (minutePeriod * 1000) * 60;
						appConfig.sleepTimerState = 1;
						startSleepTimer(appConfig.sleepTimerDuration);
						if (sleepTimerRunnable != null) {
							startButton.removeCallbacks(sleepTimerRunnable);
						}
								
							startButton.postDelayed(sleepTimerRunnable, 100);
							// The dialog closes while the countdown keeps running through
							// sleepTimerRunnable.
							sleepDialog.cancel();
							showSleepRunning();
						}
					}
				} else {
					// The state is cleared before the player's timer is cancelled, so a countdown
					// tick that is already queued resets the dialog instead of reposting.
					appConfig.sleepTimerState = 0;
					stopSleepTimer(getApplicationContext());
					showSleepStopped();
					if (sleepTimerRunnable != null) {
						startButton.removeCallbacks(sleepTimerRunnable);
					}
				}
			}
		});
				
		// cancel button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sleepDialog.cancel();
			}
		});
				
			// The dialog is created once here and reused by the sleep button for every later show.
			dialogBuilder.setView(layout);
			sleepDialog =  dialogBuilder.create();
	}
	
	private void initSpeedDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		View layout = getLayoutInflater().inflate(R.layout.content_speed_option, null);
		
		// find view
		RadioButton radio10x = (RadioButton) layout.findViewById(R.id.speed10x);
		RadioButton radio12x = (RadioButton) layout.findViewById(R.id.speed12x);
		RadioButton radio15x = (RadioButton) layout.findViewById(R.id.speed15x);
		RadioButton radio18x = (RadioButton) layout.findViewById(R.id.speed18x);
		RadioButton radio20x = (RadioButton) layout.findViewById(R.id.speed20x);
		
		// radio group
		RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroupSpeedOption);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Stays at 1.0 if the checked id matches none of the five buttons.
				float speed = 1.0f;
				int id = radioGroup.getCheckedRadioButtonId();
				
				if (id == radio10x.getId()) {
					speed = 1.0f;
				}
				if (id == radio12x.getId()) {
					speed = 1.2f;
				}
				if (id == radio15x.getId()) {
					speed = 1.5f;
				}
				if (id == radio18x.getId()) {
					speed = 1.8f;
				}
				if (id == radio20x.getId()) {
					speed = 2.0f;
				}
				setPlaybackSpeed(speed);
			}
		});
		
		// check checkbox
		Float savedSpeed = AppSettings.getInstance(this).getSpeedMusic();
		if (savedSpeed == 1.0f) {
			radio10x.setChecked(true);
		}
		if (savedSpeed == 1.2f) {
			radio12x.setChecked(true);
		}
		if (savedSpeed == 1.5f) {
			radio15x.setChecked(true);
		}
		if (savedSpeed == 1.8f) {
			radio18x.setChecked(true);
		}
		if (savedSpeed == 2.0f) {
			radio20x.setChecked(true);
		}
		
		dialogBuilder.setView(layout);
		
		speedDialog = dialogBuilder.create();
	}
	
	/**
	 * Show sleep running
	 */
	private void showSleepRunning() {
		// While a timer runs, the field shows the countdown and is disabled, and the hints are
		// hidden.
		startButton.setText(getString(R.string.stop));
		sleepHintView1.setVisibility(View.GONE);
		sleepHintView2.setVisibility(View.GONE);
		minuteEditText.setEnabled(false);
	}
	
	/**
	 * Show sleep stopped
	 */
	private void showSleepStopped() {
		startButton.setText(getString(R.string.start));
		// Resets the field to "00" and enables it again, so a new duration can be typed.
		minuteEditText.setText("00");
		sleepHintView1.setVisibility(View.VISIBLE);
		sleepHintView2.setVisibility(View.VISIBLE);
		minuteEditText.setEnabled(true);
	}
	
	/**
	 * Set playback speed
	 * @param speed
	 */
	private void setPlaybackSpeed(float speed) {
        // save speed
        AppSettings.getInstance(this).setSpeedMusic(speed);
        // set speed
        PlaybackController.setPlaybackSpeed(speed);
        // update text
        if(speedView != null) {
			// speedView is bound only on Marshmallow and later, so on older versions the speed is
			// saved and applied but no label changes.
			speedView.setText(String.valueOf(speed));
			}
	}
	
	/**
	 * Get file path from uri
	 * @param uri content 
	 * @return file path
	 */
	public String getPathFromUri(Uri uri) {
		// Looks up the DATA column for a content URI. It returns null when the query throws, when
		// no cursor comes back or when there are no rows. AlbumArtTask calls it on a worker
		// thread.
		String path = null;
		String[] projection = {MediaStore.Audio.AudioColumns.DATA};
		
		Cursor cursor;
		try {
			cursor = getContentResolver().query(uri, projection, null, null, null);
		} catch (SQLiteException | IllegalStateException e) {
			e.printStackTrace();
			cursor = null;
		}
		if (cursor == null) {
			return null;
		}
		
		// Throws if the provider's result has no DATA column.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
		if (cursor.moveToFirst()) {
			if (cursor.getCount() >= 1) {
				path = cursor.getString(column_index);
			}
		}
		cursor.close();
		return path;
	}
	

	
	/**
	 * Start the sleep timer
	 * @param duration time in ms
	 */
	public void startSleepTimer(long duration) {
		PlaybackController.startSleepTimer(duration);
	}
	
	public void stopSleepTimer(Context context) {
		PlaybackController.cancelSleepTimer();
	}

	/**
	 * Fades the view out, sets the new bitmap when that animation ends, then fades it back in, so
	 * the swap happens while the view is invisible.
	 */
	public void crossfadeBitmap(final Context context, final ImageView layout, final Bitmap newBitmap) {
		Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		
		// fade out anim
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// no op
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setImageBitmap(newBitmap);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// no op
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// no op
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						// no op
					}
				});
				layout.startAnimation(fadeIn);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// no op
			}
		});
		layout.startAnimation(fadeOut);
	}
	/**
	 * Apply blurry background from bitmap
	 * @param bitmap album art
	 */
	public void applyBlurredBackground(Bitmap bitmap) {
		// Blurring runs in ArtworkDrawingTask, off the main thread, and that task sets the
		// background when it finishes.
		new ArtworkDrawingTask().execute(bitmap);
	}
	
	/**
	 * Update song info
	 */
	public void updateSongInfo() {
		// update  text
		if (!appConfig.showDefaultInfo) {
			if (titleView != null) {
				titleView.setText(PlaybackController.getTrackName());
			}
			
			if (artistView != null) {
				artistView.setText(PlaybackController.getArtistName());
			}
		} else {
			titleView.setText(getString(R.string.songs));
			artistView.setText(getString(R.string.artists));
		}
		
		// update total duration
		if (totalTimeView != null) {
			// The duration is in milliseconds and is shown in seconds: 245000 ms becomes 245
			// through formatTime.
			long duration = PlaybackController.getDuration() / 1000;
			totalTimeView.setText(MediaUtils.formatTime(this, duration));
		}
		
		// update seekbar
		if (seekBar != null) {
			// The maximum is in milliseconds, the same unit as getPosition, so seekTo receives a
			// position in milliseconds.
			seekBar.setMax((int) PlaybackController.getDuration());
			if (progressUpdater != null) {
				// Removing the callback before posting it restarts the single poll loop instead of
				// adding a second one.
				seekBar.removeCallbacks(progressUpdater);
			}
			seekBar.postDelayed(progressUpdater, 100);
		}
	}
	
	/**
	 * Class ArtworkDrawingTask
	 * Draw blurry background
	 */
	private class ArtworkDrawingTask extends AsyncTask<Bitmap, String, Drawable> {
		@Override
		protected Drawable doInBackground(Bitmap... bitmaps) {
			Drawable albumArt;
			try {
				// Passes 6 to createBlurredDrawable; any exception gives null, which leaves the
				// current background as it is.
				albumArt = ArtworkUtils.createBlurredDrawable(bitmaps[0], NowPlayingActivityClassicalStyle.this, 6);
			} catch (Exception e) {
				e.printStackTrace();
				albumArt = null;
			}
			return albumArt;
		}
		
		@Override
		protected void onPostExecute(Drawable drawable) {
			if (drawable != null) {
				// A TransitionDrawable fades from the old background to the blurred one over 200
				// ms.
				if (backgroundView.getDrawable() != null) {
					Drawable currentDrawable = backgroundView.getDrawable();
					TransitionDrawable td = new TransitionDrawable(new Drawable[]{currentDrawable, drawable});
					backgroundView.setImageDrawable(td);
			        td.startTransition(200);
				} else {
					backgroundView.setImageDrawable(drawable);
				}
			}
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private class AlbumArtTask extends AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... arg) {
			// Builds the MediaStore album-art URI for the current album id and resolves it to a
			// file path, which AppHelper.decodeSampledFile then decodes.
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, PlaybackController.getCurrentAlbumId());
			String path = getPathFromUri(uri);
			
			if (path != null) {
				return AppHelper.decodeSampledFile(path, getScreenDensity(), 270);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Without album art for this album, the screen falls back to the cached background or
			// reloads it.
			if (bitmap != null) {
				crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, bitmap);
				applyBlurredBackground(bitmap);
			} else {
				showCachedBackground();
			}
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private class FileArtworkTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// The result string is never used; the decoded bitmap reaches onPostExecute through
			// the fileArtwork field.
			if (currentSongPath != null) {
				fileArtwork = AppHelper.decodeSampledFile(currentSongPath, getScreenDensity(), 300);
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			if (fileArtwork != null) {
				appConfig.albumArtBitmap = fileArtwork;
				if(AppState.getInstance().thumbnailBitmap==null){
					crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, fileArtwork);
				}else{
					crossfadeBitmap(NowPlayingActivityClassicalStyle.this, rotationView, AppState.getInstance().thumbnailBitmap);
				}
				applyBlurredBackground(fileArtwork);
				// Cleared so that a later run which fails to decode falls back to the default
				// background instead of reusing this bitmap.
				fileArtwork = null;
			} else {
				loadDefaultBackground();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// when restored from a saved state, restart from the splash screen
		if (savedInstanceState != null) {
			Intent intent = new Intent(this,SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.activity_now_playing_classical_style);
			// reset the stored song id so that progressUpdater refreshes the display
			appConfig.lastSongId = 0;
			// background and rotating artwork views
			backgroundView = (ImageView) findViewById(R.id.nowPlayingBackground);
			rotationView = (ImageView) findViewById(R.id.image_rotation);
			// Playlist entries are cached in appConfig before any control can open a playlist
			// dialog.
			appConfig.stringPairs = AppHelper.getPlaylistEntries(this);
			// On Marshmallow and later the storage permission is checked first, and loadContent
			// may run later from permissionCallback.
			if (MediaUtils.isMarshmallow()) {
				checkPermissionAndLoad();
			} else {
				loadContent();
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Marks playback as paused in the settings when the screen is destroyed.
		AppSettings.getInstance(this).setPaused(true);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passes the result to PermissionHelper, which calls permissionCallback's onGranted or
		// onDenied.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (seekBar != null) {
			// Restarts the poll that onStop removed; on first launch seekBar is still null if the
			// permission request is pending.
			seekBar.postDelayed(progressUpdater, 100);
		}
		
		if (startButton !=null && appConfig != null) {
			if (appConfig.sleepTimerState == 1) {
				// Resumes the countdown display for a timer that is still running, or resets the
				// dialog if none is running.
				startButton.postDelayed(sleepTimerRunnable, 100);
			}
			
			if (appConfig.sleepTimerState == 0) {
				showSleepStopped();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Both loops are stopped while the screen is not visible; onResume posts them again.
		if (progressUpdater != null && seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		
		if (sleepTimerRunnable != null && startButton != null) {
			startButton.removeCallbacks(sleepTimerRunnable);
		}
	}
	
	/**
	 * Left empty; this screen refreshes through progressUpdater instead.
	 */
	@Override
	protected void onRefresh() {
		//
	}
		
	public void updatePlayPauseIcon() {
		// Uses the non-animated transform, because this runs on every poll tick and only has to
		// fix a mismatch.
		if (isPlaying != PlaybackController.isPlaying()) {
			isPlaying = PlaybackController.isPlaying();
			if (isPlaying) {
				playPauseDrawable.transformToPause(false);
			} else {
				playPauseDrawable.transformToPlay(false);
			}
		}
	}

	public void showShuffleToast() {
		// Mode 0 shows the off message and mode 1 the on message; any other value shows no toast.
		if (PlaybackController.getShuffleMode() == 0){
			Toast.makeText(this,getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
			}
		if (PlaybackController.getShuffleMode() == 1){
			Toast.makeText(this,getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
			}
	}
	
	public void showRepeatToast() {
		// Repeat mode 0 is off, 1 repeats one track and 2 repeats all; other values show nothing.
		if(PlaybackController.getRepeatMode() == 0){
			Toast.makeText(this,getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
			}
		if(PlaybackController.getRepeatMode() == 1){
			Toast.makeText(this,getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();
			}
		if(PlaybackController.getRepeatMode() == 2){
			Toast.makeText(this,getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();
			}
	}
	
	public void updateShuffleColor() {
		if (PlaybackController.getShuffleMode() == 0){
			// White when shuffle is off, the accent color when it is on; other mode values leave
			// the color unchanged.
			shuffleButton.setColor(0xFFFFFFFF);
			}
		if (PlaybackController.getShuffleMode() == 1){
			shuffleButton.setColor(MediaUtils.getAccentColor(this));
			}
	}

	public void updateRepeatIcon() {
		// Uses the same mode numbers as showRepeatToast, so the icon and the toast always describe
		// the same mode.
		if (PlaybackController.getRepeatMode() == 0){
			repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
			}
		if (PlaybackController.getRepeatMode() == 1){
			repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);
			}
		if (PlaybackController.getRepeatMode() == 2){
			repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
			}
	}
}
