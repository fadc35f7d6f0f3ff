package l8;

/**
 * Stands in for the analytics library's tracker with its configuration (m(): the config, whose v() is
 * the tracking id).
 */
public class c_2 extends i8.b_2 {
    private final Config config;

    public c_2(String trackingId) {
        this.config = new Config(trackingId);
    }

    public Config m() {
        return config;
    }

    public static class Config {
        private final String trackingId;

        Config(String trackingId) {
            this.trackingId = trackingId;
        }

        public String v() {
            return trackingId;
        }
    }
}
