package wifiguide;

/**
 * The screen that shows the Wi-Fi guide. While the phone waits for Wi-Fi before casting, the guide
 * offers the other ways to reach the receiver; its host does the work.
 */
public class GuideHost {

    public interface GuideListener {
        /** Mirror over the USB cable instead. */
        void onUsbMirrorRequested();

        /** Reach the receiver through its own hotspot instead. */
        void onWifiApRequested();

        /** Keep waiting: the host shows its progress. */
        void onProgressRequested();

        /** The guide has closed: the host may show its one-time pop-up. */
        void onAdPopUpRequested();
    }
}
