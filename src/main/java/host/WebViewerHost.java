package host;

/**
 * An activity that shows the browser fragment and handles the app's own links (ezchannel://, ezcast://)
 * that its pages open. Without one, the browser routes such links itself (EventRouter).
 */
public interface WebViewerHost {
    boolean handleUrl(String url);
}
