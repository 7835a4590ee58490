/*
 * Tables mapping enum ordinals to case numbers from 1 for play order, playlist status, player
 * state and repeat mode. Each array has one slot per constant, so any constant without an entry
 * reads 0. Every store has its own try, so a NoSuchFieldError for one absent constant skips only
 * that entry.
 */
package com.calnovex.adhan;

final class SwitchMapHolder {
    /**
     * Example: SEQUENTIAL maps to 1 and SHUFFLE to 2, at whatever ordinals those constants have.
     */
    static final int[] PLAY_ORDER_CASES = new int[PlayOrder.values().length];
    static final int[] PLAYLIST_STATUS_CASES;
    static final int[] PLAYER_STATE_CASES;
    static final int[] REPEAT_MODE_CASES;

    static {
        try {
            PLAY_ORDER_CASES[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAY_ORDER_CASES[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Only the three error statuses get numbers; any other status reads 0.
        PLAYLIST_STATUS_CASES = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        PLAYER_STATE_CASES = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_CASES[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_CASES[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_CASES[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_CASES[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // Repeat modes map OFF to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
        REPEAT_MODE_CASES = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

    SwitchMapHolder() {
    }
}
