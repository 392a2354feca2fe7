package com.jakewharton.a;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.threeten.bp.zone.a_2;
import org.threeten.bp.zone.c;

final class b_2 extends org.threeten.bp.zone.b_2 {
    private final Context b;

    b_2(Context context) {
        this.b = context;
    }

    /**
     * Reads the time-zone data from the app assets and passes the provider to c.a. A missing asset
     * fails fast with IllegalStateException.
     */
    @Override public final void a() {
        InputStream is = null;
        a_2 provider;
        try {
            is = b.getAssets().open("org/threeten/bp/TZDB.dat");
            provider = new a_2(is);
        } catch (IOException ex) {
            throw new IllegalStateException("TZDB.dat missing from assets.", ex);
        } finally {
            // Close errors are ignored so they never mask the read result or the exception being
            // thrown.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        c.a(provider);
    }
}
