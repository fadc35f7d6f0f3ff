/*
 * Fixes which service types are handed out, and in what order, as a static array holding a subset
 * of the enum's constants.
 */
package app.service2;

public class ServiceOrder {
    /**
     * Being listed here decides both the sequence callers of getServices see and which masks
     * forBitmask can find, since it scans only this array. Constants left out, such as
     * SERVICE_APPS or SERVICE_SHOPPING, come back as null from forBitmask even when a device
     * reports their exact value.
     */
    private static final ServiceBitmask.ServiceType[] SERVICES = new ServiceBitmask.ServiceType[]{
        ServiceBitmask.ServiceType.SERVICE_EZNOTE,
        ServiceBitmask.ServiceType.SERVICE_EZKEEP,
        ServiceBitmask.ServiceType.SERVICE_AIR_VIEW,
        ServiceBitmask.ServiceType.SERVICE_PHOTO,
        ServiceBitmask.ServiceType.SERVICE_CAMERA,
        ServiceBitmask.ServiceType.SERVICE_WEB,
        ServiceBitmask.ServiceType.SERVICE_IPCAM,
        ServiceBitmask.ServiceType.SERVICE_MUSIC,
        ServiceBitmask.ServiceType.SERVICE_VIDEO,
        ServiceBitmask.ServiceType.SERVICE_EZAIR,
        ServiceBitmask.ServiceType.SERVICE_MAP,
        ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE,
        ServiceBitmask.ServiceType.SERVICE_TV,
        ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL,
        ServiceBitmask.ServiceType.SERVICE_AIR_DISK,
        ServiceBitmask.ServiceType.SERVICE_AIRMIC,
        ServiceBitmask.ServiceType.SERVICE_MULTIROOM,
        ServiceBitmask.ServiceType.SERVICE_BOOKMARK,
        ServiceBitmask.ServiceType.SERVICE_AUDIO_IN,
        ServiceBitmask.ServiceType.SERVICE_SETTING,
        ServiceBitmask.ServiceType.SERVICE_AIR_SETUP,
        ServiceBitmask.ServiceType.SERVICE_SCREENCAST,
        ServiceBitmask.ServiceType.SERVICE_SPLIT_SCREEN,
        ServiceBitmask.ServiceType.SERVICE_EZMIRROR,
        ServiceBitmask.ServiceType.SERVICE_EZMIRACAST,
        ServiceBitmask.ServiceType.SERVICE_HELP,
        ServiceBitmask.ServiceType.SERVICE_PREFERENCE,
        ServiceBitmask.ServiceType.SERVICE_ADVANCED,
        ServiceBitmask.ServiceType.SERVICE_WIFIAP,
        ServiceBitmask.ServiceType.SERVICE_DLNA,
        ServiceBitmask.ServiceType.SERVICE_NOTIFICATION_NEWS,
        ServiceBitmask.ServiceType.SERVICE_USBMIRROR,
        ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST
    };

    /**
     * Hands out the one shared array, not a copy, so writing into it reorders or replaces services
     * for every later caller, forBitmask included.
     */
    public static ServiceBitmask.ServiceType[] getServices() {
        return SERVICES;
    }
}
