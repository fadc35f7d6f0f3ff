package app.layout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's view bindings find every view they check in the app's layouts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenBindingsTest {

    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat));

    @Test
    public void bindingsBindTheirLayouts() {
        FragmentMainBinding main = FragmentMainBinding.inflate(inflater, null, false);
        assertEquals(R.id.sw_ezmirror, main.ezmirrorSwitch.getId());
        assertNotNull(main.getRoot().findViewById(R.id.ic_rack));

        FragmentDeviceSearchBinding search = FragmentDeviceSearchBinding.inflate(inflater, null, false);
        assertEquals(R.id.rv_device_list, search.deviceList.getId());

        FragmentStartUpBinding startUp = FragmentStartUpBinding.inflate(inflater, null, false);
        assertEquals(View.GONE, startUp.announceBoardPlace.getVisibility());
    }
}
