/*
 * Shows the selected device as generated HTML in a WebView and refreshes it while update messages
 * arrive. messageCallback only marks a refresh as pending. A periodic task started in onStart
 * checks every 50 ms; once more than a second has passed since the last scroll and the fragment is
 * user-visible, it regenerates the HTML from the device with the current params and loads it on
 * the UI thread. onResume reads display preferences, registers a USB-detach receiver and attaches
 * to the service's selected device, and onPause undoes those steps. Links using the param: prefix
 * open a value input dialog instead of navigating.
 */
package org.melnolin.apps.android.iot.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.service.DefaultScheduledExecutor;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Interface menu and widget driver
 */
public class DeviceViewFragment extends Fragment implements Driver {

	/**
	 * Period, in milliseconds, of the refresh polling task scheduled in startUpdateThread.
	 */
	private static final int PERIOD = 50;

	private static final String TAG = "HTMLView";

	/**
	 * Marks a link as a variable edit; the text between this prefix and the first '=' is the
	 * variable key.
	 */
	private static final String PREFIX = "param:";

	private static final String DEFAULT_HTML = "<html><body bgcolor=\"black\"></body></html>";

	/**
	 * Set only through setDevice, which also registers this fragment as one of the device's
	 * drivers.
	 */
	private DefaultDevice device;
	private String label=null;

	private WebView htmlView;

	private SNService snService;

	/**
	 * Set by messageCallback for each non-null message and cleared by process just before it
	 * regenerates HTML; shared between the callback thread and the update task.
	 */
	private boolean pending_refresh = false;

	/**
	 * Time at which the UI thread last attempted to load generated HTML.
	 */
	private long last_updated=0;

	/**
	 * Handle of the periodic refresh task, or null when none is scheduled.
	 */
	private ScheduledFuture<?> updateFuture;

	/**
	 * Tracks whether FLAG_KEEP_SCREEN_ON has been added, so messageCallback posts the flag change
	 * only once until pause or USB detach clears it.
	 */
	private boolean keepScreenOn = false;

	/**
	 * Refreshes are held back until more than 1000 ms after this scroll timestamp, so the page is
	 * not reloaded while the user is moving through it.
	 */
	private long lastScrolled=0;

	/**
	 * Display options passed to the device's HTML generator and variable lookup, stored as the
	 * strings "true" or "false".
	 */
	protected final Properties params = new Properties();

	/**
	 * Fallback used by updateHTML when getActivity returns null.
	 */
	private Activity mActivity=null;

	/**
	 * BroadcastReceiver when insert/remove the device USB plug into/from a USB
	 * port
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Clear setting to let the main window to sleep normally.
				try {
					// getActivity can return null once the fragment is detached; any exception
					// here is ignored so that keepScreenOn is still reset.
					getActivity().getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} catch (Exception e) {
				}
				keepScreenOn = false;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps device, params and the scheduled task across configuration changes instead of
		// recreating the fragment.
		setRetainInstance(true);
		View view = inflater.inflate(R.layout.device_view_tab, null, false);

		htmlView = (WebView) view.findViewById(R.id.device_html_view);
		
		// LinkWebClient intercepts every navigation attempt from the rendered page.
		htmlView.setWebViewClient(new LinkWebClient());
		
		htmlView.setBackgroundColor(Color.BLACK);

		htmlView.getSettings().setBuiltInZoomControls(true);

		htmlView.setOnScrollChangeListener(new View.OnScrollChangeListener() { //needs min API 23
			
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
            	lastScrolled=System.currentTimeMillis();
				
			}
		});
		
		WebSettings webSettings = htmlView.getSettings();
		webSettings.setDomStorageEnabled(true);
		// Each render loads freshly generated markup rather than cached content.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		
		return view;
	}

	/** Executed when Fragment is about to become visible */
	@Override
	public void onStart() {
		super.onStart();
		// startUpdateThread cancels any earlier task first, so repeated onStart calls leave only
		// one periodic task running.
		startUpdateThread();
	}
	
