/*
 * Maps a device's advertised service mask onto a fixed catalogue of services, each with a mask
 * value, a service name, icon and label resources, an optional screen class and two flags.
 * getServiceBitmask reads the hexadecimal mask from DeviceInfo parameters, and
 * isAirControlSupported tests one bit of it. forBitmask turns an exact value back into a catalogue
 * entry by scanning the order kept in ServiceOrder, while toServiceMap matches by service name
 * over every enum constant. A persisted service-state string is read and written through
 * BuildVariant under one shared key.
 */
package app.service2;

import android.content.Context;
import android.util.Log;

import app.service.AdAutoplayService;
import app.service.AdHashtagService;
import app.service.AdPlaylistService;
import app.service.AdVoiceControlService;
import app.service.AdvancedService;
import app.service.AirControlService;
import app.service.AirDiskService;
import app.service.AirMicService;
import app.service.AirSetupService;
import app.service.AirViewService;
import app.service.AppsService;
import app.service.CameraService;
import app.service.CloudStorageService;
import app.service.CloudVideoService;
import app.service.CommentService;
import app.service.EzBoardService;
import app.service.EzChannelService;
import app.service.EzKeepService;
import app.service.EzMirrorService;
import app.service.EzNoteService;
import app.service.HelpService;
import app.service.IpCamService;
import app.service.MultiRoomService;
import app.service.MusicService;
import app.service.NewsService;
import app.service.PhotoService;
import app.service.PreferenceService;
import app.service.RadioService;
import app.service.SettingService;
import app.service.ShoppingService;
import app.service.SplitScreenService;
import app.service.ThemeService;
import app.service.TvService;
import app.service.UpdateService;
import app.service.VideoService;
import app.service.WebService;
import app.service.WifiApService;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.BuildVariant;

import com.teltetix.iezvu.config.FeatureFlags;

import java.util.Locale;

public class ServiceBitmask {
    /**
     * Class.toString() puts "class " before the name, so the tag is "class
     * app.service2.ServiceBitmask"; the same value goes to both loadString and saveString, so the
     * stored state and its reader stay paired only while it is unchanged.
     */
    public static final String TAG = ServiceBitmask.class.toString();

