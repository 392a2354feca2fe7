/*
 * Supplies ThreeTenBP's time-zone rules from a TZDB.dat file in the app's assets.
 * initializeProviders opens the asset, builds a TzdbZoneRulesProvider from the stream and
 * registers that provider.
 */
package com.jakewharton.threetenabp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesInitializer;
import org.threeten.bp.zone.ZoneRulesProvider;

final class AssetsZoneRulesInitializer extends ZoneRulesInitializer {
    private final Context context;

    AssetsZoneRulesInitializer(Context context) {
        this.context = context;
    }

    /**
     * Reads the time-zone data from the app assets and registers the provider. A missing asset
     * fails fast with IllegalStateException.
     */
    @Override public final void initializeProviders() {
        InputStream is = null;
        TzdbZoneRulesProvider provider;
        try {
            is = context.getAssets().open("org/threeten/bp/TZDB.dat");
            // The provider reads the data while it is constructed, so the stream can be closed in
            // the finally block before the provider is registered.
            provider = new TzdbZoneRulesProvider(is);
        } catch (IOException ex) {
            throw new IllegalStateException("TZDB.dat missing from assets.", ex);
        } finally {
            if (is != null) {
                try {
                    // A failure while closing is ignored, because the rules have already been read
                    // by then.
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only when the provider was built, because a failed open or read throws above.
        ZoneRulesProvider.registerProvider(provider);
    }
}
