/* Starts the video detector once the bridge is in place. */
if (window.EzVideoDetector) { EzVideoDetector.start(); }
