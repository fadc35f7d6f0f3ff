package com.teltetix.iezvu.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltetix.ezcastpro.R;

import app.bluetooth.ConnectionManager;
import app.setup.ProgressHost;
import app.ui.wifisetup.BluetoothDeviceListFragment;
import app.ui.wifisetup.WifiConnectFragment;

/**
 * Sets up a receiver's Wi-Fi over Bluetooth: the receivers nearby, then the network and password
 * to send to the one picked (extra "bt_target_ssid" picks it by name at once). Ends with RESULT_OK
 * once the receiver has joined.
 */
public class BluetoothSearchActivity extends AppCompatActivity
        implements BluetoothDeviceListFragment.BluetoothDeviceListener, ProgressHost {
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progressView = findViewById(R.id.progress_view);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new BluetoothDeviceListFragment(), BluetoothDeviceListFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        ConnectionManager.getInstance().stopDiscovery();
        ConnectionManager.getInstance().setDevice(device);
        // A recreated activity searches again and may pick the receiver once more; the restored
        // screen is kept.
        if (getSupportFragmentManager().findFragmentByTag(WifiConnectFragment.class.getSimpleName()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new WifiConnectFragment(device), WifiConnectFragment.class.getSimpleName())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public String getTargetDeviceName() {
        return getIntent().getStringExtra("bt_target_ssid");
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        ConnectionManager.getInstance().release();
        super.onDestroy();
    }
}
