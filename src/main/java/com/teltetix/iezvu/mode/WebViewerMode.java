/*
 * Shared base for modes that show a web page in the main container. start fills the bundle from
 * the launching intent and locale, remembers the device and application context, then calls
 * startFragment. startFragment builds one WebViewerFragment per tag, wires it to the activity and
 * attaches a player listener for GoogleCastDeviceInfo devices. That listener uses the fragment
 * manager, device and context saved by start and startFragment, so it works only after both have
 * run. Subclasses supply settings, arguments and category, and connect turns the settings into a
 * connectMode call.
 */
package com.teltetix.iezvu.mode;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import app.util.AppInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.NotSupportFragment;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.WebService;

import java.util.Locale;

public abstract class WebViewerMode extends DisplayMode{
    /**
     * The subclasses here override getDescriptor, so calls in this class such as
     * getDescriptor().getTag() use the subclass's descriptor, not this field.
     */
    private WebService descriptor = new WebService();

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    private String getDefaultUrl(Activity activity) {
        // Returns null when the intent lacks this extra; start still writes that null into the
        // bundle.
        String defaultUrl = activity.getIntent().getStringExtra("com.teltetix.remote.TabActivity.default_url");
        return defaultUrl;
    }

    private boolean isNotChina() {
        // True for every default-locale country code except CN, compared ignoring case.
        if (!Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            return true;
        }
        return false;
    }

    protected void startFragment(Activity activity, Bundle bundle, boolean alwaysFullScreen, DeviceInfo deviceInfo) {
        // Kept in a field rather than a local because the player listener and showNotSupport reuse
        // this manager later.
        fragmentManager = activity.getFragmentManager();
        transaction = fragmentManager.beginTransaction();
        WebViewerFragment tabFragment = (WebViewerFragment)fragmentManager.findFragmentByTag(getDescriptor().getTag());
        if (tabFragment == null) {
            tabFragment = new WebViewerFragment();
            // prepareArguments may add entries before the category is checked. The category key is
            // written only when getCategory returns a non-empty string, so subclasses that return
            // null add nothing.
            bundle = prepareArguments(bundle);
            String category = getCategory();
            if (category != null && !category.isEmpty()) {
                bundle.putString("com.teltetix.MediaPlayerWindow.category", category);
            }
            tabFragment.setArguments(bundle);
            // Only devices of this type get a player listener; for any other device the
            // not-supported flow below is never attached.
            if (deviceInfo instanceof GoogleCastDeviceInfo) {
                tabFragment.setPlayerListener(createPlayerListener());
            }
            // Both casts require the host activity to be an EzCastActivity that implements
            // WebViewerController and SketchListener; otherwise ClassCastException is thrown
            // before the fragment is added.
            tabFragment.setController((WebViewerFragment.WebViewerController) (EzCastActivity)activity);
            tabFragment.setListener((SketchFragment.SketchListener) (EzCastActivity)activity);
            tabFragment.setCallback(new WebViewerFragment.Callback() {
                @Override
                public void onFinished() {

                }
            });
            transaction.add(R.id.ezcast_main, tabFragment, getDescriptor().getTag());
        } else {
            // A reattached fragment receives none of the freshly filled bundle, listeners or
            // controller.
            transaction.attach(tabFragment);
        }
        transaction.commit();
    }

    protected MediaPlayerWindow.PlayerListener createPlayerListener() {
        return new MediaPlayerWindow.PlayerListener() {
            @Override
            public void onNotSupported(int extType) {
                // On unsupported playback the not-supported screen is shown. Cancel pops the top
                // back-stack entry, which is the one showNotSupport pushed, as long as nothing was
                // pushed after it.
                showNotSupport(new NotSupportFragment.NotSupportListener() {
                    @Override
                    public void onCancel() {
                        // should return to main screen
                        fragmentManager.popBackStackImmediate();
                    }

                    @Override
                    public void onConfirm() {

                        // The query string carries the locale country, the device name encoded
                        // with Uri.encode, the app version, two fixed values, the device id and
                        // the app name. device and context come from start, so start must have run
                        // first. The result is then loaded in this mode's WebViewerFragment.
                        StringBuilder url =  new StringBuilder("http://www.castvendor.example/msg/ezvschrome.php?");
                        url.append("&al=");
                        url.append(Locale.getDefault().getCountry());
                        url.append("&ac=");
                        url.append(Uri.encode(device.getName()));
                        url.append("&tt=");
                        url.append(AppUtils.getAppVersion(context));
                        url.append("&af=");
                        url.append("vstable");
                        url.append("&os=");
                        url.append("android");
                        url.append("&aa=");
                        url.append(AppInfo.getDeviceId(context));
                        url.append("&app=");
                        url.append(AppUtils.getAppName(context));
                        WebViewerFragment webViewerFragment = (WebViewerFragment)fragmentManager.findFragmentByTag(getDescriptor().getTag());
                        webViewerFragment.loadUrl(url.toString());
                        // should return to main screen
                        fragmentManager.popBackStackImmediate();
                        fragmentManager.popBackStackImmediate();
                    }
                });
            }
        };
    }

