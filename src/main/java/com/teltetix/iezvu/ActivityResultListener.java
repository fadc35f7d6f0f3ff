/*
 * Callback contract that receives an activity's request code, result code and returned intent.
 */
package com.teltetix.iezvu;

import android.content.Intent;

public interface ActivityResultListener {
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
