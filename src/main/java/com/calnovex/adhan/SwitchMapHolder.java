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
    static final int[] $SwitchMap$com$calnovex$adhan$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$calnovex$adhan$PlaylistStatus;
    static final int[] $SwitchMap$com$calnovex$adhan$PlayerState;
    static final int[] $SwitchMap$com$calnovex$adhan$RepeatMode;

    static {
        // Catching NoSuchFieldError lets initialization finish if a constant no longer exists;
        // that entry simply stays 0.
        try {
            $SwitchMap$com$calnovex$adhan$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$calnovex$adhan$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$calnovex$adhan$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$calnovex$adhan$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$calnovex$adhan$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$calnovex$adhan$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$calnovex$adhan$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calnovex$adhan$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

    SwitchMapHolder() {
    }
}
