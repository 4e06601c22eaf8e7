/*
 * Lists a playlist built from the track resource arrays, with music controls that drive the bound
 * AudioService. Buttons, list taps and context-menu actions send intents to the audio, ringtone or
 * cache service. Three receivers registered in onStart carry the services' broadcasts back into
 * the views. Expandable playlists go through Audio77283_PlaylistManager, which is asked to load,
 * expand or save a JSON file and is handed playlists through its static current-playlist slot.
 * Shuffle and repeat modes live in the named preferences file, and list position and playback
 * state in the activity's own preferences. onStart binds and registers; onStop saves, unbinds,
 * unregisters and drops cached views.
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
import android.widget.ListAdapter;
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

public class Audio77283 extends SherlockListActivity implements View.OnClickListener {

    // =========== Configuration settings ===========
    // Boolean to indicate whether to automatically load the playlist when this activity is
    // first shown.
    private static boolean playlistAutoLoad = true;

    // Helper to style certain parts of the action bar.
    private static HomeAsUpHelper actionBarStyler = new HomeAsUpHelper();
    // ===============================================

    // Dialog ids
    static final int DIALOG_ABOUT_ID = 0;
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds a dialog once per id, and
     * onPrepareDialog fills or starts work for it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Showing this id is what starts the background track-info lookup, in onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Registered in onStart only when null, and unregistered and nulled in onStop, so at most one
     * instance is registered at a time. The other two receiver fields follow the same rule.
     */
    private Audio77283$PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet resolved. onCreate fills it from ActionBarHelper, and the share texts pass
     * it to getAppName.
     */
    int themeId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and queried by
     * onPrepareDialog and onSaveInstanceState. It is null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    // Variables for showing track info
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. It must be set before DIALOG_GETTING_TRACK_INFO_ID is
     * shown. It is saved as GettingTrackInfo across restarts and cleared when an asset cannot be
     * opened or in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The looked-up values rendered by onPrepareDialog; a null or empty value hides that section
     * of the dialog. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, written to the bundle in onSaveInstanceState and read back
     * in onCreate with 0 as default.
     */
    int trackInfoScrollY;

    /**
     * Running lookup task; onDestroy cancels it and clearCurrentTask nulls it.
     */
    TrackInfoTask currentTask;

    PlaylistJob playlistJob;

    /**
     * Playlist shown in the list. It is replaced by the playlist receiver after a load or expand.
     * It is compared with the service's playlist to decide whether prev, next and the pause button
     * act on playback or only on the highlight.
     */
    Playlist playlist;
    /**
     * serviceStarting is set when bindService is called. onStart binds only when both flags are
     * false, playTrack binds when serviceBound is false, and onStop unbinds if either is set and
     * then clears both.
     */
    boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * True when the track arrays describe a playlist that must go through the manager service. It
     * gates loading in onCreate, saving in onStop and reloading in onRestart, and is kept across
     * restarts as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * as NeedRefreshAction.
     */
    private boolean needsRefreshAction;

    /**
     * When null, the cache actions in the context menu fall back to starting AudioCacheService
     * with an intent, except cancel, which then does nothing.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    /**
     * Cancelled and cleared in onStop.
     */
    private ExpandPlaylistTask expandTask;

    /**
     * refreshSpinning records a spinner request made while no menu item existed, so
     * onCreateOptionsMenu can show it once the item is found. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    /**
     * Each flag enables one context-menu group (1, 2 and 3). It is checked both when the menu is
     * built and when a selection is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareItemEnabled controls the per-track share entry (group 4); shareActionEnabled controls
     * the share action in the options menu.
     */
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;

    private Audio77283$SetRingtoneReceiver setRingtoneReceiver;

    private ImageView frostingView;

    /**
     * Cached view lookups, refetched by id whenever null. After updatePlayPauseButtons, exactly
     * one of the two is visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible so showTimeCurrent can show it. It stays null until setTimeCurrent has
     * looked it up, and showTimeCurrent does nothing in that case.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Nulling this field has an effect. updateSeekBar writes the service's title only when it is
     * null, so playTrack and onStop clear it to force a fresh title.
     */
    private TextView trackTitleView;
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, updateListView may start track 0. It is cleared after one check, and onCreate
     * starts it as false.
     */
    boolean pendingSelectionRestore;
    boolean showTimeOnNextBlink = false;
    /**
     * Progress and max are in milliseconds of the current track. updateSeekBar refetches it on
     * every call, and onStop nulls it.
     */
    SeekBar seekBar;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string so that message is
     * not overwritten, and saved as StatusText.
     */
    String statusText;
    /**
     * Added to list positions in list clicks and context menus to get the playlist index. For
     * example, offset 0 and row 3 give index 3.
     */
    private int listOffset;

    /**
     * Checked for null before nearly every use; onDestroy clears it.
     */
    AudioService audioService;

    private Audio77283$AudioServiceReceiver audioServiceReceiver;
    /**
     * Used to post the track-info failure and error runnables, so they run after onPrepareDialog
     * has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * List scroll state handed from onRestoreInstanceState to onResume, then cleared so it is
     * applied only once.
     */
    private Parcelable savedListState;

    /**
     * Connects the UI to the audio service, so that touching the UI buttons can affect
     * music playback.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    /**
     * Connects the offline caching service.
     */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    /**
     * start() is called while paused through startTimeBlinking, and stop() when the time should
     * show steadily through showTimeCurrent.
     */
    ProgressTracker progressTracker = new ProgressTracker(new ProgressListener(this));

    /**
     * updateSeekBar posts this on the seek bar one second later, and only while the service is
     * playing.
     */
    Runnable progressRunnable = new SeekBarUpdateRunnable(this);

    /**
     * Lets the receivers format millisecond positions through this class.
     */
    static String formatTime(int millis) {
        return TimeFormat.formatTime(millis);
    }

    /**
     * Builds text for the "now listening to" intent, with the title and author.
     *
     * @param item a playlist item
     * @return a String with the title and author of a playlist item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item or one with neither title nor file still reaches the
        // formatting at the end.
        String nowListeningTo = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowListeningTo = title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket lists only the parts present, comma-separated in album, artist, year
                // order. For example, title Song, no album, artist A and year 1999 give "Song (A,
                // 1999)". With none present, no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    nowListeningTo += " (";
                    if (hasAlbum) {
                        nowListeningTo += album;
                        if (hasArtist) {
                            nowListeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            nowListeningTo += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowListeningTo += artist;
                        if (hasYear) {
                            nowListeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        nowListeningTo += year;
                    }
                    nowListeningTo += ")";
                }

                // A shareable URI is appended after a space, so the text reads the title part, a
                // space, then the URI.
                if (item.hasShareableUri()) {
                    if (nowListeningTo.length() > 0) {
                        nowListeningTo += " ";
                    }
                    nowListeningTo += item.getFileOrUri();
                }

            } else {
                // Without a title, the text is the file or URI itself when it is non-empty.
                String fileOrUri = item.getFileOrUri();
                if (fileOrUri != null && fileOrUri.length() > 0) {
                    nowListeningTo = item.getFileOrUri();
                }
            }
        }
        // Every path, including a null item, is wrapped in the listening_to format string.
        nowListeningTo = getString(R.string.listening_to, nowListeningTo);
        return nowListeningTo;
    }

    /**
     * Set the audio item as a ringtone.
     *
     * @param position the position in the playlist
     * @param ringtoneType the type of ringtone (i.e. ringtone or notification sound)
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then telephony for ringtones. Each failing step shows its own toast instead of starting
        // the service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position gives null and the could-not-get-item toast, instead of
                // calling getItem with a bad index.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE also needs telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Send the selected audio item to a service to set the ringtone in the background.
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.nortaza.jw_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtone.putExtra("com.nortaza.jw_music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            // The service works in the background; its result comes back as a
                            // RINGTONE_SET or ERROR broadcast to setRingtoneReceiver.
                            startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than alarm,
            // notification and ringtone, so both toasts rely on the caller passing one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON file; the outcome reaches
        // playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass
        // one day (86400000 ms) as the max age, and onCreate passes 0 when track info was showing
        // or pending.
        Intent loadPlaylistIntent = new Intent("com.nortaza.jw_music.Audio77283.PlaylistManager.action.LOAD", null, this,
                Audio77283_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77283_playlist.json");
        loadPlaylistIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    private void updateListView(ListView lv) {
        if (lv != null) {
            // The adapter is created once. Later calls only give it the current playlist, so the
            // list keeps its adapter across loads and expands.
            if (getListAdapter() == null) {
                ListAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77283);
                setListAdapter(adapter);
            } else {
                // Assumes the existing adapter is a PlaylistAdapter; any other adapter type makes
                // this cast throw.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last used selection.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Restores the first visible row and its top offset written by savePlaybackPosition,
            // defaulting to row 0 at offset 0. This runs on every update, so a reload jumps back
            // to the last saved position.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Resume play?
            if (pendingSelectionRestore && playlist != null && audioService != null) {
                boolean pendingSelectionIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isAutoPlayPending() || (audioService.isActive() && !pendingSelectionIsPlaylist)) {
                    playTrack(0);
                }
                pendingSelectionRestore = false;
            }
        }
    }

    /**
     * Static bridges like this one let the receiver classes reach private members of the activity.
     */
    static void refreshListView(Audio77283 activity, ListView lv) {
        activity.updateListView(lv);
    }

    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the off icon; a missing indicator view is skipped.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setShuffleMode(PlaylistMode newMode, String toastMsg) {
        if (playlist != null) {
            // The activity's list is reordered first, so the hasSameOrder check below sees the new
            // order and can skip shuffling a service list already in it.
            playlist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Redraws the rows so the list shows the new order.
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                // Only shuffle the list if the current activity's playlist is either null or
                // not the same as the one from the service.
                boolean shuffle = playlist != null ? !playing.hasSameOrder(playlist) : true;
                if (shuffle) {
                    playing.shuffle();
                }
            }
        }

        // The indicator and preference change even when neither playlist exists, so the mode is
        // applied on the next load or expand, which read it through getShuffleMode.
        updateShuffleIndicator(newMode);
        // The modes are kept in the named "com.nortaza.jw_music.AudioActivity" file. The list
        // position uses getPreferences instead.
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value as soon as
                // this returns.
                editor.commit();
            }
        }
        // Menu callers pass null, so they get no toast; the indicator taps pass a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Any unexpected mode falls back to the off icon.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }

    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        // Unlike shuffle, the service is told directly. The playlist copy is also set, so a later
        // hand-off of this playlist to the service carries the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        // Stored as REPEAT_MODE in the named file that getRepeatMode reads first.
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", Context.MODE_PRIVATE);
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

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created with empty text on first use, then reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean play) {
        // Pause shows only when playback is requested and the service is on this activity's
        // playlist. For example, play=true while the service plays another list still shows the
        // play button.
        boolean showPause = play && isPlayingPlaylist();
        // Be defensive. The view may have changed if the device was rotated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // When both views exist, exactly one of play and pause is visible.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Currently does nothing beyond reporting true.
    static boolean updatePlayingNotification() {
        return true;
    }

    /**
     * True only when the cache service is available, the URI is non-empty, and the path the
     * service maps it to exists on disk. Without the cache service the answer is false rather than
     * an error.
     */
    static boolean isCachedLocally(Audio77283 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Start playing a specific track in the playlist
     *
     * @param trackIndex the track index in the playlist
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The chosen index becomes the playlist's current track before the service receives
            // the playlist.
            playlist.setCurrentTrack(trackIndex);
        }
        // Requires the list adapter to be set, and trackIndex must be a position the adapter can
        // return.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            // Without a service nothing is played; only the playlist's current track changes.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                // Auto-resume is switched off before the explicit play request is sent.
                audioService.setAutoResume(false);
                // Both the action name and the target class come from the service instance, and
                // the track index travels as an extra.
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", trackIndex);
                startService(play);
                // Update the indicator for the new track
                this.trackTitleView = null;
                // trackTitleView was just cleared so the next updateSeekBar writes the new track's
                // title. Without a bound service, a bind with the same intent is started;
                // otherwise the seek bar is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(play, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Makes a playlist that was just loaded or expanded conform to the service's playlist,
     * so that the current track and playback state are kept, and hands it to the service.
     */
    static void syncWithServicePlaylist(Audio77283 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // Callers pass activity.playlist, so this compares the service list with the list
                // being synced. When the contents are equal, no index is searched and only the
                // playback state is copied.
                if (!serviceList.contentEquals(activity.playlist)) {
                    // A different playlist returns here, before the service is handed anything.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's current index is trusted only when its item matches the
                    // service's current item. Otherwise the new list is searched, first by item
                    // and then by file or URI. For example, if the playing track moved from index
                    // 4 to 2, index becomes 2.
                    int index = serviceList.getCurrentTrackIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOfItem(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(serviceItem.getFileOrUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the current track
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentTrack(index);
                    }
                }
                // Playback state is copied whenever the service has a playlist, whether or not the
                // index changed.
                playlist.setPlaybackState(activity.audioService.getPlaybackState());
            }
            // Also reached when the service has no playlist, so the given list then becomes the
            // service's playlist.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.notifyPlaylistChanged();
        }
    }

    static void setPlayPauseButtons(Audio77283 activity, boolean play) {
        activity.updatePlayPauseButtons(play);
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types are accepted; the context-menu callers pass
                // only those three constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Currently does nothing beyond reporting true.
    static boolean updateNowPlayingNotification() {
        return true;
    }

    /**
     * Returns the value just stored, null.
     */
    static AudioItem clearTrackInfoItem(Audio77283 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    final void setTrackTitle(String title) {
        // statusText is set even when no title view exists, so the text survives into
        // onSaveInstanceState and the no_track comparisons.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // This screen never restores the saved position.
    static boolean restoresSavedPosition() {
        return false;
    }

    static int resetTrackInfoScrollY(Audio77283 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    final void expandPlaylist() {
        // Rebuilds the playlist from the folder and saved modes, publishes it as the manager's
        // current playlist, and asks the manager to expand and then save it. The result arrives at
        // playlistReceiver as PLAYLIST_EXPANDED, which also hides the spinner.
        Intent expand = new Intent("com.nortaza.jw_music.Audio77283.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio77283_PlaylistManager.class);
        // This local shadows the field. It only seeds the manager; this.playlist is replaced when
        // the expanded result arrives.
        Playlist playlist = new PlaylistExpander(this)
                .setFolder("Audio77283/playlist_510289_544672_77283")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName())
                .build();
        if (playlist != null) {
            // Set before the service is started, so the manager has the playlist to expand.
            Audio77283_PlaylistManager.setCurrentPlaylist(playlist);
            expand.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77283_track_files);
            expand.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77283_track_titles);
            expand.putExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio77283_track_descriptions);
            expand.putExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77283_track_types);
            expand.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77283_playlist.json");
            expand.putExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView lv = getListView();
            updateListView(lv);
        }
    }

    static TrackInfoTask clearCurrentTask(Audio77283 activity) {
        activity.currentTask = null;
        return null;
    }

    /**
     * Returns the saved repeat mode or repeat mode from the service.
     *
     * @return the saved repeat mode or repeat mode from the service or the default repeat mode if neither exist.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The preference wins whenever the prefs object exists, because a missing key yields
            // OFF. The playlist and service fallbacks below run only if getSharedPreferences
            // returns null. A stored name that is not a RepeatMode makes valueOf throw.
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns the saved shuffle mode or shuffle mode from the service.
     *
     * @return the saved shuffle mode or shuffle mode from the service or the default mode if neither exist.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
            result = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaybackPosition() {
        // Captures the first visible row and its pixel offset from the list top, which
        // updateListView restores. For example, row 5 scrolled 12 px up stores listIndex 5 and
        // listTop -12.
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                // Playback state and current track are written only when a playlist exists. They
                // go to the activity's own preferences, not the named modes file.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                }
                editor.commit();
            }
        }
    }

    static void setCurrentTime(Audio77283 activity, String text) {
        activity.setTimeCurrent(text);
    }

    /**
     * The ownership test used by the buttons, seek bar and receivers. It is false whenever the
     * service or the activity's playlist is null.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    static void showTimeCurrent(Audio77283 activity) {
        // Stops the blinking and leaves the time visible. It does nothing if the time view has not
        // been looked up yet.
        if (activity.progressTracker != null && activity.timeCurrentView != null) {
            activity.progressTracker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check whether there is a telephony component
     *
     * @return true if there is a telephony component
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    private Intent buildShareIntent() {
        String nowListening = "";
        // A prepared service takes precedence: its now-playing text, unless it is the no_track
        // message, plus a shareable URI. Otherwise the playlist's current item is described
        // through buildNowPlayingText.
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                nowListening = getString(R.string.listening_to, title);
            }

            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                if (nowListening.length() > 0) {
                    nowListening += " ";
                }
                nowListening += nowPlaying.getFileOrUri();
            }
        } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
            AudioItem nowPlaying = playlist.getCurrentItem();
            nowListening = buildNowPlayingText(nowPlaying);
        }
        // Falls back to the app name when neither source produced any text.
        if (nowListening.length() == 0) {
            // Listening to [the app name]
            String app_name = ActionBarHelper.getAppName(this, themeId);
            nowListening = getString(R.string.listening_to, app_name);
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, nowListening);
        return send;
    }

    private void showRefreshSpinner() {
        // Make sure the rotating refresh indicator is shown
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // With the menu item present the spinner shows now and nothing stays pending.
            // Otherwise refreshSpinning stays true until onCreateOptionsMenu finds the item.
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    static void resetSeekBar(Audio77283 activity) {
        // Looks up the seek bar if needed, then puts both the bar and the time label back at zero.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeCurrent("0:00");
    }

    final void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also clears a pending request, so a menu created later does not show the spinner.
        refreshSpinning = false;
    }

    /**
     * Update the seek bar based on the progress of playing the audio item.
     */
    final void updateSeekBar() {
        // Be defensive. The view may have changed if the device was rotated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is refetched on every call, then disabled unless the service is on this
        // activity's playlist.
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {

                seekBar.setEnabled(true);

                // Until the service is prepared, only the progress is reset to 0; duration, title
                // and time labels are left alone.
                if (audioService.isPrepared()) {

                    int totalMillisecs = audioService.getDuration();
                    // Max is the duration in milliseconds, so values from POSITION_CHANGED and
                    // getCurrentPosition share its scale. For example, a 3:25 track gives max
                    // 205000.
                    seekBar.setMax(totalMillisecs);

                    // If there's already a title view, leave the shown title alone.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentMillisecs = audioService.getCurrentPosition();
                    // A position of -1 resets the bar and time to zero.
                    if (currentMillisecs != -1) {
                        seekBar.setProgress(currentMillisecs);
                        setTimeCurrent(TimeFormat.formatTime(currentMillisecs));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // Duration is read again for the total-time label, and -1 shows as 0:00.
                    totalMillisecs = audioService.getDuration();
                    if (totalMillisecs != -1) {
                        setTimeTotal(TimeFormat.formatTime(totalMillisecs));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Start the seek bar updater only if the audio is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new change listener is attached on each call while the bar is enabled.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                // The buttons follow the service's actual playing state rather than the last
                // request.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    final void savePlaylist() {
        // Save the new playlist
        Intent save = new Intent("com.nortaza.jw_music.Audio77283.PlaylistManager.action.SAVE", null, this,
                Audio77283_PlaylistManager.class);
        save.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", "Audio77283_playlist.json");
        // The playlist is handed over through the manager's static slot before SAVE starts. The
        // intent names the same file that requestPlaylistLoad and expandPlaylist use.
        Audio77283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    static void startTimeBlinking(Audio77283 activity) {
        // Used while paused; showTimeCurrent stops it again.
        if (activity.progressTracker != null) {
            activity.progressTracker.start();
        }
    }

    static void updateModeIndicators(Audio77283 activity) {
        // Both indicators follow the stored preferences rather than the playlist's own modes.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio77283 activity) {
        activity.playTrack(0);
    }

    static boolean clearPendingSelectionRestore(Audio77283 activity) {
        activity.pendingSelectionRestore = false;
        return false;
    }

    static PlaylistJob clearPlaylistJob(Audio77283 activity) {
        activity.playlistJob = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before the default back handling.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play first hands this activity's playlist to the service, so pressing play switches
            // the service to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service is asked for the playlist's current track, or index 0 when there
                    // is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentTrackIndex() : 0;
                    play.putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
                    startService(play);
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it is playing.
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to the service. Otherwise
                // only the highlighted item moves, and nothing starts playing.
                if (isPlayingPlaylist()) {
                    // Play the previous file in the audio service's playlist.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Just switch the highlighted list item.
                    if (playlist != null) {
                        playlist.movePrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Play the next file in the audio service's playlist.
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(AdvanceReason.MANUAL);
                        // Just switch the highlighted list item.
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes based on the stored preference, with a toast for
                // each.
                PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    // Shuffle the current playlist
                    this.setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Un-shuffle the playlist
                    this.setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode current = getRepeatMode();
                switch (current) {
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

    /**
     * Handles the actions of the list's context menu.
     *
     * @param item the MenuItem that was selected
     * @return true if the item action was handled
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // The item id holds the list position used when the menu was built, and the group id picks
        // the action. listOffset turns the position into a playlist index.
        int position = item.getItemId();
        // An id of -1 is not a track entry and goes straight to the superclass.
        if (position != -1) {
            position += listOffset;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // The enable flags are checked again here, so a disabled action does nothing
                    // even if its menu entry exists.
                    if (ringtoneEnabled) {
                        setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // share
                    if (shareItemEnabled) {
                        Intent send = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to the app name when the built text is empty.
                                if (nowPlaying.length() == 0) {
                                    String app_name = ActionBarHelper.getAppName(this, themeId);
                                    nowPlaying = getString(R.string.listening_to, app_name);
                                }
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (send != null) {
                            startActivity(send);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(Audio77283.DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // present it is called directly; otherwise an intent starts the service
                        // with the same URI. This case and case 12 differ only in the autoplay
                        // flag, true here and false there.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getFileOrUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", audioItem.getFileOrUri());
                                intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // cache for offline use
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getFileOrUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", audioItem.getFileOrUri());
                                intent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the cache service itself; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getFileOrUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at this position.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16: // pause
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist; any other position is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case 18: // reset to beginning
                    // For the current track, playback seeks to 0 and the saved progress is zeroed.
                    // For other tracks only the saved progress is zeroed, which needs the cache
                    // service. Rows redraw only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean update;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            // Not the current item: update the saved position in the audio cache service only.
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            update = true;
                        } else {
                            update = false;
                        }
                        if (update) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // remove from offline cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.getFileOrUri());
                            } else {
                                Intent intent = new Intent("com.nortaza.jw_music.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nortaza.jw_music.extra.FROM_URI", audioItem.getFileOrUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById below.
        setContentView(R.layout.audio_list);

        // Load the music controls into their placeholder.
        ViewStub music = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the placeholder. setInflatedId(NO_ID) keeps the
        // inflated root's own id.
        if (music != null) {
            music.setLayoutResource(R.layout.music_controls);
            music.setInflatedId(View.NO_ID);
            View controls = music.inflate();
            if (controls == null) {
                music.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) controls.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        tv.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore bad color
                    }
                }
            }
        }

        // Set up the major click targets.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The registered targets share this activity as their click listener; onClick tells
            // them apart by view id.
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

        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Figure out the theme
        if (themeId == -1) {
            // The theme is resolved once; a value already set is kept.
            themeId = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configureHomeButton(actionBar, false, actionBarStyler.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // Long-presses on list rows open the menu built by onCreateContextMenu.
        registerForContextMenu(lv);
        // Imitate transparency with a translucent background
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB colour with alpha 0x7f, roughly half opacity, over dark grey 0x333333.
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoPending;

        // Restores the track-info and status state written by onSaveInstanceState. A saved item or
        // a showing dialog counts as a pending lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // With the flag false, the updateListView call below never starts playback.
        pendingSelectionRestore = false;

        // Load the playlist.
        if (!Audio77283_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded through the manager service. Other playlists are
            // built directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77283_track_types, R.array.Audio77283_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A one-day max age (86400000 ms) is sent normally; 0 is sent when track info was
                // showing or pending.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                playlist = new PlaylistExpander(this)
                    .setFolder("Audio77283/playlist_510289_544672_77283")
                    .setTrackResources(this, R.array.Audio77283_track_files, R.array.Audio77283_track_titles,
                            R.array.Audio77283_track_descriptions, R.array.Audio77283_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
                updateListView(lv);
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after a restart it came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio77283_track_types,
                        R.array.Audio77283_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // A load or expand operation is still in process. Make sure the refresh indicator has been displayed if needed.
            if (Audio77283_PlaylistManager.isExpanding(this)) {
                // With no menu item yet, this only records the request; onCreateOptionsMenu shows
                // the spinner later.
                showRefreshSpinner();
            }
        }


        // Let the hardware volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.setup(this);

        // The display's rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo is an AdapterContextMenuInfo because the menu was registered on the ListView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Translate the context menu item to its position in the current list.
        int position = info.position + listOffset;
        // Invalid positions get only the superclass's menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Item ids store info.position, not the playlist index, and onContextItemSelected
                // adds listOffset again. Track info is offered only when the item exists.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_ABOUT_ID:
                result = AboutDialogFactory.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                .setOnCancelListener(new DialogCancelListener(this))
                .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                // Indeterminate progress shown while the lookup started in onPrepareDialog runs;
                // cancelling goes to GettingTrackInfoCancelListener.
                ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new GettingTrackInfoCancelListener(this));
                break;
            }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built when the menu is created, from what is playing at that moment.
        if (shareActionEnabled) {
            // Get the share action. If it is shown, make sure the latest intent is
            // being used with up-to-date information about what is playing.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for expandable playlists; finding it here lets a spinner
        // requested earlier be shown now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            // Cleared so showRefreshSpinner and hideRefreshSpinner never touch a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // The running lookup task is cancelled with interruption allowed and then dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Translate the list item to its position in the current list.
        int trackIndex = listOffset + position;
        // Tapping a row plays it at once; negative indices are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the updateListView after the expand
                // restores it.
                this.savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items leave handled false, so after the mode changes the item still goes
                // to ActionBarHelper and the superclass.
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode and count as handled only when a playlist exists.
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
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                // Nothing else to do here
                break;
        }

        // Unhandled items go to ActionBarHelper first, then to the superclass.
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Save the current selection in the list.
        this.savePlaybackPosition();
        // Saving on every pause keeps listIndex and listTop current for the next updateListView.
        retainingConfig = false;
    }

    /**
     * Prepare the track info dialogs to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A missing title shows the no-title string.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text only when the value is non-empty; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to run after this method returns, with the scroll view whose
                            // position is to be set.
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                        }

                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Starts the lookup each time this dialog is shown. Live streams use a remote task,
            // assets an asset task, and other items a file task. The task is kept in currentTask
            // so onDestroy can cancel it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[] {item.getFileOrUri()});
                } else {
                    trackInfoItem = item;
                    LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String file = item.getFileOrUri();
                            String folder = playlist.getFolder();
                            // Asset paths are relative to the playlist folder. For example, folder
                            // a/b and file x.mp3 open a/b/x.mp3; a null or empty folder leaves the
                            // name as is.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared. The
                            // failure runnable is posted rather than run inline, so it runs after
                            // this preparation ends.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] {item.getFileOrUri()});
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Prepares the options menu before it is shown by checking the current
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the check selection in the menu for Shuffle and Repeat
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_on;
                PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                MenuItem selectedShuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                // Each repeat mode maps to its submenu item, defaulting to off.
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatItem = repeatMenu.findItem(repeatItemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. After an EXPANDED status the playlist is
        // rebuilt and expanded again; after SAVED it is reloaded with the one-day max age. Any
        // other status does nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus result = Audio77283_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The list state is only stored here; onResume applies it.
        savedListState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume does not jump back.
        if (savedListState != null) {
            ListView lv = getListView();
            lv.onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * Called by the Android framework before the Activity may be destroyed due
     * to a configuration change (such as orientation change).
     *
     * @return An Object containing the Activity state that should be retained.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the flag is set; no extra object is retained beyond the superclass's.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ListView lv = getListView();
        // The list state goes into both the bundle and savedListState.
        savedListState = lv.onSaveInstanceState();
        bundle.putParcelable("listState", savedListState);

        // The item is saved only while non-null, and onCreate reads its presence as a pending
        // lookup.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh-item and expandable flags are saved so onCreate can restore the menu
        // and loading state.
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
        // Re-read on every start, so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service. The service continues running after unbinding.
        if (!serviceBound && !serviceStarting) {
            // Marks the bind as pending so a second onStart or playTrack does not bind again.
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceStarting = true;
            Intent play = new Intent("com.nortaza.jw_music.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
            bindService(play, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so an onStart without an
        // intervening onStop does not register a duplicate.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortaza.jw_music.broadcast.STATE_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.POSITION_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.TRACK_CHANGED");
            filter.addAction("com.nortaza.jw_music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio77283$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nortaza.jw_music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio77283$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio77283$PlaylistManagerReceiver(this);
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar; while no service is available it is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the currently-loaded playlist unless another operation is saving or expanding
        if (playlistExpandable && !Audio77283_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is written on every stop of an expandable playlist, through the
            // manager's static current-playlist slot.
            savePlaylist();
        }
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        // Unbinds if a bind was made or is pending, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            // The service continues running after unbinding.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled, matching the register-if-null checks in
            // onStart.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next onStart refetches them, and any spinner state is
        // cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        ActivityLifecycleHelper.onStop(this);
    }


    @Override
    protected void onUserLeaveHint() {
    }

}
