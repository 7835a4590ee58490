package com.calnovex.adhan;

/**
 * Maps each enum constant's ordinal to a fixed case number from 1 to n. A switch over these
 * numbers keeps working if the constants are reordered.
 */
final class SwitchMapHolder {
    /**
     * Each array is sized from values() at class init. Entries never set stay 0, which matches no
     * case.
     */
    static final int[] $SwitchMap$com$sawt$adhan$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$sawt$adhan$PlaylistError;
    static final int[] $SwitchMap$com$sawt$adhan$PlaybackState;
    static final int[] $SwitchMap$com$sawt$adhan$RepeatMode;

    static {
        // Catching NoSuchFieldError lets initialization finish if a constant no longer exists;
        // that entry simply stays 0.
        try {
            $SwitchMap$com$sawt$adhan$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$sawt$adhan$PlaylistError = new int[PlaylistError.values().length];
        try {
            $SwitchMap$com$sawt$adhan$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$sawt$adhan$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$sawt$adhan$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$sawt$adhan$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$sawt$adhan$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sawt$adhan$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

    SwitchMapHolder() {
    }
}
