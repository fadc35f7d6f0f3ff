package com.tencent.android.tpush;

/**
 * Stand-in for XGPushClickedResult of the Tencent push SDK (com.tencent.android.tpush), which no registry
 * serves: the notification a user opened the app from, with its custom content (JSON text).
 */
public class XGPushClickedResult {
    private final String customContent;

    public XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
