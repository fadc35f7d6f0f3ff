/*
 * Shows the connection guide pages in a full-screen pop-up when the activity is created, and
 * closes both the pop-up and the activity when the user presses back or the finish button. The
 * activity sets no content view of its own.
 */
package com.teltetix.iezvu.devicelist;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.popupinfo.PopUp;

import discovery.GuidePages;

public class ConnectGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] pages = GuidePages.getPages();
        final PopUp popUp = new PopUp(pages);
        popUp.setFullScreen(true);
        popUp.setFinishButtonMode(R.drawable.connect_finish_button);
        // Both exits dismiss the pop-up first and then finish, so the dialog is gone before the
        // activity ends.
        popUp.setListener(new PopUp.PopUpListener() {
            @Override
            public void onBackPressed(int layoutId) {
                popUp.dismiss();
                finish();
            }

            @Override
            public void onFinish() {
                popUp.dismiss();
                finish();
            }
        });
        popUp.show(getFragmentManager(), null);
    }
}
