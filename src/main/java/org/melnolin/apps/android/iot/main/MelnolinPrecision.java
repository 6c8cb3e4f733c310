/*
 * Application class whose static block makes Log4j use the simple logger context factory when the
 * class loads.
 */
package org.melnolin.apps.android.iot.main;

import android.app.Application;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.simple.SimpleLoggerContextFactory;

public class MelnolinPrecision extends Application {

	static {
		LogManager.setFactory( new SimpleLoggerContextFactory() );
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}
}
