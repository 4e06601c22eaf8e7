package com.nortaza.jw_music;

/**
* Ordinal lookup tables for switch statements on enums
*/
final class SwitchMapHolderAlt
{
	static final int[] playOrder = new int[PlayOrder.values().length];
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
		try { playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { playOrder[PlayOrder.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError e) {}

		playlistError = new int[PlaylistError.values().length];
		try { playlistError[PlaylistError.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { playlistError[PlaylistError.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { playlistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError e) {}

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
