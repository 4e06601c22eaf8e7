/*
 * Runs playlist jobs in the background. LOAD reads a playlist file and checks how old it is,
 * EXPAND adds tracks from string-array resources to the playlist held in memory, and SAVE writes
 * that playlist to a file. The IntentService worker thread handles intents one at a time in
 * onHandleIntent, while a CANCEL intent is caught first in onStartCommand on the main thread and
 * sets volatile fields that the worker checks after each step. Every step records a PlaylistStatus
 * through setStatus in private SharedPreferences, which the static helpers read from any context,
 * and results are announced by broadcast. The loaded or expanded playlist lives in a static field
 * that all instances share.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio77261_PlaylistManager extends IntentService
	{
		private static final String TAG = "Audio77261_PlaylistManager";
		/**
		 * Holds the last status set and is mirrored into preferences by setStatus; broadcastError
		 * and the NOT_LOADED broadcast read it, so setStatus must run before them.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Holds the PlaylistFile being read or written, so onStartCommand and onDestroy on the
		 * main thread can mark it CANCELLED.
		 */
		private volatile PlaylistFile store;
		/**
		 * Holds the expander from the latest EXPAND and is kept after that job ends, so a later
		 * LOAD also counts as cancelled if that expander was cancelled.
		 */
		private volatile PlaylistExpander expander;
		/**
		 * Set by a CANCEL intent and never cleared, so a later LOAD, or an EXPAND with a current
		 * playlist, handled by this instance ends as cancelled.
		 */
		private volatile boolean cancelled;
		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}
		/**
		 * Static, so a playlist set by LOAD is still there for a later EXPAND or SAVE, even when a
		 * new service instance handles it.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the
		 * status tells these apart. A cancelled read sets no status, so it stays LOADING.
		 */
		private Playlist loadPlaylist(String fileName,long timeStampOfFileTooOldThreshold)
		{
			Playlist playlist = null;
			// Placed in the field before the read, so a CANCEL that arrives during readFile can
			// reach this read.
			this.store = new PlaylistFile();
			if (this.store != null)
			{
				try
				{
					// Taken before the read, so the age is measured from when loading began.
					long presentTime = System.currentTimeMillis();
					this.store.readFile(this,fileName);
					if
					(
						!this.store.isCancelled() &&
						!this.store.isFailed()
					)
					{
						// Example: with a threshold of 86,400,000 (one day) and a timestamp
						// 90,000,000 ms before presentTime, the age 90,000,000 is over the limit,
						// so the result is STALE.
						long deFactoFileAge = presentTime - this.store.timestamp;
						// with a positive threshold, files that are too old or dated in the future count as stale
						if
						(
							(timeStampOfFileTooOldThreshold <= 0) ||
							(deFactoFileAge >= 0 && deFactoFileAge <= timeStampOfFileTooOldThreshold)
						)
						{
							playlist = this.store.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}//if
						else
						{
							setStatus(PlaylistStatus.STALE);
						}//else
					}//if
					else if (this.store.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}//else if
				}//try
				catch (FileNotFoundException ex)
				{
					// This catch must come before the IOException catch, because
					// FileNotFoundException is its subclass and would otherwise be unreachable.
					setStatus(PlaylistStatus.NOT_FOUND);
				}//catch
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}//catch
			}//if
			return playlist;
		}//loadPlaylist
		/**
		 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null
		 * or empty name, or an IOException ends in ERROR_SAVING plus an ERROR broadcast carrying
		 * the name.
		 */
		private void savePlaylist(Playlist playlist,String fileName)
		{
			if
			(
				(playlist != null) &&
				(fileName != null) &&
				(!"".equals(fileName))
			)
			{
				setStatus(PlaylistStatus.SAVING);
				// Replaces any earlier store so a cancel can reach this write; onDestroy leaves it
				// alone while the status is SAVING.
				this.store = new PlaylistFile(playlist);
				if (this.store == null)
				{
					return;
				}//if
				try
				{
					this.store.writeFile(this,fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.nortaza.jw_music.Audio77261.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
					sendBroadcast(broadcastIntent);
					// Returning here skips the shared error path below, which every other outcome
					// reaches.
					return;
				}//try
				catch (IOException ex)
				{
					ex.printStackTrace();
				}//catch
			}//if
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
		}//savePlaylist
		/**
		 * commit writes synchronously, so a getStatus call made after this returns sees the new
		 * value.
		 */
		private void setStatus(PlaylistStatus status)
		{
			this.status = status;
			SharedPreferences preferences =
				getSharedPreferences
				(
					"com.nortaza.jw_music.Audio77261.PlaylistManager",
					Audio77261_PlaylistManager.MODE_PRIVATE
				);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putString
					(
						"STATUS",
						status.name()
					);
					editor.commit();
				}//if
			}//if
		}//setStatus
		/**
		 * Sends an ERROR broadcast carrying the current status name; fileName and id are added
		 * only when they are non-null.
		 */
		private void broadcastError(String fileName,String id)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.nortaza.jw_music.Audio77261.PlaylistManager.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS",status.name());
			if (fileName != null)
			{
				broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
			}//if
			if (id != null)
			{
				broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID",id);
			}//if
			sendBroadcast(broadcastIntent);
		}//broadcastError
		/**
		 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored
		 * yet. It reads preferences rather than the field, so it works without a service instance.
		 */
		static PlaylistStatus getStatus(ContextWrapper context)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences preferences =
				context.getSharedPreferences
				(
					"com.nortaza.jw_music.Audio77261.PlaylistManager",
					Audio77261_PlaylistManager.MODE_PRIVATE
				);
			if
			(
				(preferences != null) &&
				(preferences.contains("STATUS"))
			)
			{
				status =
					PlaylistStatus.valueOf
					(
						preferences.getString
						(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()
						)
					);
			}//if
			return status;
		}//getStatus
		/**
		 * This helper and the two below read the persisted status, so a caller outside the service
		 * can see whether a job is busy.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = getStatus(context);
			return
			(
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING)
			);
		}//isLoadingOrExpanding
		static boolean isExpanding(ContextWrapper context)
		{
			return (getStatus(context) == PlaylistStatus.EXPANDING);
		}//isExpanding
		static boolean isSavingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = getStatus(context);
			return
			(
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING)
			);
		}//isSavingOrExpanding
		static void setCurrentPlaylist(Playlist playlist)
		{
			currentPlaylist = playlist;
		}//setCurrentPlaylist
		public Audio77261_PlaylistManager()
		{
			super(TAG);
		}//Audio77261_PlaylistManager
		@Override
		public void onCreate()
		{
			super.onCreate();
		}//onCreate
		/**
		 * Runs on the main thread, so a CANCEL takes effect while the worker is still inside an
		 * earlier intent. The intent is still passed to super, which queues it for onHandleIntent,
		 * where it does nothing.
		 */
		@Override
		public int onStartCommand(Intent intent,int flags,int startID)
		{
			if
			(
				(intent != null) &&
				("com.nortaza.jw_music.Audio77261.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			)
			{
				cancelled = true;
				if (this.store != null)
				{
					// Unlike onDestroy, this marks the store even during a save.
					this.store.state = TaskState.CANCELLED;
				}//if
				if (this.expander != null)
				{
					this.expander.cancel();
				}//if
				// stopSelf without a start id stops the service even while other intents are still
				// queued.
				this.stopSelf();
			}//if
			return super.onStartCommand(intent,flags,startID);
		}//onStartCommand
		@Override
		public void onDestroy()
		{
			// A store is not marked cancelled while the status is SAVING, so a write still under
			// way at shutdown is left to run.
			if
			(
				(this.status != PlaylistStatus.SAVING) &&
				(this.store != null) &&
				(
					(this.store.isPending()) ||
					(this.store.isRunning())
				)
			)
			{
				this.store.state = TaskState.CANCELLED;
			}//if
			if
			(
				(this.expander != null) &&
				(
					(this.expander.isPending()) ||
					(this.expander.isRunning())
				)
			)
			{
				this.expander.cancel();
			}//if
			super.onDestroy();
		}//onDestroy
		/**
		 * Each branch sets a starting status first, so the static helpers report the job as busy.
		 */
		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				if ("com.nortaza.jw_music.Audio77261.PlaylistManager.action.LOAD".equals(action))
				{
					setStatus(PlaylistStatus.LOADING);
					String fileName = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
					// The default is one day; a zero or negative value disables the age check in
					// loadPlaylist.
					long maxAge = intent.getLongExtra("com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
					if
					(
						(fileName == null) ||
						("".equals(fileName))
					)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName,null);
					}//if
					else
					{
						Playlist playlist = loadPlaylist(fileName,maxAge);
						// Checked before the result, so a cancel wins even if a playlist was read;
						// store.isCancelled also catches a cut-short read that loadPlaylist left
						// at LOADING.
						if
						(
							(cancelled) ||
							(
								(store != null) &&
								(store.isCancelled())
							) ||
							(
								(expander != null) &&
								(expander.isCancelled())
							)
						)
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName,null);
						}//if
						else if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.nortaza.jw_music.Audio77261.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
								sendBroadcast(broadcastIntent);
							}//if
						}//else if
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nortaza.jw_music.Audio77261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS",status.name());
							broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
							sendBroadcast(broadcastIntent);
						}//else
					}//else
				}//if
				else if ("com.nortaza.jw_music.Audio77261.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND works on the static current playlist, so a LOAD or an earlier EXPAND
					// must have set it; without one it ends in ERROR_EXPANDING with no id.
					Playlist playlist = getCurrentPlaylist();
					if (playlist != null)
					{
						// Kept before expansion, so the error broadcasts below can name the
						// playlist after the local variable is set to null.
						String id = playlist.getId();
						// A missing extra gives 0, and getStringArray rejects 0 with
						// Resources.NotFoundException, which ends in ERROR_EXPANDING.
						int filesArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID",0);
						int titlesArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID",0);
						int descriptionsArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
						int trackTypesArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
						String fileName = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
						// A missing filename extra is null, which passes the empty-string test, so
						// save can be true; savePlaylist then rejects the null name with
						// ERROR_SAVING.
						boolean save =
						(
							(!"".equals(fileName)) &&
							(intent.getBooleanExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))
						);
						// A CANCEL received before this point returns without building anything.
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlist.getId());
							playlist = null;
							return;
						}//if
						else if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field before the build, so a CANCEL can call
								// cancel on it mid-build.
								this.expander = new PlaylistExpander(playlist.getId(),playlist.getTitle());
								if (this.expander != null)
								{
									try
									{
										// All four arrays are read before the builder runs, so a
										// bad resource id stops the work before any tracks are
										// copied.
										String[] filesArray = resources.getStringArray(filesArrayID);
										String[] titlesArray = resources.getStringArray(titlesArrayID);
										String[] descriptionsArray = resources.getStringArray(descriptionsArrayID);
										String[] trackTypesArray = resources.getStringArray(trackTypesArrayID);
										// Copies the existing tracks, category, description and
										// type into the expander and appends the resource tracks;
										// the result of build replaces the local playlist.
										playlist =
											this.expander.
											setTracks(playlist.getTracks()).
											setCategory(playlist.getCategory()).
											setDescription(playlist.getDescription()).
											setType(playlist.getType()).
											addTracks(filesArray,titlesArray,descriptionsArray,trackTypesArray).
											build();
									}//try
									catch (Resources.NotFoundException ex)
									{
										playlist = null;
									}//catch
								}//if
								else
								{
									playlist = null;
								}//else
							}//if
							else
							{
								playlist = null;
							}//else
						}//else if
						else
						{
							playlist = null;
						}//else
						// Tested before the result, so a cancel during the build reports
						// CANCELLED_EXPANDING even if build returned a playlist.
						if
						(
							(this.expander != null) &&
							(this.expander.isCancelled())
						)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,id);
						}//if
						else if (playlist != null)
						{
							// EXPANDED is set and broadcast before any save, and the save then
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.nortaza.jw_music.Audio77261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID",playlist.getId());
								sendBroadcast(broadcastIntent);
							}//if
							if (save)
							{
								this.savePlaylist(playlist,fileName);
							}//if
						}//else if
						else
						{
							// Reached when a resource lookup failed or the build gave null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,id);
						}//else
					}//if
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
					}//else
				}//else if
				else if ("com.nortaza.jw_music.Audio77261.PlaylistManager.action.SAVE".equals(action))
				{
					// SAVING is set here even when savePlaylist then rejects its input; with no
					// current playlist the save always ends in ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME"));
				}//else if
				else if ("com.nortaza.jw_music.Audio77261.PlaylistManager.action.CANCEL".equals(action))
				{
					//routed through onStartCommand
				}//else if
			}//if
		}//onHandleIntent
	}//Audio77261_PlaylistManager
