package app.device;

/**
 * What the QR lookup answers for a scanned receiver code (read with Gson): the kind of device
 * ("wifi", "projector", "wire", "magicether", "magiclink", "other", ...), its name and the address of
 * its picture.
 */
public class DeviceImageInfo {
    private String type;
    private String name;
    private String imgurl;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getImgurl() {
        return imgurl;
    }
}
