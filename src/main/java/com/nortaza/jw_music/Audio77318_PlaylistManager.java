/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts whose actions start with the Audio77318 prefix. A
 * LOAD reads a file through PlaylistFile and, if it is fresh enough, makes it the static current
 * playlist. An EXPAND adds tracks from four string-array resources through PlaylistExpander and
 * can chain into a save, and a SAVE writes the current playlist. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences. CANCEL is caught on the main thread
 * in onStartCommand, which sets flags the worker checks.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio77318_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy while the worker uses it, hence
	 * volatile.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Stays assigned after an EXPAND finishes, so a later LOAD also checks whether it was
	 * cancelled.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Shared by every instance in the process; LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;


	public Audio77318_PlaylistManager() {
		super("Audio77318_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null in every case except a clean, fresh read, leaving the reason in status.
	 * Example: with the default limit of 86400000 ms and a file stamped 90000000 ms ago, the age
	 * is over the limit, so the status is STALE and null is returned; with a limit of 0 or -1 the
	 * same file loads as FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		storage = new PlaylistFile();
		if (storage != null) {

			try {

				long now = System.currentTimeMillis();
				storage.readFile(this, filename);

				// If open reports cancelled, no status is set here, so the status stays LOADING and
				// null is returned. If it reports failed, the status is ERROR_LOADING.
				if (storage.isCancelled() == false && storage.isFailed() == false) {

					// check the age of the data file before loading it if maxAgeMillisecs is greater than zero,
					//  otherwise just load it
					// note that maxAgeMillisecs can be negative which means "never expires"

					long dataAgeMillisecs = now - storage.timestamp;
					// A negative age means the stored timestamp is in the future, which counts as
					// stale whenever a limit is set.
					if (maxAgeMillisecs > 0 && (dataAgeMillisecs < 0 || dataAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fex) {
				// Must come before the IOException catch, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from writeFile all fall through
	 * to ERROR_SAVING. On success the early return skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFile(playlist);

			if (storage == null) {
				return;
			}

			try {
				storage.writeFile(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes before returning, so the persisted status is current when the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// persists the playlist manager status in a preference

		SharedPreferences prefs = getSharedPreferences("com.nortaza.jw_music.Audio77318.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context without a
	 * running instance. Returns UNKNOWN until something has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.nortaza.jw_music.Audio77318.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A read in progress is marked cancelled, but a write is left to finish.
	 */
	@Override
	public void onDestroy() {

		// saves are not cancelled
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = TaskState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread. An unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.nortaza.jw_music.Audio77318.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day; a value of zero or below turns the age check
				// off.
				final long maxAgeMillisecs = intent.getLongExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If a CANCEL arrived during the read, the check below drops even a loaded
				// playlist and reports CANCELLED_LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// make sure we haven't been cancelled

				if (!cancelled && ((storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))) {

					if (playlist != null) {
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// This local shadows the static field, which is why the success branch assigns
				// through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.getId();

					final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					boolean shouldSavePlaylistAfterExpanding;
					String filename = null;

					// All four ids must be supplied. The default 0 makes getStringArray throw
					// Resources.NotFoundException, which ends in ERROR_EXPANDING.
					filesResId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING.
					shouldSavePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());

							if (expander != null) {

								try {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The builder starts from the current playlist's tracks,
									// description, settings and timestamp, and addTracks gets the
									// four arrays.
									playlist = expander.setTracks(currentPlaylist.getTracks())
											.setDescription(currentPlaylist.getDescription())
											.setSettings(currentPlaylist.getSettings())
											.setTimestamp(currentPlaylist.getTimestamp())
											.addTracks(files, titles, descriptions, trackTypes)
											.build()
									;
								} catch (Resources.NotFoundException e) {
									// A missing resource id extra; playlist stays null.
								}
							}
						}
					}

					// Checked first, so a cancel during build wins even when a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio77318_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

							sendBroadcast(broadcastIntent);
						}

						// Runs on this same thread, so the status moves from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (shouldSavePlaylistAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist or no filename, savePlaylist goes straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME"));
			} else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.action.CANCEL".equals(action)) {
				// see onStartCommand for cancel handling
			}
		}
	}

	/**
	 * Runs on the main thread before each intent is queued, so a CANCEL reaches a request already
	 * in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// cancel is handled here because onHandleIntent works through queued requests one at a time;
		//  the cancel flag is checked while loading and expanding

		if (intent != null && "com.nortaza.jw_music.Audio77318.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
