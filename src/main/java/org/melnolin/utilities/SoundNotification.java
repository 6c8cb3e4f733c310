package org.melnolin.utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sound Notification<br>
 * <p/>
 * Holds the setting to enable/disable sound<br>
 *
 */
public class SoundNotification
{
    public static final String SOUND_ENABLED_KEY = "enable_sound_notifications";

    private boolean soundEnabled = false;
    private static SoundNotification instance = null;

    private static final Logger logger = LogManager.getLogger(SoundNotification.class);

    /**
     * Get singleton, create if necessary
     *
     * @return instance of {@code SoundNotification}
     */
    public static SoundNotification getInstance()
    {
        if (instance == null) {
            instance = new SoundNotification();
        }
        return instance;
    }


    /**
     * Replaces the shared instance. Passing null makes the next getInstance create a new one with
     * sound disabled.
     */
    public static void setInstance(SoundNotification instance)
    {
        SoundNotification.instance = instance;
    }

    /**
     * Enable / disable sound notification
     *
     * @param soundEnabled {@code true} if enabled, otherwise disabled
     */
    public void setSoundEnabled(boolean soundEnabled)
    {
        this.soundEnabled = soundEnabled;
    }

    /**
     * Is sound enabled or disabled
     *
     * @return {@code true} if enabled, otherwise disabled
     */
    public boolean isSoundEnabled()
    {
        return this.soundEnabled;
    }

    /**
     * Beep request; playback is not implemented, only logged
     */
    public void playBeep()
    {
        // Only logs: at info level when enabled, at debug level when disabled.
        if (soundEnabled) {
            logger.info("Beep sound playback not implemented");

        }
        else
            logger.debug("Sound disabled");
    }
}
