/*
 * A tab that lists a fixed Applications entry and the devices connected through the physical
 * handler named by phy_id. setService injects the service and registers this fragment as a
 * listener, so bind, release and status callbacks rebuild the device list. populateDevices
 * collects the rows on the calling thread and swaps them into the adapter on the UI thread. The
 * host activity must be an SNTerminalView, because each button and device tap casts to it.
 */
package org.melnolin.apps.android.iot.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.apps.android.iot.service.SNServiceListener;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

/**
 * The fragment has only a constructor that takes an argument, so the lint check for a no-argument
 * constructor is suppressed; setRetainInstance in onCreateView keeps this instance, with its
 * phy_id, when the activity is recreated.
 */
@SuppressLint("ValidFragment")
public class ApplicationFragment extends Fragment implements SNServiceListener {

    private final static String TAG = "myLab_app_fragment";

    private SNService snService = null;
    private ApplicationListAdapter adapter;

    private DeviceListAdapter deviceAdapter;

    private ListView applicationList;
    private ListView deviceList;

    private Button descriptionButton;
    private Button helpButton;

    private String label = null;
    private Drawable icon;

    private String locale = "en";
    /**
     * It is only ever assigned false in this class, so onResume repopulates on every resume.
     */
    private boolean loaded = false;
    private String phy_id = null;

    @SuppressLint("ValidFragment")
    public ApplicationFragment(String id) {
        this.phy_id = id;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        setRetainInstance(true);

        final View v = inflater.inflate(R.layout.application_tab, null, false);

        applicationList = (ListView) v.findViewById(R.id.application_list);

        deviceList = (ListView) v.findViewById(R.id.device_list);

        deviceAdapter = new DeviceListAdapter(this.getActivity(), R.layout.image_menu_element, new ArrayList<DeviceListEntry>());

        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                final DeviceListEntry entry = deviceAdapter.getItem(position);

                // The list only has rows after populateDevices ran with a service, so snService is
                // set by the time a row can be tapped.
                snService.setSelectedDevice(entry.device);
                ((SNTerminalView)getActivity()).switchTab(1);

            }
        });

        descriptionButton = (Button) v.findViewById(R.id.descriptionLinkButton);
        descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SNTerminalView)getActivity()).switchTab(2);
            }
        });

        helpButton = (Button) v.findViewById(R.id.helpLinkButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SNTerminalView)getActivity()).switchTab(3);
            }
        });

        // The language code, for example "en", is sent as the lang parameter of the applications
        // query.
        locale = this.getResources().getConfiguration().locale.getLanguage();

        populateList();
        populateOptions();
        populateDevices();


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "App fragment resume: " + this.toString());

        if (!loaded) {

            populateDevices();
            populateOptions();


        }
    }

    private void populateList() {

        AppListEntry[] entries = new AppListEntry[1];

        entries[0] = new AppListEntry("Applications", null, android.R.drawable.ic_menu_more);

        adapter =
                new ApplicationListAdapter(getActivity(), R.layout.image_menu_element, entries);

        applicationList.setAdapter(adapter);
        applicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {

                    // Spaces in the label become underscores after trimming, so " My Lab " is sent
                    // as "My_Lab"; without a label, the literal text "null" is sent.
                    String query = "http://www.vendor.example/myLab/apps/index" + ".html" + "?config="
                            + (label != null ? label.trim().replace(" ", "_") : "null") + "&lang=" + locale;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                    startActivity(browserIntent);
                }

            }
        });

    }

    /**
     * Does nothing until both the service and the activity are available, and shows an empty list
     * when no physical handler matches phy_id. Each row uses the device label as both its name and
     * its description.
     */
    private void populateDevices() {

        if (snService != null) {

            Activity act = getActivity();

            if (act != null) {

                DeviceManager deviceManager = snService.getDeviceManager();

                SNProtocolManager protocolManager = snService.getProtocolManager();

                SNPhysicalProtocol physicalDevice = protocolManager.getPhysicalHandler(phy_id);

                Device devices[] =  new Device[0];

                if (physicalDevice != null) {
                    devices = protocolManager.getConnectedDevices(physicalDevice);
                }

                final ArrayList<DeviceListEntry> data = new ArrayList<DeviceListEntry>();

                for (int i=0; i<devices.length;i++) {

                    Device device = devices[i];

                    final String deviceLabel = deviceManager.getDeviceLabel(device);

                    data.add(new DeviceListEntry(deviceLabel, deviceLabel, R.drawable.icon_idm));
                }


                // The adapter and list are touched only on the UI thread, whatever thread calls
                // populateDevices; switching the list to GONE and then back to VISIBLE forces a
                // new layout pass.
                act.runOnUiThread(new Runnable() {
                    public synchronized void run() {
                        deviceAdapter.clear();
                        deviceAdapter.addAll(data);
                        deviceAdapter.notifyDataSetChanged();

                        deviceList.invalidateViews();
                        deviceList.setVisibility(View.GONE);
                        deviceList.setVisibility(View.VISIBLE);
                    }
                });

            }

        }
    }

    private void populateOptions() {


    }

    /**
     * Must run before populateDevices can fill anything, and it registers this fragment for the
     * service callbacks below.
     */
    void setService(SNService service) {
        this.snService = service;

        snService.addServiceListener(this);
    }

    /**
     * Resets loaded so the next onResume repopulates as well, then rebuilds the lists right away.
     */
    void setDeviceLabel(String label, Drawable icon) {
        loaded = false;
        this.icon = icon;

        this.label = label;

        populateOptions();
        populateDevices();
    }

    void notifyDeviceChange() {
        populateDevices();
    }

    @Override
    public void onConnectionInitiate(boolean initiated) {
    }

    @Override
    public void onDeviceSelectionChange(Device device, String subscriberID) {
    }

    @Override
    public void onBindDevice(Device device, String subscriberID) {
        populateDevices();
    }

    @Override
    public void onReleaseDevice(Device device, String subscriberID) {
        populateDevices();
    }

    @Override
    public void onDeviceStatusChange(Device device, String subscriberID, int active_status) {
        populateDevices();
    }
}
