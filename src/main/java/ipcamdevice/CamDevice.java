package ipcamdevice;

import java.util.ArrayList;

/**
 * An ONVIF IP camera found on the LAN: its name and address from the search answer, its device
 * service URL, the credentials the user entered and the stream profiles read on connect. Kept as
 * plain fields: the saved camera list stores it as JSON.
 */
public class CamDevice {
    private String name;
    private String ip;
    private String serviceUrl;
    private String username = "";
    private String password = "";
    private ArrayList<CamStreamProfile> profiles = new ArrayList<>();

    public CamDevice(String name, String ip, String serviceUrl) {
        this.name = name;
        this.ip = ip;
        this.serviceUrl = serviceUrl;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ArrayList<CamStreamProfile> getProfiles() {
        return profiles;
    }
}
