package app.res;

import com.teltetix.ezcastpro.R;

/**
 * The raw scripts JavaScriptHelper puts together for web pages.
 */
public final class ScriptResourceIds {
    public static final int PREFIX = R.raw.aiur_prefix;
    public static final int CORE = R.raw.aiur_core;
    public static final int POLYFILL = R.raw.aiur_polyfill;
    public static final int HEAD = R.raw.aiur_head;
    public static final int TAIL = R.raw.aiur_tail;
    public static final int DEFAULT_AIUR = R.raw.aiur_default;
}
