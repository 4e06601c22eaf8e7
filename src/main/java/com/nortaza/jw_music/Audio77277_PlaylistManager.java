/*
 * Performs three background jobs on one playlist. LOAD reads a file and judges its age, EXPAND
 * appends tracks taken from string-array resources to the playlist in memory, and SAVE writes that
 * playlist out. onHandleIntent processes one intent at a time on the IntentService worker thread,
 * while onStartCommand catches CANCEL on the main thread and sets volatile fields that the worker
 * checks between steps. Every step stores a PlaylistStatus in private SharedPreferences through
 * setStatus, where the static helpers can read it, and each outcome is broadcast. The resulting
 * playlist is kept in a static field that every instance shares.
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

public class Audio77277_PlaylistManager extends IntentService
	{
		private static final String TAG = "Audio77277_PlaylistManager";
		/**
		 * Holds the most recent status, which setStatus also persists; broadcastError and the
		 * NOT_LOADED broadcast read this field, so they must follow a setStatus call.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Holds the file job in progress, so cancellation on the main thread can set its state to
		 * CANCELLED.
		 */
		private volatile PlaylistFile store;
		/**
		 * Holds the last expander and is not cleared when its job ends, so its cancelled state
		 * also turns a later LOAD into CANCELLED_LOADING.
		 */
		private volatile PlaylistExpander expander;
		/**
		 * Set only by CANCEL and never reset, so from then on a LOAD, or an EXPAND that finds a
		 * current playlist, handled by this instance reports cancellation.
		 */
		private volatile boolean cancelled;
		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}
		/**
		 * Static, so it outlives the service instance that set it and is seen by later EXPAND and
		 * SAVE jobs.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Returns null unless the file was read and is fresh. If the read was cancelled, the status
		 * is left at LOADING.
		 */
		private Playlist loadPlaylist(String fileName,long timeStampOfFileTooOldThreshold)
		{
			Playlist playlist = null;
			// Assigned to the field before reading, so a CANCEL that arrives mid-read can reach
			// this read.
			this.store = new PlaylistFile();
			if (this.store != null)
			{
				try
				{
					// Captured before readFile, so the age counts from the start of the load.
					long presentTime = System.currentTimeMillis();
					this.store.readFile(this,fileName);
					if
					(
						!this.store.isCancelled() &&
						!this.store.isFailed()
					)
					{
						// Example: with a threshold of 3,600,000 and a file stamped 1,000,000 ms
						// before presentTime, the age 1,000,000 is within range, so the playlist
						// is created and the status is FRESH.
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
					// This catch is ordered before IOException because FileNotFoundException is a
					// subclass of it.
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
		 * A null playlist, a null or empty fileName, or a failed write all reach the ERROR_SAVING
		 * path at the end; only a successful write broadcasts PLAYLIST_SAVED.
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
				// Replaces the field so cancellation can reach this write; onDestroy skips it
				// while the status is SAVING.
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
					broadcastIntent.setAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
					sendBroadcast(broadcastIntent);
					// Leaves before the shared failure handling below.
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
		 * commit blocks until the value is written, so getStatus sees it as soon as this returns.
		 */
		private void setStatus(PlaylistStatus status)
		{
			this.status = status;
			SharedPreferences preferences =
				getSharedPreferences
				(
					"com.nortaza.jw_music.Audio77277.PlaylistManager",
					Audio77277_PlaylistManager.MODE_PRIVATE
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
		 * The broadcast carries the current status name, plus fileName and id when they are not
		 * null.
		 */
		private void broadcastError(String fileName,String id)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.ERROR");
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
		 * Gives UNKNOWN until setStatus has stored a value. It reads preferences, not the field,
		 * so no service instance is needed.
		 */
		static PlaylistStatus getStatus(ContextWrapper context)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences preferences =
				context.getSharedPreferences
				(
					"com.nortaza.jw_music.Audio77277.PlaylistManager",
					Audio77277_PlaylistManager.MODE_PRIVATE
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
		 * The helpers from here on use the persisted status, so they work from outside the
		 * service.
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
		public Audio77277_PlaylistManager()
		{
			super(TAG);
		}//Audio77277_PlaylistManager
		@Override
		public void onCreate()
		{
			super.onCreate();
		}//onCreate
		/**
		 * Runs on the main thread, so CANCEL acts while an earlier intent is still being worked
		 * on; super still queues the intent, and onHandleIntent ignores it.
		 */
		@Override
		public int onStartCommand(Intent intent,int flags,int startID)
		{
			if
			(
				(intent != null) &&
				("com.nortaza.jw_music.Audio77277.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			)
			{
				cancelled = true;
				if (this.store != null)
				{
					// This marks the store even during a save, which onDestroy avoids.
					this.store.state = TaskState.CANCELLED;
				}//if
				if (this.expander != null)
				{
					this.expander.cancel();
				}//if
				// Without a start id, stopSelf stops the service even if more intents are waiting.
				this.stopSelf();
			}//if
			return super.onStartCommand(intent,flags,startID);
		}//onStartCommand
		@Override
		public void onDestroy()
		{
			// The SAVING check lets a write still in progress at shutdown finish unmarked.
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
		 * Every branch begins by setting a busy status, which the static helpers report.
		 */
		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				if ("com.nortaza.jw_music.Audio77277.PlaylistManager.action.LOAD".equals(action))
				{
					setStatus(PlaylistStatus.LOADING);
					String fileName = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
					// When the extra is absent, one day is used; a value of zero or less switches
					// off the age check.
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
						// The cancel check comes first, so a cancel wins over a successful read;
						// store.isCancelled covers a read cut short, which loadPlaylist left at
						// LOADING.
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
								broadcastIntent.setAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Updated before broadcasting, so receivers find the new playlist
								// through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
								sendBroadcast(broadcastIntent);
							}//if
						}//else if
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS",status.name());
							broadcastIntent.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME",fileName);
							sendBroadcast(broadcastIntent);
						}//else
					}//else
				}//if
				else if ("com.nortaza.jw_music.Audio77277.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					// Needs a playlist already set by LOAD or an earlier EXPAND; without one it
					// ends in ERROR_EXPANDING and broadcasts no id.
					Playlist playlist = getCurrentPlaylist();
					if (playlist != null)
					{
						// Captured now, because the local playlist may be set to null before the
						// error broadcasts run.
						String id = playlist.getId();
						// An absent extra gives 0, which getStringArray rejects: ERROR_EXPANDING.
						int filesArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID",0);
						int titlesArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID",0);
						int descriptionsArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
						int trackTypesArrayID = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
						String fileName = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
						// A null fileName passes the empty-string check, so save can be true and
						// savePlaylist then fails with ERROR_SAVING.
						boolean save =
						(
							(!"".equals(fileName)) &&
							(intent.getBooleanExtra("com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))
						);
						// A CANCEL that arrived already skips building altogether.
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
								// Published before the build, so a CANCEL can cancel it while it
								// runs.
								this.expander = new PlaylistExpander(playlist.getId(),playlist.getTitle());
								if (this.expander != null)
								{
									try
									{
										// All four lookups come first, so a missing resource
										// aborts the work before the builder is touched.
										String[] filesArray = resources.getStringArray(filesArrayID);
										String[] titlesArray = resources.getStringArray(titlesArrayID);
										String[] descriptionsArray = resources.getStringArray(descriptionsArrayID);
										String[] trackTypesArray = resources.getStringArray(trackTypesArrayID);
										// Starts from the current tracks, category, description
										// and type, adds the resource tracks, and uses the result
										// of build as the new playlist.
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
						// Checked first, so a cancel during the build gives CANCELLED_EXPANDING
						// even if a playlist came back.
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
							// The expansion is reported before saving, and the save then
							// overwrites the status with its own outcome.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
							// Reached when a lookup threw or the build gave null.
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
				else if ("com.nortaza.jw_music.Audio77277.PlaylistManager.action.SAVE".equals(action))
				{
					// SAVING is recorded even if savePlaylist then rejects its input; with no
					// current playlist this ends in ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME"));
				}//else if
				else if ("com.nortaza.jw_music.Audio77277.PlaylistManager.action.CANCEL".equals(action))
				{
					//routed through onStartCommand
				}//else if
			}//if
		}//onHandleIntent
	}//Audio77277_PlaylistManager
