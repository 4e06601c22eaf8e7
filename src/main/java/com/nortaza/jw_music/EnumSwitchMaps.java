package com.nortaza.jw_music;

/* Ordinal lookup tables for switches over these enums. */
final class EnumSwitchMaps {
    /**
     * One table per enum: index by a constant's ordinal to get its case number, from 1 up. A slot
     * left at 0 matches no case.
     */
    static final int[] $SwitchMap$com$yogurt$jw_music$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$yogurt$jw_music$PlaylistResult;
    static final int[] $SwitchMap$com$yogurt$jw_music$PlaybackState;
    static final int[] $SwitchMap$com$yogurt$jw_music$RepeatMode;

    static {
        // Each entry has its own NoSuchFieldError guard, so one missing constant leaves only its
        // own slot at 0.
        try {
            $SwitchMap$com$yogurt$jw_music$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // For example, SHUFFLE's slot holds 2 whatever its ordinal is.
            $SwitchMap$com$yogurt$jw_music$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Each table is sized from values() when it is built, so ordinals always fit.
        $SwitchMap$com$yogurt$jw_music$PlaylistResult = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$yogurt$jw_music$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Four states map to cases 1 to 4, in the order Preparing, Stopped, Playing, Paused.
        $SwitchMap$com$yogurt$jw_music$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$yogurt$jw_music$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$yogurt$jw_music$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$yogurt$jw_music$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$yogurt$jw_music$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
