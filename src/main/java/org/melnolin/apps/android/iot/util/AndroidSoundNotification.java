/*
 * Plays a short tone for a SoundNotification beep on Android when sound is enabled, and otherwise
 * only logs that sound is disabled.
 */
package org.melnolin.apps.android.iot.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import org.melnolin.utilities.SoundNotification;

public class AndroidSoundNotification extends SoundNotification{

    @Override
    public void playBeep() {
        if(isSoundEnabled()){
            beep();
        } else {
            Log.d("Sound", "Sound disabled");
        }
    }

    private ToneGenerator toneGen1;

    private synchronized void beep(){
        // The generator is built on the first beep and then reused; synchronized stops two callers
        // from each creating one.
        if (toneGen1 == null) {
            toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
    }
}
