/*
 * Mutes and unmutes the music stream through the system AudioManager, looked up afresh from the
 * given context on each call; unmute reverses mute.
 */
package com.talvonex.Common;

import android.content.Context;
import android.media.AudioManager;

public class AudioMuter {
    public static void mute(Context cxt) {
        AudioManager amanager=(AudioManager)cxt.getSystemService(Context.AUDIO_SERVICE);
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public static void unmute(Context cxt) {
        AudioManager amanager=(AudioManager)cxt.getSystemService(Context.AUDIO_SERVICE);
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
}
