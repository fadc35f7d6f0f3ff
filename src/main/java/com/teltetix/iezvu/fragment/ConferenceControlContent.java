/*
 * Draws the connected-device screen for a ConferenceControlFragment: each composition passes the
 * fragment's ClientsViewModel to renderConnectedDevice, unless Compose allows the call to be
 * skipped.
 */
package com.teltetix.iezvu.fragment;

import androidx.compose.runtime.Composer;

import app.ui.ConferenceControlFragmentKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.Nullable;

final class ConferenceControlContent extends Lambda implements Function2 {
    final ConferenceControlFragment this$0;

    ConferenceControlContent(final ConferenceControlFragment $outer) {
        super(2);
        this.this$0 = $outer;
    }

    public final void renderContent(@Nullable Composer $composer, int $changed) {
        // Java binds & before ^, so this is (changed & 11) ^ 2. With changed = 2 the result is 0,
        // and if the composer is skipping the previous output is kept. With changed = 0 the result
        // is 2, so the content is always redrawn.
        if (($changed & 11 ^ 2) != 0 || !$composer.getSkipping()) {
            ConferenceControlFragmentKt.renderConnectedDevice(ConferenceControlFragment.viewModelOf(this.this$0), $composer, 8);
        } else {
            $composer.skipToGroupEnd();
        }

    }

    @Override
    public Object invoke(Object composer, Object changed) {
        this.renderContent((Composer)composer, ((Number)changed).intValue());
        return Unit.INSTANCE;
    }
}
