/*
 * Shows the result of a scanned QR code and asks the user whether it matches their device.
 * onCreate unpacks an Intent from the fragment arguments and takes the code text and an optional
 * JSON device description from it. bindViews then fills the SSID, name and image views. Yes asks
 * the navigator to reconnect, no reports that there is no valid SSID, and back steps back.
 */
package app.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.google.gson.Gson;

import java.io.File;

import app.device.DeviceImageInfo;
import app.qrconnect.DeviceImageFiles;

public class QrConnectFragment extends Fragment implements BackPressHandler {
    private SetupWizardController navigator;
    private String qrCode;
    private Intent qrIntent;
    private TextView ssidView;
    private TextView deviceNameView;
    private ImageView deviceImageView;
    private DeviceImageInfo deviceInfo;

    public void setNavigator(SetupWizardController navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, qrCode and deviceInfo stay null and the views keep their layout
        // contents.
        if (getArguments() != null) {
            qrIntent = getArguments().getParcelable("qrconnect.key.data");
            qrCode = qrIntent.getStringExtra("qrcode.result.key");
            String json = qrIntent.getStringExtra("qrcode.result.deviceinfo");

            // An absent or empty JSON string leaves deviceInfo null, so showDeviceInfo changes
            // neither the name nor the image.
            if (json != null && !json.isEmpty()) {
                deviceInfo = new Gson().fromJson(json, DeviceImageInfo.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        navigator.goBack();
        return true;
    }

    private int getLayoutId() {
        return R.layout.layout_guide_qrconnect;
    }

    private void bindViews(View view) {
        ssidView = view.findViewById(R.id.tv_ssid);

        // The scanned code is shown unchanged in the SSID field.
        if (qrCode != null) {
            ssidView.setText(qrCode);
        }

        deviceNameView = view.findViewById(R.id.tv_device_name);
        deviceImageView = view.findViewById(R.id.iv_device_img);

        // Must run after the name and image views are looked up, because showDeviceInfo writes to
        // both.
        showDeviceInfo();

        view.findViewById(R.id.iv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.reconnect();
            }
        });

        view.findViewById(R.id.iv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigator.onNoValidSsid();
            }
        });
    }

    private void showDeviceInfo() {
        if (deviceInfo != null) {
            deviceNameView.setText(deviceInfo.getName());

            // The image comes from a cache file rather than from deviceInfo, so only the name
            // depends on the parsed JSON. The image is still shown only when deviceInfo is
            // present.
            File deviceImageFile = DeviceImageFiles.getCachedImageFile(getActivity());

            if (deviceImageFile.exists()) {
                // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves
                // the image view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(deviceImageFile.getAbsolutePath());
                deviceImageView.setImageBitmap(bitmap);
            }
        }
    }
}
