package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio77283_PlaylistManager class
 *
 * Manages playlists for 77283 JW musicals
 *
 * This IntentService performs the following three main tasks:
 *
 * 1. Loads playlist data from a stored file unless the file is older than a passed in
 *    maximum age.  Once loaded, the playlist data is saved to this class' static field
 *    so that other application components can access it.
 *
 * 2. Expands the current playlist with track files, titles, descriptions and track types
 *    taken from resource arrays.  Once expanded the new version of the playlist is saved
 *    to the current playlist static field and, if requested, saved to a file.
 *
 * 3. Saves the current playlist data to the passed in filename.
 *
 * The current status is kept in the shared preferences and results are broadcast.
 */
public class Audio77283_PlaylistManager extends IntentService {

	/* Current playlist field (see static getter below for details on use) */
	private static Playlist currentPlaylist;

	/* Current status (use getStatus and setStatus to read and write it. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* current store and expander fields (initialized when creating the task) */
	private volatile PlaylistFile store;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistExpander expander;

	/* Flag for cancelling the service's processes (set by a cancel action) */
	private volatile boolean cancelled;

	/* No argument constructor required for the service; names the worker thread. */
	public Audio77283_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio77283_PlaylistManager");
	}

	/**
	 * currentPlaylist is static, shared by every instance and kept while the process lives. It is
	 * null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only when it is fresh, otherwise null, with the status recording
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		/* Set initial return value (will be updated if found/can be loaded) */
		Playlist result = null;

		this.store = new PlaylistFile();
		if (this.store == null) {
			return result;
		}

		try {
			/* Get current time in milliseconds since the epoch and try to read */
			long now = System.currentTimeMillis();
			this.store.readFile(this, filename);
			// A cancelled read returns null without touching status, so the caller's LOADING stays
			// in the preferences. A failed one ends in ERROR_LOADING.
			if (this.store.isCancelled() || this.store.isFailed()) {
				if (this.store.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Age is measured from the moment before the read. With the default maxAge of 86400000
			// ms (24 hours), a file stamped 25 hours ago gives an age of 90000000, which exceeds
			// maxAge, so it is STALE. A stamp in the future gives a negative age and is STALE too.
			// A maxAge of 0 or less skips the check and always returns the stored playlist.
			now -= this.store.timestamp;

			/* 
			 * Valid maxAge must be greater than zero.  If passed maxAge is 
			 * valid then the age must be between zero and maxAge.
			 * The state will be returned as FRESH or STALE appropriately.
			 */
			if ((maxAge > 0) && (now < 0 || now > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
			} else {
				result = this.store.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException. This catch must stay before the IOException
			// one, which would otherwise make it unreachable.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result; 
	}

	/* The app-wide static getStatus method (it checks the shared preferences). */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN until a status has been written. The stored value outlives the service,
		// so it is the last status written, not necessarily that of a running task.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preference file belongs to this manager and must match the name in setStatus.
		SharedPreferences sp = context.getSharedPreferences("com.nortaza.jw_music.Audio77283.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		/* Playlist and filename var need to be not null and not empty */
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		/* Set status to saving and initialize this.store field */
		this.setStatus(PlaylistStatus.SAVING);
		// Keeping the store in the field lets a cancel or onDestroy reach it. onDestroy skips it
		// while status is SAVING.
		this.store = new PlaylistFile(playlist);
		if (this.store == null) {
			return;
		}

		/* Attempt to save and morph status if successful */
		try {
			this.store.writeFile(this, filename);
			// SAVED is committed before the broadcast so receivers reading getStatus see it.
			this.setStatus(PlaylistStatus.SAVED);

			/* Broadcast newly saved playlist signal */
			Intent bc = new Intent();
			bc.setAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(bc);
		} catch (IOException e) {
			e.printStackTrace();
			/* Set error status and broadcast the error */
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field is written before the preferences so broadcastError sees the new value even when
	 * no editor is available.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		/* 
		 * First set internal status var, then attempt to write it over the
		 * shared preferences.
		 */
		this.status = newStatus;
		SharedPreferences sp = this.getSharedPreferences("com.nortaza.jw_music.Audio77283.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe;
		if (null == sp || null == (spe = sp.edit())) {
			return;
		}
		/* Write new status */
		spe.putString("STATUS", newStatus.name());
		// commit writes synchronously, so a receiver calling getStatus after the following
		// broadcast reads this value.
		spe.commit();
	}

	/* Broadcasts an error with the current status and the optional filename and playlist id */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is read from the status field, so every caller sets the status first.
		Intent bc = new Intent();
		bc.setAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(bc);
	}

	/* Convenience method for checking if in the expanding state */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/* Convenience method for checking loading */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/* Convenience method for checking saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Cancel any active tasks */
		if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
			// The store is left alone while status is SAVING, so a write already in progress is
			// allowed to finish.
			this.store.state = TaskState.CANCELLED; /* Disables the loading/saving tasks */
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		/* Let the super manage the rest */
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		/* Whether the playlist should be saved after expanding */
		boolean save = false;

		if (intent != null) {
			String action = intent.getAction();

			if ("com.nortaza.jw_music.Audio77283.PlaylistManager.action.LOAD".equals(action)) {
				/* Set status to loading and local work field */
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails before any store is created.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				Playlist result = this.loadPlaylist(filename, maxAge);

				/*
				 * Must check for changes to flag fields before broadcasting. 
				 */
				if (this.cancelled || (this.store != null && this.store.isCancelled())
				    || (this.expander != null && this.expander.isCancelled())) {
					// Cancellation wins even over a playlist that loaded fresh. In that case
					// currentPlaylist is kept and CANCELLED_LOADING is reported. The cancelled
					// flag is only ever set to true, so every later LOAD or EXPAND handled by this
					// instance also ends cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
				if (result == null) {
					/* Broadcast new not loaded playlist error */
					Intent bc = new Intent();
					bc.setAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS", this.status.name());
					bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(bc);

					return;
				}
	
				/*
				 * If result not null then set it as currentPlaylist
				 * and broadcast that the playlist was loaded
				 */
				if (result != null) {
					/* Broadcast newly loaded playlist signal */
					Intent bc = new Intent();
					bc.setAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so receivers calling getCurrentPlaylist see the loaded
					// playlist.
					currentPlaylist = result;
					bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(bc);
				}

			} else if ("com.nortaza.jw_music.Audio77283.PlaylistManager.action.EXPAND".equals(action)) {
				/* Set status to expanding and local work fields */
				this.setStatus(PlaylistStatus.EXPANDING);
				// Only the current playlist is expanded. Without a prior LOAD or
				// setCurrentPlaylist, this ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;

				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				/* Get identity and playlist params from the passed in intent */
				String playlistId = playlist.getId();
				// Missing extras default to id 0. getStringArray throws
				// Resources.NotFoundException for an id that names no array: ERROR_EXPANDING.
				int filesId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrsId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesId = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, so save can be true with no filename.
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				Playlist result = null;

				/* Cancellation aborts the expansion */
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.getId());
					return;
				} else if (playlist != null) {

					/* Get resources and from those create and build expander */
					Resources res = this.getResources();
					if (res != null) {
						this.expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

						if (this.expander != null) {
							try {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descrs = res.getStringArray(descrsId);
								String[] types = res.getStringArray(typesId);
								result = this
										.expander.setVersion(playlist.getVersion()).setDescription(playlist.getDescription())
										.setCreated(playlist.getCreated()).setDetails(playlist.getDetails())
										.addTracks(files, titles, descrs, types).build();
							} catch (Resources.NotFoundException e) {
								/* A missing resource id extra leaves result null */
							}
						}
					}
				}

				/* Test for cancellation and new playlist availability */
				if (this.expander != null && this.expander.isCancelled()) {
					// A cancelled expander wins over a built result, and currentPlaylist keeps the
					// old playlist.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (result != null) {
					this.setStatus(PlaylistStatus.EXPANDED);

					/*
					 * Broadcast that the playlist has just been expanded and can be used now.
					 */
					if (result != null) {
						/* Broadcast newly expanded playlist signal */
						Intent bc = new Intent();
						bc.setAction("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						bc.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", result.getId());
						this.sendBroadcast(bc);
					}
					// Saving follows the EXPANDED broadcast, so status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(result, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}

			} else if ("com.nortaza.jw_music.Audio77283.PlaylistManager.action.SAVE".equals(action)) {
				/* Set status to saving */
				this.setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME"));

			} else if ("com.nortaza.jw_music.Audio77283.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancelling is handled in onStartCommand */
			}
		}
	}

	/* Convenience override of onStartCommand */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* If the action is cancel kill the current task and setup stopself */
		if (intent != null && "com.nortaza.jw_music.Audio77283.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			/* Mark intent service cancelled and cancel active tasks */
			this.cancelled = true;
			// This runs on the main thread before the intent is queued, so a CANCEL reaches the
			// running job here instead of waiting behind it in onHandleIntent. stopSelf then leads
			// to onDestroy.
			if (this.store != null) {
				// Marks the store cancelled. loadPlaylist checks isCancelled once read returns.
				this.store.state = TaskState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			/* Stop service */
			this.stopSelf();
		}

		/* Make normal super call */
		return super.onStartCommand(intent, flags, startId);
	}

}
