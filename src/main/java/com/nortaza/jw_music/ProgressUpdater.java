package com.nortaza.jw_music;

final class ProgressUpdater implements Runnable 
{
	final Audio77257 activity;
	
	ProgressUpdater(Audio77257 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Reposts itself every 1000 ms only while playing. After a pause or stop the chain ends and
	 * must be posted again. A position of -1 shows "0:00".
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
					activity.setCurrentTimeText(Audio77257.formatTime(position));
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
				Audio77257.logState();
			}
		}
	}
}
