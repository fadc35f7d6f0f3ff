/*
 * Base plugin that shows a WebViewerFragment in a container. Subclasses add behaviour through
 * optional provider objects, usually themselves, which they set in their constructors. connect
 * builds the fragment arguments (default URL, region, serverinfo and ezboard flags), then
 * showWebViewer adds a new fragment or reattaches one found by tag and passes each non-null
 * provider to it as a delegate. The default URL comes from the URL provider when that yields a
 * non-empty string, and otherwise from a country-based default.
 */
package app.service;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;

import java.util.Locale;

import app.common.AppSettings;
import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Connectable;
import app.host.EzCastPlugin;
import app.host.Named;
import app.host.Readyable;
import app.host.UrlResolver;

public class WebViewerService extends EzCastPlugin {
    /**
     * Every provider is optional; a null one skips its step in connect or showWebViewer.
     */
    private Readyable hintProvider;
    private Named categoryProvider;
    private Capabilities infoProvider;
    private UrlResolver urlProvider;
    private SketchFragment.SketchVisibilityListener commentProvider;
    private Connectable flagProvider;
    private AllowanceCheck optionsProvider;

    protected void setHintProvider(Readyable provider) { this.hintProvider = provider; }
    protected void setCategoryProvider(Named provider) { this.categoryProvider = provider; }
    protected void setInfoProvider(Capabilities provider) { this.infoProvider = provider; }
    protected void setUrlProvider(UrlResolver provider) { this.urlProvider = provider; }
    protected void setCommentProvider(SketchFragment.SketchVisibilityListener comment) { this.commentProvider = comment;}
    protected void setFlagProvider(Connectable provider) { this.flagProvider = provider; }
    protected void setOptionsProvider(AllowanceCheck provider) { this.optionsProvider = provider; }

    /**
     * Throws NullPointerException, so subclasses must override this; showWebViewer relies on it
     * for the tag.
     */
    @Override
    protected String getFragmentTag() {
        throw null;
    }

    /**
     * Subclasses must override this too, since the base throws AbstractMethodError.
     */
    @Override
    protected String getPluginName() {
        throw new AbstractMethodError();
    }

    @Override
    public void connect(Activity activity, int containerId, DeviceInfo devInfo, Bundle extras, String protocol) {
        Bundle args;
        // A null extras gets a fresh Bundle; otherwise the caller's bundle is modified in place.
        if (extras == null) {
            args = new Bundle();
        } else {
            args = extras;
        }

        args.putString("default_url", getDefaultUrl(activity, devInfo, protocol));

        // wants_facebook_tag is set to false only when the default locale's country is CN; in
        // every other case the key is left out.
        if (!isGlobalRegion()) {
            args.putBoolean("wants_facebook_tag", false);
        }

        // For example, WebService's isReady returns true, so serverinfo=true is added, while
        // CommentService's returns false, so nothing is added.
        if (hintProvider != null && hintProvider.isReady()) {
            args.putBoolean("serverinfo", true);
        }

        if (getCategory() != null && getCategory().equals("ezboard")) {
            // The value is a query-string fragment of the form "&username=<host
            // name>&role=<AppSettings name>".
            args.putString("ezboardinfo", "&username=" + EzCastPreferenceActivity.getHostName(activity) + "&role=" + AppSettings.getName());
        }

        showWebViewer(activity, containerId, args, devInfo);
    }

    protected void showWebViewer(Activity activity, int containerId, Bundle args, DeviceInfo deviceInfo) {
        WebViewerFragment webViewerFragment;
        String category;
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag lookup decides reuse; a reused fragment keeps its earlier arguments, so the args
        // built in connect are not applied to it.
        webViewerFragment = (WebViewerFragment) fm.findFragmentByTag(getFragmentTag());

        if (webViewerFragment == null) {
            webViewerFragment = new WebViewerFragment();

            category = getCategory();
            // Null and empty categories are both skipped.
            if (category != null && category.isEmpty() == false) {
                args.putString("com.teltetix.MediaPlayerWindow.category", category);
            }

            webViewerFragment.setArguments(args);
            ft.add(containerId, webViewerFragment, getFragmentTag());
        } else {
            ft.attach(webViewerFragment);
        }

        // Delegates are set on new and reattached fragments alike, so each connect rewires them.
        if (infoProvider != null) {
            webViewerFragment.setLoginDelegate(infoProvider);
        }

        if (commentProvider != null) {
            webViewerFragment.setVisibilityListener(commentProvider);
        }

        if (optionsProvider != null) {
            webViewerFragment.setMirrorDelegate(optionsProvider);
        }
        if (flagProvider != null) {
            webViewerFragment.setProxyDelegate(flagProvider);
        }

        ft.commit();
    }

    /**
     * The comparison ignores case, so "cn" and "CN" both count as not global.
     */
    private boolean isGlobalRegion() {
        return !Locale.getDefault().getCountry().equalsIgnoreCase("CN");
    }

    /**
     * For example, country "US" (length 2) takes getLocalizedUrl, while an empty country takes
     * getFallbackUrl. A null country would throw on length().
     */
    public String getUrlForCountry(Activity activity, DeviceInfo devInfo, String country, String protocol) {
        if (country.length() > 0) {
            return getLocalizedUrl(activity, devInfo, protocol);
        }
        return getFallbackUrl(activity, devInfo, protocol);
    }

    /**
     * Both this and getFallbackUrl pass an empty protocol rather than the protocol argument.
     */
    private String getLocalizedUrl(Activity activity, DeviceInfo devInfo, String protocol) {
        return EzCastUrls.getWebDefaultUrl(activity, devInfo, "");
    }

    private String getFallbackUrl(Activity activity, DeviceInfo devInfo, String protocol) {
        return EzCastUrls.getWebDefaultUrlUs(activity, devInfo, "");
    }

    /**
     * Returns null when no URL provider is set, and getDefaultUrl treats that as missing.
     */
    public String getServiceUrl(Context c, DeviceInfo info, String protocol) {
        return urlProvider != null ? urlProvider.resolve(c, info, protocol) : null;
    }

    private String getDefaultUrl(Activity activity, DeviceInfo devInfo, String protocol) {
        // May call the resolver up to three times. A non-null, non-empty result wins, so
        // AdService's portal URL, for instance, replaces the country default.
        if (getServiceUrl(activity.getApplicationContext(), devInfo, protocol) != null && !getServiceUrl(activity.getApplicationContext(), devInfo, protocol).isEmpty()) {
            return getServiceUrl(activity.getApplicationContext(), devInfo, protocol);
        }

        return getUrlForCountry(activity, devInfo, Locale.getDefault().getCountry(), protocol);
    }

    /**
     * Returns null when there is no category provider, which skips both the ezboard check and the
     * category argument.
     */
    private String getCategory() {
        return categoryProvider != null ? categoryProvider.getName() : null;
    }
}
