/*
 * Maps service bits reported by a device to launcher entries and decides which of them a device
 * enables. Each ServiceType pairs a bit id with a name, icon and label resources, a
 * default-enabled flag and an optional feature class. A device's mask is read as a hex string from
 * a device parameter, trying a country-specific key before the generic one. getServiceMask and
 * getEnabledServices differ in what they do when that parameter is missing or malformed. An entry
 * counts as enabled only when every bit of its id is set in the mask, and only entries listed in
 * SERVICES are looked up or returned.
 */
package com.teltetix.iezvu.service;

import android.util.Log;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.mode2.AbstractDeviceController;
import com.teltetix.iezvu.f.launcher.WifiApMode;
import com.teltetix.iezvu.f.launcher.BasicWebMode;
import com.teltetix.iezvu.f.launcher.ExtendedWebMode;
import com.teltetix.iezvu.f.launcher.AirMicMode;
import com.teltetix.iezvu.f.launcher.CastWebMode;
import com.teltetix.iezvu.f.launcher.HelpMode;
import com.teltetix.iezvu.f.launcher.ServerInfoMode;
import com.teltetix.iezvu.f.launcher.CloudStorageMode;
import com.teltetix.iezvu.f.launcher.CloudVideoTab;
import com.teltetix.iezvu.f.launcher.CommentTab;
import com.teltetix.iezvu.f.launcher.DocViewerTab;
import com.teltetix.iezvu.f.launcher.EzChannelTab;
import com.teltetix.iezvu.f.launcher.HelpWebTab;
import com.teltetix.iezvu.f.launcher.LiveCamTab;
import com.teltetix.iezvu.f.launcher.TvTab;
import com.teltetix.iezvu.f.launcher.MultiRoomTab;
import com.teltetix.iezvu.f.launcher.DemoTab;
import com.teltetix.iezvu.f.launcher.GalleryTab;
import com.teltetix.iezvu.f.launcher.RadioTab;
import com.teltetix.iezvu.mode.launcher.ShoppingTab;
import com.teltetix.iezvu.mode.launcher.SocialTab;
import com.teltetix.iezvu.f.launcher.ConnectTab;
import com.teltetix.iezvu.f.launcher.UpdateTab;
import com.teltetix.iezvu.f.launcher.VideoFeature;
import com.teltetix.iezvu.f.launcher.WebFeature;
import com.teltetix.iezvu.f.launcher.DemoHelpMode;
import com.teltetix.iezvu.mode.DisplayMode;

import java.util.HashMap;
import java.util.Locale;

public class ServiceBitmask {

    /**
     * Most ids are single bits, but some combine bits. SERVICE_APPS is 0x30000000, the bits of
     * SERVICE_AIR_VIEW (1 << 28) and SERVICE_AIRMIC (1 << 29); SERVICE_ADVANCED is bits 0 and 1;
     * SERVICE_BOOKMARK is 7. SERVICE_EZCHANNEL and SERVICE_MESSAGES share 1 << 19. The 1 << 31 of
     * SERVICE_WIFIAP is the int sign bit, so that id is negative.
     */
    public enum ServiceType {

        SERVICE_DLNA(1 << 4, "dlna", R.drawable.dlna_selector, R.string.dlna_icon_text, true),
        SERVICE_EZMIRROR(1 << 5, "ezmirror", R.drawable.ezmirror_selector, R.string.ezmirror_icon_text, true),

        SERVICE_SETTING(1 << 8, "setting", R.drawable.settings_selector, R.string.setting_icon_text, true),

        /* Screen cast */
        SERVICE_SCREENCAST(1 << 15, "ezcast", R.drawable.ezscreencast_off_selector, R.string.screencast_off_text, false),

        /* Photo */
        SERVICE_PHOTO(1 << 0, "photo", R.drawable.photo_selector, R.string.photo_icon_text, GalleryTab.class),