    /**
     * A mask is either a single bit or a combination used as its own code; SERVICE_USBMIRROR is
     * 1<<6 | 1<<4 = 80, which contains SERVICE_DLNA's bit 16, so an exact comparison and a bit
     * test can answer differently for one mask. The argument types pick the constructor: an int
     * after textRes is a color resource, a boolean there is featured, and a boolean after the
     * class is directLaunch.
     */
    public enum ServiceType {
        SERVICE_DLNA(1 << 4, "dlna", R.drawable.dlna_selector, R.string.dlna_icon_text, true),
        SERVICE_EZMIRROR(1 << 5, "ezmirror", R.drawable.ezmirror_selector, R.string.ezmirror_icon_text, true, EzMirrorService.class),
        SERVICE_USBMIRROR(1 << 6 | 1 << 4, "usb_mirror", R.drawable.usb_mirror_selector, R.string.usb_display_text, true),
        SERVICE_SETTING(1 << 8, "setting", R.drawable.settings_selector, R.string.setting_icon_text, true, SettingService.class),
        SERVICE_SCREENCAST(1 << 15, "ezcast", R.drawable.ic_screencast_on, R.string.text_mirror_config, true),
        SERVICE_PHOTO(1 << 0, "photo", R.drawable.photo_selector, R.string.photo_icon_text, R.color.list_yellow, PhotoService.class),
        SERVICE_CAMERA(1 << 1, "camera", R.drawable.camera_selector, R.string.camera_icon_text, R.color.list_lightpink, CameraService.class),
        SERVICE_MUSIC(1 << 2, "music", R.drawable.music_selector, R.string.music_icon_text, R.color.list_babygreen, MusicService.class),
        SERVICE_VIDEO(1 << 3, "video", R.drawable.video_selector, R.string.video_icon_text, R.color.list_lightgreen, VideoService.class),
        SERVICE_WEB(1 << 7, "web", R.drawable.web_selector, R.string.web_icon_text, R.color.list_pink, WebService.class),
        SERVICE_EZAIR(1 << 9, "ezair", R.drawable.ezair_selector, R.string.ezair_icon_text),
        SERVICE_CLOUD_VIDEO(1 << 10, "cloud_video", R.drawable.cloudvideo_selector, R.string.cloud_video_icon_text, CloudVideoService.class),
        SERVICE_MAP(1 << 11, "map", R.drawable.map_selector, R.string.map_icon_text),
        SERVICE_CLOUD_STORAGE(1 << 12, "cloud_storage", R.drawable.cloudstorage_selector, R.string.cloud_storage_icon_text, R.color.list_skyblue, CloudStorageService.class),
        SERVICE_TV(1 << 13, "tv", R.drawable.live_selector, R.string.tv_icon_text, TvService.class),
        SERVICE_SPLIT_SCREEN(1 << 14, "split_screen", R.drawable.splitscreen_selector, R.string.split_screen_icon_text, true, SplitScreenService.class),
        SERVICE_COMMENT(1 << 16, "comment", R.drawable.comment_selector, R.string.comment_icon_text, true, CommentService.class),
        SERVICE_UPDATE(1 << 17, "update", R.drawable.update_selector, R.string.update_icon_text, UpdateService.class),
        SERVICE_SOCIAL(1 << 20, "social", R.drawable.social_selector, R.string.login, true),
        SERVICE_PREFERENCE(1 << 22, "preference", R.drawable.preference, R.string.preference_icon_text, true, PreferenceService.class),
        SERVICE_AIR_CONTROL(1 << 23, "aircontrol", R.drawable.air_control_selector, R.string.air_control_text, AirControlService.class),
        SERVICE_AIR_DISK(1 << 24, "airdisk", R.drawable.air_disk_selector, R.string.air_disk_text, R.color.list_lightgray, AirDiskService.class),
        SERVICE_AIR_SETUP(1 << 26, "airsetup", R.drawable.settings_selector, R.string.setting_icon_text, true, AirSetupService.class),
        SERVICE_RADIO(1 << 27, "radio", R.drawable.radio_selector, R.string.radio_text, RadioService.class),
        SERVICE_AIR_VIEW(1 << 28, "airview", R.drawable.air_view_selector, R.string.air_view_text, AirViewService.class),
        SERVICE_HELP(1 << 30, "help", R.drawable.help_btn_selector, R.string.help_icon_text, true, HelpService.class),
        /**
         * 1 << 31 lands on the sign bit, so this mask is Integer.MIN_VALUE; getServiceBitmask
         * yields the same value from the hex string "80000000" through its long-then-int cast.
         */
        SERVICE_WIFIAP(1 << 31, "3g4g", R.drawable.wifiap_selector, R.string.wifiap_icon_text, true, WifiApService.class),
        SERVICE_EZCHANNEL(1 << 19, "ezchannel", R.drawable.ezchannel_selector, R.string.ezchannel_icon_text, R.color.list_purple, EzChannelService.class),
        SERVICE_AIRMIC(1 << 29, "airmic", R.drawable.mic_selector, R.string.airmic_icon_text, AirMicService.class),
        SERVICE_APPS(1 << 29 | 1 << 28, "apps", R.drawable.apps_selector, R.string.apps_icon_text, R.color.list_grayblue, AppsService.class),
        SERVICE_SHOPPING(1 << 30 | 1 << 28, "shopping", R.drawable.shopping_selector, R.string.shopping_icon_text, ShoppingService.class),
        SERVICE_MULTIROOM(1 << 30 | 1 << 29, "multiroom", R.drawable.shopping_selector, R.string.shopping_icon_text, MultiRoomService.class),
        SERVICE_ADVANCED(1 << 1 | 1 << 0, "advanced", R.drawable.advanced_selector, R.string.advanced_text, true, AdvancedService.class),
        /**
         * Entries built with 0, 0 carry no icon or text resource and, through the four-argument
         * constructor, no activity class; 7 here is the PHOTO, CAMERA and MUSIC bits together.
         */
        SERVICE_BOOKMARK(1 << 2 | 1 << 1 | 1 << 0, "bookmark", 0, 0),
        SERVICE_DOCUMENT(1 << 6, "document", 0, 0),
        SERVICE_AUDIO_IN(1 << 5 | 1 << 4, "audio-in", 0, 0),
        SERVICE_EZBOARD(1 << 6 | 1 << 5, "ezboard", R.drawable.ezboard_selector, R.string.ezboard_icon_text, EzBoardService.class),
        SERVICE_SIGNOUT(1 << 6 | 1 << 5 | 1 << 4, "signout", R.drawable.signout_selector, R.string.signout_text, true),
        SERVICE_THEME(1 << 7 | 1 << 4, "theme", R.drawable.theme_selector, R.string.theme_text, true, ThemeService.class),

