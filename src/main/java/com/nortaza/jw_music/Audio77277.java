/*
 * Shows a fixed playlist of tracks in a list, drives AudioService through start intents, and
 * mirrors the service's state in a seek bar, time labels, a title and play/pause buttons. The
 * playlist comes either from Audio77277_PlaylistManager, which loads or expands it in the
 * background and answers through broadcasts handled by PlaylistManagerReceiver, or from
 * PlaylistExpander built directly in onCreate when the tracks need no expansion. onStart binds the
 * service and registers three receivers, and onStop unbinds, unregisters and saves the playlist.
 * Shuffle and repeat modes are kept in the "com.nortaza.jw_music.AudioActivity" preferences and
 * pushed to both the local and the service playlist. Row context menus set ringtones, share
 * tracks, load track info behind a progress dialog, and manage cached downloads.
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

/**
 * Lists the tracks of the Audio77277 playlist and controls their playback through the AudioService.
 */
public class Audio77277 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Private and never reassigned in this class, so restoresSavedPosition returns true.
	 */
	private static boolean restoreSavedPosition = true;

	static boolean restoresSavedPosition() {
		return restoreSavedPosition;
	}
	/**
	 * Shared by all instances; onCreate asks it whether the home button acts as up for the
	 * "classic" style.
	 */
	private static HomeAsUpHelper homeUpHelper = new HomeAsUpHelper();

    // Dialog ids
    static final int DIALOG_ABOUT = 0;
    /**
     * IDs passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
     * every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK = 3;

	private Audio77277$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private BackgroundTask cacheRefreshTask;
	private View trackInfoView;
    /**
     * Track-info dialog contents; onSaveInstanceState stores them, onCreate restores them, and
     * onPrepareDialog shows the non-empty ones.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by context-menu group 6, consumed when
     * DIALOG_LOADING_TRACK is prepared, and saved as "GettingTrackInfo" so a recreated activity
     * knows a fetch was pending.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
	/**
	 * True when Playlist.isExpandable reports the track resources need expanding; selects the
	 * load, save and restart paths in onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request for refreshListAdapter to start playback once the service exists; cleared
	 * after that check and reset to false in onCreate.
	 */
	boolean needsPlaylistSync;
	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	private Parcelable savedListState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean showRefreshProgress;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to adapter positions to form playlist indexes in the click and context-menu handlers.
     */
    private int listOffset;
	Playlist playlist;
	PendingOperation pendingOperation;
	/**
	 * Package-visible so the receivers can update it; looked up again when null or on each
	 * refreshSeekBar call.
	 */
	SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even without a title view; receivers compare it with
     * the no_track string.
     */
    String statusText;
	/**
	 * Set to null in onDestroy; methods here test it for null before use, or rely on
	 * isPlayingPlaylist having done so.
	 */
	AudioService audioService;
	private Audio77277$AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceConnected;
    AudioCacheService audioCacheService;
	private Audio77277$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means the theme index has not been read yet; onCreate fills it from ActionBarHelper.
     */
    int themeStyle = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so rapid mode changes replace the text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
    /**
     * serviceConnected and bindRequested pair each bindService with one unbindService; onStop
     * unbinds when either is set, so a bind still in flight is released as well.
     */
    boolean serviceConnected = false;
	private boolean bindRequested = false;
    /**
     * Feature switches that gate the ringtone, notification, alarm and share context-menu entries
     * and the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean showTimeOnNextBlink = false;
    /**
     * Created with the activity, so runnables posted from onPrepareDialog run on its thread after
     * dialog preparation returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
	private ServiceConnection playerConnection = new PlayerConnection(this);
	private ServiceConnection cacheConnection = new SecondaryConnection(this);
    /**
     * Each helper is built around this activity; seekUpdater is posted 1000 ms after
     * refreshSeekBar finds the service playing.
     */
    ProgressTracker progressTracker = new ProgressTracker(new ProgressTrackerListener(this));
    Runnable seekUpdater = new SeekUpdater(this);

    /**
     * Builds the "listening to" share text for an item. With a title it appends the album, artist
     * and year that are present, then a shareable uri; without a title it uses the uri alone; null
     * yields an empty argument. Example: title "Song", no album, artist "A", year "1999", not
     * shareable gives listening_to("Song (A, 1999)").
     */
    private String describeTrack(AudioItem audioItem) {
        String trackName;
        if (audioItem != null) {
    		trackName = audioItem.getTitle();
    		if (trackName != null && trackName.length() > 0) {
    			String album = audioItem.getAlbum();
    			String artist = audioItem.getArtist();
    			String year = audioItem.getYear();
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// The parenthesis is added only if at least one part exists, and ", " goes only
    			// between present parts, so an album alone gives "Song (Album)".
    			if (hasAlbum || hasArtist || hasYear) {
    				trackName = trackName + " (";
    				if (hasAlbum) {
    					trackName = trackName + album;
    					if (hasArtist) {
    			    		trackName = trackName + ", " + artist;
    					}
    					if (hasYear) {
    			    		trackName = trackName + ", " + year;
    					}
    				}
    				else if (hasArtist) {
    					trackName = trackName + artist;
    					if (hasYear) {
    				    	trackName = trackName + ", " + year;
    					}
    				}
    				else if (hasYear) {
    					trackName = trackName + year;
    				}
    				trackName = trackName + ")";
    			}
    			if (audioItem.hasShareableUri()) {
    				// Append the track's uri
    				if (trackName.length() > 0) {
    					trackName = trackName + " ";
    				}
		    		trackName = trackName + audioItem.getFileOrUri();
    			}
    		}
    		else {
    			// Without a title, the uri stands in and no metadata or second uri is appended.
    			String uri = audioItem.getFileOrUri();
    			if (uri != null && uri.length() > 0) {
    		        trackName = audioItem.getFileOrUri();
    			}
    			else {
    				trackName = "";
    			}
    		}
        }
        else {
        	trackName = "";
        }
        // Always formatted through the template, so a null item still returns the template text
        // with an empty argument.
        return getString(R.string.listening_to, trackName);
    }

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for TYPE_RINGTONE, that the device has telephony; then hands
	 * the item, its folder and the type to SetRingtoneService. Each failed check shows a long
	 * toast. ringtoneTypeName is called only on the two failure messages that name the type, so an
	 * unknown type throws only on those paths.
	 */
	private void setAsRingtone(int listPosition, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(listPosition)) {
                audioItem = playlist.getItem(listPosition);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.getTrackType().isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.nortaza.jw_music.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Asks the playlist manager to load the JSON playlist file, passing maxPlaylistAge in
	 * milliseconds; callers here pass 86400000 (24 hours) or 0. PlaylistManagerReceiver handles
	 * the outcome broadcasts.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
        Intent svc = new Intent("com.nortaza.jw_music.Audio77277.PlaylistManager.action.LOAD", null, this,
                Audio77277_PlaylistManager.class);
        svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77277_playlist.json");
        svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(svc);
    }

    /**
     * Creates the adapter on first use, otherwise points the existing adapter at the current
     * playlist, then restores the scroll position written by savePlaybackState. The listView
     * argument is only null-checked; the selection is applied through getListView(). If
     * needsPlaylistSync is set and a service exists, it may start track 0 and then clears the flag
     * so this happens once.
     */
    void refreshListAdapter(ListView listView) {
    	if (listView == null) {
    		return;
    	}
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77277));
        } else {
          PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
          if (adapter != null) {
              adapter.setPlaylist(playlist);
          }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Both default to 0, which scrolls to the top when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
        if (needsPlaylistSync && playlist != null && audioService != null) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||: start when the service is idle, or when it is active on a
            // different list.
            if (audioService.isAutoPlayPending() || audioService.isActive() && !playingThisList) {
                playTrack(0);
            }
            needsPlaylistSync = false;
        }
    }

	/**
	 * Any mode other than SHUFFLE shows the off icon. A null mode throws NullPointerException at
	 * the switch.
	 */
	void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
            	indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            	break;
            case SHUFFLE:
            	indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            	break;
            default:
            	indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               	break;
            }
        }
    }

    /**
     * Updates the local playlist first, shuffling it and redrawing the list, then the service's
     * playlist. The service list is reshuffled only when hasSameOrder says it differs from the
     * local one, for instance it is not when the service holds this same list just shuffled above.
     * The mode is then stored for getPlaylistMode and the icon updated; a null or empty message,
     * as the menu path passes, skips the toast.
     */
    private void applyPlaylistMode(PlaylistMode shuffleMode, String toastMsg) {
        if (playlist != null) {
        	playlist.setPlaylistMode(shuffleMode);
        	if (shuffleMode == PlaylistMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        	BaseAdapter adapter = (BaseAdapter) getListAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
        	audioServicePlaylist.setPlaylistMode(shuffleMode);
        	if (shuffleMode == PlaylistMode.SHUFFLE &&
        		(playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
        		audioServicePlaylist.shuffle();
        	}
        }
        updateShuffleIcon(shuffleMode);
        // The same preferences file holds REPEAT_MODE; getPlaylistMode and getRepeatMode read back
        // what is written here.
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

	/**
	 * Unknown modes show the off icon; a null mode throws NullPointerException at the switch.
	 */
	void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
            case OFF:
            	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            	break;
            case ONE_TRACK:
               	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               	break;
            case ALL_TRACKS:
            	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            	break;
            default:
               	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            	break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through the service itself and then to the
     * local playlist, and nothing is reshuffled.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

	/**
	 * The first call creates the toast with empty text and later calls only replace the text, so
	 * one toast is shown at a time.
	 */
	private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(toastMsg);
	            toast.show();
	        }
        }
    }
    
	/**
	 * Exactly one of play and pause is made visible. The playing flag counts only when the service
	 * is on this playlist, so a service playing another list leaves play visible and pause hidden.
	 */
	void updatePlayPauseVisibility(boolean playing) {
		boolean isPlaying = false;
        if (playing && isPlayingPlaylist()) {
        	isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only when the cache service is bound, the uri is non-empty, and the file at the cache
     * path exists; the check touches the file system on the calling thread.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks the row as current, hands the playlist to the service with auto-resume off, and starts
     * the play action with TRACK_INDEX. The item is read through getListAdapter(), which must not
     * be null here. Without a service nothing is sent.
     */
    void playTrack(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentTrack(listPosition);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(listPosition);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", listPosition);
            startService(intent);
            // Clearing titleView makes the next refreshSeekBar set the title from the service's
            // now-playing text.
            titleView = null;
            // A service object without a live connection triggers a bind with the same intent;
            // otherwise the seek bar is refreshed at once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Keeps the service on its current track when it plays a list equivalent to the given one.
     */
    final void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // Compares with the activity's current playlist, not newPlaylist: when the
                // service's list has equal content, the track lookup is skipped and only the
                // playback state is copied.
                if (!currentPlaylist.contentEquals(playlist)) {
                    // A different playlist stays with the service; newPlaylist is not handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if that slot holds the item
                    // actually playing; otherwise newPlaylist is searched by item, then by uri.
                    // Example: the service plays X, and X sits at index 5 in newPlaylist, so
                    // newPlaylist's current track becomes 5.
                    int trackIndex = currentPlaylist.getCurrentTrackIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            trackIndex = newPlaylist.indexOfItem(nowPlayingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlayingItem.getFileOrUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track not found anywhere leaves index -1, and newPlaylist keeps its own
                    // current track.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrack(trackIndex);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // Also reached when the service has no playlist, in which case newPlaylist is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

	private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
        String name = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

	void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
           	currentTimeView.setText(time);
        }
    }

	/**
	 * statusText is stored even when the title view is missing, so the text can still be saved as
	 * "StatusText" and restored in onCreate.
	 */
	final void setTrackTitle(String text) {
	    statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	/**
	 * Builds a default playlist with the current modes and publishes it through the manager's
	 * static slot before starting EXPAND with the four track resource arrays and
	 * SAVE_AFTER_EXPANDING, then shows the refresh spinner. PlaylistManagerReceiver's
	 * PLAYLIST_EXPANDED branch takes over from there. If the builder returns null, a toast is
	 * shown and the list is redrawn from the existing playlist.
	 */
	final void expandPlaylist() {
        Playlist defaultPlaylist = null;
        Intent svc;
        svc = new Intent("com.nortaza.jw_music.Audio77277.PlaylistManager.action.EXPAND", null,
                         getApplicationContext(), Audio77277_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        defaultPlaylist = builder.setFolder("Audio77277/playlist_510289_544672_77277")
                                 .setExpandMode(ExpandMode.AUTOMATIC)
                                 .setPlaylistMode(getPlaylistMode())
                                 .setRepeatMode(getRepeatMode())
                                 .setActivityClassName(getClass().getName())
                                 .build();
        if (defaultPlaylist != null) {
            Audio77277_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
            svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77277_track_files);
            svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77277_track_titles);
            svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio77277_track_descriptions);
            svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77277_track_types);
            svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77277_playlist.json");
            svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svc);
            showRefreshAction();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf either returns a constant or throws
	 * IllegalArgumentException on a stored unknown name, so the playlist, service and OFF
	 * fallbacks are reached only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
          if (playlist != null) {
        	  repeatMode = playlist.getRepeatMode();
          } else if (audioService != null) {
              repeatMode = audioService.getRepeatMode();
          } else {
              repeatMode = RepeatMode.OFF;
          }
        }
        return repeatMode;
    }

	/**
	 * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL; an unknown stored name
	 * throws instead of falling back.
	 */
	final PlaylistMode getPlaylistMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
          if (playlist != null) {
        	  shuffleMode = playlist.getPlaylistMode();
          } else if (audioService != null) {
              shuffleMode = audioService.getPlaylistMode();
          } else {
              shuffleMode = PlaylistMode.SEQUENTIAL;
          }
        }
        return shuffleMode;
    }

	/**
	 * Saves the first visible row and its pixel offset in the activity-private preferences, which
	 * differ from the mode preferences, together with the playlist's state and current track.
	 * Example: row 12 scrolled 30 px off the top stores listIndex 12 and listTop -30, which
	 * refreshListAdapter passes to setSelectionFromTop.
	 */
	private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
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
	 * True only when the service and playlist both exist and isSamePlaylist matches. Callers rely on
	 * this to use audioService without a null check.
	 */
	final boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
        return false;
    }

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
	 * manager counts as telephony present, and call state is not consulted.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }
	
	/**
	 * Share text comes from the prepared service's now-playing text (ignored when it equals
	 * no_track) plus a shareable uri; otherwise from describeTrack on the local current item; and
	 * if still empty, from the app name. Example: no text but a shareable uri gives just the uri.
	 */
	private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 &&
                  !trackName.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, trackName);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                // Append the track's uri
                if (shareText.length() > 0) {
                	shareText = shareText + " ";
                }
            	shareText = shareText + item.getFileOrUri();
            }
        } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is stored in
	 * showRefreshProgress and replayed when the menu is built.
	 */
	private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        }
        else {
        	showRefreshProgress = true;
        }
    }

	final void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showRefreshProgress = false;
    }

	/**
	 * Looks the seek bar up on every call, since onStop clears the field. Enabled only when the
	 * service plays this list; when prepared, max is the duration and a position of -1 shows 0:00.
	 * A new SeekListener is attached each time, and seekUpdater is scheduled 1000 ms later only
	 * while playing.
	 */
	final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlayingPlaylist()) {
            	seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.formatTime(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.formatTime(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * Publishes the playlist through the manager's static slot, then asks the manager to write it
	 * to the JSON file.
	 */
	final void savePlaylist() {
        Intent svc = new Intent("com.nortaza.jw_music.Audio77277.PlaylistManager.action.SAVE", null, this,
                Audio77277_PlaylistManager.class);
        svc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77277_playlist.json");
        Audio77277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
        // The helper runs before super, which may finish the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
	}
	
	/**
	 * Play sends the current track index, or 0 with no playlist, and player type 0. Prev and next
	 * go to the service only when it plays this list (isPlayingPlaylist also ensures audioService
	 * is set); otherwise they move the local cursor and redraw the list. The shuffle box toggles,
	 * treating any mode other than SEQUENTIAL as on, and the repeat box cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
    	if (v == null) {
     		return;
    	}
    	int id = v.getId();
        if (id == R.id.play) {
	    	if (audioService != null) {
		        audioService.setPlaylist(playlist);
		    	audioService.notifyPlaylistChanged();
		        Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        svc.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
		        svc.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
		        startService(svc);
	    	}
        } else if (id == R.id.pause) {
	    	if (audioService != null) {
		        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    	}
        } else if (id == R.id.stop) {
	    	if (audioService != null) {
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	}
        } else if (id == R.id.prev) {  // can be clicked before playing from playlist
            if (isPlayingPlaylist()) {
		        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
            	playlist.movePrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
    	       	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    } else if (id == R.id.next) {  // can be clicked before playing from playlist
	        if (isPlayingPlaylist()) {
		        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        } else if (playlist != null) {
	        	playlist.moveNext(AdvanceReason.MANUAL);
	            BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else {
		       	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		} else if (id == R.id.indicator_shuffle_box) {
		    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
		       	applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
			   	applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
		   	RepeatMode currentMode = getRepeatMode();
		   	switch (currentMode) {
		   	case OFF:
		       	applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		   		break;
		   	case ONE_TRACK:
		   		applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		   		break;
		   	case ALL_TRACKS:
		   		applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		   		break;
		   	default:
		   		break;
		   	}
		}

	}

	/**
	 * The item id holds the adapter position given in onCreateContextMenu, and the group id
	 * selects the action; listOffset turns the position into a playlist index. onCreateContextMenu
	 * here adds groups 1, 2, 3, 4 and 6; the other groups are handled as well.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int listIndex = listOffset + index;
        switch (menuItem.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (notificationEnabled) {
                setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (alarmEnabled) {
                setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        case 4:
            // A null item or missing playlist leaves intent null, so the toast replaces the share
            // chooser.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        String shareText = describeTrack(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();                    
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();                    
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    audioItem.getTrackType().isLiveStream();
                    // Stored first, because preparing DIALOG_LOADING_TRACK reads pendingInfoItem
                    // to start the fetch.
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_LOADING_TRACK);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly and the break skips the intent; otherwise AudioCacheService is started
                // with FROM_URI. The third argument is true here and false in group 12, matching
                // the AUTOPLAY extra each fallback sends.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.getFileOrUri(), false, true);
                        break;
                    }
                    Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", audioItem.getFileOrUri());
                    intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", true);
                    startService(intent);
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.getFileOrUri(), false, false);
                        break;
                    }
                    Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", audioItem.getFileOrUri());
                    intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;
        case 13:
            // Cancelling needs a bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                	audioCacheService.cancelDownload(audioItem.getFileOrUri());
                }
            }
            break;
        case 14:
            playTrack(listIndex);
            break;
        case 15:
            playTrack(listIndex);
            break;
        case 16:
            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service plays.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentTrack(listIndex)) {
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);
		        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentTrack(listIndex)) {
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
            	boolean isModified = false;
            	// On the playing row, seeks the service to 0 and resets cached progress; on any
            	// other row it resets only the cached progress, which needs a bound cache service.
            	// The list is redrawn only if one of these happened.
            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(listIndex)) {
         	        audioService.notifyPlaylistChanged();
       	            audioService.setAutoResume(false);
	            	audioService.seekTo(0);
       	            if (audioCacheService != null) {
       	                audioCacheService.setProgress(playlist.getTrackUri(listIndex), 0);
       	            }
       	            isModified = true;
            	}
                else if (audioCacheService != null) {
   	                audioCacheService.setProgress(playlist.getTrackUri(listIndex), 0);
   	                isModified = true;
            	}
   	            if (isModified) {
   	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
   	                if (adapter != null) {
   	                    adapter.notifyDataSetChanged();
   	                }
   	            }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                	// Deletes through the bound cache service when available, otherwise through a
                	// DELETE intent to AudioCacheService.
                	if (audioCacheService != null) {
                		audioCacheService.deleteFile(audioItem.getFileOrUri());
                		break;
                	}
                    Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DELETE", null,
                    		getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", audioItem.getFileOrUri());
                    startService(intent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The player controls are inflated from a stub; a failed inflate hides the stub, and the
        // button lookups below then find nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView) controls.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        titleText.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                    	; // keep the default color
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
        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
        	indicatorShuffleBox.setOnClickListener(this);
        }
        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
        	indicatorRepeatBox.setOnClickListener(this);
        }
        if (themeStyle == -1) {
            themeStyle = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ActionBarHelper.configureHomeButton(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, themeStyle);
    	}
        ListView listView = getListView();
        registerForContextMenu(listView);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB value: alpha 0x7f, about half opaque, over gray 0x333333.
            frosting.setBackgroundColor(0x7f333333);
        }
        boolean gettingTrackInfo;
        // gettingTrackInfo is true when a fetch was pending or the info dialog was showing; it
        // lifts the age limit on the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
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
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        needsPlaylistSync = false;
        // While the manager is already loading or expanding, no new request is sent. Expandability
        // is computed only on a fresh start, since saved state already carries it, and the spinner
        // is shown if an expansion is running.
        if (Audio77277_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
        	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio77277_track_types,
        			                        R.array.Audio77277_track_files);
              	needRefreshAction = playlistExpandable;
            }
            if (Audio77277_PlaylistManager.isExpanding(this)) {
        	    showRefreshAction();   
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77277_track_types,
                    R.array.Audio77277_track_files);
            // Expandable lists come from the saved file and get the refresh action; the others are
            // built straight from the resource arrays and shown at once.
            if (playlistExpandable) {
               	needRefreshAction = true;
               	// Load without an age limit while track info is shown or pending
            	loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                playlist = new PlaylistExpander(this)
            	    .setFolder("Audio77277/playlist_510289_544672_77277")
                    .setTrackResources(this, R.array.Audio77277_track_files,
                        		  R.array.Audio77277_track_titles,
                        		  R.array.Audio77277_track_descriptions,
                        		  R.array.Audio77277_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
                refreshListAdapter(listView);
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.setup(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
	}

	/**
	 * Each entry's id is info.position, the adapter position; onContextItemSelected adds
	 * listOffset back. The track-info entry appears only when the row's item exists. The cast
	 * assumes the menu comes from the registered ListView.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Hidden under the same hasTelephony rule that setAsRingtone enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
	
	/**
	 * Framework-managed dialogs: each id is created once and reused, and onPrepareDialog fills it
	 * on every show. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
	 * its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
               .setOnCancelListener(new TrackInfoCancelListener(this))
               .create();
            break;
        case DIALOG_LOADING_TRACK:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new TrackLoadCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	/**
	 * The share provider's intent is built once, when the menu is created. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner request made before the item existed
	 * is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    final Intent shareIntent = buildShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
            	showRefreshAction();
            }
        }
        else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The info task is cancelled with interruption and the album art drawables are released before
	 * the field is dropped.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
        if (infoTask != null) {
        	infoTask.cancel(true);
        	infoTask = null;
        }
        pendingInfoItem = null;
        this.audioService = null;
        if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int listIndex = listOffset + position;
        if (listIndex >= 0) {
            playTrack(listIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Shuffle items leave handled false, so they still go to ActionBarHelper and possibly super.
     * Repeat items count as handled only with a playlist. Refresh saves the scroll position first
     * so refreshListAdapter can restore it once the expanded list arrives.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
        	if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
        	expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
        	applyPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
                applyRepeatMode(RepeatMode.OFF, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	applyRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	applyRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
            }
        	break;
        case R.id.goto_current_track:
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
        // Runs on every pause, so the scroll position and current track survive the activity being
        // killed while in the background.
        savePlaybackState();
        retainingConfig = false;
    }

	/**
	 * For the info dialog, each of the five optional fields shows its heading, rule and text only
	 * when non-empty and hides all three otherwise. For the loading dialog, the pending item picks
	 * the task: live streams query the stream uri, assets open a file descriptor under the
	 * playlist folder, and other items read the file. With no pending item, NoTrackPoster is
	 * posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        	// Posted so it runs after this call returns.
                        	scrollView.post(new ScrollToBottom(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOADING_TRACK) {
        	AudioItem pendingItem = pendingInfoItem;
        	if (pendingItem != null) {
                if (pendingItem.getTrackType().isLiveStream()) {
                	pendingInfoItem = pendingItem;
                    StreamInfoLoader loader = new StreamInfoLoader(this, pendingItem);
                    RemoteInfoTask task = new RemoteInfoTask(loader);
                    infoTask = task;
                    task.execute(new String[] { pendingItem.getFileOrUri() });
                }
                else {
                	pendingInfoItem = pendingItem;
                	TrackInfoCallback2 callback = new TrackInfoCallback2(this, pendingItem);
                	if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = pendingItem.getFileOrUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder "Audio77277/playlist_510289_544672_77277" and path
                            // "a.mp3" give "Audio77277/playlist_510289_544672_77277/a.mp3"; a null
                            // or empty folder uses the path as is.
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        } catch (IOException e) {
            				// Open failed: clear the fetch state before posting so a later save
            				// does not record a pending fetch.
            				e.printStackTrace();
            				infoTask = null;
            				pendingInfoItem = null;
            				if (handler != null) {
            					handler.post(new InfoErrorPoster(this, pendingItem));
            				}
            			}
                	}
                	else {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { pendingItem.getFileOrUri() });
                	}
                }
        	}
        	else {
        		if (handler != null) {
        			handler.post(new NoTrackPoster(this));
        		}
        	}
        }
    }

	/**
	 * Checks the submenu entry that matches the stored modes; any shuffle mode other than
	 * SEQUENTIAL checks "on", and unknown repeat modes check "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
    		subMenu = item.getSubMenu();	
    		if (subMenu != null) {
    	        PlaylistMode currentShuffleMode = getPlaylistMode();
    	        MenuItem shuffleItem;
    	        if (currentShuffleMode == PlaylistMode.SEQUENTIAL) {
    	            shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
    	        }
    	        else {
    	        	shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
    	        }
    	        if (shuffleItem != null) {
    	        	shuffleItem.setChecked(true);
    	        }
    		}
    	}
        item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
    		subMenu = item.getSubMenu();	
    		if (subMenu != null) {
    	        RepeatMode currentRepeatMode = getRepeatMode();
    	        MenuItem repeatItem;
    	        switch (currentRepeatMode) {
    	        case OFF:
    	        default:
    	            repeatItem = subMenu.findItem(R.id.repeat_mode_off);
    	            break;
    	        case ONE_TRACK:
    	        	repeatItem = subMenu.findItem(R.id.repeat_mode_single);
    	        	break;
    	        case ALL_TRACKS:
    	           	repeatItem = subMenu.findItem(R.id.repeat_mode_all);
    	           	break;
    	        }
    	        if (repeatItem != null) {
    	        	repeatItem.setChecked(true);
    	        }
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Only expandable lists are refreshed: an EXPANDED status rebuilds through expandPlaylist,
	 * SAVED reloads with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
        	ActivityLifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio77277_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
          	    expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
               	loadPlaylist(86400000L);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list view and then clears it.
        savedListState = savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read only while the dialog shows; the list state is also
	 * kept in savedListState.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the player service once, guarded by serviceConnected and bindRequested, and registers
	 * each receiver only when its field is null, so repeated starts do not double-register.
	 * refreshSeekBar runs last, after the bind request and receivers are in place.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
		ActivityLifecycleHelper.onStart(this);
	    ActionBar ab = getSupportActionBar();
	    ActionBarHelper.updateTheme(ab, themeStyle);
        playerType = PodcastPreferences.getPlayerType(this);
    	if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.nortaza.jw_music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortaza.jw_music.broadcast.STATE_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.POSITION_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.TRACK_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio77277$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nortaza.jw_music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio77277$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio77277$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshSeekBar();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * unbinds, unregisters the receivers registered in onStart, and clears the cached views so the
	 * next lookups find them again. The spinner state is reset because the menu may be rebuilt
	 * before it is shown again.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio77277_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
        	cacheRefreshTask.cancel(true);
        	cacheRefreshTask = null;
        }
        if (serviceConnected || bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        ActivityLifecycleHelper.onStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
	}

}
