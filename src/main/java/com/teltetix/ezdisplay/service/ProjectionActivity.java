/*
 * Asks the user for screen-capture consent and passes the result to one of three mirroring
 * services, chosen by the launching intent's projection_type extra. onCreate reads that extra
 * before requesting capture, so onActivityResult can pick the service. On consent, the service
 * receives startmirror with the result code and data intent. On refusal, the player is told, the
 * service receives cancelmirror, and a ProjectionResultEvent(false) is posted. The activity
 * finishes on every path.
 */
package com.teltetix.ezdisplay.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.control.MediaPlayerManager;
import app.event.ProjectionResultEvent;

import org.greenrobot.eventbus.EventBus;

public class ProjectionActivity extends Activity {

    /**
     * 1 selects UsbMirrorService, 2 UsbAccessoryMirrorService; 0 or any other value selects
     * ScreenCastService.
     */
    private int projectionType = 0;

    @TargetApi(21)
    private void requestScreenCapture() {
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 1 must match the check in onActivityResult, or the result is ignored apart
        // from finishing.
        startActivityForResult(
                projectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            Log.i("iEzVu", "Starting screen capture");

            Class onScreenCastClass = ScreenCastService.class;
            if (projectionType == 1) {
                // screen mirroring by USB
                onScreenCastClass = UsbMirrorService.class;
            } else if (projectionType == 2) {
                onScreenCastClass = UsbAccessoryMirrorService.class;
            }

            // Any result other than RESULT_OK, including RESULT_CANCELED, is treated as the user
            // refusing capture.
            if (resultCode != Activity.RESULT_OK) {
                // user disallow screen-cast
                Log.i("iEzVu", "User cancelled");
                Toast.makeText(this, "user cancel", Toast.LENGTH_SHORT).show();
                MediaPlayerManager.getInstance().getPlayer().onProjectionCancelled();
                Intent intent = new Intent(this, onScreenCastClass);
                intent.setAction("com.teltetix.ezdisplay.service.cancelmirror");
                startService(intent);
                ProjectionResultEvent event = new ProjectionResultEvent(false);
                EventBus.getDefault().post(event);
                finish();
                // The early return avoids calling finish a second time at the end of the method.
                return;
            }

            Intent intent = new Intent(this, onScreenCastClass);
            intent.setAction("com.teltetix.ezdisplay.service.startmirror");
            // The result code and data intent are the two values MediaProjectionManager needs to
            // create a projection, so the service receives both unchanged.
            intent.putExtra("actions.service.result.code.key", resultCode);
            intent.putExtra("actions.service.result.intent.key", data);
            startService(intent);
        }
        // Also runs for other request codes, so the activity never lingers.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which selects ScreenCastService.
        projectionType = getIntent().getIntExtra("com.teltetix.projection_type", 0);
        requestScreenCapture();
    }
}
