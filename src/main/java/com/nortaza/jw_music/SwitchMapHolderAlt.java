package com.nortaza.jw_music;

/**
* Ordinal lookup tables for switch statements on enums
*/
final class SwitchMapHolderAlt
{
	static final int[] playOrder = new int[PlaylistMode.values().length];
	static final int[] playlistError;
	static final int[] playbackState;
	static final int[] repeatMode;

	/**
	 * Each table maps an enum ordinal to a case number starting at 1. Unlisted slots stay 0 and
	 * match no case. NoSuchFieldError is caught so a constant missing at run time leaves its slot
	 * 0 and class initialization still succeeds. Example: if SHUFFLE has ordinal 1, playOrder[1]
	 * is 2.
	 */
	static
	{
		try { playOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { playOrder[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError e) {}

		playlistError = new int[PlaylistStatus.values().length];
		try { playlistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { playlistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { playlistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError e) {}

		playbackState = new int[PlaybackState.values().length];
		try { playbackState[PlaybackState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { playbackState[PlaybackState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { playbackState[PlaybackState.Playing.ordinal()] = 3; } catch (NoSuchFieldError e) {}
		try { playbackState[PlaybackState.Paused.ordinal()] = 4; } catch (NoSuchFieldError e) {}

		repeatMode = new int[RepeatMode.values().length];
		try { repeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError e) {}
	}
}
