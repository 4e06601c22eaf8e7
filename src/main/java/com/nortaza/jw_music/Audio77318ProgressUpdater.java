/*
 * Runnable that moves Audio77318's seek bar and time label to the player's current position.
 */
package com.nortaza.jw_music;

final class Audio77318ProgressUpdater implements Runnable
{
	final Audio77318 activity;

	Audio77318ProgressUpdater(Audio77318 activity)
	{
	   this.activity = activity;
	}

	/**
	 * Reposts itself every 1000 ms only while playing. After a pause or stop the chain ends and
	 * must be posted again. A position of -1 shows "0:00". Without a seek bar it only logs.
	 */
	public final void run()
	{
	   // With no service, nothing happens and the repost chain ends.
	   if (activity.audioService != null)
	   {
	       if (activity.seekBar != null)
	       {
	           int position = activity.audioService.getCurrentPosition();
	           if (position != -1)
	           {
	               activity.seekBar.setProgress(position);
	               activity.setCurrentTime(TimeFormat.formatTime(position));
	           }
	           else
	           {
	               // The raw -1 still goes to setProgress. ProgressBar clamps progress to its
	               // range, so the bar shows its start.
	               activity.seekBar.setProgress(position);
	               activity.setCurrentTime("0:00");
	           }

	           // Schedule the next update while playing
	           if (activity.audioService.isPlaying())
	           {
	               // It posts activity.progressUpdater rather than this, so that field must hold
	               // this runnable for the chain to continue.
	               activity.seekBar.postDelayed(activity.progressUpdater, 1000);
	           }
	       }
	       else
	       {
	           Audio77318.restoresSavedPosition();
	       }
	   }
	}
}
