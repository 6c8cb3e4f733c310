/*
 * Shows help for the current device configuration in a WebView, trying an online page first and
 * falling back to a built-in page that says no help is available. setDeviceLabel stores a label
 * and an MD5 hex digest of the device's description bytes, resets the load state and calls
 * loadPage; when a network is connected, loadPage loads the root URL followed by that digest.
 * onPageFinished shows a result that has no reported error and whose title does not start with
 * "40", and otherwise falls back to the default page. The loading, finished, load_error and
 * load_status flags coordinate these steps, and onResume reloads the last URL or the default page
 * when nothing is loading.
 */
package org.melnolin.apps.android.iot.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.util.CacheValueHelper;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class HelpFragment extends Fragment {
	private static final String TAG = "app_help";

	private static final String DEFAULT_PAGE = "<!DOCTYPE html>\n"
			+ "<html>\n" + "\n" + "<body bgcolor=\"#000000\">\n"
			+ "<h2 align=\"center\"><font color=\"FFFFF0\">"
			+ "Sorry, there is no help available for this configuration."
			+ "</font></h1>\n" + "</body>\n" + "\n" + "</html>";

	/**
	 * The MD5 digest of the description bytes is appended as the id parameter.
	 */
	private static final String ROOT_URL = "https://docs.example/apps/app.php?id=";

	private WebView webView;

	private static final String DEFAULT_MODE = "Default";

	/**
	 * The last URL tried, or DEFAULT_MODE when the built-in page is shown.
	 */
	private String current_url = DEFAULT_MODE;

	private String label = null;

	/**
	 * loadPage does nothing while a load is in progress or after one has finished; setDeviceLabel
	 * clears both flags to force a new load.
	 */
	private boolean loading = false, finished = false;

	private boolean load_error = false;

	// 0: start, 1: trying the online help page
	private int load_status = 0;

	/**
	 * Set together with label in setDeviceLabel, so loadPage uses it only once it is set.
	 */
	private String descriptionZero = null;

	private PageLoadListener pageListener = null;
	private final String rev="?rev="+CacheValueHelper.getInstance().getRevision();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setRetainInstance(true);
		
		getResources().getConfiguration().locale.getLanguage();
		
		View view = inflater.inflate(R.layout.welcome_tab, null, false);
		
		webView = (WebView) view.findViewById(R.id.welcome_page_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    	Log.d(TAG,"error received: "+errorCode+": "+failingUrl);
			    	load_error = true;
			    	super.onReceivedError(view, errorCode, description, failingUrl);
			    }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				String title = webView.getTitle();
				
				if (title==null) return;
				
				// A title starting with "40" is treated as an HTTP 4xx error page, for example
				// "404 Not Found".
				if (!load_error && !title.trim().startsWith("40"))
				{
					loading = false;
					finished=true;
					view.setVisibility(View.VISIBLE);
					load_status=0;
					
				}
				else
					if (label != null && haveNetworkConnection()  && load_status<1) {
						// try the online help page
						if (load_status == 0){ // re-try once
							load_status=1;
							if (tryPage(webView,ROOT_URL+ descriptionZero)) return;
						}
							
						// fall back to the default page
						loadDefault(webView);
					}
					else loadDefault(webView);


				Log.i(TAG,"Page finished: title: "+title+": "+url);
				// The listener is told true for each finished page that has a title, including
				// pages that caused a fallback, but not when a retry has just started.
				if (pageListener!=null) pageListener.onPageLoaded(true,title);
			}
		});

		loadPage(webView);
		
		return view;
	}

	public void setLoadListener(PageLoadListener listener){
		pageListener=listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"help_resume: "+webView.getUrl()+": "+current_url+" : "+this.toString()+" fin: "+finished);		
			// With nothing loading, the last online URL is requested again, or the default page is
			// reloaded.
			if (!loading){
				if (!(DEFAULT_MODE.equals(current_url))) {
					tryPage(webView, current_url);
				} else {
					loadDefault(webView);
				}
		}
	}

	/**
	 * Load page 
	 * 
	 * @param view
	 */
	private void loadPage(WebView view) {
		try {
			if (view==null || loading || finished) return;
			
			loading = true;
			// The view stays hidden until onPageFinished or loadDefault shows it.
			view.setVisibility(View.INVISIBLE);

			if (label != null && haveNetworkConnection()) {
				// try the online help page
				load_status=1;
				if (tryPage(view, ROOT_URL + descriptionZero)) {
					return;
				}
			}

			// fall back to the default page
			loadDefault(view);
		} catch (Exception e) {
			loadDefault(view);
		}
	}

	private void loadDefault(WebView view) {
		if (view!=null){
			// Resets every flag to the finished state, so later loadPage calls do nothing until
			// setDeviceLabel clears finished again.
			current_url = DEFAULT_MODE;
			load_error = false;
			view.loadDataWithBaseURL(null, DEFAULT_PAGE, "text/html", "UTF-8", null);
			view.setVisibility(View.VISIBLE);
			finished=true;
			loading = false;
			load_status=0;
		}
	}

	/**
	 * Try page
	 * 
	 * @param url
	 * @return true if loading of the page was started
	 */
	private boolean tryPage(WebView view, String url) {
		try {
			// Returns false for an invalid URL so the caller falls back to the default page.
			if (URLUtil.isValidUrl(url)) {
				current_url = url;
				load_error = false;
				view.loadUrl(url);
				return true;
			}
		} catch (Exception e) {
			Notification.report(this.toString(), Severity.WARNING,"Unable to open "+url+" e: "+e.getMessage());
		}
		return false;
	}

	void setDeviceLabel(String label,byte[]  desc0) {
		getActivity();
		this.label = label;
		// desc0 must not be null; it is hashed here and also turned into a string for the log
		// line.
		descriptionZero=getMd5Hash(desc0);
		String mdx=md5(desc0);
		Notification.report(this.toString(), Severity.INFO, "desc0 "+new String(desc0)+" md5: "+descriptionZero+" alter: "+mdx);

		finished=false;
		loading=false;
		loadPage(webView);
	}

	
	 /**
	  * Appends each byte as hex without padding, so the byte 0x0a becomes "a" and the result can
	  * be shorter than 32 characters; it is used only for the log line in setDeviceLabel.
	  */
	 public static String md5(byte[] bs) {
	        MessageDigest digester = null;
	        try {
	            digester = MessageDigest.getInstance("MD5");
	        } catch (NoSuchAlgorithmException ex) {
	        	Notification.report(TAG, Severity.WARNING, ex.getMessage());
	        	return "";
	        }

	        digester.update(bs);
	        byte[] digest = digester.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < digest.length; i++) {
	            hexString.append(Integer.toHexString(0xFF & digest[i]));
	        }
	        return hexString.toString();
	    }
	 
	public static String getMd5Hash(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input);
            // Signum 1 makes the digest read as a positive number; toString(16) drops leading
            // zeros, so a digest that starts with 0x0a gives 31 digits and is padded back to 32.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }
	 
	private boolean haveNetworkConnection() {
		// Requires an attached activity; returns true when any network of type WIFI or MOBILE
		// reports that it is connected.
		Context c = getActivity();
		ConnectivityManager connMan = null;
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		connMan = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Keep the connected wifi and mobile networks.
		NetworkInfo[] netArray = connMan.getAllNetworkInfo();

		for (NetworkInfo netInfo : netArray) {

			if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
				if (netInfo.isConnected())
					haveConnectedWifi = true;
			if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
				if (netInfo.isConnected())
					haveConnectedMobile = true;
		}

		// There is no guarantee that any of those states match
		// the real internet connectivity.
		return haveConnectedWifi || haveConnectedMobile;
	}

}
