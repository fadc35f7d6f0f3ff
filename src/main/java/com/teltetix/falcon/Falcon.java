/*
 * Keeps a process-wide list of projectors found on the LAN. A LanDiscovery reports receivers by
 * key on its own thread. onFound keeps only replies whose kind is projector, or that give no kind,
 * stores a ProjectorInfo under the key and tells every listener. onLost removes the entry and
 * notifies listeners. search and stopSearch drive that discovery, and getProjectorInfoList returns
 * a snapshot.
 */
package com.teltetix.falcon;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.stream.RemoteDisplayConnection;
import com.teltetix.stream.RemoteDisplayManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds projectors (receivers of kind "projector") through LanDiscovery.
 */
public class Falcon {
    public static final String KIND = "projector";
    /**
     * Created on the first getInstance call; the synchronized getter ensures only one instance is
     * ever made.
     */
    private static Falcon instance;

    public interface ProjectorInfoListener {
        void projectorInfoAdded(Falcon falcon, ProjectorInfo projectorInfo);

        void projectorInfoRemoved(Falcon falcon, ProjectorInfo projectorInfo);
    }

    /**
     * A projector: its address, its link port and what it announced.
     */
    public static class ProjectorInfo implements Parcelable {
        /**
         * The address is kept as text so that it survives parcelling.
         */
        private final String host;
        private final String info;
        /**
         * A cache of the parsed info. It is null after unparcelling and is rebuilt by json().
         */
        private transient JSONObject json;

        public ProjectorInfo(InetAddress address, JSONObject info) {
            this.host = address.getHostAddress();
            this.info = info.toString();
            this.json = info;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: host, then info.
         */
        protected ProjectorInfo(Parcel in) {
            host = in.readString();
            info = in.readString();
        }

        private JSONObject json() {
            // Text that will not parse yields an empty object, so the getters return their
            // defaults: port 0 and name "".
            if (json == null) {
                try {
                    json = new JSONObject(info);
                } catch (JSONException e) {
                    json = new JSONObject();
                }
            }
            return json;
        }

        public InetAddress getAddress() {
            try {
                // host comes from getHostAddress, so it is an address literal that getByName
                // parses without a name lookup.
                return InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                return null;
            }
        }

        public int getPort() {
            return json().optInt("port");
        }

        public String getName() {
            return json().optString("name");
        }

        /** The name, as the name filters read it. */
        public String getProjectorName() {
            return getName();
        }

        public String getParameter(String key) {
            Object value = json().opt(key);
            // Present values come back as text, for example the number 5 as "5"; a missing key
            // gives null.
            return value != null ? String.valueOf(value) : null;
        }

        /**
         * Sends a remote-control key on its own short link.
         */
        public void sendKeyEvent(final int key) {
            // The connection runs on a new thread, and the finally block releases it even when
            // sending fails.
            new Thread(() -> {
                RemoteDisplayConnection c = RemoteDisplayManager.createConnection(getAddress(), this);
                try {
                    c.sendKeyEvent(key);
                } catch (java.io.IOException ignored) {
                    // the key is lost with the link
                } finally {
                    RemoteDisplayManager.releaseConnection(c);
                }
            }).start();
        }

        @Override
        public boolean equals(Object o) {
            // Two infos are equal when host and port match; the name and the other announced
            // fields are ignored.
            return o instanceof ProjectorInfo && ((ProjectorInfo) o).host.equals(host) && ((ProjectorInfo) o).getPort() == getPort();
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, so equal infos hash alike.
            return host.hashCode() * 31 + getPort();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(host);
            dest.writeString(info);
        }

        public static final Creator<ProjectorInfo> CREATOR = new Creator<ProjectorInfo>() {
            @Override
            public ProjectorInfo createFromParcel(Parcel in) {
                return new ProjectorInfo(in);
            }

            @Override
            public ProjectorInfo[] newArray(int size) {
                return new ProjectorInfo[size];
            }
        };
    }

    /**
     * Keyed by LanDiscovery's key, in the order receivers were found. Access is synchronized
     * because the discovery thread writes while callers read.
     */
    private final Map<String, ProjectorInfo> projectors = new LinkedHashMap<>();
    /**
     * A copy-on-write list, so listeners can be added or removed while a callback is iterating.
     */
    private final CopyOnWriteArrayList<ProjectorInfoListener> listeners = new CopyOnWriteArrayList<>();
    private final LanDiscovery discovery = new LanDiscovery(new LanDiscovery.Listener() {
        @Override
        public void onFound(String key, InetAddress address, JSONObject info) {
            // The default KIND makes a reply without a kind count as a projector.
            if (KIND.equals(info.optString("kind", KIND))) {
                ProjectorInfo p = new ProjectorInfo(address, info);
                synchronized (projectors) {
                    // A receiver found again under the same key replaces its entry.
                    projectors.put(key, p);
                }
                // Listeners are called outside the lock, on the discovery thread.
                for (ProjectorInfoListener l : listeners) {
                    l.projectorInfoAdded(Falcon.this, p);
                }
            }
        }

        @Override
        public void onLost(String key) {
            ProjectorInfo p;
            synchronized (projectors) {
                p = projectors.remove(key);
            }
            // A lost key that was never stored, such as a receiver that is not a projector,
            // triggers no callback.
            if (p != null) {
                for (ProjectorInfoListener l : listeners) {
                    l.projectorInfoRemoved(Falcon.this, p);
                }
            }
        }
    });

    public static synchronized Falcon getInstance() {
        if (instance == null) {
            instance = new Falcon();
        }
        return instance;
    }

    public void addProjectorInfoListener(ProjectorInfoListener l) {
        listeners.add(l);
    }

    public void removeProjectorInfoListener(ProjectorInfoListener l) {
        listeners.remove(l);
    }

    public List<ProjectorInfo> getProjectorInfoList() {
        synchronized (projectors) {
            // Returns a copy, so callers can iterate while discovery changes the map.
            return new ArrayList<>(projectors.values());
        }
    }

    public void search() {
        // A null name asks every receiver.
        discovery.start(null);
    }

    public void search(String name) {
        // If discovery is already running, this changes the name searched for, and LanDiscovery
        // then treats it as a new search.
        discovery.start(name);
    }

    public void stopSearch() {
        discovery.stop();
    }
}
