/*
 * Activity with no layout of its own that shows a four-image guide in a PopUp and finishes when
 * the popup ends or back is pressed on any page. The image set follows the region: BuildVariant's
 * override when it is non-null, else the default locale's country. "CN" in any letter case picks
 * the CN images; everything else picks the EN ones.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.popupinfo.PopUp;

import java.util.Locale;

public class PermissionGuide extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] image_ids;
        String countryId = BuildVariant.getRegionOverride(this);
        if(countryId==null) {
            countryId = Locale.getDefault().getCountry();
        }
        if(countryId.equalsIgnoreCase("CN")) {
            image_ids = new int[]{R.drawable.mi_guide_cn1, R.drawable.mi_guide_cn2, R.drawable.mi_guide_cn3, R.drawable.mi_guide_cn4};
        } else {
            image_ids = new int[]{R.drawable.mi_guide_en1, R.drawable.mi_guide_en2, R.drawable.mi_guide_en3, R.drawable.mi_guide_en4};
        }

        Bundle args = new Bundle();
        // Enables the popup's check box and passes the key string it is to use for the
        // not-show-again setting.
        args.putBoolean("PopUp.SHOULD_SHOW_CHECK_BOX_KEY", true);
        args.putString("PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY", "permissionguide.PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY");

        final PopUp popUp = new PopUp(image_ids);
        popUp.setArguments(args);
        popUp.setSwipeMode(false);
        popUp.setListener(new PopUp.PopUpListener() {
            @Override
            public void onFinish() {
                popUp.dismiss();
                finish();
            }

            @Override
            public void onBackPressed(int pageIndex) {
                popUp.dismiss();
                finish();
            }
        });
        popUp.show(getFragmentManager(),null);

    }

}