	/** Executed when Fragment gets associated with an Activity */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			mActivity=(Activity) context;
		}
	}

	/** Clear keep screen on flag and detach from the device */
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getActivity().unregisterReceiver(mUsbReceiver);
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stops message callbacks while paused; onResume reattaches through setDevice.
		if (device != null)
			device.clearDriver(this);
		keepScreenOn = false;
	}

	/** Stop update thread */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The refresh task outlives pause and is cancelled only here, but process still renders
		// only while the fragment is user-visible.
		stopUpdateThread();
	}
	
	/** Read view preferences, attach the selected device and schedule an update */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Advanced and development items default to shown; hidden items default to not shown.
		params.setProperty("advanced", prefs.getBoolean("pref_show_advanced", true)?"true":"false" );
		params.setProperty("development", prefs.getBoolean("pref_show_development", true)?"true":"false" );
		params.setProperty("hidden", prefs.getBoolean("pref_show_hidden", false)?"true":"false" );
		
		// Without a service there is no device to attach; setService attaches one later.
		if (snService == null)
			return;

		snService.getSelectedDevice();
		
		setDevice(snService.getSelectedDevice());
		if (mActivity==null) mActivity=getActivity();
		// The first render runs on the shared executor, so HTML generation happens off the UI
		// thread.
		DefaultScheduledExecutor.getExecutor().schedule(
				() -> {
					updateHTML();
				}, 
				0,TimeUnit.MILLISECONDS);
		if (label!=null) setDeviceLabel(label);
	}

	
		  
	/** Only update messages are handled */
	@Override
	public MessageFlags getMessageFilter(int message)
	{
		// Every message id gets the same update filter.
		return MessageFlags.MID_UPDATE;
	}

	private int counter=0;

	/** Called by the Service when the uC sends a data packet. */
	@Override
	public void messageCallback(int messageId, Device message) {
		// While visible, the first update message keeps the screen on; the flag must be changed on
		// the UI thread.
		if (isVisible()) {
			if (!keepScreenOn) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
	                public synchronized void run() {
	                	getActivity().getWindow()
						.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                	keepScreenOn = true;
	                }
				});
			}
		}
		// Null messages are ignored. A non-null message is acknowledged at once, and rendering is
		// deferred to the refresh task.
		if (message != null) {
			counter++;
			pending_refresh=true;
			message.acknowledgeCallback(this);
		}
	}

	/** The layout size has changed (for example portrait <=> landscape). */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public DeviceViewFragment() {
	}

	/**
	 * Stores the label so that onResume can apply it again.
	 */
	void setDeviceLabel(String label) {
		Activity a=getActivity();
		
		this.label=label;
		if (a==null) return;
	}
	
	private String htmlOutput=null;
	
	/**
	 * Get title from document if possible
	 */
	synchronized String getTitle() {
		// Searches for an h1 first, then font size 7, then font size 6, and returns the text up to
		// the closing tag; for example, "<h1>Pump</h1>" gives "Pump". Returns null when no HTML
		// has been rendered yet or no marker is found.
		if (htmlOutput==null) return null;
		
		final String startc1="<h1>";
		final String endc1="</h1>";
	
		final String startc2="<font size=\"7\">";
		
		final String startc3="<font size=\"6\">";
		
		int a=htmlOutput.indexOf(startc1);
		int b;
		String out=null;
		
		if (a>=0)
			{
			b=htmlOutput.indexOf(endc1);
			return htmlOutput.substring(a+startc1.length(), b);
			}
		else a=htmlOutput.indexOf(startc2);
		if (a>=0)
		{
		b=htmlOutput.indexOf("</font>", a);
		return htmlOutput.substring(a+startc2.length(), b);
		}
		else a=htmlOutput.indexOf(startc3);

		if (a>=0)
		{
		b=htmlOutput.indexOf("</font>", a);
		return htmlOutput.substring(a+startc3.length(), b);
		}
		return out;
	}
	
	/** Set device reference and connect message callbacks */
	void setDevice(Device device) {
		// A null device leaves the current one attached.
		if (device==null) return;
		if (this.device==null // does not have a device yet..
				|| !this.device.equals(device)) { // or might have different device
			// Detaches from the previous device before switching, so callbacks from the old device
			// stop.
			if (this.device!=null) this.device.clearDriver(this);
			this.device=(DefaultDevice)device;
		}
		
		// Runs even for the same device, because onPause removed this driver.
		this.device.addDriver(this); // re-attach
		updateHTML();
	}

	/**
	 * Generates HTML on the calling thread, keeps it for getTitle, and posts only the WebView load
	 * to the UI thread; generation errors are reported as warnings.
	 */
	private void updateHTML() {
		if (device!=null) {
			try {
				final String html=device.outputDarkLinkHTML(null,params,false);
				
				htmlOutput=html;
				
				Activity a=getActivity();
				if (a==null) {
					a=mActivity;
				}
				if (a==null) {
					return;
				}
				
				final String html2=html;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						long now=System.currentTimeMillis();
						if (device!=null) {
							try {
								if (html2!=null) {
									
									// Uses a null base URL; clicks on links in this markup go to
									// LinkWebClient.
									htmlView.loadDataWithBaseURL(null,html2,"text/html; charset=UTF-8",null,null);
								}
							} catch (Exception e) {
								htmlView.loadDataWithBaseURL(null,"exception ","text/html; charset=UTF-8",null,null);
							}
							last_updated=now;
						}
					}
				});
			} catch (Exception e) {
				Notification.report(this.toString(), Severity.WARNING, "HTML update Exception: "+e.getMessage());
			}
			}
	}

	private void process() {
		// refresh the view if an update is pending and the fragment is visible
		if (device!=null) {
			if (pending_refresh) {
				// If the tab is not shown, the pending flag stays set, so the refresh happens on
				// the first tick after it becomes visible.
				if (getUserVisibleHint())
				{
				pending_refresh=false;
					updateHTML();
				}
			}
		}
	}

	private void startUpdateThread() {
		stopUpdateThread();
		final DeviceViewFragment self=this;
		// refresh only when the user has not scrolled during the last second
		final Runnable run = () -> {
			// Example: a message arrives 300 ms after a scroll, so ticks are skipped until 1000 ms
			// after the scroll, and the next 50 ms tick renders.
			if (self.pending_refresh && ((System.currentTimeMillis()-lastScrolled)>1000) ) { self.process();
			}
		};
		
		// The first run comes after 20 ms, then one run every PERIOD ms.
		updateFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(run,20, PERIOD, TimeUnit.MILLISECONDS);
	}

	
	private void stopUpdateThread() {
		if (updateFuture!=null) {
			updateFuture.cancel(true);
			updateFuture = null;
		}
	}

	/**
	 * Attaches immediately when a service is supplied; onResume uses the same service later.
	 */
	void setService(SNService snService) {
		this.snService=snService;
		if (snService!=null)
			{
			setDevice(snService.getSelectedDevice());
			setDeviceLabel(snService.getDeviceLabel());
			}
	}

	public class LinkWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
        }
        
		/** Show input dialog */
		private void showInputDialog(String url) {
			try {
				// Example: "param:speed=5" yields the key "speed"; the text after '=' is not used.
				int x=url.indexOf('=');
				if (x<0) return;
				if (!url.startsWith(PREFIX)) return;
				String key=url.substring(PREFIX.length(), x);
				
				if (device==null) return;

				// The key is resolved with the same display params used for rendering.
				Variable v=device.getVariable(key,params);
				
				if (v==null) {
					Log.d(TAG,"Unable to set variable: "+key);
					return;
				}
				
				SetValueUtil.showValueinputDialog(v, getActivity(), device);
				
				
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}

		@Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url!=null && url.startsWith(PREFIX)){
				showInputDialog(url);
			}
		    // Returning true for every URL keeps the WebView on the generated page; only param:
		    // links have any effect.
		    return true;
		}
	}

	/**
	 * Fixed values reported to the device layer through the Driver interface.
	 */
	@Override
	public boolean getAutoRefresh() { return true; }

	@Override
	public int getResponsiveness() { return 100; }

	@Override
	public int getRoundtripInterval() { return 1000; }

	@Override
	public int getTimeoutInterval() { return 5000; }

	@Override
	public void notifyRelaxStatus(int messageid,int status) {}

	@Override
	public void discardCallback(int messageid, Device dev) {}
}
