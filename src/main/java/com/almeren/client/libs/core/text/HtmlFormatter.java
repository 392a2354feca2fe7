package com.almeren.client.libs.core.text;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * A formatting utility for turning html text into styled text.
 */
public final class HtmlFormatter {

    /**
     * Returns the result of parsing the specified html.
     *
     * @param unformatted The html text that needs to be formatted.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(final String unformatted) {
        // FROM_HTML_MODE_LEGACY on API 24 and later keeps the same output as the one-argument form
        // used on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(unformatted, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(unformatted);
    }
}
