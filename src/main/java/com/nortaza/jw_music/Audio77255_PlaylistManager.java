/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each request naming its action and extras in the Intent. A load reads a PlaylistFile and checks
 * its age. An expand adds tracks from string-array resources to the shared currentPlaylist. A save
 * writes currentPlaylist back through a new PlaylistFile, and each outcome is announced by a
 * broadcast. Every step goes through setStatus, which keeps the status in a field and in
 * SharedPreferences so the static readStatus helpers can answer from any component. Cancel
 * requests are handled in onStartCommand on the main thread while the worker may still be busy,
 * and they flag the running PlaylistFile or PlaylistExpander.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio77255_PlaylistManager extends IntentService
{
  /**
   * Actions read by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and is a no-op
   * once it reaches onHandleIntent.
   */
  public static final String ACTION_LOAD = "com.nortaza.jw_music.Audio77255.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.nortaza.jw_music.Audio77255.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.nortaza.jw_music.Audio77255.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "com.nortaza.jw_music.Audio77255.PlaylistManager.action.EXPAND";

  /**
   * Broadcasts sent by this service, each with CATEGORY_DEFAULT; LOADED and SAVED carry
   * EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry
   * EXTRA_STATUS.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.ERROR";

  // Preferences
  public static final String PREFERENCES_PLAYLIST_MANAGER = "com.nortaza.jw_music.Audio77255.PlaylistManager";
  /**
   * Key under which setStatus stores the status name and readStatus reads it back.
   */
  private static final String PREF_STATUS = "STATUS";
  /**
   * Holds a PlaylistStatus name, taken from the status field when the broadcast is built.
   */
  public static final String EXTRA_STATUS = "com.nortaza.jw_music.PlaylistManager.extra.STATUS";

  /**
   * Unlike the action, broadcast and preference names, these extra keys carry no Audio77255 part.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILENAME = "com.nortaza.jw_music.PlaylistManager.extra.FILENAME";
  /**
   * Milliseconds; zero or a negative value turns off the age check in loadPlaylist, and a missing
   * extra gives 86400000.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * String-array resource IDs for ACTION_EXPAND; a missing extra reads as 0, which getStringArray
   * rejects with NotFoundException, so the expand ends as ERROR_EXPANDING.
   */
  public static final String EXTRA_FILES_RES_ID = "com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Saving after expanding also needs EXTRA_FILENAME; an empty filename forces this off.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile.
   */
  private volatile PlaylistStatus status;
  /**
   * The PlaylistFile of the latest load or save, kept so a cancel or onDestroy can mark it
   * CANCELLED.
   */
  private volatile PlaylistFile storage;
  private volatile PlaylistExpander expander;
  /**
   * Set only by a cancel request and never cleared in this class, so it also affects any later
   * intent this instance handles.
   */
  private volatile boolean cancelled;

  // Static shared data
  private static Playlist currentPlaylist = null;

  public Audio77255_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio77255_PlaylistManager");

    // Held only in memory until the first setStatus call persists a value.
    status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null unless the file was read and is fresh. Status ends as FRESH, STALE, NOT_FOUND or
   * ERROR_LOADING. It stays LOADING when readFile reports cancel without throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist playlist = null;
    // A new PlaylistFile per load, stored in the field before reading so a cancel arriving
    // mid-read can flag it.
    storage = new PlaylistFile();

    if (storage != null)
    {
      try
      {
        // Taken before readFile, so the time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();

        storage.readFile(Audio77255_PlaylistManager.this, filename);

        if (!storage.isCancelled() && !storage.isFailed())   // Neither cancelled nor failed?
        {
          // Check age of file
          long andThen = storage.timestamp, age = now - andThen;

          // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000, so
          // STALE; a timestamp later than now gives a negative age, also STALE; maxAge 0 skips
          // both tests and the playlist is created as FRESH.
          if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
            setStatus(PlaylistStatus.STALE);
          else
          {
            playlist = storage.createPlaylist(Audio77255_PlaylistManager.this);

            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (storage.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException x)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException x)
      {
        x.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return(playlist);
  }

  static PlaylistStatus readStatus(ContextWrapper c)
  {
    // UNKNOWN is returned when no status has been persisted yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = c.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

    if (settings != null && settings.contains(PREF_STATUS))
    {
      String value = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

      // The stored string must match a PlaylistStatus constant name exactly, as setStatus writes
      // it with status.name().
      status = PlaylistStatus.valueOf(value);
    }

    return(status);
  }

  /**
   * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audio77255_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so onDestroy can see it, though onDestroy leaves the file alone while
      // status is SAVING.
      storage = new PlaylistFile(playlist);

      if (storage != null)
      {
        try
        {
          storage.writeFile(Audio77255_PlaylistManager.this, filename);

          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(intent);

          // Returning here skips the shared failure path below, which every other outcome reaches,
          // including a caught IOException.
          return;
        }
        catch (IOException x)
        {
          x.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // Persist status
    SharedPreferences settings = Audio77255_PlaylistManager.this.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null)
      {
        settingsEditor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so once setStatus returns, a readStatus call from another
        // component sees the new value.
        settingsEditor.commit();
      }
    }
  }

  /**
   * Reads the status field, so callers set the failure status first; the filename and ID extras
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

    sendBroadcast(intent);
  }

  /**
   * These helpers read the persisted status, so they report the last value written by any
   * instance, not the state of a live object.
   */
  static boolean isExpanding(ContextWrapper c)
  {
    return (readStatus(c) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper c)
  {
    PlaylistStatus status = readStatus(c);

    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper c)
  {
    PlaylistStatus status = readStatus(c);

    return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running or pending load is marked cancelled when the service is destroyed, but a save in
    // progress is left to finish its write.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
      storage.state = TaskState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    final boolean kDefaultSaveAfterExpanding = false;

    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // Persisted before any work so isLoadingOrExpanding reports the load while it runs.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliseconds =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename != null && !"".equals(filename))
        {
          // Attempt to load file
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

          // Cancellation is checked before the result, so a cancelled request reports
          // CANCELLED_LOADING even if a playlist was read.
          if (cancelled || (storage != null && storage.isCancelled()) ||
            (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            // Report failure
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            // Share the loaded playlist and announce it
            if (playlist != null)
            {
              // Generate broadcast intent to inform the application that the playlist has been loaded
              Intent localIntent = new Intent();

              localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Shared before the broadcast, so a receiver that calls getCurrentPlaylist gets the
              // new playlist.
              currentPlaylist = playlist;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(localIntent);
            }
          }
          else
          {
            // Generate broadcast intent to inform the application that the playlist has not been loaded
            Intent localIntent = new Intent();

            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

            // Puts the status and file name into the Intent
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(localIntent);
          }
        }
        else
        {
          // A null or empty filename fails without opening any file, and broadcastError leaves out
          // a null filename.
          setStatus(PlaylistStatus.ERROR_LOADING);

          // Report failure
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Works on the shared playlist left by a load, an earlier expand or setCurrentPlaylist.
        Playlist playlist = currentPlaylist;

        if (playlist != null)
        {
          // Kept because playlist is later replaced by the expanded result or set to null, and the
          // error broadcasts still need the ID.
          final String unexpandedPlaylistID = playlist.getId();

          // Load expansion data
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string turns saving off here; a null filename with the flag set reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) ? false :
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, kDefaultSaveAfterExpanding));

          // playlist is known to be non-null here, so the else branch is taken only when a cancel
          // arrived before expanding began.
          if (!cancelled && playlist != null)
          {
            Resources resources = getResources();

            if (resources != null)
            {
              // Expand the current playlist
              expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

              if (expander != null)
              {
                try
                {
                  String[] playlistFiles = resources.getStringArray(filesResID);
                  String[] playlistTitles = resources.getStringArray(titlesResID);
                  String[] playlistDescriptions = resources.getStringArray(descriptionsResID);
                  String[] playlistTrackTypes = resources.getStringArray(trackTypesResID);

                  // The builder is seeded with the current playlist's description, category,
                  // tracks and image, then given the four arrays through addTracks; build's result
                  // replaces playlist.
                  playlist = expander.setDescription(playlist.getDescription()).setCategory(playlist.getCategory()).setTracks(
                    playlist.getTracks()).setImage(playlist.getImage()).addTracks(playlistFiles, playlistTitles,
                    playlistDescriptions, playlistTrackTypes).build();
                }
                catch (Resources.NotFoundException x)   // A missing resource id extra
                {
                  playlist = null;
                }
              }
              else
                playlist = null;
            }
            else
              playlist = null;
          }
          else
          {
            // Reports the ID of the unexpanded playlist, then returns so none of the result checks
            // below run.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Report failure
            broadcastError(null, playlist.getId());

            playlist = null;
            return;
          }

          // A cancel during the build takes priority over a built playlist.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Report failure
            broadcastError(null, unexpandedPlaylistID);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // Share the expanded playlist and announce it
            if (playlist != null)
            {
              // Generate broadcast intent to inform the application that the playlist has been expanded
              Intent localIntent = new Intent();

              localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers read the expanded playlist through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
              sendBroadcast(localIntent);
            }

            // Runs after the EXPANDED broadcast, so a failed save is reported separately, as
            // ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            // Report failure
            broadcastError(null, unexpandedPlaylistID);
          }
        }
        else    // No playlist to expand!
        {
          // With no shared playlist there is no ID to report, so the error broadcast carries
          // neither a filename nor an ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          // Report failure
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever currentPlaylist holds when the worker reaches this intent; a null
        // playlist or filename ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while onHandleIntent is still busy with earlier work.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (storage != null)
          storage.state = TaskState.CANCELLED;

        if (expander != null)
          expander.cancel();

        // Stopping the service leads to onDestroy, which also cancels any pending or running
        // expander.
        stopSelf();
      }
    }

    // The CANCEL intent is still passed to IntentService, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
