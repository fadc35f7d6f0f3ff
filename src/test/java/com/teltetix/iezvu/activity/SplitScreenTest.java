package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;

/**
 * Job 10 (split-screen layouts): the grid's split-screen service opens the layout screen; a chosen
 * layout asks the receiver for a place in that split and the receiver grants one.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitScreenTest {
    @Test
    public void aChosenLayoutIsAskedOfTheReceiver() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity cast = receiver.open(ServiceBitmask.ServiceType.SERVICE_SPLIT_SCREEN);
            Intent opened = shadowOf(cast).getNextStartedActivityForResult().intent;
            assertEquals(SplitScreenActivity.class.getName(), opened.getComponent().getClassName());
            Activity split = Robolectric.buildActivity(SplitScreenActivity.class, opened).setup().get();

            split.findViewById(R.id.id_split_btn_2_2).performClick();
            StandInReceiver.await(() -> !unchecked(() -> receiver.log("2x2")).isEmpty(), 10000);
            String granted = receiver.log("2x2").get(0);
            assertTrue(granted, granted.contains("authorize") && granted.contains("allow"));
        }
    }

    private static <T> T unchecked(java.util.concurrent.Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
