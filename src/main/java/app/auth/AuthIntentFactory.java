package app.auth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * The system request that asks the user to allow turning Bluetooth on; its result says whether
 * the user allowed it.
 */
public class AuthIntentFactory {

    public static Intent createIntent(Activity activity) {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }
}
