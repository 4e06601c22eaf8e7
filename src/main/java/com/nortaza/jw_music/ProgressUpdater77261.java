package com.nortaza.jw_music;

final class ProgressUpdater77261 implements Runnable
{
	final Audio77261 activity;

	ProgressUpdater77261(Audio77261 activity)
	{
	   this.activity = activity;
	}

	/**
	 * Reposts itself every 1000 ms only while playing. After a pause or stop the chain ends and
	 * must be posted again. A position of -1 shows "0:00". Without a seek bar it only logs.
	 */
	public final void run()
	{
	   if (activity.audioService != null)
	   {
	       if (activity.seekBar != null)
	       {
	           int position = activity.audioService.getPosition();
	           if (position != -1)
	           {
	               activity.seekBar.setProgress(position);
	               activity.setCurrentTimeText(Audio77261.formatTime(position));
	           }
	           else
	           {
	               activity.seekBar.setProgress(position);
	               activity.setCurrentTimeText("0:00");
	           }

	           // Schedule the next update while playing
	           if (activity.audioService.isPlaying())
	           {
	               activity.seekBar.postDelayed(activity.seekUpdateTask, 1000);
	           }
	       }
	       else
	       {
	           Audio77261.logState();
	       }
	   }
	}
}