        SERVICE_EZNOTE(1<<13 | 1<<12, "eznote", R.drawable.eznote_selector, R.string.eznote_icon_text, EzNoteService.class),
        SERVICE_EZKEEP(1<<14 | 1<<12, "ezkeep", R.drawable.ezkeep_selector, R.string.ezkeep_icon_text, EzKeepService.class),

        SERVICE_FW_OTA(1<<14 | 1<<13, "fw_ota", R.drawable.fw_ota_selector, R.string.fw_ota_text, true),
        SERVICE_EZMIRACAST(1<<14 | 1<<13 | 1<<12, "ezmiracast", R.drawable.ezmirror_selector, R.string.ezmirror_icon_text, true),
        SERVICE_NOTIFICATION_NEWS(1<<15 | 1<<12, "notification_news", R.drawable.notification_news_selector, R.string.notification_news_icon_text, true, NewsService.class),
        SERVICE_EZCHROMECAST(1<<16 | 1<<17, "custom_chromecast_rx", 0, 0),
        SERVICE_AD_AUTOPLAY(1 << 16 | 1 << 18 | 1 << 16, "ad_autoplay", R.drawable.ad_autoplay_selector, R.string.ad_autoplay_text, AdAutoplayService.class, true),
        SERVICE_AD_HASHTAG(1 << 18 | 1 << 17, "ad_hashtag", R.drawable.ad_hashtag_selector, R.string.ad_hashtag, AdHashtagService.class, true),
        SERVICE_AD_PLAYLIST(1 << 18 | 1 << 17 | 1 << 16, "ad_playlist", R.drawable.ad_playlist_selector, R.string.ad_playlist, AdPlaylistService.class, true),
        SERVICE_AD_VOICECONTROL(1 << 21 | 1 << 20, "ad_voicecontrol", R.drawable.ad_voicecontrol_selector, R.string.ad_voicecontrol, AdVoiceControlService.class, true),
        SERVICE_IPCAM(1<<22 | 1<<22 | 1<<20, "onvif_ipcam", R.drawable.ip_cam_selector, R.string.ip_cam_icon_text, IpCamService.class),
        SERVICE_MEDIA(1<<22 | 1<<21, "media", R.drawable.video_selector, R.string.media_icon_text),

        SERVICE_NEWS(1 << 18, "news", 0, 0),
        SERVICE_MESSAGES(1 << 19, "messages", 0, 0),
        /**
         * A mask of 0 can only equal a device value of 0, and since this constant is not in
         * ServiceOrder, forBitmask never returns it.
         */
        SERVICE_SERIAL_CONTROL(0, "serial_control", 0, 0);

        /**
         * The fields are package-private and not final, so code in this package can change an
         * entry's values for the whole process.
         */
        int bitmask;
        int iconRes;
        int textRes;
        boolean featured;
        /**
         * Stays null for constants whose constructor takes no class, such as SERVICE_DLNA or
         * SERVICE_MAP.
         */
        Class<?> activityClass;
        String serviceName;
        /**
         * Only the constructor that takes the class before a boolean sets this; every other entry
         * keeps the default false.
         */
        boolean directLaunch;

        /**
         * Gives the same color for every constant, chosen by FeatureFlags.isDarkTheme() at the
         * time of the call, so a theme change shows on the next call.
         */
        public int getColor() {
            if (FeatureFlags.isDarkTheme())
                return R.color.list_darkblue;
            return R.color.list_theme_default;
        }

        public int getIconRes() {
            return iconRes;
        }

        public Class getActivityClass() {
            return activityClass;
        }

        public String getServiceName() {
            return serviceName;
        }

        public int getTextRes() {
            return textRes;
        }

        public int getBitmask() {
            return bitmask;
        }

        public boolean isDirectLaunch() {
            return directLaunch;
        }

        public boolean isFeatured() {
            return featured;
        }

        /**
         * Logging or string concatenation therefore shows "3g4g" for SERVICE_WIFIAP, while
         * Enum.valueOf still expects the constant name.
         */
        @Override
        public String toString() {
            return getServiceName();
        }

        ServiceType(int bitmask, String serviceName, int iconRes, int textRes) {
            this(bitmask, serviceName, iconRes, textRes, false);
        }

        ServiceType(int bitmask, String serviceName, int iconRes, int textRes, int colorRes, Class<?> clazz) {
            this(bitmask, serviceName, iconRes, textRes, colorRes, false, clazz);
        }

