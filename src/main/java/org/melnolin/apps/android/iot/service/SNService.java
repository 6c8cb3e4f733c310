/*
 * Runs the sensor-network stack as an Android service that clients bind to in-process and call
 * through LocalBinder. onCreate builds one protocol manager and one device manager, loads global
 * settings from the default shared preferences and keeps them current with a change listener. It
 * connects physical links (USB host adapter, USB-to-serial adapter, Bluetooth, UDP or TCP) and
 * registers each handler with the protocol manager; USB attach broadcasts and permission results
 * reconnect through connectDefault. Protocol and device callbacks track one selected device,
 * attach the file message store while recording is enabled, and pass changes to registered
 * SNServiceListener objects and an optional notification handler. Connect, disconnect and the USB
 * receiver share the fields lastUart, initiatedConnection and usbHostHandler, and onDestroy
 * disconnects every handler before it unregisters the receiver and the preference listener.
 */
package org.melnolin.apps.android.iot.service;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.melnolin.apps.android.iot.bt.BluetoothSerialHandler;
import org.melnolin.apps.android.iot.usb.USBDriverAndroid;
import org.melnolin.apps.android.iot.usb.USBPhysicalHandler;
import org.melnolin.apps.android.iot.usb.USBUtility;
import org.melnolin.apps.android.iot.util.AndroidConfigHandler;
import org.melnolin.apps.android.iot.util.AndroidSoundNotification;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolFactory;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.ec.ECProtocolFactory;
import org.melnolin.sn.protocol.message.DescriptionLoader;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPForwardFactory;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.SoundNotification;
import org.melnolin.utilities.UnitUtil;
import org.melnolin.utilities.config.ConfigHandler;

import zennotor.apps.usb2seriallib.SlickUSB2Serial;

/**
 * The service registers itself as listener with the protocol manager and the device manager, and
 * as output sink on handlers and protocol instances, so all those callbacks arrive on this object.
 */
