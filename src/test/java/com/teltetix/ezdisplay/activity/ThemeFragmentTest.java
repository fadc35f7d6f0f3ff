/*
 * Adds ThemeFragment to a plain Activity through the platform FragmentManager with commitNow, and
 * lays out its RecyclerView at a fixed size so rows are bound. It then checks that the adapter
 * holds one row per theme from ThemeManager2. Clicking the second row's image must set result code
 * 10002, put the chosen ThemeItem under "theme item" and finish the activity.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.theme.ThemeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.common.ThemeManager2;

/** Job 27: the theme chooser lists the app's themes; picking one returns it to the caller and closes. */
@RunWith(RobolectricTestRunner.class)
public class ThemeFragmentTest {
    @Test
    public void pickingAThemeReturnsIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(host);
        root.setId(R.id.main_container);
        host.setContentView(root);
        host.getFragmentManager().beginTransaction().add(R.id.main_container, new ThemeFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.theme_items);
        // RecyclerView creates child views only during layout, so without this measure and layout
        // getChildAt(1) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertEquals(ThemeManager2.getThemes().size(), list.getAdapter().getItemCount());
        list.getChildAt(1).findViewById(R.id.theme_image).performClick();
        ShadowActivity shadow = shadowOf(host);
        assertEquals(10002, shadow.getResultCode());
        Bundle extras = shadow.getResultIntent().getExtras();
        ThemeItem picked = extras.getParcelable("theme item");
        // Row index 1 must carry the theme_peaceful_ocean id, which ties the test to the order in
        // which ThemeManager2 lists its themes.
        assertEquals(R.string.theme_peaceful_ocean, picked.getId());
        assertEquals(true, host.isFinishing());
    }
}
