package com.almeren.client.locale;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Utility methods for manipulating and working with {@link Locale} objects.
 */
public final class LocaleUtils {
	/**
	 * Retrieves the currently configured locale for the specified Android Context object.
	 *
	 * @param context the android context. Cannot be null.
	 * @return the locale that's configured.
	 */
	@SuppressWarnings("deprecation")
	public static Locale getLocale(Context context) {
		// On N and later the configuration holds a locale list; its first entry is the primary
		// locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return context.getResources().getConfiguration().getLocales().get(0);
		} else {
			return context.getResources().getConfiguration().locale;
		}
	}

	/**
	 * Parses a two-part locale identifier, like "en-US" or "en_US".
	 * Returns null if the locale is not valid.
	 */
	public static Locale parseLocale(String localeIdentifier) {
		Locale locale = null;
		if (!TextUtils.isEmpty(localeIdentifier)) {
			localeIdentifier = localeIdentifier.trim();
			// Accepts either separator. "en" or "en-US-x" gives other than two parts and returns
			// null; a trailing separator is dropped by split, so "en-" gives one part.
			String[] components = localeIdentifier.split("[-_]");
			if (components.length == 2) {
				String language = components[0];
				String country = components[1];
				// A leading separator such as "-US" still gives two parts, with an empty language.
				if (!language.isEmpty() && !country.isEmpty()) {
					locale = new Locale(language, country);
				}
			}
		}
		return locale;
	}
}
