/*
 * Builds two row lists, both in "name\naddress" form: the paired devices are filled once in
 * onCreate, and the new devices are filled by mReceiver while a scan runs. The scan button calls
 * doDiscovery. Without the location permission, doDiscovery only asks for it, and
 * onRequestPermissionsResult starts the scan again once it is granted. A click on a row is handled
 * by mDeviceClickListener, which reads the address from the row text. The receiver is registered
 * in onCreate and unregistered in onDestroy, after any running discovery has been cancelled.
 */
package org.melnolin.apps.android.iot.bt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.melnolin.apps.android.iot.R;

/**
 * Lists the paired Bluetooth devices and, after a scan, the discovered ones. A pick returns the
 * device's MAC address under EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Rows show the name and the address on a second line; the address is the last 17 characters.
	 */
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private Button scanButton;

	/**
	 * ACTION_FOUND appends one row to the new-device list. ACTION_DISCOVERY_FINISHED undoes what
	 * doDiscovery set at the start: it restores the title and enables the scan button again.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.bt_select_device);
				scanButton.setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// Only the click listener replaces this result with RESULT_OK, so every other way out
		// keeps RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		scanButton = (Button) findViewById(R.id.bt_scan_button);
		scanButton.setOnClickListener(v -> doDiscovery());

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.bt_paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.bt_new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before the first scan can start, so no ACTION_FOUND broadcast
		// is missed.
		registerReceiver(mReceiver, filter);

		// The adapter is null on hardware without Bluetooth. The paired list then gets only the
		// placeholder row, and doDiscovery returns at once.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
		// The placeholder text has no address at its end, so the click listener ignores this row.
		if (mPairedDevicesArrayAdapter.isEmpty()) {
			mPairedDevicesArrayAdapter.add(getString(R.string.bt_none_paired));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request asks for a single permission, so the first result decides. A denial leaves
		// everything unchanged.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			doDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is cancelled before the receiver goes, so no scan is left running once the
		// activity is gone.
		cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		if (mBtAdapter == null)
			return;
		// Discovery reports devices only with the location permission
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// The scan itself is started later, from onRequestPermissionsResult.
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			return;
		}
		setTitle(R.string.bt_scanning);
		scanButton.setEnabled(false);
		// Rows from an earlier scan are dropped, and a discovery that is still running is stopped
		// before a new one starts.
		mNewDevicesArrayAdapter.clear();
		cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	/**
	 * The service starts its own discovery when it connects, so this one must end first.
	 */
	private void cancelDiscovery() {
		if (mBtAdapter != null && mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = (parent, v, position, id) -> {
		// The address is the text after the last 17 characters' start. For the row
		// "Sensor\n00:11:22:33:44:55" (24 characters), the substring from index 7 is
		// "00:11:22:33:44:55". checkBluetoothAddress accepts only that colon-separated hex form,
		// so a placeholder row or a short name is rejected.
		String info = ((TextView) v).getText().toString();
		// The "no devices" row has no address
		if (info.length() < ADDRESS_LENGTH || !BluetoothAdapter.checkBluetoothAddress(
				info.substring(info.length() - ADDRESS_LENGTH)))
			return;
		cancelDiscovery();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - ADDRESS_LENGTH));
		setResult(Activity.RESULT_OK, intent);
		finish();
	};
}