        /* Camera */
        SERVICE_CAMERA(1 << 1, "camera", R.drawable.camera_selector, R.string.camera_icon_text, LiveCamTab.class),

        /* Music */
        SERVICE_MUSIC(1 << 2, "music", R.drawable.music_selector, R.string.music_icon_text, DemoTab.class),

        /* Video */
        SERVICE_VIDEO(1 << 3, "video", R.drawable.video_selector, R.string.video_icon_text, VideoFeature.class),

        /* Document */
        SERVICE_DOCUMENT(1 << 6, "document", R.drawable.document_selector, R.string.document_icon_text, DocViewerTab.class),

        /* Web */
        SERVICE_WEB(1 << 7, "web", R.drawable.web_selector, R.string.web_icon_text, WebFeature.class),

        SERVICE_EZAIR(1 << 9, "ezair", R.drawable.ezair_selector, R.string.ezair_icon_text),
        SERVICE_CLOUD_VIDEO(1 << 10, "cloud_video", R.drawable.cloudvideo_selector, R.string.cloud_video_icon_text, CloudVideoTab.class),
        SERVICE_MAP(1 << 11, "map", R.drawable.map_selector, R.string.map_icon_text),

        SERVICE_CLOUD_STORAGE(1 << 12, "cloud_storage", R.drawable.cloudstorage_selector, R.string.cloud_storage_icon_text, CloudStorageMode.class),
        SERVICE_TV(1 << 13, "tv", R.drawable.live_selector, R.string.tv_icon_text, TvTab.class),
        SERVICE_SPLIT_SCREEN(1 << 14, "split_screen", R.drawable.splitscreen_selector, R.string.split_screen_icon_text, ConnectTab.class),
        SERVICE_COMMENT(1 << 16, "comment", R.drawable.comment_selector, R.string.comment_icon_text, CommentTab.class),

        /* App Update */
        SERVICE_UPDATE(1 << 17, "update", R.drawable.update_selector, R.string.update_icon_text, UpdateTab.class),

        SERVICE_SOCIAL(1 << 20, "social", R.drawable.social_selector, R.string.social_icon_text, SocialTab.class),

        SERVICE_PREFERENCE(1 << 22, "preference", R.drawable.preference, R.string.preference_icon_text, true),

        SERVICE_AIR_CONTROL(1 << 23, "aircontrol", R.drawable.air_control_selector, R.string.air_control_text, BasicWebMode.class),
        SERVICE_AIR_DISK(1 << 24, "airdisk", R.drawable.air_disk_selector, R.string.air_disk_text, ExtendedWebMode.class),

        SERVICE_AIR_SETUP(1 << 26, "airsetup", R.drawable.air_setup_selector, R.string.air_setup_text, true, CastWebMode.class),
        SERVICE_RADIO(1 << 27, "radio", R.drawable.radio_selector, R.string.radio_text, RadioTab.class),
        SERVICE_AIR_VIEW(1 << 28, "airview", R.drawable.air_view_selector, R.string.air_view_text, HelpMode.class),
        SERVICE_HELP(1 << 30, "help", R.drawable.help_btn_selector, R.string.help_icon_text, HelpWebTab.class),
        SERVICE_WIFIAP(1 << 31, "3g4g", R.drawable.wifiap_selector, R.string.wifiap_icon_text, WifiApMode.class),

        SERVICE_EZCHANNEL(1 << 19, "ezchannel", R.drawable.ezchannel_selector, R.string.ezchannel_icon_text, EzChannelTab.class),
        SERVICE_AIRMIC(1 << 29, "airmic", R.drawable.mic_selector, R.string.airmic_icon_text, AirMicMode.class),

        SERVICE_APPS(0x30000000, "apps", R.drawable.apps_selector, R.string.apps_icon_text, ServerInfoMode.class),

