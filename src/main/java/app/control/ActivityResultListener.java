/*
 * Callback for an activity's request code, result code and returned intent.
 */
package app.control;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent returnedIntent);
}
