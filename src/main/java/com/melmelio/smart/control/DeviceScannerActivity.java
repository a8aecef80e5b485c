/*
 * Lists by name the devices the DeviceManager knows and routes taps and the menu. The list is
 * rebuilt in every onResume, so devices added by Wi-Fi setup appear on return. mDevices is
 * replaced at the same moment, so a tapped row's position still points at the device it shows. A
 * tap puts that device's SchedulesFragment in the container.
 */
package com.melmelio.smart.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.lights.SchedulesFragment;

import java.util.ArrayList;

/**
 * The launcher: the devices that Wi-Fi setup kept. "Add a device" opens Wi-Fi setup; a tap on a
 * device opens its schedules.
 */
public class DeviceScannerActivity extends ToolbarActivity {

    /**
     * The default preferences' key of the cloud the devices are set up for.
     */
    public static final String PREFERENCE_KEY_CLOUD_ID = "cloud_id";

    private ArrayList<Device> mDevices = new ArrayList<>();
    private ListView mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the click listener is set here; the adapter is set in onResume, which always
        // follows onCreate.
        mDeviceList = findViewById(R.id.device_list);
        mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SchedulesFragment schedulesFragment = new SchedulesFragment();
                schedulesFragment.setArguments(DeviceControlFragment.arguments(mDevices.get(position).uuid));
                // Being on the back stack lets Back return to the list instead of leaving the
                // activity.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, schedulesFragment).addToBackStack(null).commit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDevices = DeviceManager.getInstance().getDevices();
        ArrayList<String> names = new ArrayList<>();
        for (Device device : mDevices) names.add(device.name);
        mDeviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_scanner, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_device) {
            startActivity(new Intent(this, WifiDiscoveryActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView() {
        // Called from ToolbarActivity.onCreate before the toolbar lookup, so this layout must
        // contain R.id.toolbar.
        setContentView(R.layout.activity_device_scanner);
    }

    @Override
    public String[] onRegisterScanner() {
        // The device list needs no scanner.
        return null;
    }
}
