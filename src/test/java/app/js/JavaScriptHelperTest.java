package app.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scripts the browser injects: the video detector is the chosen protocol script between its
 * variables (the relay server's address) and the bridge it starts; a downloaded script replaces the
 * bundled one only when its version is not lower.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JavaScriptHelper helper = new JavaScriptHelper();

    @Test
    public void theVideoDetectorScriptCarriesTheRelayAddressAndStartsAfterTheBridge() {
        String protocol = helper.selectScript(context, null);
        assertEquals("\"1.0.0\"", helper.parseVersion(protocol));

        String script = helper.buildScript(context, "http://127.0.0.1:5555/", protocol);
        assertTrue(script.contains("var AM_INTERNAL_SERVER_URL=\"http://127.0.0.1:5555/\";"));
        int detector = script.indexOf("window.EzVideoDetector =");
        int bridge = script.indexOf("window.EzApp = {");
        int start = script.indexOf("EzVideoDetector.start();");
        assertTrue(detector > 0 && detector < bridge && bridge < start);
    }

    @Test
    public void aDownloadedScriptWinsOnlyWhenItIsNotOlder() {
        String newer = "// AM_JAVASCRIPT_VERSION: \"1.1.0\";\nwindow.x = 1;";
        String older = "// AM_JAVASCRIPT_VERSION: \"0.9.0\";\nwindow.x = 0;";
        assertEquals(newer, helper.selectScript(context, newer));
        assertEquals("\"1.0.0\"", helper.parseVersion(helper.selectScript(context, older)));

        helper.saveScript(context, newer);
        assertEquals(newer, helper.selectScript(context, null));
        helper.clearSavedScript(context);
        assertEquals("\"1.0.0\"", helper.parseVersion(helper.selectScript(context, null)));
    }
}
