/*
 * Seek-bar handler for Audio77277 screens. Only onProgressChanged acts: it sends user drags to the
 * audio service and moves the time label. The touch callbacks stay empty because every position
 * arrives through onProgressChanged.
 */
package com.nortaza.jw_music;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener 
{
	final Audio77277 activity;
	
	SeekListener(Audio77277 activity)
	{
		this.activity = activity;
	}
	
	//
	// OnSeekBarChangeListener implementation
	//
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		// No implementation required
	}

	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		// No implementation required
	}
	
	/**
	 * setProgress calls from the progress updater arrive with fromUser false and are ignored, so
	 * they never cause a seek. Seeking happens only while this playlist is playing; otherwise only
	 * the label moves.
	 */
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Do nothing if not from user (i.e. from seekBar.setProgress)
		if (!fromUser || activity.audioService == null)
			return;
	
		if (activity.isPlayingPlaylist())
			activity.audioService.seekTo(progress);
		// Uses TimeFormat, the same formatter as SeekUpdater, so a dragged time and a played time
		// look alike.
		activity.setCurrentTime(TimeFormat.formatTime(progress));
	}
}
