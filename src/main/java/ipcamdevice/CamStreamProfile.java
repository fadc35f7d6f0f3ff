package ipcamdevice;

/** One media profile of a camera and the stream URI the camera gave for it. */
public class CamStreamProfile {
    private final String token;
    private final String name;
    private String streamUri;

    public CamStreamProfile(String token, String name) {
        this.token = token;
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getStreamUri() {
        return streamUri;
    }

    public void setStreamUri(String streamUri) {
        this.streamUri = streamUri;
    }
}
