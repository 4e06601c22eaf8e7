/*
 * Runs the list screen for one bundled playlist. It builds or loads a Playlist, shows it in a
 * ListView, and passes play, pause, seek, track and mode changes to a bound AudioService. Loading,
 * expanding and saving happen in Audio77318_PlaylistManager. The activity starts that manager with
 * intents and gets results through PlaylistManagerReceiver, while AudioServiceReceiver delivers
 * playback state. Both receivers call back into package-private members here, such as playlist,
 * audioService, refreshList and refreshPlayback. Shuffle and repeat modes live in a shared
 * preferences file and are copied into both the local playlist and the service. onStart binds the
 * service and registers the receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them.
 */
package com.nortaza.jw_music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio77318 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static, so all instances share it; within this class it is only read, through
	 * restoresSavedPosition.
	 */
	private static boolean			restoreSavedPosition		= true;

	static boolean restoresSavedPosition() {
		return restoreSavedPosition;
	}

	/**
	 * -1 means the theme index is not resolved yet; onCreate fills it from
	 * ActionBarHelper.getThemeIndex only while it is still -1, and the value is then used to theme
	 * the action bar and to get the app name for share text.
	 */
	int								themeId						= -1;

	/**
	 * Static helper shared by every instance; onCreate asks it whether the home button should act
	 * as "up".
	 */
	private static HomeAsUpHelper	homeUpHelper				= new HomeAsUpHelper();

	/**
	 * The {@link Parcelable} list state saved with the instance state and
	 * restored in {@link #onResume()}.
	 */
	private Parcelable				listState;

	/**
	 * Each receiver field is null while unregistered; onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and sets the field back to null, so
	 * one registration never happens twice.
	 */
	private PlaylistManagerReceiver	playlistManagerReceiver;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;

	/**
	 * True when the track resources allow expanding. It decides whether the playlist goes through
	 * the playlist manager or is built directly, and whether onStop saves and onRestart reloads
	 * it. It survives recreation under "PlaylistIsExpandable".
	 */
	private boolean					playlistExpandable;
	private PlayerType				playerType					= PlayerType.STREAM;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved under
	 * "NeedRefreshAction" so a recreated activity keeps the same menu.
	 */
	private boolean					needRefreshAction;
	/**
	 * Saved under "StartProgressWhenActionReady" so a spinner requested before recreation comes
	 * back once the new menu exists.
	 */
	private boolean					refreshProgressPending;
	/**
	 * Consumed by refreshList, which may start track 0 and then always clears it; onCreate resets
	 * it to false.
	 */
	boolean							playFirstTrackRequested;

	/**
	 * One Toast is kept and reused by showToast, so quick mode changes replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast					toast						= null;

	/**
	 * Read by playTrack to choose between binding and refreshing the controls; onStop sets it
	 * false after unbinding.
	 */
	boolean							bound						= false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection reports back; onStop clears it together with bound.
	 */
	private boolean					bindRequested				= false;

	/**
	 * The action bar refresh item, or null before the options menu is built or when
	 * needRefreshAction is false; showRefreshProgress and hideRefreshProgress only touch the
	 * spinner through it.
	 */
	private MenuItem				refreshItem;

	/**
	 * These five switches start true and gate the matching context menu entries, their handlers,
	 * and the share item of the options menu.
	 */
	private boolean					ringtoneEnabled				= true;
	private boolean					notificationEnabled			= true;
	private boolean					alarmEnabled				= true;
	private boolean					contextShareEnabled			= true;
	private boolean					optionsShareEnabled			= true;

	boolean							showTimeOnNextBlink			= false;

	/**
	 * Both connections get this activity so they can reach its fields when the service connects.
	 */
	private ServiceConnection		audioConnection				= new Audio77318ServiceConnection(this);
	private ServiceConnection		cacheConnection				= new Audio77318CacheConnection(this);

	/**
	 * The track info fields are saved in onSaveInstanceState and read back in onCreate, so the
	 * dialog shows the same text after recreation; onPrepareDialog hides each row whose value is
	 * null or empty.
	 */
	boolean							showingTrackInfo;
	AudioItem						trackInfoItem;
	private View					trackInfoView;
	int								trackInfoScrollY;
	String							trackInfoTitle;
	String							trackInfoAlbum;
	String							trackInfoArtist;
	String							trackInfoYear;
	String							trackInfoShoutcast;
	String							trackInfoDescription;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it every time it is shown.
	 */
	private static final int		DIALOG_ABOUT				= 0;
	static final int				DIALOG_TRACK_INFO			= 2;
	/**
	 * Showing this dialog is what starts a track info lookup, inside onPrepareDialog.
	 */
	static final int				DIALOG_GETTING_TRACK_INFO	= 3;

	/**
	 * Created with the activity, so it posts to the thread that created the activity;
	 * onPrepareDialog uses it to report lookup failures after the dialog is set up.
	 */
	private final Handler			handler						= new Handler();

	/**
	 * Null until onCreate builds it or PlaylistManagerReceiver installs the manager's result, so
	 * almost every use checks for null first.
	 */
	Playlist						playlist;

	Audio77318ListTask				listTask;

	/**
	 * Set true in onRetainNonConfigurationInstance and false again in onPause.
	 */
	private boolean					configurationChanging;
	/**
	 * Added to adapter positions to get playlist indices in onListItemClick, onCreateContextMenu
	 * and onContextItemSelected. As a private field with no assignment in this class it stays 0,
	 * so row positions and playlist indices match.
	 */
	private int						indexOffset;
	/**
	 * Found lazily with findViewById and set back to null in onStop, so it is looked up again
	 * after the activity restarts.
	 */
	SeekBar							seekBar;
	/**
	 * Blinks the current time while paused; startBlinking and stopBlinking start and stop it.
	 */
	ProgressTracker					progressTracker				= new ProgressTracker(
																		new Audio77318ProgressListener(this));

	/**
	 * Display rotation taken in onCreate; it stays -1 if no display was returned.
	 */
	private int						rotation					= -1;

	/**
	 * Filled in by the service connections. audioService is cleared in onDestroy, and every use
	 * checks it for null because playback controls can be hit before binding finishes.
	 */
	AudioService					audioService;
	AudioCacheService				audioCacheService;

	/**
	 * The running track info lookup, if any; onDestroy cancels it.
	 */
	TrackInfoTask					backgroundTask;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio77318PendingTask	pendingTask;

	/**
	 * Found lazily by setCurrentTime; stopBlinking does nothing until this lookup has happened.
	 */
	TextView						currentTimeView;
	private TextView				totalTimeView;

	/**
	 * The {@link TextView} in the custom music controller that shows the track
	 * name.
	 */
	private TextView				trackTitleView;
	private ImageView				backgroundImage;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	/**
	 * Last text given to setTrackTitle. It is saved under "StatusText" and shown again in
	 * onCreate, and the receivers compare it with the no_track string to decide whether to blank
	 * the title.
	 */
	String							statusText;

	/**
	 * Posted on the seek bar with a one-second delay by refreshPlayback whenever the service is
	 * playing.
	 */
	Runnable						progressUpdater				= new Audio77318ProgressUpdater(this);

	boolean							cacheServiceBound;

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses,
	 * then the item's URI if it can be shared. With no title the file or URI is used alone. A null
	 * item inserts an empty string. The result always goes through the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String track = title;
				// For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
				// 1999)"; with only an album "B" it gives "Song (B)"; with none of the three the
				// parentheses are left out.
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					}
					else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					}
					else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				// The URI is added after a space, for example "Song (A, 1999) " followed by the
				// URI.
				if (item.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.getFileOrUri();
				}
				title = track;
			}
			else {
				// Without a title the file or URI is the whole text, and a null or empty value
				// becomes "".
				title = item.getFileOrUri();
				if (title == null || title.length() <= 0) {
					title = "";
				}
				else {
					title = item.getFileOrUri();
				}
			}

			nowPlaying = title;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone for TYPE_RINGTONE. The first failing check shows its own toast. On
	 * success the work goes to SetRingtoneService, and its outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					// A live stream has no file to copy, so none of the three sound types can use
					// it.
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service gets the item, the playlist folder and the type as extras;
						// it needs the folder to find the item's file.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.nortaza.jw_music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read "Audio77318_playlist.json" with the given maximum age. The
	 * answer comes back as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
	 * which calls expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.nortaza.jw_music.Audio77318.PlaylistManager.action.LOAD", null, this,
				Audio77318_PlaylistManager.class);
		intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");
		intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the {@link ListView} with rows using a {@link PlaylistAdapter} that
	 * gets items from a {@link Playlist} object.
	 * 
	 * @param list
	 *            The {@link ListView} to fill with rows.
	 */
	void refreshList(final ListView list) {
		// Does nothing for a null list. The adapter is created on the first call only; later calls
		// swap the new playlist into the existing adapter so the list keeps its adapter.
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77318);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Set the list's position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Reads the "listIndex" and "listTop" values written by saveListPosition. Both default
			// to 0, so a first start shows the top of the list.
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);

				ListView listView = getListView();
				listView.setSelectionFromTop(position, offset);
			}

			// A request to play the first track is honoured only once both the playlist and the
			// service are there. It plays when the service has auto-play pending or is active on
			// another playlist. The flag is cleared either way.
			if (playFirstTrackRequested && playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isAutoPlayPending() || (audioService.isActive() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}

				playFirstTrackRequested = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode for the {@link Playlist} and the
	 * {@link AudioService}'s {@link Playlist} if one is available.
	 * 
	 * @param mode
	 *            The {@link PlaylistMode} to set.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastText) {
		// The local playlist is shuffled again every time SHUFFLE is chosen, and the rows are
		// redrawn to show the new order.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		// The service's playlist gets the same mode. It is only reshuffled when its order differs
		// from the freshly shuffled local list, so a list already in that order is not shuffled a
		// second time.
		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean rearrangePlaylist = true;
				if (playlist != null && serviceList.hasSameOrder(playlist)) {
					rearrangePlaylist = false;
				}
				if (rearrangePlaylist) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// The mode name is stored under "PLAYLIST_MODE" in the shared
		// "com.nortaza.jw_music.AudioActivity" preferences. getPlaylistMode reads it back, so this
		// stored value decides the mode everywhere. commit writes before returning.
		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu-driven changes pass null and show no toast; only the on-screen toggles pass text.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is set on the service itself as well as on the local playlist, then
	 * stored under "REPEAT_MODE" in the same preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows the given text in a {@link Toast}, creating the {@link Toast} first
	 * if necessary.
	 * 
	 * @param text
	 *            The text to show.
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing. The single Toast is made on first use with empty text
		// and then only has its text replaced.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Updates the state of the play and pause buttons.
	 * 
	 * @param isPlaying
	 *            True if the {@link AudioService} is playing and false
	 *            otherwise.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service is playing this activity's playlist, so a service
		// playing another list still shows the play button here. Exactly one of the two buttons is
		// visible after each call.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cache holds a file for the given URI.
	 * 
	 * @param uri
	 *            The URI of the track.
	 * @return True if the cached file exists and false otherwise.
	 */
	boolean isCached(String uri) {
		// False unless the cache service is bound and the URI is non-empty; otherwise it checks
		// whether a file exists at the path the cache service gives for the URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Play the track at a given index.
	 * 
	 * @param position
	 *            The index of the track to play.
	 */
	void playTrack(int position) {
		// Marks the track as current in the local playlist, hands the playlist to the service with
		// auto-resume off, and starts the service's play action with TRACK_INDEX. The item comes
		// from the list adapter, so refreshList must have installed one first.
		if (playlist != null) {
			playlist.setCurrentTrack(position);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes refreshPlayback look it up again and set the
			// new track's title, because it only sets the title when this field is null.
			trackTitleView = null;

			// While unbound, the same play intent is used to bind, and bindRequested stops onStart
			// from binding again. When already bound, the controls are refreshed at once.
			if (!bound) {
				// Bind the service to this activity.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayback();
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded {@link Playlist} to the
	 * {@link AudioService}.
	 * 
	 * <p>
	 * If the service holds a different playlist that does not match the
	 * expanded one, nothing is changed. Otherwise the current track and the
	 * playback state are carried over to the expanded {@link Playlist}.
	 * </p>
	 * 
	 * @param expanded
	 *            The {@link Playlist} that has just been loaded or expanded.
	 */
	void syncPlaylist(Playlist expanded) {
		if (audioService != null && expanded != null) {

			boolean ok = true; // OK to continue.

			// If the service has no playlist yet, the matching below is skipped and expanded is
			// handed over directly.
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's list has the same content as the activity's list, no track
				// matching is needed; only the playback state is copied over.
				if (!oldPlaylist.contentEquals(this.playlist)) {
					if (oldPlaylist.isSamePlaylist(expanded)) {

						int currentTrack = oldPlaylist.getCurrentTrackIndex();
						// When the old index still points at the item the service is playing, that
						// same index is reused in expanded. Otherwise the playing item is searched
						// for in expanded, first by item and then by URI; for example, a track
						// moved from index 4 to 6 is found at 6.
						if (currentTrack == -1
								|| !AudioItem.isSameTrack(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
							// The track has changed or isn't known. Find the
							// track that's playing in the new playlist.
							AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								currentTrack = expanded.indexOfItem(current);
								if (currentTrack == -1) {
									currentTrack = expanded.indexOfUri(current.getFileOrUri());
								}
							}
							else {
								currentTrack = -1;
							}
						}

						// An index of -1, or one past the end of expanded, leaves expanded's
						// current track as it is.
						if (expanded.isValidIndex(currentTrack)) {
							expanded.setCurrentTrack(currentTrack);
						}
					}
					else {
						// The service is playing an unrelated playlist, so its playlist, current
						// track and state are left alone.
						ok = false;
					}
				}
				if (ok) {
					expanded.setPlaybackState(audioService.getPlaybackState());
				}
			}

			if (ok) {
				audioService.setPlaylist(expanded);
				audioService.notifyPlaylistChanged();
			}
		}
	}

	/**
	 * Sets the text of the {@link TextView} that shows the total time.
	 * 
	 * @param text
	 *            The total time to show.
	 */
	private void setTotalTime(String text) {
		// The view is found on first use and cached; if the layout has no such view, the text is
		// dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Gets the name of a ringtone type.
	 * 
	 * @param type
	 *            The ringtone type.
	 * @return The name of a ringtone type.
	 */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException. The callers here pass only those three.
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Sets the text of the {@link TextView} that shows the current time, if
	 * one is available.
	 * 
	 * @param text
	 *            The current time to show.
	 */
	void setCurrentTime(String text) {
		// Found on first use and cached; a layout without the view makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	final void setTrackTitle(String text) {
		// statusText is stored even when the title view is missing, so onSaveInstanceState still
		// keeps the latest text.
		statusText = text;

		// onStop and playTrack set trackTitleView back to null, so the view is looked up again
		// after those calls.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void expandPlaylist() {
		// Starts an expansion in the playlist manager and shows the refresh spinner until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If the builder returns null,
		// the user gets a toast and the list is redrawn from the current playlist.
		Intent intent = new Intent("com.nortaza.jw_music.Audio77318.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio77318_PlaylistManager.class);

		// Unlike the non-expandable path in onCreate, no track resources are set on this builder.
		// The resource array ids go to the manager in the intent instead, and the manager fills
		// the playlist that setCurrentPlaylist registers.
		Playlist playlist = new PlaylistExpander(this).setFolder("Audio77318/playlist_510289_544672_77318")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
		if (playlist != null) {
			Audio77318_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77318_track_files);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77318_track_titles);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio77318_track_descriptions);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio77318_track_types);

			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");
			// The expanded result is saved to "Audio77318_playlist.json", so the next start can
			// load it instead of expanding again.
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		// The stored "REPEAT_MODE" name wins, with OFF as the default. valueOf throws
		// IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and
		// service values are used only when no preferences object is returned.
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	final PlaylistMode getPlaylistMode() {
		// Same rule as getRepeatMode: the stored "PLAYLIST_MODE" name wins, with SEQUENTIAL as the
		// default. The playlist and service values are used only when no preferences object is
		// returned.
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveListPosition() {
		// Store the list position in preferences.
		int position = getListView().getFirstVisiblePosition();
		View firstItem = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int offset = (firstItem == null) ? 0 : firstItem.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {

				edit.putInt("listIndex", position);
				edit.putInt("listTop", offset);

				// Playback state and current track are stored only when a playlist exists; with no
				// playlist the earlier values stay in the file.
				if (playlist != null) {
					edit.putString("playerState", playlist.getPlaybackState().name());
					edit.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Checks whether the {@link AudioService} is playing this {@link Playlist}.
	 * 
	 * @return True if the {@link AudioService} is playing this
	 *         {@link Playlist} and false otherwise.
	 */
	final boolean isPlayingThisPlaylist() {
		// False whenever the service or the local playlist is missing; otherwise it asks whether
		// the service's playlist is the same playlist as this one.
		boolean isPlayingThisPlaylist = false;

		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isPlayingThisPlaylist = (playlist.isSamePlaylist(servicePlaylist));
			}
		}

		return isPlayingThisPlaylist;
	}

	/**
	 * Stops the blinking of the progress tracker and shows the current time.
	 * 
	 * <p>
	 * If the progress tracker or the current time view is null, this method
	 * does nothing.
	 * </p>
	 */
	void stopBlinking() {
		if (progressTracker != null && currentTimeView != null) {
			progressTracker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhone() {
		// Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing
		// manager is treated as a phone.
		boolean hasPhone = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private Intent createShareIntent() {
		Intent intent = null;

		// Text sources in order: the now-playing text of a prepared service (empty when it equals
		// no_track) plus a shareable URI; else the local playlist's current item; else "listening
		// to" with the app name. The service branch is taken even if the service is playing
		// another playlist.
		String nowPlaying = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle == null || trackTitle.length() <= 0
					|| trackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = "";
			}
			else {
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}

			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.hasShareableUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += current.getFileOrUri();
			}
		}
		else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
			AudioItem current = playlist.getCurrentItem();
			nowPlaying = getNowPlayingText(current);
		}

		// With nothing else to share, the app name from ActionBarHelper fills the listening_to
		// text.
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	@SuppressWarnings("deprecation")
	private void showRefreshProgress() {
		// Before the options menu exists there is no refresh item, so the request is only recorded
		// in refreshProgressPending. Once the progress is shown, the flag goes back to false.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Resets the seek bar progress and the current time.
	 */
	void clearPlaybackUi() {
		// Only the progress and current time are reset; the seek bar's maximum and the total time
		// are left as they are.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clears the indeterminate progress indicator from the action bar.
	 */
	@SuppressWarnings("deprecation")
	final void hideRefreshProgress() {
		// Clearing refreshProgressPending too stops a later onCreateOptionsMenu from showing the
		// spinner again.
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Shows controls reflecting the current state of playback, such as the
	 * track, playback position, play and pause buttons.
	 */
	final void refreshPlayback() {

		// Set the seek bar's properties.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The seek bar is disabled whenever the service is missing or playing another
			// playlist, so dragging it can only seek this playlist's track.
			if (audioService == null || isPlayingThisPlaylist() == false) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				// Until the service is prepared there is no duration, so only the progress is
				// reset and the maximum is left unchanged.
				if (audioService.isPrepared()) {
					// Set the maximum.
					seekBar.setMax(audioService.getDuration());

					// Set the track title.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the progress and position.
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0 and "0:00"; the duration
					// uses the same rule for the total time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set the total time.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.formatTime(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// If the audio service is playing, start updating the seek
					// bar.
					if (audioService.isPlaying()) {
						// The updater is only scheduled while playing, so a paused track's
						// position stays fixed on screen.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener object is set on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio77318SeekBarListener(this));

				// Set the play and pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	final void requestSave() {
		// Puts the activity's playlist into the manager and starts a save to
		// "Audio77318_playlist.json". PlaylistManagerReceiver takes no action on the
		// PLAYLIST_SAVED broadcast that follows.
		Intent intent = new Intent("com.nortaza.jw_music.Audio77318.PlaylistManager.action.SAVE", null, this,
				Audio77318_PlaylistManager.class);
		intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");

		Audio77318_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the progress tracker, which blinks the current time.
	 */
	void startBlinking() {
		// Does nothing when the tracker is null.
		if (progressTracker != null) {
			progressTracker.start();
		}
	}

	/**
	 * Updates the icons for shuffle and repeat modes.
	 */
	void refreshIcons() {
		// Both icons follow the stored preferences, not the playlist object, so they match what
		// getPlaylistMode and getRepeatMode return.
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super, while the activity is still in front.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles button presses.
	 * 
	 * @param button
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View button) {
		// Play hands the local playlist to the service and starts at its current track, or at 0
		// with no playlist. Previous and next go to the service only when it is playing this
		// playlist; otherwise they just move the local current track and redraw the rows.
		if (button != null) {
			int id = button.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentTrackIndex() : 0);
					intent.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// A true result implies audioService is non-null, so the service calls below need
				// no separate null check.
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.movePrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE and any other
				// mode becomes SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
				// with its own toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id holds the row's adapter position, set in onCreateContextMenu, and the group
		// id picks the action. An id of -1 goes straight to super. onCreateContextMenu here only
		// adds groups 1, 2, 3, 4 and 6.
		boolean itemSelected = false;

		int listIndex = item.getItemId();
		if (listIndex != -1) {
			itemSelected = true;

			// indexOffset is added again because onCreateContextMenu stores the plain adapter
			// position as the item id.
			listIndex += indexOffset;

			switch (item.getGroupId()) {
				case 1: // 1 = Ringtone
					if (ringtoneEnabled) {
						setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // 2 = Notification sound.
					if (notificationEnabled) {
						setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // 3 = Alarm sound.
					if (alarmEnabled) {
						setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // 4 = Share
					if (contextShareEnabled) {
						Intent intent = null;

						// Builds the share text from the chosen row's item, not from what is
						// playing now, and opens the system share chooser without a chooser
						// wrapper.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ActionBarHelper.getAppName(this, this.themeId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // 6 = Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null) {
							audioItem.getTrackType().isLiveStream();

							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to start the lookup.
							trackInfoItem = audioItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11: // 11 = Download file and play it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
								// A bound cache service downloads directly. Otherwise the same
								// request goes as a DOWNLOAD intent with AUTOPLAY true. Live
								// streams and items not marked downloadable are skipped.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getFileOrUri(), false, true);
								}
								else {
									Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.nortaza.jw_music.extra.FROM_URI",
											audioItem.getFileOrUri());
									intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12: // Download without playing.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
								// Same as the previous case, but the download runs with auto-play
								// off.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getFileOrUri(), false, false);
								}
								else {
									Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.nortaza.jw_music.extra.FROM_URI",
											audioItem.getFileOrUri());
									intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13: // 13 = Cancel download
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getFileOrUri());
						}
					}
					break;
				case 14: // 14 = Play
					playTrack(listIndex);
					break;
				case 15: // 15 = Play
					playTrack(listIndex);
					break;
				case 16: // 16 = Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when this row is the current track of the
						// playlist the service is playing; other rows are ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(listIndex)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // 17 = Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(listIndex)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // 18 = Reset playback position.
					if (audioService != null && playlist != null) {
						boolean serviceIsPlayingList = false;
						boolean resetOk = false;
						// For the row being played, the service seeks to 0 and the cached progress
						// is zeroed if the cache is bound. For any other row, only the cached
						// progress can be reset, so nothing happens without the cache service.
						// Rows are redrawn only after a reset.
						serviceIsPlayingList = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentTrack(listIndex);
						if (serviceIsPlayingList) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(listIndex), 0);
							}
							resetOk = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(listIndex), 0);
							resetOk = true;
						}
						if (resetOk) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.getFileOrUri());
							}
							else {
								Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nortaza.jw_music.extra.FROM_URI",
										audioItem.getFileOrUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's answer directly and skip the itemSelected
					// check below.
					return super.onContextItemSelected(item);
			}
		}
		if (!itemSelected) {
			return super.onContextItemSelected(item);
		}
		return itemSelected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The music controls are inflated from a ViewStub. If inflation returns nothing the stub
		// is hidden; otherwise the title text gets a fixed grey colour.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			int layout = R.layout.music_controls;

			stub.setLayoutResource(layout);
			// NO_ID: the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// The buttons are cached as fields so updatePlayPauseButtons can switch them later without
		// looking them up again.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			// Set the home button appearance.
			ActionBarHelper.configureHomeButton(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView list = getListView();
		// Long-pressing a row builds the menu in onCreateContextMenu.
		registerForContextMenu(list);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		boolean restoringTrackInfoLookup = false;

		// On recreation the dialog and title state come back first. A stored lookup item means a
		// track info lookup was under way, which affects how old a saved playlist may be below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfoLookup = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.playFirstTrackRequested = false;

		// When the manager is idle, expandability is decided now. An expandable playlist is loaded
		// from storage and its result arrives by broadcast, while a fixed playlist is built from
		// the resource arrays and shown at once.
		if (!Audio77318_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio77318_track_types,
					R.array.Audio77318_track_files);
			if (playlistExpandable) {
				// This playlist can be expanded.

				needRefreshAction = true;

				// Try to load the saved playlist.
				long maxAgeMilliSecs = 0;
				if (!showingTrackInfo && !restoringTrackInfoLookup) {
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. Zero is passed instead while
					// the track info dialog is shown or its lookup is being restored.
					maxAgeMilliSecs = 24 * 60 * 60 * 1000; // 1 day
				}
				loadPlaylist(maxAgeMilliSecs);
			}
			else {
				playlist = new PlaylistExpander(this).setFolder("Audio77318/playlist_510289_544672_77318")
						.setTrackResources(this, R.array.Audio77318_track_files,
								R.array.Audio77318_track_titles,
								R.array.Audio77318_track_descriptions,
								R.array.Audio77318_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();

				refreshList(list);
			}
		}
		else {
			// The manager is already loading or expanding, so its broadcast will deliver the
			// playlist. A fresh start only works out the refresh item here, and a running
			// expansion gets its spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio77318_track_types,
						R.array.Audio77318_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio77318_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		ScreenHelper.setup(this);

		// The current rotation is kept so later code can compare it.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Creates a context menu for the list items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// Rows without a valid playlist index get no entries beyond what super adds. Track info is
		// offered only for a non-null item, and the ringtone entry is hidden on devices without a
		// phone. Every entry's id is the plain adapter position.
		super.onCreateContextMenu(menu, view, info);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)info;

		int position = adapterInfo.position + indexOffset;

		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		else {
			return;
		}

		if (item != null) {
			menu.setHeaderTitle(item.getTitle());

			menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Creates a {@link Dialog}.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// DIALOG_TRACK_INFO inflates its content into trackInfoView, which onPrepareDialog fills
		// and onSaveInstanceState reads for the scroll position. Any other id goes to super.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Audio77318TrackInfoOkListener(this))
						.setOnCancelListener(new Audio77318TrackInfoCancelListener(this));

				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Cancelling this indeterminate progress dialog goes to
				// Audio77318GettingInfoCancelListener.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio77318GettingInfoCancelListener(this));
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Get the menu inflater.
		MenuInflater inflater = getSupportMenuInflater();

		// Audio-specific options menu.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)item
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Default options menu.
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			// Clearing the field stops the spinner methods from touching a refresh item that was
			// removed.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cleans up when the {@link Activity} is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The helper runs before super. The lookup task is then cancelled and the item, service
		// and image references are dropped.
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the track that was clicked.
	 */
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		// A negative playlist index is not played, but the click is still passed to super.
		int trackIndex = position + indexOffset;

		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(l, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the list position before expanding, so refreshList can restore it when the
		// new playlist arrives. The shuffle cases leave handled false, so those items are also
		// offered to ActionBarHelper.handleMenuItem and then to super. Repeat items count as
		// handled only when a playlist exists.
		int itemId = item.getItemId();

		boolean handled = false;
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		if (!handled && !ActionBarHelper.handleMenuItem(this, item)) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// Saving on every pause means refreshList can restore the position after any restart, not
		// just after recreation.
		saveListPosition();

		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown. For track info, each row's heading, divider and text
		// are hidden together when the value is null or empty. For the progress dialog, the
		// matching lookup task starts for trackInfoItem.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.GONE);
					}
					if (shoutCastDivider != null) {
						shoutCastDivider.setVisibility(View.GONE);
					}
					if (shoutCastText != null) {
						shoutCastText.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutCastDivider != null) {
						shoutCastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutCastText != null) {
						shoutCastText.setText(trackInfoShoutcast);
						shoutCastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll is posted to the scroll view's queue so it runs after this
						// method has set the text.
						if (scrollView != null) {
							// Set this as a scroll command.
							scrollView.post(new Audio77318ScrollRunnable(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams use RemoteInfoTask on the URI. Asset files use AssetInfoTask with a
				// descriptor opened from the assets. Any other file uses FileInfoTask with its
				// path. The task is kept in backgroundTask so onDestroy can cancel it.
				if (item.getTrackType().isLiveStream()) {
					// The request is for a stream.

					trackInfoItem = item;
					final Audio77318StreamInfoListener remoteHandler = new Audio77318StreamInfoListener(this, item);

					final RemoteInfoTask remoteTask = new RemoteInfoTask(remoteHandler);
					backgroundTask = remoteTask;

					remoteTask.execute(new String[] { item.getFileOrUri() });
				}
				else {
					// The request is for a file.

					trackInfoItem = item;
					final Audio77318FileInfoListener fileHandler = new Audio77318FileInfoListener(this, item);

					if (item.isAsset()) {
						// This is an asset file. Open an AssetFileDescriptor
						// and start a task to get information.

						final AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
						backgroundTask = assetTask;
						try {
							String filename = item.getFileOrUri();
							// A non-empty folder is prefixed; for example, folder "a/b" and URI
							// "t.mp3" open "a/b/t.mp3". While the playlist still loads there is none.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the task and item are cleared and the
							// error is posted, so it is reported after the dialog has been
							// prepared.
							e.printStackTrace();
							backgroundTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio77318InfoErrorRunnable(this, item));
							}
						}
					}
					else {
						final FileInfoTask fileTask = new FileInfoTask(fileHandler);
						backgroundTask = fileTask;
						fileTask.execute(new String[] { item.getFileOrUri() });
					}
				}
			}
			else {
				// With no item to look up, the no-item runnable is posted, so it runs after this
				// method returns.
				if (handler != null) {
					handler.post(new Audio77318NoItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the current shuffle and repeat modes in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the submenu entries that match the stored modes; SEQUENTIAL checks "off" and any
		// other shuffle mode checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				int itemId = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItem = shuffleSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = repeatSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads or re-expands an expandable playlist depending on the playlist
	 * manager's status.
	 */
	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed here. An EXPANDED status expands again, a SAVED
		// status reloads with a one-day maximum age, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status = Audio77318_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume applies it, because the list may not be filled yet at this point.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list position.
		if (listState != null) {
			// The list state is applied once and then dropped, so later resumes keep the current
			// scroll position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Indicates that the {@link Activity}'s configuration is changing.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Called only when the activity is being recreated for a configuration change; onPause
		// resets the flag.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores the {@link ListView} state and the track info state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, so onResume applies it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// onCreate uses the presence of this entry to tell that a lookup was under way.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// The helper and theme update run before binding, and refreshPlayback runs last so the
		// controls show the service state as far as it is known.
		super.onStart();

		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		// Get the audio player type.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0, unless playTrack or an earlier onStart
		// has already asked to bind.
		if (!bound && !bindRequested) {
			// Bind to the service.

			bindRequested = true;
			final int type = 0;
			Intent intent = new Intent("com.nortaza.jw_music.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", type);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set the playback state change receiver.
		if (audioServiceReceiver == null) {
			// The audio receiver listens for five service broadcasts: state, now-playing text,
			// position, track change and error.
			IntentFilter filter = new IntentFilter("com.nortaza.jw_music.broadcast.STATE_CHANGED");
			filter.addAction("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.nortaza.jw_music.broadcast.POSITION_CHANGED");
			filter.addAction("com.nortaza.jw_music.broadcast.TRACK_CHANGED");
			filter.addAction("com.nortaza.jw_music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register ringtone-setting broadcast receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.nortaza.jw_music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register playlist-manager broadcast receiver.
		if (playlistManagerReceiver == null) {
			// The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
			// and error broadcasts.
			IntentFilter filter = new IntentFilter(
					"com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayback();
	}

	/**
	 * Saves the playlist and cleans up.
	 */
	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// the latest order and state reach storage before the activity stops.
		super.onStop();

		if (playlistExpandable) {
			// Make sure the latest playlist is saved to storage.
			if (!Audio77318_PlaylistManager.isSavingOrExpanding(this)) {
				requestSave();
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// A live or pending connection is unbound.
		if (bound || bindRequested) {
			// Unbind from the audio service.

			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}

		// Unregister the receivers.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshProgressPending, so a stopped expansion does not bring the spinner
		// back later.
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
