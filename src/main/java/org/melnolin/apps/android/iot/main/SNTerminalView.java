package org.melnolin.apps.android.iot.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.apps.android.iot.service.SNServiceListener;
import org.melnolin.apps.android.iot.service.TCPUtil;
import org.melnolin.apps.android.iot.service.UDPUtil;
import org.melnolin.apps.android.iot.util.CacheValueHelper;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

/**
 * Terminal for one device, opened by IntuitionView with the device name in the device_filter
 * extra. Its tabs are the applications list, the control grid, the device page and the help
 * page. The tabs are built once the service is bound, since the applications tab needs the id of
 * the device's physical link.
 */
public class SNTerminalView extends FragmentActivity implements SNServiceListener, PageLoadListener {

	private static final String TAG = "myLab_terminal";
	static final String DEVICE_FILTER = "org.melnolin.apps.android.iot.main.device_filter";
	/**
	 * Result that makes IntuitionView finish as well.
	 */
	static final int RESULT_EXIT = 22;

	private ViewPager pager;
	private ApplicationFragment appFragment;
	private final ControlScreenFragment controlFragment = new ControlScreenFragment();
	private final DeviceViewFragment deviceFragment = new DeviceViewFragment();
	private final HelpFragment helpFragment = new HelpFragment();

	private SNService snService;
	private boolean mIsBound;
	private String filter;
	private String helpLabel = null;
	private byte[] helpDescription = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			snService = ((SNService.LocalBinder) service).getService();
			// An unknown name leaves the selection made by the main screen.
			if (filter != null)
				snService.setSelectedDevice(filter);
			snService.addServiceListener(SNTerminalView.this);

			String phyId = null;
			Device device = snService.getSelectedDevice();
			if (device != null) {
				SNPhysicalProtocol physical = snService.getProtocolManager().getPhysicalAdapter(device);
				if (physical != null)
					phyId = physical.getID();
			}
			appFragment = new ApplicationFragment(phyId);
			appFragment.setService(snService);
			controlFragment.setService(snService);
			deviceFragment.setService(snService);
			helpFragment.setLoadListener(SNTerminalView.this);
			pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
			updateDevice();
		}

		public void onServiceDisconnected(ComponentName className) {
			snService = null;
		}
	};

	private class TabAdapter extends FragmentPagerAdapter {
		private final int[] titles = { R.string.tab_applications, R.string.tab_control,
				R.string.tab_device, R.string.tab_help };

		TabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return appFragment;
			case 1:
				return controlFragment;
			case 2:
				return deviceFragment;
			default:
				return helpFragment;
			}
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragment state is restored: the applications tab can only be built with its
		// link id, so all tabs are built again after binding.
		super.onCreate(null);
		setContentView(R.layout.activity_terminal);
		pager = (ViewPager) findViewById(R.id.terminal_pager);

		filter = getIntent().getStringExtra(DEVICE_FILTER);
		if (filter != null)
			setTitle(filter);

		bindService(new Intent(this, SNService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	@Override
	protected void onDestroy() {
		if (snService != null) {
			snService.removeServiceListener(this);
			snService.removeServiceListener(appFragment);
			snService.removeServiceListener(controlFragment);
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Called by the applications tab: 1 control grid, 2 device page, 3 help.
	 */
	void switchTab(int tab) {
		pager.setCurrentItem(tab);
	}

	/**
	 * Hands the selected device's label, icon and first description to the tabs and sets the
	 * title, from the device page when it has one. The help page is reloaded only when the
	 * label or description changes.
	 */
	private void updateDevice() {
		runOnUiThread(() -> {
			if (snService == null || appFragment == null)
				return;
			Device device = snService.getSelectedDevice();
			String label = snService.getDeviceLabel();
			Drawable icon = getResources().getDrawable(R.drawable.icon_idm);

			CacheValueHelper.getInstance().setDeviceData(label, icon);
			appFragment.setDeviceLabel(label, icon);
			appFragment.notifyDeviceChange();
			controlFragment.setDeviceLabel(label);
			deviceFragment.setDeviceLabel(label);

			byte[] desc0 = device != null ? device.getDescriptions().get(0) : null;
			if (label != null && desc0 != null
					&& (!label.equals(helpLabel) || !Arrays.equals(desc0, helpDescription))) {
				helpLabel = label;
				helpDescription = desc0;
				helpFragment.setDeviceLabel(label, desc0);
			}

			// The page title may carry font tags
			String title = deviceFragment.getTitle();
			if (title != null)
				setTitle(Html.fromHtml(title).toString());
			else if (label != null)
				setTitle(label);
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.terminal_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.terminal_tcp_stream:
			if (snService != null)
				TCPUtil.showTCPStreamList(snService, this);
			return true;
		case R.id.terminal_udp_forward:
			if (snService != null)
				UDPUtil.showUdpDialog(snService, this, true);
			return true;
		case R.id.terminal_exit:
			setResult(RESULT_EXIT);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageLoaded(boolean success, String message) {
		Log.d(TAG, "Help page loaded: " + success + " : " + message);
	}

	@Override
	public void onConnectionInitiate(boolean initiate) {
	}

	@Override
	public void onBindDevice(Device newDevice, String devLabel) {
		updateDevice();
	}

	@Override
	public void onReleaseDevice(Device aDevice, String devLabel) {
		updateDevice();
	}

	@Override
	public void onDeviceSelectionChange(Device device, String label) {
		updateDevice();
	}

	@Override
	public void onDeviceStatusChange(Device device, String label, int status) {
		updateDevice();
	}
}
