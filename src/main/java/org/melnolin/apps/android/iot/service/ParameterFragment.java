/*
 * onCreate reads the "parameter" and "unit" arguments, pairs a value sampler with a time sampler
 * in one wrapper, and binds the service only when a parameter name is given. Once the service
 * connects, the selected device is taken and this fragment is added to it as a driver. The device
 * then calls messageCallback, which feeds the wrapper. onCreateView hands that same wrapper to the
 * scope view, which draws it. onDestroy clears the driver and then unbinds. The driver settings
 * are fixed: update messages only, auto refresh on, a 1000 ms roundtrip and a 5000 ms timeout.
 */
package org.melnolin.apps.android.iot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Properties;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.scope.ParameterWrapper;
import org.melnolin.apps.android.iot.scope.ScopeParameterWrapper;
import org.melnolin.apps.android.iot.scope.ScopeRenderer;
import org.melnolin.apps.android.iot.scope.ScopeSampler;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;

/**
 * Plots one parameter of the selected device over time. It binds the service itself, registers
 * as a driver on the selected device and adds a sample whenever the parameter's value is newer
 * than the last one.
 */
public class ParameterFragment extends Fragment implements Driver {

	/**
	 * Each of the two samplers, for values and for time, holds 1000 samples.
	 */
	private static final int SAMPLES = 1000;

	/**
	 * Passed to every getVariable lookup as the options of the search.
	 */
	protected final Properties params = new Properties();

	private String parameter;
	private ScopeRenderer scope;
	private ScopeParameterWrapper wrapper;
	private Device device;
	/**
	 * The value -1 stands for "no sample yet", so the first reading counts whenever its timestamp
	 * differs from -1.
	 */
	private long lastTimestamp = -1;
	private boolean bound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The device is read once, at binding, so a later change of selection is not followed
			// here.
			device = ((SNService.LocalBinder) service).getService().getSelectedDevice();
			if (device != null)
				device.addDriver(ParameterFragment.this);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Hidden, advanced and development parameters can all be plotted
		params.setProperty("advanced", "true");
		params.setProperty("development", "true");
		params.setProperty("hidden", "true");

		Bundle args = getArguments();
		// Without arguments, or without a "parameter" entry, nothing is bound and no sample ever
		// arrives.
		parameter = args != null ? args.getString("parameter") : null;
		ScopeSampler sampler = new ScopeSampler(SAMPLES, parameter);
		sampler.setUnit(args != null ? args.getString("unit") : null);
		ScopeSampler timeSampler = new ScopeSampler(SAMPLES, "Time");
		timeSampler.setUnit("ms");
		wrapper = new ScopeParameterWrapper(sampler, new ParameterWrapper(timeSampler));
		// The time axis wraps; the values do not, so the y range widens to take them.
		wrapper.setWrapped(false);

		if (parameter != null) {
			getActivity().setTitle(parameter);
			// The result is kept so that onDestroy unbinds only after a successful bind.
			bound = getActivity().bindService(new Intent(getActivity(), SNService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.parameter_tab, container, false);
		scope = (ScopeRenderer) view.findViewById(R.id.parameter_scope);
		// The wrapper outlives the view, so samples survive a recreation of the view.
		scope.addParameter(wrapper);
		return view;
	}

	@Override
	public void onDestroy() {
		// The driver is cleared before unbinding, so no callback reaches the fragment while it is
		// destroyed.
		if (device != null)
			device.clearDriver(this);
		if (bound)
			getActivity().unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.parameter_autofit:
			// Fits both the value axis and the time axis.
			wrapper.autoFit();
			wrapper.getXWrapper().autoFit();
			return true;
		case R.id.parameter_dpo:
			// The check mark is flipped here first, and the new state is then passed to the scope.
			item.setChecked(!item.isChecked());
			scope.setDPO(item.isChecked());
			return true;
		case R.id.parameter_clear:
			wrapper.getSampler().clear();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void messageCallback(int messageNumber, Device device) {
		try {
			Variable var = device.getVariable(parameter, params);
			// Other messages of the device call back too; only a new value is a sample.
			if (var != null && var.getTimestamp() != lastTimestamp) {
				lastTimestamp = var.getTimestamp();
				wrapper.addSample(var);
			}
		} finally {
			// The callback is acknowledged even when the lookup or addSample throws.
			device.acknowledgeCallback(this);
		}
	}

	@Override
	public MessageFlags getMessageFilter(int messageNum) {
		// The same filter applies to every message number.
		return MessageFlags.MID_UPDATE;
	}

	@Override
	public void discardCallback(int messageNumber, Device device) {
	}

	@Override
	public void notifyRelaxStatus(int messageNumber, int responsiveness) {
	}

	@Override
	public boolean getAutoRefresh() {
		return true;
	}

	@Override
	public int getResponsiveness() {
		return 100;
	}

	@Override
	public int getRoundtripInterval() {
		return 1000;
	}

	@Override
	public int getTimeoutInterval() {
		return 5000;
	}
}