        /**
         * Leaves activityClass null and directLaunch false; the four-argument constructor
         * delegates here with featured false.
         */
        ServiceType(int bitmask, String serviceName, int iconRes, int textRes, boolean featured) {
            this.bitmask = bitmask;
            this.serviceName = serviceName;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.featured = featured;
        }

        ServiceType(int bitmask, String serviceName, int iconRes, int textRes, boolean featured, Class<?> clazz) {
            this.bitmask = bitmask;
            this.serviceName = serviceName;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.featured = featured;
            this.activityClass = clazz;
        }

        /**
         * Delegates with featured false, so these entries have a screen class but are neither
         * featured nor direct-launch.
         */
        ServiceType(int bitmask, String serviceName, int iconRes, int textRes, Class<?> clazz) {
            this(bitmask, serviceName, iconRes, textRes, false, clazz);
        }

        // the color resource is accepted but not stored; getColor() picks the color from the theme
        ServiceType(int bitmask, String serviceName, int iconRes, int textRes, int colorRes, boolean featured, Class<?> clazz) {
            this.bitmask = bitmask;
            this.serviceName = serviceName;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.featured = featured;
            this.activityClass = clazz;
        }

        /**
         * Used by the advertising entries; featured is forced to false, so no entry is both
         * featured and direct-launch.
         */
        ServiceType(int bitmask, String serviceName, int iconRes, int textRes, Class<?> clazz, boolean directLaunch) {
            this.bitmask = bitmask;
            this.serviceName = serviceName;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.featured = false;
            this.activityClass = clazz;
            this.directLaunch = directLaunch;
        }
    }

    /**
     * Scans only ServiceOrder's list, in its order, and returns the first exact match, so a mask
     * combining several services does not yield a set. For example 80 gives SERVICE_USBMIRROR and
     * 16 gives SERVICE_DLNA, while 3 gives SERVICE_ADVANCED rather than PHOTO plus CAMERA. The
     * value of SERVICE_APPS gives null because that constant is not listed.
     */
    public static ServiceType forBitmask(int mask) {
        for (int i = 0; i < ServiceOrder.getServices().length; i++) {
            if (ServiceOrder.getServices()[i].bitmask == mask)
                return ServiceOrder.getServices()[i];
        }
        return null;
    }

    /**
     * Reads what setServiceState wrote; both use the key "service state" together with TAG, so the
     * two must change together.
     */
    public static final String getServiceState(Context context) {
        return BuildVariant.loadString(context, "service state", TAG);
    }

    /**
     * Returns ServiceOrder's own array, in its order, rather than every enum constant.
     */
    public static ServiceType[] getServices() {
        return ServiceOrder.getServices();
    }

    /** The services a receiver named (by service name, as host control reports them) by type. */
    public static java.util.HashMap<ServiceType, String> toServiceMap(java.util.Map<String, String> services) {
        java.util.HashMap<ServiceType, String> map = new java.util.HashMap<>();
        for (ServiceType type : ServiceType.values()) {
            if (services.containsKey(type.getServiceName())) {
                map.put(type, services.get(type.getServiceName()));
            }
        }
        return map;
    }

    /**
     * Tests only bit 1 << 23 (0x800000) and ignores every other bit, so the hex value "800001"
     * counts as supported while "400000" does not.
     */
    public static boolean isAirControlSupported(DeviceInfo deviceInfo) {
        return (getServiceBitmask(deviceInfo) & ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL.bitmask) == ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL.bitmask;
    }

    public static int getServiceBitmask(DeviceInfo deviceInfo) {
        // a country-specific mask takes precedence over the generic one; the value is hexadecimal
        String service = deviceInfo.getParameter("ezcast.service.android." + Locale.getDefault().getCountry());
        if (service == null)
            service = deviceInfo.getParameter("ezcast.service.android");
        if (service == null) {
            Log.e("ServiceBitmask", "Can not parse service!");
            return -1;
        }
        // Parsing as a long lets values up to "ffffffff" through, and the int cast keeps the low
        // 32 bits, so "80000000" becomes Integer.MIN_VALUE to match SERVICE_WIFIAP. A string that
        // is not hexadecimal or exceeds the long range throws NumberFormatException, which is not
        // caught here.
        return (int) Long.parseLong(service, 16);
    }

    /**
     * Stores the string that getServiceState later returns; saveString takes the value before the
     * key, unlike loadString.
     */
    public static void setServiceState(Context context, String serviceState) {
        BuildVariant.saveString(context, serviceState, "service state", TAG);
    }
}
