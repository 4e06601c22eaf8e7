/*
 * Runs a list screen for one fixed playlist, with play, pause, previous, next, shuffle and repeat
 * controls that drive AudioService through start intents. onCreate either builds the playlist
 * directly from resource arrays or, for an expandable playlist, asks Audio77255_PlaylistManager to
 * load or expand it; results return as broadcasts that PlaylistManagerReceiver applies to the
 * shared playlist field. onStart binds the service and registers three receivers; onStop unbinds,
 * unregisters them and saves. Repeat and shuffle modes live in shared preferences, and a track
 * info dialog is filled by background tasks started from onPrepareDialog.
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

public class Audio77255 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Private and static with no assignment besides its initializer, so restoresSavedPosition
	 * reports true for every instance.
	 */
	private static boolean restoreSavedPosition = true;

	static boolean restoresSavedPosition() {
		return restoreSavedPosition;
	}
	/**
	 * Shared by all instances; onCreate asks it whether the home button acts as up.
	 */
	private static HomeAsUpHelper homeUpHelper = new HomeAsUpHelper();

	private Audio77255$PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistRefreshTaskV2 playlistRefreshTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, written in onSaveInstanceState while the dialog
	 * shows and read back in onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched: set by the track info context entry, read by
	 * onPrepareDialog, and saved as GettingTrackInfo so a fetch can start again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background info task currently running; onDestroy cancels it.
	 */
	TrackInfoTask currentTask;
	private boolean playlistExpandable;
	/**
	 * When true, restoreListState may start track 0 once; onCreate sets it false and
	 * restoreListState clears it after checking.
	 */
	boolean pendingListRestore;
	private boolean retainingConfig;
	/**
	 * Holds the ListView state between onRestoreInstanceState and onResume, which applies and
	 * clears it.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from whether the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to get playlist indices in the context menu and on item clicks.
	 */
	private int listOffset;
	Playlist playlist;
	AudioCache audioCache;

	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last title given to setTrackTitle; saved as StatusText and compared with the "no track"
	 * string by the service receiver.
	 */
	String statusText;

	AudioService audioService;
	private Audio77255$AudioServiceReceiver audioServiceReceiver;
	boolean serviceBound;

	AudioCacheService audioCacheService;
	private Audio77255$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means not read yet; onCreate then fetches it once from ActionBarHelper.
	 */
	int themeIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	boolean serviceConnected = false;
	/**
	 * Keeps onStart and playTrack from binding twice before the connection is made; onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showTimeOnNextBlink = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;
	private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
	private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);
	/**
	 * Drives the blinking time display while paused; startBlinking and stopBlinking start and stop
	 * it.
	 */
	ProgressTracker progressTracker = new ProgressTracker(new BlinkIndicatorTask(this));
	/**
	 * Posted one second ahead by refreshPlaybackUi while the service is playing.
	 */
	Runnable seekBarUpdater = new ProgressUpdateTask(this);

	// One day.
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the given max
	 * age: one day on a normal start or restart, 0 when track info is being restored. The answer
	 * arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.nortaza.jw_music.Audio77255.PlaylistManager.action.LOAD", null, this, Audio77255_PlaylistManager.class);
		intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77255_playlist.json");
		intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist for the asset folder with the current modes, publishes it as the
	 * manager's current playlist, then asks the manager to expand it from the track resource
	 * arrays and save the result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it. If the builder returns null, a toast is shown and the list is reset to
	 * the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.nortaza.jw_music.Audio77255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio77255_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newPlaylist = expander.setFolder("Audio77255/playlist_510289_544672_77255").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
		if (newPlaylist != null) {
			Audio77255_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77255_track_files);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77255_track_titles);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77255_track_descriptions);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77255_track_types);
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77255_playlist.json");
			intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			this.showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListState(this.getListView());
		}
	}

	/**
	 * Publishes the activity's playlist as the manager's current playlist and starts the SAVE
	 * action for the same JSON file that load and expand use.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.nortaza.jw_music.Audio77255.PlaylistManager.action.SAVE", null, this, Audio77255_PlaylistManager.class);
		intent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77255_playlist.json");
		Audio77255_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Group ids tag context menu entries; onContextItemSelected dispatches on the group, while the
	 * item id carries the list position.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_RESET_RESUME_POINT = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	/**
	 * Creates each managed dialog once: the about box, the track info view with DismissFlag
	 * handlers for OK and cancel, and an indeterminate progress dialog whose cancel listener is a
	 * CancelTrackInfo handler. The inflated view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DismissFlagOnClickV2(this))
			.setOnCancelListener(new DismissFlagOnCancelV2(this))
			.create();

			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new CancelTrackInfoOnCancelV2(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs before each showing. For the track info dialog it fills the title and shows or hides
	 * each optional section with its heading and divider line; for the progress dialog it starts
	 * the background task that fetches the pending track's info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set, which onCreate restores from
			// the saved state so a recreated dialog is refilled.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title falls back to the "no title" string instead of
					// hiding the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows with its heading and line only when non-empty;
				// otherwise all three views are GONE so no empty section remains. The same pattern
				// repeats for album, year, shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted to the view's queue, so it runs after the current
						// layout pass rather than during preparation.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPositionTaskV2(this, scrollView));
						}
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

			}

		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = pendingTrackItem;
			if (item != null) {

				// Live streams use RemoteInfoTask on the URI, assets open a file descriptor under
				// the playlist folder, and other tracks read from the file path. Each task reports
				// through a callback built with this activity and the item.
				if (item.getTrackType().isLiveStream()) {
					pendingTrackItem = item;
					MetadataLoadedCallback callback = new MetadataLoadedCallback(this, item);
					RemoteInfoTask task = new RemoteInfoTask(callback);
					currentTask = task;
					task.execute(item.getFileOrUri());
				}
				else {
					pendingTrackItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;

						try {
							String filename = item.getFileOrUri();
							String folder = playlist.getFolder();
							// Asset names are relative to the playlist folder; for example folder
							// "a/b" and file "x.mp3" open "a/b/x.mp3". A null or empty folder
							// leaves the name as is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException ioex) {
							// When the asset cannot be opened, the pending state is cleared and
							// TrackInfoSuccessTaskV2 is posted with the bare item.
							ioex.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoSuccessTaskV2(this, item));
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(callback);
						currentTask = task;
						task.execute(item.getFileOrUri());
					}
				}

			}
			else {
				// With no pending item, the failure task is posted on the handler so it runs after
				// the dialog finishes preparing.
				if (handler != null) {
					handler.post(new TrackInfoFailureTaskV2(this));
				}
			}
		}
	}

	/**
	 * Stores the title in statusText even when the view cannot be found, so it is still saved with
	 * the instance state; the view is looked up again after onStop or playTrack clear it.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the share text: the title, then "(artist, album, year)" with only the parts present,
	 * then the URI if it is shareable. For example title "Song", album "LP", year "1999" and no
	 * artist give "Song (LP, 1999)". With no title the text is just the file or URI. The result is
	 * wrapped in the listening_to format string.
	 */
	private String buildListeningText(AudioItem item) {
		String statusText = "";
		if (item != null) {
			statusText = item.getTitle();
			if (statusText == null || statusText.length() == 0) {
				String uri = item.getFileOrUri();
				if (uri != null && uri.length() > 0)
					statusText = item.getFileOrUri();
				else
					statusText = "";
			}
			else {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				if (artist != null && artist.length() > 0)
					hasArtist = true;

				if (album != null && album.length() > 0)
					hasAlbum = true;

				if (year != null && year.length() > 0)
					hasYear = true;

				if (hasArtist || hasAlbum || hasYear) {
					statusText += " (";

					if (hasArtist) {
						statusText += artist;
						if (hasAlbum) {
							statusText += ", " + album;
							if (hasYear)
								statusText += ", " + year;
						}
						else {
							if (hasYear)
								statusText += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							statusText += album;
							if (hasYear)
								statusText += ", " + year;
						}
						else {
							if (hasYear)
								statusText += year;
						}
					}

					statusText += ")";
				}

				String uri = item.getFileOrUri();
				if (item.hasShareableUri()) {
					if (statusText.length() > 0)
						statusText += " ";

					statusText += uri;
				}
			}
		}
		return getString(R.string.listening_to, statusText);
	}

	/**
	 * True only when the service is bound, this activity has a playlist, and isSamePlaylist
	 * matches it to the service's playlist.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false. It
	 * gates the ringtone menu entry and setting a phone ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Inflates the bottom controls into their stub, wires each control to onClick, applies the
	 * theme, and restores track info and refresh state from a saved bundle. It then sets up the
	 * playlist: with the manager idle, an expandable playlist is loaded asynchronously while a
	 * fixed one is built and shown at once; with the manager busy, only the expandable flags are
	 * recomputed and the spinner shown for a running expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub bottomControls = (ViewStub) findViewById(R.id.music_controls);
		if (bottomControls != null) {
			bottomControls.setLayoutResource(R.layout.music_controls);
			// NO_ID: the inflated controls keep the id from their own layout.
			bottomControls.setInflatedId(View.NO_ID);
			View bottomControlsView = bottomControls.inflate();
			if (bottomControlsView == null) {
				bottomControls.setVisibility(View.GONE);
			}
			else {
				TextView trackTitleView = (TextView) bottomControlsView.findViewById(R.id.track_title);
				if (trackTitleView != null) {

					try {
						trackTitleView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException iaex) {
						// Keep the default text color.
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null)
			shuffleIndicatorBox.setOnClickListener(this);
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null)
			repeatIndicatorBox.setOnClickListener(this);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.configureHomeButton(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, ab, themeIndex);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo;
		// The bundle is non-null only on recreation; its keys match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored if a fetch was pending or the dialog was
			// showing.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}
		else {
			restoringTrackInfo = false;
		}

		pendingListRestore = false;

		// While the manager is loading or expanding, no new request is started; its broadcast will
		// deliver the playlist.
		if (!Audio77255_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio77255_track_types, R.array.Audio77255_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A track info dialog being restored passes 0 as the max age instead of one day.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L));
			}
			else {
				PlaylistExpander expander = new PlaylistExpander(this);

				// Built straight from the resource arrays with the current modes, so no broadcast
				// is needed and the list is shown immediately.
				playlist = expander.setFolder("Audio77255/playlist_510289_544672_77255").setTrackResources(this, R.array.Audio77255_track_files, R.array.Audio77255_track_titles, R.array.Audio77255_track_descriptions, R.array.Audio77255_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();

				restoreListState(lv);
			}
		}
		else {
			// Only a fresh start recomputes these; on recreation the values read from the bundle
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio77255_track_types, R.array.Audio77255_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio77255_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.onCreate(this, contentLayout);

		ScreenHelper.setup(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * The share item gets a provider intent built from what is playing when the menu is created.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * is shown now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		mi.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				this.showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences each time the menu
	 * opens; any shuffle mode other than SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();
			if (shuffleMenu != null) {
				PlaylistMode playlistMode = this.getPlaylistMode();

				MenuItem item = shuffleMenu.findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {

				RepeatMode mode = getRepeatMode();
				// Starts at off so a mode without a case below still checks an item.
				int resid = R.id.repeat_mode_off;
				switch (mode) {

				case OFF:
					resid = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					resid = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resid = R.id.repeat_mode_all;
					break;

				}

				MenuItem repeatItem = repeatSubMenu.findItem(resid);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the adapter position given in onCreateContextMenu, so listOffset is added
	 * again to get the playlist index. Items with id -1 and unknown groups go to the superclass;
	 * each known group returns true even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled;

		int itemId = item.getItemId();

		if (itemId != -1) {

			int position = listOffset + itemId;

			switch (item.getGroupId()) {

			case CONTEXT_MENU_GROUP_ID_RINGTONE:
			{
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
			{
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_ALARM:
			{
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_SHARE:
			{
				if (shareEnabled) {

					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// An empty listening text falls back to the app name before the send
							// intent is built.
							String listeningText = buildListeningText(selectedItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.getTrackType().isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Live streams and non-downloadable items are skipped. A bound cache service
					// downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
					// the service.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getFileOrUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", selectedItem.getFileOrUri());
							intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Same as above but without autoplay.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getFileOrUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", selectedItem.getFileOrUri());
							intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; no intent is sent without it.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getFileOrUri());
					}
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_PLAY:
			{
				playTrack(position);
			}
			break;

			case CONTEXT_MENU_GROUP_ID_PLAY_STREAM:
			{
				playTrack(position);
			}
			break;

			case CONTEXT_MENU_GROUP_ID_PAUSE:
			{
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track, and they turn auto-resume off before the request.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_STOP:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_RESET_RESUME_POINT:
			{
				// For the current track the player also seeks to 0; for other tracks only the
				// cache service's stored progress is cleared, and without a cache service nothing
				// changes. Rows are redrawn only when something was reset.
				if (audioService != null && playlist != null) {
					boolean resumePointReset;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						resumePointReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						resumePointReset = true;
					}
					else {
						resumePointReset = false;
					}

					if (resumePointReset) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case CONTEXT_MENU_GROUP_ID_DELETE:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Same direct-or-intent choice as the downloads, with the DELETE action.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.getFileOrUri());
						}
						else {
							Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", selectedItem.getFileOrUri());
							startService(intent);
						}
					}
				}
			}
			break;

			default:
			{
				return super.onContextItemSelected(item);
			}
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Adds entries keyed by group for the action and by adapter position as item id. Nothing is
	 * added for positions outside the playlist; the track info entry needs a non-null item and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int position = adapterMenuInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.getTitle());
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Maps the clicked row to a playlist index and plays it; negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int playlistPosition = listOffset + position;
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Marks the track as current, then, if the adapter row exists and the service is bound, hands
	 * this playlist to the service with auto-resume off and starts PLAY with the index. Without a
	 * connection it also binds; with one it refreshes the UI now. The adapter must already be set,
	 * and it is read with the same index as the playlist.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentTrack(position);
		}
		AudioItem trackItem = (AudioItem) getListAdapter().getItem(position);

		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio77255.this, audioService.getClass());
				intent.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared so setTrackTitle and refreshPlaybackUi look the title view up again.
				trackTitleView = null;
				if (!serviceConnected) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers pass only the three types the context menu uses.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {

		String type = "";

		switch (ringtoneType) {

		case RingtoneManager.TYPE_RINGTONE:
		type = getString(R.string.ringtone);
		break;

		case RingtoneManager.TYPE_NOTIFICATION:
		type = getString(R.string.notification_sound);
		break;

		case RingtoneManager.TYPE_ALARM:
		type = getString(R.string.alarm_sound);
		break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return type;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and telephony for the phone ringtone type. Passing all hands the item, folder
	 * and type to SetRingtoneService; each failure shows its own toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (!selectedItem.getTrackType().isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio77255.this, SetRingtoneService.class);
							intent.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.nortaza.jw_music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(Audio77255.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio77255.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio77255.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio77255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio77255.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current playlist, then
	 * scrolls to the row and offset saved by saveListPosition (0 and 0 on first run). With
	 * pendingListRestore set and the service bound, track 0 plays if the service has auto-play
	 * pending or is active with another playlist; the flag is cleared either way.
	 */
	void restoreListState(ListView list) {

		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77255));
			}
			else {
				// The existing adapter is cast to PlaylistAdapter because this method is the only
				// place one is installed.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int lastIndex = prefs.getInt("listIndex", 0);
				int lastTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(lastIndex, lastTop);
			}

			if (pendingListRestore && playlist != null && audioService != null) {
				boolean isCurrentlyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isAutoPlayPending()
						|| (audioService.isActive() && !isCurrentlyLoaded)) {
					playTrack(0);
				}
				pendingListRestore = false;
			}
		}
	}

	/**
	 * Saves the first visible row and its pixel offset, which restoreListState uses to reopen the
	 * list at the same point, plus the playlist's state name and current track, with a synchronous
	 * commit. Called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null ? 0 : topView.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Re-finds the seek bar and, when this playlist is the service's, fills max, position and
	 * total time from the prepared service; a value of -1 shows 0:00. While playing,
	 * seekBarUpdater is posted one second later. The change listener and button state are set only
	 * in that branch; otherwise the bar is disabled.
	 */
	final void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.formatTime(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandlerV2(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Reads the mode from shared preferences, defaulting to OFF. valueOf never yields null, so the
	 * fallback chain below runs only if prefs is null; an unknown stored name throws instead.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(mode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			}
			else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				}
				else {
					result = RepeatMode.OFF;
				}
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;

		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			result = PlaylistMode.valueOf(mode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			}
			else {
				if (audioService != null) {
					result = audioService.getPlaylistMode();
				}
				else {
					result = PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	/**
	 * Play hands this playlist to the service and plays its current track, or 0 without a
	 * playlist; pause and stop only send their action. Previous and next go through the service
	 * only when it plays this playlist; otherwise they move the local current track and redraw
	 * rows. The shuffle box toggles SEQUENTIAL and SHUFFLE; the repeat box cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {

			case R.id.play:

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio77255.this, audioService.getClass());
					intent.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
					intent.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
					startService(intent);

				}

				break;

			case R.id.pause:

				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(), null, Audio77255.this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.stop:

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, Audio77255.this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.prev:

				if (isPlayingPlaylist()) {

					// isPlayingPlaylist is true only with a bound service, so audioService is set
					// here.
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio77255.this, audioService.getClass());
					startService(intent);

				}
				else {

					if (playlist != null) {

						playlist.movePrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					}
					else {

						Toast.makeText(Audio77255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;

			case R.id.next:

				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(), null, Audio77255.this, audioService.getClass());
					startService(intent);

				}
				else {

					if (playlist != null) {

						playlist.moveNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					}
					else {

						Toast.makeText(Audio77255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;

			case R.id.indicator_shuffle_box:

				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;

			case R.id.indicator_repeat_box:

				RepeatMode repeat_mode = getRepeatMode();
				switch (repeat_mode) {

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

				break;

			}
		}
	}

	/**
	 * Cancels any running track info task and drops the pending item, the service reference and
	 * the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Saves the list position on every pause and resets retainingConfig.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * Prefers what the service reports: the now-playing text unless it is the "no track" string,
	 * plus a shareable URI. Without a prepared service it falls back to the playlist's current
	 * item, and if the text is still empty, to the app name.
	 */
	private Intent createShareIntent() {

		String listeningText = "";

		if (audioService != null && audioService.isPrepared()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
				listeningText = getString(R.string.listening_to, nowPlayingText);

			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.hasShareableUri()) {
				if (listeningText.length() > 0)
					listeningText += " ";

				listeningText += track.getFileOrUri();
			}
		}
		else {
			if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
				listeningText = buildListeningText(playlist.getCurrentItem());
			}
		}

		if (listeningText.length() == 0) {
			listeningText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningText);
		return intent;
	}

	/**
	 * Repeat items act only with a playlist. Any item that leaves retValue false, including the
	 * shuffle items, is also offered to ActionBarHelper and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

			boolean retValue = false;

			switch (item.getItemId()) {

			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio77255.this, audioService.getClass());
					startService(intent);
				}
				retValue = true;
			}
			break;

			case R.id.refresh:
			{
				// Position is saved first so restoreListState returns to it once the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();
				retValue = true;
			}
			break;

			case R.id.share:
			{
				Intent intent = createShareIntent();
				startActivity(intent);
				retValue = true;
			}
			break;

			case R.id.shuffle_mode_on:

				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:

				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					retValue = true;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					retValue = true;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					retValue = true;
				}
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(Audio77255.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retValue = true;
			}
			break;

			}

			return retValue || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * For expandable playlists the manager's stored status picks the action: EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status = Audio77255_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Kept until onResume applies it to the ListView.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);

	}

	/**
	 * Marks that a configuration change is in progress; onPause sets it false again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	private static final String LIST_STATE = "listState";

	/**
	 * Saves the list state, track info fields and refresh flags under the keys onCreate reads. The
	 * scroll offset is written only while the dialog shows and its scroll view is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService unless a bind is pending or connected, then registers the service,
	 * ringtone and playlist manager receivers; each is created only when null, which onStop
	 * resets. The UI is refreshed last so it matches a service that is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ActionBarHelper.updateTheme(this.getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.nortaza.jw_music.audio.action.START", null, Audio77255.this, AudioService.class);
			intent.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortaza.jw_music.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.nortaza.jw_music.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.nortaza.jw_music.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.nortaza.jw_music.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio77255$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.nortaza.jw_music.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio77255$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio77255$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * refresh task, unbinds, unregisters all three receivers and drops cached views so they are
	 * looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable)
			if (!Audio77255_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();

		if (playlistRefreshTask != null) {
			playlistRefreshTask.cancel(true);
			playlistRefreshTask = null;
		}

		if (serviceConnected || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, stores it under
	 * REPEAT_MODE with a synchronous commit, and toasts a non-empty description.
	 */
	private void setRepeatMode(RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.setRepeatMode(mode);
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Shuffle reshuffles the local playlist; the service's playlist is reshuffled only when
	 * hasSameOrder reports a different order or there is no local playlist. The mode is stored
	 * under PLAYLIST_MODE the same way as the repeat mode.
	 */
	private void setPlaylistMode(PlaylistMode mode, String description) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
			BaseAdapter adapter = (BaseAdapter) getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioPlaylist.hasSameOrder(playlist)) {
						audioPlaylist.shuffle();
					}
				}
				else {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace its text instead of queueing new toasts.
	 */
	private void showToast(String description) {
		if (description != null && description.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	/**
	 * Any mode without its own case shows the off icon.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {

			case OFF:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;

			default:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Any mode without its own case shows the shuffle-off icon.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {

			case SHUFFLE:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;

			case SEQUENTIAL:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			default:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Removes the spinner and clears the pending flag so onCreateOptionsMenu does not show it
	 * again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Shows the spinner at once if the refresh item exists; otherwise refreshInProgress defers it
	 * to onCreateOptionsMenu, which calls back here.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			// Started once the options menu provides the refresh item.
			refreshInProgress = true;
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when isPlaying is true and this
	 * playlist is the service's.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean pauseButtonVisible = false;

		if (isPlaying && isPlayingPlaylist()) {
			pauseButtonVisible = true;
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (pauseButtonVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (pauseButtonVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Hands the playlist to the service, keeping the service's current track and state when it holds the same list.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's list differs in content from the activity's playlist field,
				// the current track is carried over only if the service holds the same playlist;
				// otherwise the method returns without touching the service.
				if (!audioPlaylist.contentEquals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = audioPlaylist.getCurrentTrackIndex();
					// If the service playlist's current index does not point at the item the
					// service is playing, that item is looked up in the new list by item, then by
					// URI; for example a track at index 3 that moved to 5 is found at 5. An index
					// the new list rejects leaves its current track unchanged.
					if (currentTrack == -1
							|| !AudioItem.isSameTrack(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrack = newPlaylist.indexOfItem(currentTrackItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentTrackItem.getFileOrUri());
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentTrack(currentTrack);
				}
				// The playback state is copied whenever the service already held a list.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache
	 * path.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Stops only when the time view is known, and makes it visible afterwards.
	 */
	void stopBlinking() {
		if (progressTracker != null && currentTimeView != null) {
			progressTracker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (progressTracker != null) {
			progressTracker.start();
		}
	}

	/**
	 * Zeroes the bar and the time, finding the bar again if onStop cleared it.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Both icons follow the stored preferences, not the playlist's own modes.
	 */
	void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

}