public class SNService extends Service implements ServiceCallable, PhysicalProtocolListener,
        SNProtocolManagerListener, OutputCallable, DeviceListener
{
    private static final String TAG = "myLab_service";
    
	/**
	 * Hands bound clients this very instance, which works only for clients in the same process.
	 */
	private final IBinder mBinder = new LocalBinder();
	
    public class LocalBinder extends Binder 
    {
    	public SNService getService() 
    	{
            return SNService.this;
        }
    }

	/**
	 * addServiceListener keeps null and duplicates out; notifications walk the list in
	 * registration order.
	 */
	private final ArrayList<SNServiceListener> listeners = new ArrayList<>();
	/**
	 * The one selected device. The first onBindDevice sets it while none is selected,
	 * setSelectedDevice can change it, and onReleaseDevice clears it only for that same device.
	 */
	private Device device = null;
	
	/**
	 * Set true by every connect attempt (Bluetooth, USB host and serial) and never reset in this
	 * class. It gates reconnection after a permission grant and the serial library cleanup.
	 */
	private boolean initiatedConnection = false;
	/**
	 * Set on USB detach and cleared again by each connect attempt.
	 */
	private boolean disconnectMode = false;
    /**
     * Remembered by connectAdapter together with the two fields below and lastContext; onDestroy
     * drops the settings and context.
     */
    private SerialDriverSettings lastSettings = null;
    private boolean lastProlific = true;
    /**
     * True when the current wired link goes through the USB-to-serial library, so that library
     * must be cleaned up on disconnect. onCreate seeds it from the adapter_type preference.
     */
    private boolean lastUart = false;
    private Context lastContext = null;
    /**
     * Read from pref_auto_connect; gates connecting on USB attach and when a client binds.
     */
    private boolean autoConnect = true;

    private BluetoothAdapter mBluetoothAdapter;

    private Timer timer;
    private SNProtocolManager protocolManager;
    private DeviceManager deviceManager;
    private NotificationHandler notifier = null; 
    /**
     * Once true, later setNotificationHandler calls are ignored, so the first handler stays.
     */
    private boolean notification_initialized = false;
    /**
     * Mirrors pref_records_start; read when a device is bound or released and when the service is
     * destroyed.
     */
    private boolean record_enable = false;
	
	private SharedPreferences.OnSharedPreferenceChangeListener shareListener;
    
    /**
     * Custom broadcast action used both for the permission PendingIntent and in the receiver's
     * filter; the two must match for the result to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private BluetoothSerialHandler bluetoothHandler;    
    /**
     * Holds the wired link, either a USBPhysicalHandler or a Usb2SerialHandler. Both connect paths
     * call disconnectSerialAdapter first, so only one is kept here at a time.
     */
    private SNPhysicalProtocol usbHostHandler;

    private static final int REQUEST_ENABLE_BT = 3;
    
	/**
	 * Called when the service is first created
	 */
	@Override
	public void onCreate( )
	{
		// Installs the Android config as the default preset before any protocol objects are
		// created below.
		SNProtocol.setDefaultPresetConfig( AndroidConfigHandler.getAndroidInstance( ));
		protocolManager = new SNProtocolManager( );
		// The device manager is built on the same protocol manager, and the service then listens
		// to that manager for protocol instances and device bind and release.
		deviceManager = new DeviceManager( protocolManager );
		protocolManager.addProtocolListener( this );
		
		// Below API level 26 the USB driver runs in compatibility mode.
		if( Build.VERSION.SDK_INT < 26 )
			USBDriverAndroid.setCompatibilityMode( true );
		NumUtil.setPreciseDecimals( false );
		
		// Both path spellings map to the same custom identifier that connectBluetooth later sets
		// on its handler.
		SNPhysicalProtocol.addCustomProtocolIdentifier( "/ecl", 15527148 );
		SNPhysicalProtocol.addCustomProtocolIdentifier( "-ecl", 15527148 );
		ECProtocolFactory factory = new ECProtocolFactory( );
		SNProtocolFactory.getInstance( ).registerCustomProtocolFactory( factory );
		
		// Forwarding shares both managers and uses UDP-based forward handlers.
		ForwardService.setParameters( protocolManager, deviceManager, new UDPForwardFactory( ), false );
		
		// Ensures a trailing slash so the store prefix can be joined with file names, e.g.
		// "/storage/emulated/0" becomes "/storage/emulated/0/".
		String filePath = Environment.getExternalStorageDirectory( ).toString( );
		filePath += filePath.endsWith( "/" ) ? "" : "/";
		FileMessageStore.setFilePrefix( filePath );
		FileMessageStore.setDeviceManager( deviceManager );
		SNMessageProtocol.registerDeviceManager( deviceManager );
	
	    try                                                          
	    {                                                            
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
	        prefs.getBoolean( "pref_show_hidden", false );     
	        autoConnect = prefs.getBoolean( "pref_auto_connect", autoConnect ); 
	        // Any adapter type other than "usb" (case-insensitive), such as "prolific", counts as
	        // a serial adapter.
	        lastUart = !prefs.getString( "adapter_type", "usb" ).equalsIgnoreCase( "usb" );
	        
	        boolean parameter_setting = prefs.getBoolean( "eom_setting", true );                                        
	        DescriptionLoader.setEOMMarkerMode( parameter_setting );
	        boolean units_setting = prefs.getBoolean( "pref_show_fahrenheit", false );                                        
	        UnitUtil.setFahrenheitDisplay( units_setting );
	        
          	// The Android sound implementation must be installed before getInstance is used on the
          	// next lines.
          	SoundNotification.setInstance( new AndroidSoundNotification( ));
	        boolean audo_notification = prefs.getBoolean( "pref_enable_sound_notifications", true );
	        SoundNotification.getInstance( ).setSoundEnabled( audo_notification );
	        boolean heartbeat = prefs.getBoolean( "heartbeat_setting", true );
	        HeartbeatUtil.setHeartbeat( heartbeat );
	        
	        // With recording on at startup, the shared file store starts now and auto recording is
	        // enabled, so devices bound later can be given the store.
	        record_enable = prefs.getBoolean( "pref_records_start", false );
	        if( record_enable )
			{
	        	MessageStore store = FileMessageStore.getInstance( );
		        store.startRecording( );
	        	MessageStore.setAutoRecording( true, store );
			}                                                                                        
	        
	        // Kept in a field because SharedPreferences holds registered listeners only weakly; a
	        // listener held only by a local could be collected and stop firing. Each branch
	        // re-reads its key from the captured default preferences and pushes it into the
	        // matching global setting.
	        shareListener =
				    (pref, key) ->
				    {                                                                                       
					    if( key.equals( "pref_show_hidden" ))                                                    
					    {                                                                                   
					        boolean hide = pref.getBoolean( "pref_show_hidden", false );                     
					        Log.d( TAG, "changed hidden: " + hide );                                        
					    }                                                                                   
					    else if( key.equals( "eom_setting" ))                                     
					    {
					    	boolean parameter_setting_update =
							    prefs.getBoolean( "eom_setting", true );
						  DescriptionLoader.setEOMMarkerMode( parameter_setting_update );                                            
					    }                                                                                   
					                                                 
					    else if( key.equals( "pref_show_fahrenheit" ))                                   
					    {                                                                                   
							boolean units_setting_update = prefs.getBoolean( "pref_show_fahrenheit", false );
							UnitUtil.setFahrenheitDisplay( units_setting_update );                               
					    }                                                                                   
					    else if( key.equals( "pref_enable_sound_notifications" ))                        
					    {                                                                                   
						    boolean audo_notification_update =
								    prefs.getBoolean( "pref_enable_sound_notifications", false );
						    SoundNotification.getInstance( ).setSoundEnabled( audo_notification_update );
					    }                                                                                   
					    else if( key.equals( "pref_server_port" ) ) {                                       
							                                                                                                                
					    }                                                                                   
					    else if( key.equals( "pref_records_start" ) ) {                                    
							// Turning recording on starts the store, enables auto recording and
							// gives the selected device the store if it has none. Turning it off
							// only clears the selected device's store.
							record_enable = prefs.getBoolean( "pref_records_start", false );
						    if( record_enable ) {
						    	try {                                                             
								    MessageStore store = FileMessageStore.getInstance( );
								    if( store != null )                                                  
								    {                                                                    
									    store.startRecording( );
									    MessageStore.setAutoRecording( true, store );
									    if (device != null && device.getMessageStore() == null) {
										    device.setMessageStore( FileMessageStore.getInstance( ), true );
									    }
								    }
							    } catch (Exception ex) {
								    // Failures here are only logged, so the listener keeps
								    // handling later preference changes.
								    Log.e( TAG, ex.getMessage( ) );
							    }
						    }
						    else 
						    {                                                                       
						        if( device != null && device.getMessageStore( ) != null ) {     
						        	device.clearMessageStore( false );     
								}                                         
						    }                                                                  
						}                                                                                   
					    else if( key.equals( "heartbeat_setting" ))                                        
					    {                                                                                   
					        boolean heartbeat_update = prefs.getBoolean( "heartbeat_setting", true );               
					        HeartbeatUtil.setHeartbeat( heartbeat_update );                  			        
					    }                                                                                   
					};

	        // Removed again in onDestroy.
	        prefs.registerOnSharedPreferenceChangeListener( shareListener );
        }                                                            
 		catch( Exception e )
 		{                                                            
 			// An exception anywhere above skips the remaining settings and also the registration
 			// of the change listener.
 			Notification.report( toString( ), Severity.WARNING, 
 					"Exception while parsing device manager settings: " + e.getMessage( ));
 		}                                                            
		
		deviceManager.addDeviceListener( this );
        // Daemon timer, cancelled in onDestroy.
        timer = new Timer( true );
		
        // One receiver covers adapter detach, adapter attach and the permission result from
        // promptPermissionForUSBDevice.
        IntentFilter filter = new IntentFilter( );
        filter.addAction( UsbManager.ACTION_USB_DEVICE_DETACHED );
        filter.addAction( UsbManager.ACTION_USB_DEVICE_ATTACHED );
        filter.addAction( ACTION_USB_PERMISSION );
        this.registerReceiver( mUsbReceiver, filter );

		// With no adapter the field stays null, and connectBluetooth's call on it then throws
		// inside its try, where the error is reported.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter( );
		if( mBluetoothAdapter == null )
		{
			Toast.makeText( this, "Bluetooth is not available", Toast.LENGTH_LONG ).show( );
		}		
		
		Log.d( TAG, "Create service: " + getClass( ) + " dir: " 
				+ Environment.getExternalStorageDirectory( ) + " rec: " + record_enable );
	}

	/**
	 * Called when a client binds
	 */
	@Override
	public IBinder onBind( Intent arg0 ) 
	{
		Notification.report( toString( ), Severity.DEBUG, "Binding SN Service" );
		// Each bind checks for already attached USB devices and may auto-connect before the binder
		// is returned.
		checkForDevices( );
		
		return mBinder;
	}

	/**
	 * Called when a client starts the service.
	 */
	@Override 
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{	
		Notification.report( toString( ), Severity.INFO, "Starting SN Service " + 
				(intent == null ? "null intent" : ""));
		
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent, which the message above reports.
		return Service.START_STICKY;
	}
	
	/**
	 * Called when the service is being closed.
	 */
	@Override 
	public void onDestroy( )
	{
		Log.d( TAG, "Destroy service: " + toString( ));
		lastContext = null;
		lastSettings = null;

		if( timer != null )
			timer.cancel( );
		
		// Runs while the USB receiver is still registered; each handler goes through
		// disconnectAdapter, so the handler fields are cleared too.
		disconnectAll( );
		unregisterReceiver( mUsbReceiver );
		if( shareListener != null )
			PreferenceManager.getDefaultSharedPreferences( this )
					.unregisterOnSharedPreferenceChangeListener( shareListener );
	    if( lastUart && usbHostHandler != null )
	    	SlickUSB2Serial.cleanup( this );
	    
	    if( notifier != null )
	    	notifier.cancelNotification( );
	     
	    // Flushes recorded data before the service ends.
	    if( record_enable )
	    	FileMessageStore.getInstance( ).syncData( );
	    
		super.onDestroy( );
	}
	
    /**
     * A detach disconnects the current wired link whichever device left. An attach reconnects only
     * when autoConnect is set. A granted permission retries only for a USB host link that this
     * service started.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver( ) 
    {
        @Override
        public void onReceive( Context context, Intent intent ) 
        {
            String action = intent.getAction( );
            if( UsbManager.ACTION_USB_DEVICE_DETACHED.equals( action )) 
            {
                // Inside this anonymous class, toString() is the receiver's, not the service's.
                Notification.report( toString( ), Severity.INFO, "USB adapter disconnected" );
                disconnectSerialAdapter( );
                disconnectMode = true;
            }
            else if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( action )) 
            {
                Notification.report( toString( ), Severity.INFO, "USB adapter connected" );
                if( autoConnect )
                	connectDefault( context, true );
            } 
            else if( ACTION_USB_PERMISSION.equals( action )) 
            {
                if( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false )) 
                {
                    Notification.report( toString( ), Severity.INFO, "USB adapter permission granted" );
                	// The retry passes automatic=false, so connectDefault skips the auto-connect
                	// device check for the device the user just approved.
                	if( initiatedConnection && !lastUart )
                		connectDefault( SNService.this, false );
                } 
                else 
                {
                	Notification.report( toString( ), Severity.INFO, "USB adapter permission denied" );
                }
            }
        }
    };

	/**
	 * Connects only when at least one USB device is attached and autoConnect is set; any exception
	 * becomes an error report.
	 */
	protected void checkForDevices( )
	{
 		try 
		{
			UsbManager usbManager = (UsbManager) getSystemService( Context.USB_SERVICE );
	       	HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList( );
	       	if( deviceList != null && deviceList.size( ) > 0 ) 
	       	{
	       		if( autoConnect )
	       		{
	       			connectDefault( this, true );
	       		}
	       	}
		} catch ( Exception e ) 
		{
			Notification.report( toString( ), Severity.ERROR, "USB check exception: " + e.getMessage( ));
		}
	}

	/**
	 * Resolves the device from its address, marks the connection as initiated and routes the
	 * handler's output to postUpdate. The handler is registered with the protocol manager after
	 * connect, and listeners are told with prolific=false.
	 */
	public void connectBluetooth( Context context, String address, boolean secure ) 
	{
		try 
		{
	    	BluetoothDevice device = mBluetoothAdapter.getRemoteDevice( address );
			initiatedConnection = true;
			disconnectMode = false;
			lastContext = context;
			Notification.report( toString( ), Severity.INFO, "Connecting bluetooth adapter, " + address );
			bluetoothHandler = new BluetoothSerialHandler( );
			bluetoothHandler.setCustomProtocol( 15527148 );
			bluetoothHandler.addOutputCallable( SNService.this );
        	bluetoothHandler.setIdentifiers( device.getName( ), address );
			bluetoothHandler.connect( this, device, secure );
			protocolManager.addProtocolHandler( bluetoothHandler ); 
			for( SNServiceListener listener : listeners ) 
				listener.onConnectionInitiate( false );
        } 
        catch( Exception e ) 
        {
        	Notification.report( toString( ), Severity.ERROR, "connect Bluetooth Adapter exception " + e.getMessage( ));
        }         
    }
	
	/**
	 * Drops any current wired link and marks the link as USB host (lastUart=false). Without
	 * permission it only requests it and returns; the granted broadcast then calls connectDefault,
	 * which leads back here once permission is held.
	 */
	private void connectUsbHostAdapter( Context context, UsbDevice device ) 
	{
		try 
		{
			Log.d( TAG, "SNService Connect Host Adapter: " );
			initiatedConnection = true;
			disconnectMode = false;
			disconnectSerialAdapter( );  
			lastUart = false;
			lastContext = context;
			
			if( device != null ) 
			{
				if( promptPermissionForUSBDevice( device, context ))
				{
					Notification.report( toString( ), Severity.INFO, "connect USB Adapter to " 
							+ device );
					USBPhysicalHandler usbAdapter = new USBPhysicalHandler( );
					usbAdapter.open( device, (UsbManager) getSystemService( Context.USB_SERVICE ), null );
					protocolManager.addProtocolHandler( usbAdapter ); 
					usbHostHandler = usbAdapter;
					for( SNServiceListener listener : listeners ) 
						listener.onConnectionInitiate( false );
				}
			}
			else 
			{
				Notification.report( toString( ), Severity.ERROR, "No USB device found" );
			}
		} 
		catch( Exception e ) 
		{
			Notification.report( toString( ), Severity.ERROR, "connect USB Adapter exception " + e.getMessage( ));
			Log.e( TAG, "connect USB Adapter exception " + e.getMessage( ));
		}
	}
	
	/**
	 * Logs every attached device and returns the last one visited, or null when none is attached.
	 * With several devices the choice follows HashMap iteration order.
	 */
	public UsbDevice getAvailableDevice( )
	{
		UsbDevice lastFound = null;
		UsbManager usbManager;
		
		usbManager = (UsbManager) getSystemService( Context.USB_SERVICE );
       	HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList( );
       	if( deviceList != null && deviceList.size( ) > 0 ) 
       	{
           	for( Map.Entry<String, UsbDevice> entry : deviceList.entrySet( )) 
           	{
           		Notification.report( TAG, Severity.INFO, "USB check found: " + entry.getKey( ) 
           				+ " : " + entry.getValue( ));
           		lastFound = entry.getValue( );
           	}
       	}
       	return lastFound;
	}

	/**
	 * Returns true only when permission is already held. Otherwise it starts the system request
	 * and returns false, and the answer arrives later as the ACTION_USB_PERMISSION broadcast.
	 */
	public boolean promptPermissionForUSBDevice( UsbDevice device, Context context  )
	{
		UsbManager usbManager = (UsbManager) getSystemService( Context.USB_SERVICE );
		
		if( usbManager.hasPermission( device ))
			return true;
		else 
		{
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast( context, 0, 
					new Intent( ACTION_USB_PERMISSION ), 0 );
			usbManager.requestPermission( device, mPermissionIntent );
		}
		return false;
	}

 	/**
 	 * Connects the adapter selected in the preferences
 	 * @param context The caller context
 	 * @param automatic On automatic reconnect or not
 	 */
	public void connectDefault( Context context, boolean automatic ) 
	{
        try                                                          
        {                                                            
            ConfigHandler handler = AndroidConfigHandler.getAndroidInstance( );
            
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
            String adapter_setting = prefs.getString( "adapter_type", "usb" );                                     
            
            UsbDevice usbDevice = getAvailableDevice( );
            if( usbDevice == null )
            {
				Notification.report( toString( ), Severity.ERROR, "No valid USB device found" );
            	return;
            }
            if( adapter_setting.equalsIgnoreCase( "usb" ))
            {
            	if( USBUtility.isBootloaderDevice( usbDevice ))
            	{
    				Notification.report( toString( ), Severity.ERROR, 
    						"Bootloader device detected, connection aborted" );
    				return;
            	}
            	if( automatic && !USBUtility.isValidAutoconnectDevice( usbDevice ))
            	{
    				Notification.report( toString( ), Severity.INFO, 
    						String.format( "Auto Connect not enabled for device %s", 
    								USBUtility.getFormattedIDString( usbDevice )) );
    				return;
            	}
            	connectUsbHostAdapter( context, usbDevice );
            }
            else
            {
				// Every preference read and parse below happens on each call, so edits made since
				// the last connect apply.
				handler.setCRCMode( null, true );
				String baud_setting = prefs.getString( "baud_setting", "57600" );                       
				String data_setting = prefs.getString( "data_bits_setting", "8" );                      
				String parity_setting = prefs.getString( "parity_setting", "None" );                    
				String stop_setting = prefs.getString( "stop_bits_setting", "1" );
							        
				// With the defaults this gives 57600 baud, 8 data bits, parity "None" and 1 stop
				// bit. A non-numeric preference throws NumberFormatException, which the outer
				// catch reports as a warning.
				Integer baud = Integer.parseInt( baud_setting );                                        
				Integer dataBits = Integer.parseInt( data_setting );                                         
				String parity = parity_setting;                                                              
				Integer stopBits = Integer.parseInt( stop_setting );
                
				SerialDriverSettings settings = new SerialDriverSettings( "USB Adapter" );             
				settings.baudRate = SerialDriverSettings.BaudRate.parseValue( baud );                        
				settings.dataBits = SerialDriverSettings.DataBits.parseValue( dataBits );                     
				settings.parity = SerialDriverSettings.Parity.parseValue( parity );                           
				settings.stopBits = SerialDriverSettings.StopBits.parseValue( stopBits );
				settings.frameTimeout = 1000;
				handler.setCommunicationPreset( settings );
				// The prolific flag is true only for the adapter type "prolific"; any other
				// non-usb value selects the other driver.
				connectAdapter( context, settings, adapter_setting.equalsIgnoreCase( "prolific" ));   
            }                                                             
        } catch( Exception e ) 
        {                                                            
            Notification.report( toString( ), Severity.WARNING, 
            		"Exception while parsing adapter settings: " + e.getMessage( ));                                              
        }                                                            
	}
	      
	@Override
	public boolean connectAdapter( Context context, SerialDriverSettings settings, boolean prolific ) 
	{
		try 
		{
			initiatedConnection = true;
			disconnectMode = false;
			disconnectSerialAdapter( );            
		    SlickUSB2Serial.initialize( this );
			Usb2SerialHandler connection = new Usb2SerialHandler( );
			lastContext = context;
			lastSettings = settings;
			lastProlific = prolific;
			lastUart = true;
			Notification.report( toString( ), Severity.INFO, "Connecting " + ( prolific 
					? "Prolific" : "FTDI" ) + " adapter, " + settings.baudRate + " Baud, " + settings.dataBits 
					+ " Data Bits, Parity " + settings.parity + ", " + settings.stopBits + " Stop Bits" );
			settings.frameTimeout = 1000;
			connection.setProlific( prolific );
			connection.setIdentifiers( "USB " + ( prolific ? "Prolific" : "FTDI" ), null );
			connection.connect( settings );
			connection.addOutputCallable( SNService.this );
			
			protocolManager.addProtocolHandler( connection ); 
			usbHostHandler = connection;
			for( SNServiceListener listener : listeners ) 
				listener.onConnectionInitiate( prolific );
		} 
		catch( Exception e ) 
		{
			Notification.report( toString( ), Severity.ERROR, "connectAdapter exception " + e.getMessage( ));
		}
		return true;
	}
	
	@Override
	public boolean connectUDP( Context context, String host, int port )  
	{
		// A negative id from the connection manager means failure; the manager is given
		// protocolManager, and the context is not used.
		int id = UDPConnectionManager.getInstance( ).openUDPConnection( host, port, null, protocolManager );
		return id >= 0;
	}

	@Override
	public boolean connectTCP( Context context, String host, int port )  
	{
		int id = TCPConnectionManager.getInstance( ).openTCPConnection( host, port, null, protocolManager );
		return id >= 0;
	}
	
	@Override
	public boolean disconnectSerialAdapter( )   
	{
		if( usbHostHandler != null && usbHostHandler != null )
		{
			usbHostHandler.disconnect( );
			usbHostHandler = null;
	    	if( lastUart && initiatedConnection )
	    		SlickUSB2Serial.cleanup( this );
		}
		return false;
	}
	
	@Override
	public boolean disconnectAdapter( String id ) 
	{
		SNPhysicalProtocol protocol = protocolManager.getPhysicalHandler( id );
		if( protocol != null )
		{
			protocol.disconnect( );
			if( usbHostHandler != null && usbHostHandler.equals( protocol ))  
			{
				usbHostHandler = null;
		    	if( lastUart && initiatedConnection )
		    		SlickUSB2Serial.cleanup( this );
			}
			if( bluetoothHandler != null && bluetoothHandler.equals( protocol ))
			{
				bluetoothHandler = null;
			}
		}
		return false;
	}

	/**
	 * Return a textual status of connection load. 
	 * @param id The id of the SN physical protocol
	 * @return The status text, or null if there is no such protocol
	 */
	public String getStatus( String id ) 
	{
		SNPhysicalProtocol handler = protocolManager.getPhysicalHandler( id );
		if( handler != null ) 
		{
			Device[] list = protocolManager.getConnectedDevices( handler );
			if( list.length == 0 )
				return "Connecting...";
			int count = 0;
			for( Device d : list ) 
			{
				if( d.isFinishedLoading( ))
					count++;
				d.getLoadedMessageCount( );
			}
			if( list.length > count )
				return "Loading...";
			return "";
		}
		return null;
	}

	/**
	 * Goes through disconnectAdapter for every handler so the field cleanup runs for each.
	 */
	public void disconnectAll( )
	{
		SNPhysicalProtocol[] array = protocolManager.getPhysicalHandlers( );
		for( SNPhysicalProtocol d : array )
			disconnectAdapter( d.getID( ));
	}

	@Override
	public boolean isConnectedSerial( ) 
	{
		// Reports only the wired USB link; Bluetooth, UDP and TCP links are not counted.
		if( usbHostHandler != null )
			return usbHostHandler.isConnected( );
		return false;
	}
	
	@Override
	public boolean isInitiatedConnection( ) 
	{
		return initiatedConnection;
	}
	
	@Override
	public Device getSelectedDevice( ) 
	{
		return device;
	}

	@Override
	public void setSelectedDevice( String id ) 
	{
		// The id is a device name or, from the device lists, its label. An unknown id leaves the
		// selection unchanged.
		Device dev = deviceManager.getDevice( id );
		// The label match applies only when the name lookup failed, and the first device in list
		// order whose label equals the id wins.
		for( String name : deviceManager.getDeviceList( ) )
		{
			Device named = deviceManager.getDevice( name );
			if( dev == null && named != null && id.equals( named.getLabel( ) ) )
				dev = named;
		}
		if( dev != null )
			setSelectedDevice( dev );
	}
	
	public String getDeviceLabel( )
	{
		return deviceManager.getDeviceLabel( device );
	}
	
	@Override
	public void setSelectedDevice( Device device ) 
	{
		// Null is ignored, and selecting the already selected device (by equals) sends no
		// notification.
		if( device != null && !(this.device != null && this.device.equals( device )))
		{
			this.device = device;
			Notification.report( toString( ), Severity.INFO, 
					System.currentTimeMillis( ) + "Service device change: " + this.device );
			for( int i = 0; i < listeners.size( ); i++)
			{
				listeners.get( i ).onDeviceSelectionChange( device, deviceManager.getDeviceLabel( device ));
			}
		}
	}

	@Override
	public DeviceManager getDeviceManager( ) 
	{
		return deviceManager;
	}

	public SNProtocolManager getProtocolManager( ) 
	{
		return protocolManager;
	}
	
	@Override
	public boolean registerDriver( Driver driver ) 
	{
		return false;
	}
	
	@Override
	public void acquireParameter( String parameter ) 
	{
		// The parameter argument is unused. FLAG_ACTIVITY_NEW_TASK is required to start an
		// activity from a Service context.
		Intent intent = new Intent( this, ParameterView.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity( intent );
	}

	@Override
	public void onAddDevice( String devID, boolean inCache ) 
	{
	}


	@Override
	public void onChangeDevice( String devID, boolean associated ) 
	{
		try			
		{
			// Changes are ignored until the device has finished loading. An unknown id gives a
			// null device, and the NullPointerException lands in the outer catch.
			if( !deviceManager.getDevice( devID ).isFinishedLoading( ))
				return;
			if( notifier != null )
				notifier.setDeviceNotification( deviceManager.getDeviceLabel( devID ));
			for( SNServiceListener listener : listeners )
			{
				// Each listener has its own catch, so one failing listener doesn't stop the rest.
				try 
				{
					listener.onDeviceStatusChange( deviceManager.getDevice( devID ), 
							deviceManager.getDeviceLabel( devID ), deviceManager.getDeviceList( ).size( ));
				} 
				catch( Exception e )
				{
					Notification.report( toString( ), Severity.WARNING, 
							"Device change callback exception: " + e.getMessage( ));
				}
			}
		} 
		catch( Exception e )
		{
			Notification.report( toString( ), Severity.WARNING, 
					"Device change callback exception: " + e.getMessage( ));
		}
	}


	@Override
	public void onRemoveDevice( String devID, boolean associated )
	{
	}

	@Override
	public void onStartDisconnect( SNPhysicalProtocol protocol )
	{
	}

	@Override
	public void onDisconnect( SNPhysicalProtocol protocol )
	{
	}
	
	@Override
	public void onConnect( SNPhysicalProtocol protocol )
	{
		Log.d( TAG, "Connect phy: " + protocol );
	}

	@Override
	public void onAddProtocolInstance( SNProtocol protocol, int type ) 
	{ 
		// Every protocol instance the manager adds gets this service as output sink, so its
		// messages reach postUpdate; onRemoveProtocolInstance undoes this.
		if( protocol != null )
			protocol.addOutputCallable( this );
	}

	@Override
	public void onRemoveProtocolInstance( SNProtocol protocol, int type ) 
	{ 
		if( protocol != null )
			protocol.removeOutputCallable( this );
	}

	@Override
	public void onBindDevice( SNMessageProtocol protocol, Device devID ) 
	{
		// Only the first device bound while none is selected becomes selected; later binds are
		// ignored until it is released. With recording on, that device gets the shared store,
		// which is started first if needed.
		if( this.device == null )
		{
			this.device = devID;
			try                                    					
			{
				if( record_enable && device.getMessageStore( ) == null )
				{
					MessageStore store = FileMessageStore.getInstance( );
					if( !store.isRecording( ))
					{
						store.startRecording( );
					}
					device.setMessageStore( store, true );
				}
				if( notifier != null )
					notifier.setDeviceNotification( deviceManager.getDeviceLabel( devID ));                       
				for( int i = 0; i < listeners.size( ); i++)
				{
					listeners.get( i ).onBindDevice( devID, deviceManager.getDeviceLabel( devID ));
				}
			} 
			catch( Exception e ){
				Notification.report( toString( ), Severity.WARNING, 
						"Device bind callback exception: " + e.getMessage( ));
			}
		}
	}


	@Override
	public void onReleaseDevice( SNMessageProtocol protocol, Device dev ) 
	{
		if( dev != null )
		{
			try 
			{
				// Recorded data is flushed on every release, even of a device that is not
				// selected, and sync failures are ignored.
				if( record_enable )
					FileMessageStore.getInstance( ).syncData( );
			} catch( Exception e ) 
			{
			}
			// Only releasing the selected device clears it, resets the notification to idle and
			// informs listeners.
			if( device != null && device.equals( dev ))
			{
				device = null;
				if( notifier != null )
					notifier.setIdleNotification( );
				for( SNServiceListener listener : listeners )
				{
					listener.onReleaseDevice( dev, deviceManager.getDeviceLabel( dev ));
				}
			}
		}
	}
	
	@Override
	public void postUpdate( String source, OutputCallable.OutputType type, String output, String detail ) 
	{
		// Maps ERROR, WARNING and DEBUG to the same severities and every other type to INFO. TRACE
		// output is not reported.
		if( type == OutputCallable.OutputType.TRACE )
		{
			Severity s = Severity.TRACE;
		}
		else
		{
			Notification.report( "Comm Service", ( type == OutputCallable.OutputType.ERROR ? Severity.ERROR 
					: ( type == OutputCallable.OutputType.WARNING ? Severity.WARNING 
					: ( type == OutputCallable.OutputType.DEBUG ? Severity.DEBUG 
					: Severity.INFO ))), output );
		}
	}
	
	public void addServiceListener( SNServiceListener l )
	{
		// Null and already registered listeners are ignored.
		if( l == null || listeners.contains( l ))
			return;
		listeners.add( l );
	}
	
	public synchronized void removeServiceListener( SNServiceListener l )
	{
		if( l == null || !listeners.contains( l ))
			return;
		listeners.remove( l );
	}
	
	public synchronized void clearProtocolListeners( )
	{
		// Removes every service listener.
		listeners.clear( );
	}
   
    public void setNotificationHandler( NotificationHandler handler )
    {
    	// Only the first call takes effect. A null handler on that call throws at
    	// setupNotification and leaves the flag false.
    	if( !notification_initialized )
    	{
    		notifier = handler;
    		notifier.setupNotification( this, this );
    		notification_initialized = true;
    	}
    }

}
