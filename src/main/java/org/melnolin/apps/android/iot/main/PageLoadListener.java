package org.melnolin.apps.android.iot.main;

/**
 * A Listener that will handle when a page has finished loading.
 */
public interface PageLoadListener {

	/**
	 * Called when a page finished loading.
	 * @param success Whether the page was loaded successfully.
	 * @param message A reason message.
	 */
	public void onPageLoaded(boolean success, String message);
}
