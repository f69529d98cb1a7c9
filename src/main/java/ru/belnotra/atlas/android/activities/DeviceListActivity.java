/*
 * Lets the user pick a Bluetooth device and hands its address back to the calling activity.
 * onCreate fills one list with bonded devices and registers a receiver. The scan button starts
 * discovery, and the receiver adds each device it finds to a second list. Both lists share one
 * click listener, which cuts the address from the end of the row text, stops discovery and
 * finishes with the result. onDestroy stops any discovery still running and unregisters the
 * receiver that onCreate registered.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import ru.belnotra.atlas.android.R;

/**
 * Lists paired and discovered Bluetooth devices. The chosen device's MAC address is returned to
 * the caller under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Key of the result extra. The caller reads the chosen address under it when the result is
	 * RESULT_OK.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Length of a MAC address "00:11:22:33:44:55", the end of each "name\naddress" row.
	 */
	private static final int ADDRESS_LENGTH = 17;

	/**
	 * Set in onCreate after the receiver is registered. onDestroy checks it for null before
	 * cancelling discovery.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Kept as a field because the receiver adds to it. The paired-device adapter is only needed
	 * inside onCreate.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// Backing out returns no device.
		setResult(Activity.RESULT_CANCELED);

		// The button hides itself once pressed, so each screen starts at most one scan from it.
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		// Rows are "name\naddress", so the address is always the last ADDRESS_LENGTH characters of
		// a row.
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		// One listener serves both lists, since rows in each carry the address in the same place.
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can begin, so no ACTION_FOUND broadcast is lost. It stays
		// registered until onDestroy.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With Bluetooth off or nothing bonded, a single placeholder row is added instead of
		// device rows.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			pairedDevicesArrayAdapter.add(getText(R.string.mp_none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.mp_scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// Cancelling a scan already running makes startDiscovery begin a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// The "none paired" / "none found" rows carry no address.
			if (info.length() < ADDRESS_LENGTH)
				return;
			// Example: "Phone\n00:11:22:33:44:55" is 23 characters long, and substring(6) gives
			// "00:11:22:33:44:55".
			String address = info.substring(info.length() - ADDRESS_LENGTH);
			// A row whose last 17 characters are not an address in the XX:XX:XX:XX:XX:XX form is
			// ignored, and the activity stays open.
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;

			// Discovery is costly and would slow the connection.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			// Replaces the RESULT_CANCELED set in onCreate.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are already listed.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Discovery has ended, so the title set by doDiscovery is replaced.
				setTitle(R.string.mp_select_device);
				// A scan that found nothing leaves one placeholder row, which the click listener
				// ignores.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getText(R.string.mp_none_found).toString());
				}
			}
		}
	};
}
