/*
 * Keeps one lazily created ConfigHandler for the Android app. Its initialize only builds the
 * default configuration, and its network-file backup and save hooks do nothing.
 */
package org.melnolin.apps.android.iot.util;

import java.io.IOException;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class AndroidConfigHandler extends ConfigHandler {
    private static AndroidConfigHandler instance = null;//make it a Singleton class


    @Override
    protected void initialize(String configfilename, boolean selectFromGUI) {
        // Both arguments are ignored; the superclass is always given a fixed name and false by the
        // private constructor.
        createDefaultConfig();
    }

    @Override
    protected void backupNetworkFile() {

    }

    @Override
    protected void saveConfig() {

    }

    public static ConfigHandler getAndroidInstance(){
        if (instance == null){
            try {
                instance = new AndroidConfigHandler("dd");
            } catch (IOException e) {
                Notification.report("AndroidConfigHandler", Severity.ERROR,"Exception "+e.getMessage());
                // If construction throws, the error is reported and null is returned, and because
                // instance stays null the next call tries again.
                return instance;
            }
        }
        return instance;
    }

    private AndroidConfigHandler(String configfilename) throws IOException {
        super(configfilename, false);
    }
}
