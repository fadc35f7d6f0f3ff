package app.ads;

/**
 * One native ad as the web page asks for it (JSON through the JS bridge, read with Gson) and as its status
 * goes back to the page: the kind ("interstitial" or "reward"), the network ("admob" or "dfp"), the ad
 * unit id, whether loading is skipped ("true": only a cached ad), and the last status reported.
 */
public class AdInfo {
    private String type;
    private String source;
    private String adID;
    private String skipLoading;
    private String status;

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getAdID() {
        return adID;
    }

    public String getSkipLoading() {
        return skipLoading;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