        SERVICE_SHOPPING(0x50000000, "shopping", R.drawable.shopping_selector, R.string.shopping_icon_text, ShoppingTab.class),
        SERVICE_MULTIROOM(0x60000000, "multiroom", R.drawable.shopping_selector, R.string.shopping_icon_text, MultiRoomTab.class),
        SERVICE_ADVANCED(1 << 0 | 1 << 1, "advanced", R.drawable.advanced_selector, R.string.advanced_text, true, DemoHelpMode.class),

        /**
         * These entries carry 0 for both resource ids; of them only SERVICE_BOOKMARK is listed in
         * SERVICES.
         */
        SERVICE_BOOKMARK(7, "bookmark", 0, 0),
        SERVICE_NEWS(1 << 18, "news", 0, 0),
        SERVICE_MESSAGES(1 << 19, "messages", 0, 0),
        SERVICE_SERIAL_CONTROL(0, "serial_control", 0, 0);

        int serviceId;
        String serviceName;
        int iconResId;
        int textResId;
        boolean enabledByDefault;

        /**
         * Stays null for entries built without a feature class.
         */
        Class<DisplayMode> featureClass = null;


        /**
         * Chains with enabledByDefault false and no feature class.
         */
        private ServiceType(int serviceId, String serviceName, int iconResId, int textResId) {
            this(serviceId, serviceName, iconResId, textResId, false);
        }

        private ServiceType(int serviceId, String serviceName, int iconResId, int textResId, boolean enabledByDefault) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.enabledByDefault = enabledByDefault;
        }

        /**
         * Chains with enabledByDefault false.
         */
        private ServiceType(int serviceId, String serviceName, int iconResId, int textResId, Class<?> featureClass) {
            this(serviceId, serviceName, iconResId, textResId, false, featureClass);
        }

