/*
 * Runs on the UI thread after ContentTypeChecker finds non-HTML content: it shows the fragment's
 * full-screen controls and navigation bar, then plays the checked URL with empty strings for the
 * remaining arguments.
 */
package com.teltetix.ezdisplay.activity;

class UiThreadPageLoader implements Runnable {
    final ContentTypeChecker checker;
    UiThreadPageLoader(ContentTypeChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        checker.client.fragment.showFullScreenControls();
        checker.client.fragment.showNavBar();
        checker.client.fragment.playMedia(checker.url, "", "", "", "", "");
    }
}
