package app.auth;

import android.content.Context;

/**
 * The tracking-consent gate: the app's own (production) and the default tracking ids may report only
 * after the user agreed to the privacy terms at start-up.
 */
public class AdVoiceControlService {
    public static boolean isProductionTrackingAllowed(Context context) {
        return context != null && !AppStorage.shouldShowPrivacyDialog(context);
    }

    public static boolean isDefaultTrackingAllowed(Context context) {
        return context != null && !AppStorage.shouldShowPrivacyDialog(context);
    }
}