    private void showNotSupport(NotSupportFragment.NotSupportListener listener) {
        // Each call creates a new fragment and overwrites the field, which keeps only the latest.
        notSupportFragment = new NotSupportFragment();
        notSupportFragment.setListener(listener);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The entry goes on the back stack so the listener's popBackStackImmediate removes it. It
        // covers android.R.id.content, not the main container, and its tag is the class's
        // toString.
        transaction.addToBackStack(null);
        transaction.add(android.R.id.content, notSupportFragment, NotSupportFragment.class.toString());
        transaction.commit();
    }

    private DeviceInfo device;

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo deviceInfo) {
        // The player listener reads these two fields later, so start must run before any playback
        // callback.
        device = deviceInfo;
        context = activity.getApplicationContext();
        // A missing flag, or an intent without extras, counts as true.
        if (activity.getIntent().getBooleanExtra("com.teltetix.remote.WifiDisplayFragment.wants_display", true)) {
        	bundle.putParcelable("com.teltetix.WifiDisplayFragment.device_info", deviceInfo);
        }

        // The same extra is read again with the same default, so the stored flag always matches
        // the test above.
        bundle.putBoolean("com.teltetix.remote.WifiDisplayFragment.wants_display", activity.getIntent().getBooleanExtra("com.teltetix.remote.WifiDisplayFragment.wants_display", true));
        bundle.putString("default_url", getDefaultUrl(activity));
        // Set for every web viewer mode, whatever the intent holds.
        bundle.putBoolean("com.teltetix.iezvu.urldivertinfoclass.save_web_video", true);
        // the Facebook tag is turned off only in China
        if (!isNotChina()) {
            bundle.putBoolean("wants_facebook_tag", false);
        }

        // Defaults to false. The value is stored in the bundle and passed to startFragment, whose
        // base version uses it only through the bundle.
        boolean alwaysFullScreen = activity.getIntent().getBooleanExtra("alwaysFullScreen", false);
        bundle.putBoolean("alwaysFullScreen", alwaysFullScreen);
        startFragment(activity, bundle, alwaysFullScreen, deviceInfo);
    }

    @Override
    public void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent) {
        // ServerInfoMode reaches this through super and connects directly without building
        // settings.
        activity.connectDirect();
    }

    @Override
    public void connect(IEzVuMainActivity activity, DeviceInfo deviceInfo) {
        // The fallback runs only when createSettings returns null. It asks the activity for the
        // URL of the default locale's country, with browser shown and enabled set and every other
        // flag false.
        ModeSettings modeSettings = createSettings(activity);

        if (modeSettings == null) {
            String country = Locale.getDefault().getCountry();
            String url = activity.getUrlForCountry(country);
            modeSettings = new ModeSettings(url,
                                            false,
                                            true,
                                            false,
                                            false,
                                            true,
                                            false);
        }
        activity.connectMode(deviceInfo, getDescriptor().getModeId(), modeSettings);
    }

    /**
     * Called only while a new fragment is being created; it may change the given bundle and must
     * return the bundle to use.
     */
    public abstract Bundle prepareArguments(Bundle bundle);

    public abstract ModeSettings createSettings(IEzVuMainActivity activity);

    /**
     * Set in startFragment and read by the player listener and showNotSupport; null until
     * startFragment has run.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Context context;

    private NotSupportFragment notSupportFragment;

    /**
     * Separate from the descriptor's getCategory used by launch; this one only feeds the fragment
     * bundle in startFragment.
     */
    public abstract String getCategory();

}