        private ServiceType(int serviceId, String serviceName, int iconResId, int textResId, boolean enabledByDefault, Class<?> featureClass) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.enabledByDefault = enabledByDefault;
            this.featureClass = (Class<DisplayMode>) featureClass;
        }

        public int getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getTextResId() {
            return textResId;
        }

        /**
         * @return whether the service is enabled by default.
         */
        public boolean isEnabledByDefault() {
            return enabledByDefault;
        }

        public Class<DisplayMode> getFeatureClass() {
            return featureClass;
        }
    }

    /**
     * Order decides lookups, since findServiceById returns the first entry with a matching id.
     * SERVICE_NEWS, SERVICE_MESSAGES and SERVICE_SERIAL_CONTROL are not listed, so no method here
     * returns them.
     */
    private static final ServiceType[] SERVICES = new ServiceType[]{
        ServiceType.SERVICE_DLNA, ServiceType.SERVICE_EZMIRROR,
        ServiceType.SERVICE_SETTING, ServiceType.SERVICE_SCREENCAST, ServiceType.SERVICE_PHOTO,
        ServiceType.SERVICE_CAMERA, ServiceType.SERVICE_MUSIC, ServiceType.SERVICE_VIDEO,
        ServiceType.SERVICE_DOCUMENT, ServiceType.SERVICE_WEB, ServiceType.SERVICE_EZAIR,
        ServiceType.SERVICE_CLOUD_VIDEO, ServiceType.SERVICE_MAP, ServiceType.SERVICE_CLOUD_STORAGE,
        ServiceType.SERVICE_TV, ServiceType.SERVICE_SPLIT_SCREEN, ServiceType.SERVICE_COMMENT,
        ServiceType.SERVICE_UPDATE, ServiceType.SERVICE_SOCIAL, ServiceType.SERVICE_PREFERENCE,
        ServiceType.SERVICE_AIR_CONTROL, ServiceType.SERVICE_AIR_DISK, ServiceType.SERVICE_AIR_SETUP,
        ServiceType.SERVICE_RADIO, ServiceType.SERVICE_AIR_VIEW, ServiceType.SERVICE_HELP,
        ServiceType.SERVICE_WIFIAP, ServiceType.SERVICE_EZCHANNEL, ServiceType.SERVICE_AIRMIC,
        ServiceType.SERVICE_APPS, ServiceType.SERVICE_SHOPPING, ServiceType.SERVICE_MULTIROOM,
        ServiceType.SERVICE_ADVANCED, ServiceType.SERVICE_BOOKMARK
    };

    public static int getServiceMask(DeviceInfo deviceInfo) {
        // -1 has all 32 bits set, so when no parameter exists every listed service tests as
        // enabled against this result.
        int serviceMask = -1;

        // get country
        final String country = Locale.getDefault().getCountry();
        // try service mask according to the country
        String serviceMaskStr = deviceInfo.getParameter("ezcast.service.android" + "." + country);
        if (serviceMaskStr == null) {
            serviceMaskStr = deviceInfo.getParameter("ezcast.service.android");
        }

        if (serviceMaskStr == null) {
            Log.e("ServiceBitmask", "Can not parse service!");
        } else {
            // Parsed as a 64-bit hex number, then cut to its low 32 bits: 80000000 becomes
            // 2147483648 and then -2147483648, the SERVICE_WIFIAP bit. Text that is not hex, or
            // exceeds the long range, throws NumberFormatException out to the caller.
            long bitMask = Long.parseLong(serviceMaskStr, 16);
            serviceMask = (int) bitMask;
        }
        return serviceMask;
    }

    public static boolean isAirControlEnabled(DeviceInfo deviceInfo) {
        int serviceMask = getServiceMask(deviceInfo);
        // Tests bit 23 only; this is true when the parameter is missing, because of the -1
        // default.
        return (serviceMask & ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL.getServiceId())
                == ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL.getServiceId();
    }

    public static ServiceBitmask.ServiceType findServiceById(int serviceId) {
        ServiceBitmask.ServiceType serviceType = null;
        // Linear scan over SERVICES; returns null when no listed entry has exactly this id, as for
        // 1 << 18.
        for (int i = 0; i < SERVICES.length; i++) {
            if (SERVICES[i].getServiceId() == serviceId) {
                serviceType = SERVICES[i];
                break;
            }
        }
        return serviceType;
    }

    public static ServiceType[] getServices() {
        // Returns the array itself, so a caller writing into it changes what findServiceById and
        // getEnabledServices see.
        return SERVICES;
    }

    public static HashMap<ServiceType, String> getEnabledServices(DeviceInfo deviceInfo, AbstractDeviceController deviceController) {
        // Returns null, not an empty map, for a null deviceInfo. deviceController is dereferenced
        // only on the two fallback paths below.
        if (deviceInfo == null) {
            return null;
        }

        int serviceMask = 0x0;
        // get country
        final String country = Locale.getDefault().getCountry();
        // try service mask according to the country
        String serviceMaskStr = deviceInfo.getParameter("ezcast.service.android" + "." + country);
        if (serviceMaskStr == null) {
            serviceMaskStr = deviceInfo.getParameter("ezcast.service.android");
        }

        if (serviceMaskStr != null) {
            try {
                long bitMask = Long.parseLong(serviceMaskStr, 16);
                serviceMask = (int) bitMask;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // A malformed mask falls back to the controller's device rank, which is then
                // tested as a bit mask; unlike getServiceMask, nothing is thrown.
                serviceMask = deviceController.getDeviceRank(deviceInfo);
            }
        } else {
            // A missing parameter also uses the device rank, not the all-bits default of
            // getServiceMask.
            serviceMask = deviceController.getDeviceRank(deviceInfo);
        }

        HashMap<ServiceType, String> result = new HashMap<ServiceType, String>();
        ServiceType[] services = getServices();
        for (int i = 0; i < services.length; i++) {
            // All bits of the id must be in the mask. With mask 0x10000000, SERVICE_AIR_VIEW is
            // enabled but SERVICE_APPS (0x30000000) is not. Every value stored is "enable", so
            // only the keys carry information.
            if ((services[i].getServiceId() & serviceMask) == services[i].getServiceId()) {
                result.put(services[i], "enable");
            }
        }
        return result;
    }

}
