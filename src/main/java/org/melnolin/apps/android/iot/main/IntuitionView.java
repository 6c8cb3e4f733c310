/*
 * Main activity that binds to SNService and shows each physical link, with the devices connected
 * over it, in an expandable list. The list is rebuilt by checkPhyStatus every 500 ms, on connect,
 * disconnect and bind callbacks, and once the service connects. Buttons start a serial, Bluetooth,
 * UDP or TCP connection through the service. Picking a device, or a device that finishes loading
 * after connecting, opens SNTerminalView, and monitor_running keeps a second one from being
 * launched. Reports from the Notification framework go to the ActivityFragment log, and the
 * service's status-bar text goes through the MyLabNotification installed on bind.
 */
package org.melnolin.apps.android.iot.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.bt.DeviceListActivity;
import org.melnolin.apps.android.iot.service.NotificationHandler;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.apps.android.iot.service.SNServiceListener;
import org.melnolin.apps.android.iot.service.TCPUtil;
import org.melnolin.apps.android.iot.service.UDPUtil;
import org.melnolin.apps.android.iot.util.CacheValueHelper;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolListener;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class IntuitionView extends Activity implements SNServiceListener, PhysicalProtocolListener, SNProtocolListener {

	private static final Logger logger = LogManager.getLogger("IntuitionView");
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Request code for SNTerminalView; its result clears monitor_running in onActivityResult.
	 */
	static final int REQUEST_START_MONITOR = 12;
	private static final String TAG = "myLab_intro";
	
	/**
	 * Set by startMonitor before the terminal is launched, so repeated clicks or device events
	 * open only one. It is cleared in onResume and when the terminal returns a result.
	 */
	private boolean monitor_running = false;
	private String title = "Melnolin Precision";
	/**
	 * Set for the span of one refresh in checkPhyStatus; a refresh that starts while it is set
	 * returns without rebuilding.
	 */
	private boolean phy_in_progress = false;
	
	/**
	 * Holds the handler that onCreate registers as the default Notification handler, so it stays
	 * referenced while the activity lives.
	 */
	private ActivityNotification notif;

	private Button connectButton;
	private Button bluetoothButton;
	private Button tcpButton;
	private Button udpButton;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; click handlers and
	 * checkPhyStatus test it before use.
	 */
	private SNService snService;
	/**
	 * Set as soon as bindService is called, not when the connection arrives, so doUnbindService
	 * still unbinds if the service never connected.
	 */
	private boolean mIsBound;
	
	private PhyListAdapter phyAdapter;
	private ExpandableListView phyList;
	/**
	 * Single thread that only posts checkPhyStatus to the UI thread; it is shut down in onDestroy.
	 */
	private ScheduledExecutorService executor;
	
	/**
	 * On connect, registers this activity as service and protocol listener, gives the service its
	 * status-bar handler, then fills the list at once instead of waiting for the next poll.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			snService = ((SNService.LocalBinder) service).getService();
			snService.addServiceListener(IntuitionView.this);
			SNProtocol.addProtocolListener(IntuitionView.this);
			// Writes preference defaults from R.xml.preferences; with false as the last argument
			// this happens only the first time.
			PreferenceManager.setDefaultValues(IntuitionView.this, R.xml.preferences, false);
			try {
				Log.d(TAG, "Bind myLab: " + toString() + " : " + snService.toString());
				// A new handler, separate from the notif field, whose idle text and icon come from
				// the start-notifier string and notification drawable.
				MyLabNotification notif = new MyLabNotification();
				notif.setIdleUpdate(getString(R.string.intuition_info_start_notifier),
						R.drawable.icon_idm_notif);
				snService.setNotificationHandler(notif);
				
			} catch (Throwable t) {
				// A failure while installing the handler is written to the activity log; the
				// refresh below still runs.
				sendOutput("Foreground service start exception: "
						+ t.getMessage(), Severity.ERROR);
			}
			checkPhyStatus();
		}
		// Only drops the reference; listeners are removed in doUnbindService.
		public void onServiceDisconnected(ComponentName className) {
			snService = null;
		}
	};
	
	/**
	 * Default handler for Notification.report: drops DEBUG messages and forwards the rest to
	 * sendOutput prefixed with the severity, e.g. "INFO: Adapter already connected.".
	 */
	private class ActivityNotification extends Notification {
		private static final long serialVersionUID = 3885505770290609762L;
		ActivityNotification() {
			setDebug(true);
			setAsDefaultHandler();
		}
		protected boolean handle(String component, Severity severity,
				String message, String extra, String details) {
			if (severity.equals(Severity.DEBUG)) {
				return false;
			}
			sendOutput(severity + ": " + message, severity);
			return false;
		}
	}

	
	/**
	 * On API 26 and above registers a channel with id "idm_id", default importance and vibration,
	 * and returns that id. On older versions no channel is made and null is returned.
	 */
	public static String createNotificationChannel(Context _context) {
		String NOTIFICATION_CHANNEL_ID = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NOTIFICATION_CHANNEL_ID = "idm_id";
			String channelName = "Melnolin Precision";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			chan.setDescription("Melnolin Precision Alert");
			chan.enableVibration(true);
			NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);
		}
		return NOTIFICATION_CHANNEL_ID;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
		// Puts the revision string into the CacheValueHelper singleton.
		CacheValueHelper.getInstance().setRevision(this.getString(R.string.revision));

		// Registered before the UI is built so connect and disconnect callbacks can refresh the
		// list; removed in onDestroy.
		SNPhysicalProtocol.addPhysicalProtocolListener(this);

		// Set GUI
        setContentView(R.layout.activity_intuition_view); 
        notif = new ActivityNotification();
        // Resets the ActivityFragment buffer that sendOutput writes into.
        ActivityFragment.resetBuffer();
        
		// Make a button to:
		connectButton = (Button) findViewById(R.id.reconnect_button);
		// Does nothing until the service is bound. If the serial adapter is already connected it
		// only reports an INFO message; otherwise it calls connect().
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (snService != null) {
					if (!snService.isConnectedSerial()) {
						connect();
					} else {
						Notification.report(this.toString(), Severity.INFO,
								"Adapter already connected.");
					}
				}
			}
		});
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_button);
		// Opens the device picker with the INSECURE request code, so onActivityResult passes the
		// result to connectBluetooth with secure set to false.
		bluetoothButton.setOnClickListener(v -> {
			if (snService != null) {
				startActivityForResult(serverIntent,
						REQUEST_CONNECT_DEVICE_INSECURE);
			}
		});
		udpButton = (Button) findViewById(R.id.udp_button);
		// Hands the UDP setup to UDPUtil with the service and this activity.
		udpButton.setOnClickListener(v -> {
			UDPUtil.showUdpDialog(snService, IntuitionView.this, false);
		});
		tcpButton = (Button) findViewById(R.id.tcp_button);
		tcpButton.setOnClickListener(v -> {
			TCPUtil.showTCPDialog(snService, IntuitionView.this);
		});	

		// The adapter starts with empty lists; checkPhyStatus fills them.
		phyList = (ExpandableListView) findViewById(R.id.phy_list);
		// preparing list data
		List<PhyListEntry> data = new ArrayList<PhyListEntry>();
		HashMap<PhyListEntry, List<PhyListEntry>> children = new HashMap<PhyListEntry, List<PhyListEntry>>();	
		phyAdapter = new PhyListAdapter(this, data, children);
		phyList.setAdapter(phyAdapter);
		// Tapping a link asks for confirmation, and Yes disconnects that adapter by its id.
		// Returning true consumes the click, so the default collapse on tap does not happen.
		phyList.setOnGroupClickListener((parent, v, groupPosition,
				id) -> {
					PhyListEntry obj = (PhyListEntry)phyAdapter.getGroup(groupPosition);
					
					// Disconnect from user choice:
					AlertDialog.Builder builder = new AlertDialog.Builder(IntuitionView.this);
					builder.setMessage("Disconnect from " + obj.id + "?")
					       .setCancelable(false)
					       .setNegativeButton("No", (dialog, which) -> {
					           dialog.cancel();
					       })
					       .setPositiveButton("Yes", (dialog, which) ->
					    		   snService.disconnectAdapter(obj.id));
					AlertDialog alert = builder.create();
					alert.show();
			        
					return true;
				});
		phyList.setOnChildClickListener((parent, v, groupPosition,
				childPosition, id) -> {
					// The child's id is the display name built in checkPhyStatus. It becomes the
					// selected device and the monitor's device filter, and returning false leaves
					// default click handling in place.
					PhyListEntry obj = (PhyListEntry)phyAdapter.getChild(groupPosition, childPosition);
					snService.setSelectedDevice(obj.id);
					startMonitor(obj.id);
					return false;
				});
		
		executor = Executors.newSingleThreadScheduledExecutor();		
		// First run after 500 ms, then every 500 ms at a fixed rate.
		executor.scheduleAtFixedRate(() -> {
				checkPhyStatus();				
			}, 500, 500, TimeUnit.MILLISECONDS);

		setTitle(title);

		Log.d(TAG, "Create myLab: " + this.toString());
		// Bind to main service:
		doBindService();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume() {
		// Refreshes the list as soon as the activity returns to the front.
		checkPhyStatus();

		// Coming back here means the terminal is no longer in front, so a new monitor may be
		// launched.
		monitor_running = false;
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Unbinds, stops listening and stops polling before the file message store is synced and
		// recording is stopped. A store exception is ignored so super.onDestroy still runs.
		doUnbindService();
		SNPhysicalProtocol.removePhysicalProtocolListener(this);
		// Shutdown the PHY status task:
		executor.shutdown();
		try {
			MessageStore fms = FileMessageStore.getInstance();
			fms.syncData();
			fms.stopRecording();
		} catch (Exception e) {
			// IGNORE Exception
		}
		Log.d(TAG, "Destroy myLab: " + this.toString());
		super.onDestroy();
	}

	/**
	 * Status-bar handler that posts one notification under the fixed id 1337, so each update
	 * replaces the last one. After cancelNotification, setup and updates do nothing; count only
	 * numbers updates in the debug log.
	 */
	private class MyLabNotification implements NotificationHandler {

		private static final String TAG = "myLab notification";
		private static final int NOTIFICATION_ID = 1337;
		private String idle = "Idle";
		private Context context;

		/**
		 * Stays 0 until setIdleUpdate supplies an icon.
		 */
		private int icon = 0; // idle icon 
		
		private boolean cancelled = false;
		private int count = 0;
		
		@Override
		public synchronized void setupNotification(Context context, Service service) {
			try {
				if (!cancelled) {
					Log.d(TAG, "Create notification: " + count + " : " + toString());
					
		            Intent notificationIntent = new Intent(context, IntuitionView.class);
		            // CLEAR_TOP with SINGLE_TOP brings back the running instance of this activity
		            // instead of stacking a new one.
		            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		            // The context saved here is the one updateNotification builds its intents
		            // with, so setupNotification is expected to run first.
		            this.context = context;
		            // The manager comes from the enclosing activity, not from the context that was
		            // passed in.
		            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					String channelID = createNotificationChannel(context);
		            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID);
		            notificationBuilder.setContentTitle("Melnolin Precision");
		 	        notificationBuilder.setContentText(idle);
		 	        notificationBuilder.setSmallIcon(icon);
		 	        notificationBuilder.setContentIntent(pendingIntent);
		 	        android.app.Notification notification = notificationBuilder.build();
		 	        // FLAG_NO_CLEAR keeps clear-all from removing the notification.
		 	        notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
		            notificationManager.notify(NOTIFICATION_ID, notification);
				}
			} catch (Throwable error) {
				// Any failure is only logged and never reaches the service.
				Log.e(TAG, "Error while setting up notification", error);
			}
		}	
	
		@Override
		public synchronized void updateNotification(String update) {
			try {
				if (!cancelled) {
					Log.d(TAG, "Update notification: " + count + " : " + toString());
					count++;
		            Intent notificationIntent = new Intent(context, IntuitionView.class);
		            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		            android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(context, createNotificationChannel(context))
		        		.setContentTitle("Melnolin Precision")
		        		.setContentText(update)
		        		.setSmallIcon(icon)
		        		.setContentIntent(pendingIntent);
		            android.app.Notification notification = notificationBuilder.build();
		            notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
		            notificationManager.notify(NOTIFICATION_ID, notification);
				}
			} catch (Exception e) {
				android.util.Log.w("View", e.getMessage());
			}
		}

		@Override
		public void setIdleNotification() {
			// Uses the text set by setIdleUpdate, or "Idle" if none was set.
			updateNotification(idle);
		}

		@Override
		public void setDeviceNotification(String deviceName) {
			String connectedMsg = "Connected to " + deviceName;
			updateNotification(connectedMsg);
		}

		@Override
		public synchronized void cancelNotification() {
			Log.d(TAG, "Cancel notification: " + count + " : " + toString());
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancelAll();
				cancelled = true;
			}
		}

		@Override
		public void setIdleUpdate(String update, int icon) {
			this.idle = update;
			this.icon = icon;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.intuition_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Yes unbinds before finishing, so the doUnbindService in onDestroy finds mIsBound false
		// and does nothing.
		case R.id.intuition_exit:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exit_prompt))
			       .setCancelable(false)
			       .setNegativeButton("No", (dialog, which) -> {
			           dialog.cancel();
			       })
			       .setPositiveButton("Yes", (dialog, which) -> {
			    	   doUnbindService();
			           finish();
			       });
			AlertDialog alert = builder.create();
			alert.show();
			return true;

		case R.id.intuition_settings:			
			Intent settingsActivity = new Intent(this, SettingsView.class);
			startActivity(settingsActivity);
			
			return true;
										
		case R.id.intuition_about:
			Intent aboutActivity = new Intent(this, AboutActivity.class);
			startActivity(aboutActivity);
			return true;
			
		case R.id.intuition_activity:
			Intent activityView = new Intent(this, ActivityView.class);
			startActivity(activityView);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Sends the task to the background instead of finishing, so the activity and its service
	 * binding stay alive.
	 */
	public void onBackPressed() {
		moveTaskToBack (true);
	}
	
	void doBindService() {
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(this, SNService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * The service listener can be removed only while the service is connected; the protocol
	 * listener is removed in either case.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			if (snService != null) {
				snService.removeServiceListener(this);
			}
			unbindService(mConnection);
			SNProtocol.removeProtocolListener(this);
			mIsBound = false;
		}
	}

	@Override
	public void onDeviceStatusChange(Device device, String id, int status) {
		// Opens the monitor only for a device that has finished loading and whose status is 1,
		// using the label the service holds after selection.
		if (device.isFinishedLoading()) {
			// 1 = device connected
			if (status == 1) {
				snService.setSelectedDevice(device);
				startMonitor(snService.getDeviceLabel());
			}
		} 
	}

	@Override
	public void onStartDisconnect(SNPhysicalProtocol protocol) {
		// Ignore
		
	}
	
	/**
	 * Runs on the UI thread and rebuilds the whole list each time: one group per physical handler
	 * with its id and service status, and below it the connected devices sorted by name. A name
	 * comes from the device label, then from the device manager, then "Unknown Device". Devices
	 * with the same name fall into one TreeMap entry, so only the last one is listed.
	 */
	private void checkPhyStatus() {
		runOnUiThread(() -> {
			if (phy_in_progress || snService == null) {
				return;
			}
			phy_in_progress = true;
			SNProtocolManager manager = snService.getProtocolManager();
			DeviceManager devices = snService.getDeviceManager();
			SNPhysicalProtocol[] phys = manager.getPhysicalHandlers();
			
			// Empties the lists the adapter holds before new ones are built.
			phyAdapter.clearData();
			List<PhyListEntry> data = new ArrayList<PhyListEntry>();
			HashMap<PhyListEntry, List<PhyListEntry>> children = new HashMap<PhyListEntry, List<PhyListEntry>>();	
			for (SNPhysicalProtocol physical : phys) {
				PhyListEntry phy = new PhyListEntry(physical.getID(), snService.getStatus(physical.getID()));
				data.add(phy);
				List<PhyListEntry> listChild = new ArrayList<PhyListEntry>();
				Device[] connected = manager.getConnectedDevices(physical);
				TreeMap<String, Device> sorted = new TreeMap<String, Device>();
				for (Device dev : connected) {
					String name = dev.getLabel();
					if (name == null) {
						name = devices.getDeviceName(dev);
					}
					if (name == null) {
						name = "Unknown Device";
					}
					sorted.put(name, dev);
				}
				for (Map.Entry<String, Device> entry : sorted.entrySet()) {
					PhyListEntry child = new PhyListEntry(entry.getKey(), null);
					Device dev = entry.getValue();
					if (dev != null) {
						// A loaded device gets -1, which hides its progress bar. Otherwise the
						// bar's max is at least 25: 10 messages show as 10 of 25, and 40 show as
						// 40 of 40.
						if (dev.isFinishedLoading()) {
							child.loaded = -1; // Done
						} else {
							child.loaded = dev.getLoadedMessageCount();
							child.max = (child.loaded <= 25) ? 25 : child.loaded;
						}
					}
					listChild.add(child);
				}
				children.put(phy, listChild);
			}
			phyAdapter.setData(data, children);
			phyAdapter.notifyDataSetChanged();			
			// Every group is expanded again after each rebuild, so the devices stay visible.
			for (int i=0;i< data.size();i++) {
				phyList.expandGroup(i);
			}
			
			phy_in_progress = false;
		});		
	}
			
	public void onBindDevice(Device device, String id) {
		
	}

	@Override
	public void onReleaseDevice(Device device, String id) {

		
	}

	@Override
	public void onDeviceSelectionChange(Device device, String id) {

		
	}

	@Override
	public void onConnectionInitiate(boolean initiate) {

		
	}

	@Override
	public void onBind(SNProtocol protocol, SNProtocol slaveProtocol, int conn) {
		// A new protocol binding refreshes the list without waiting for the poll.
		checkPhyStatus();	
		
	}

	@Override
	public void onRelease(SNProtocol protocol, SNProtocol slaveProtocol,
			int connections) {

		
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results with RESULT_OK connect over Bluetooth, an enable-Bluetooth result only
        // shows a toast, and a returning terminal clears monitor_running whatever its result.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectBluetooth(data, true);
            }
            break;
        case REQUEST_CONNECT_DEVICE_INSECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectBluetooth(data, false);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled
                Toast.makeText(this, "Bluetooth enabled", Toast.LENGTH_SHORT).show();
            } 
            break;
        case REQUEST_START_MONITOR:
        	monitor_running = false;
        	// 22 = monitor asks to quit
        	if (resultCode == 22) {
        		// quit view
        		finish();
        	}
        	break;
        default:
        	break;
        }
    }

	/**
	 * Link changes refresh the list at once rather than on the next poll.
	 */
	public void onConnect(SNPhysicalProtocol physical) {
		checkPhyStatus();

	}

	public void onDisconnect(SNPhysicalProtocol physical) {
		checkPhyStatus();

	}

	private enum State {
		IDLE, CONNECTING, LOADING, LOADED
	}
	
	/**
	 * Passes the id as the terminal's device_filter extra. The flag is set before launch, so a
	 * second call that arrives while the terminal is open does nothing.
	 */
	private void startMonitor(String id) {
		if (!monitor_running) {
            Intent myIntent = new Intent(this, SNTerminalView.class);
            myIntent.putExtra("org.melnolin.apps.android.iot.main.device_filter", id);
            monitor_running = true;
            startActivityForResult(myIntent, REQUEST_START_MONITOR);
		}
	}
	
    /**
     * Establish serial connection to currently selected device
     */
    private void connect() {
    	// Asks the service to connect its default serial adapter.
    	snService.connectDefault(this, false);
    }

    private void connectBluetooth(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        snService.connectBluetooth(this, address, false);
    }
	
    /**
     * Always writes to the Android log first, then on the UI thread sends TRACE text to the
     * fragment's trace output and all other text to its main output.
     */
    private void sendOutput(final String text, final Severity severity) {
    	Log.i("Notification", String.format("%s : %s",severity, text));

		// Handle in UI thread:
		runOnUiThread(() -> {
			if (severity == Severity.TRACE) {
    			ActivityFragment.updateTrace(text);
			} else {
    			ActivityFragment.update(text);
			}
		});
    }

}
