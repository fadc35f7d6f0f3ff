/*
 * Single-check interface; WebViewerService passes it to the fragment as its mirror delegate.
 */
package app.service;

public interface AllowanceCheck {
    boolean isAllowed();
}
