package discovery;

import com.teltetix.ezcastpro.R;

/** The pages of the connect guide (ConnectGuideActivity), in order: power on, join the Wi-Fi, pick the display. */
public class GuidePages {
    public static int[] getPages() {
        return new int[]{R.drawable.connect_guide_1, R.drawable.connect_guide_2, R.drawable.connect_guide_3};
    }
}
