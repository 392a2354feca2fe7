/*
 * Static UI helpers for hiding the soft keyboard, showing a blocking spinner dialog, rendering
 * HTML into a TextView with clickable links, and opening URLs with an ACTION_VIEW intent.
 * setLinkText parses the HTML, and when underlining is off or a listener is supplied, it swaps
 * each URLSpan for a UrlSpan. UrlSpan notifies the listener, opens the link through openLink, and
 * draws with or without an underline.
 */
package com.almeren.client.libs.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.almeren.client.charity.R;
import com.almeren.client.libs.core.text.HtmlFormatter;

public final class ViewUtils {
    public static void hideKeyboard(View view) {
        final Context context = view.getContext();
        // With no context there is no system service to ask, so nothing happens.
        if (context != null) {
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The dialog is shown before it is returned and cannot be cancelled, so the caller must keep
     * it and dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context, int messageResId) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(messageResId));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        return progressDialog;
    }

    public static void setLinkText(TextView tv, String text) {
        // Passing underline true with no listener makes the full overload return early, so the
        // parsed URLSpans are kept as they are.
        setLinkText(tv, text, true, null);
    }

    public static void setLinkText(TextView tv, String text, boolean underline, UrlClickListener urlClickListener) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(HtmlFormatter.fromHtml(text));

        // Example: (true, null) stops here; (false, null) or any non-null listener goes on to
        // rewrite the spans.
        if (underline && urlClickListener == null) {
            return;
        }

        // The displayed text is copied into a new SpannableString so its spans can be removed and
        // added.
        Spannable newContent = new SpannableString(tv.getText());
        URLSpan[] spans = newContent.getSpans(0, newContent.length(), URLSpan.class);

        for (URLSpan oldSpan : spans) {
            int start = newContent.getSpanStart(oldSpan);
            int end = newContent.getSpanEnd(oldSpan);

            newContent.removeSpan(oldSpan);

            // Each replacement covers the same start and end as the removed span and keeps its
            // URL.
            newContent.setSpan(new UrlSpan(oldSpan.getURL(), urlClickListener, underline),
                    start, end, 0);
        }

        // The rewritten copy has to be set back on the view, since it is a separate object from
        // the displayed text.
        tv.setText(newContent);
    }

    public static void openLinkFromResource(Context context, @StringRes int idResUrl) {
        Uri url = Uri.parse(context.getString(idResUrl));
        openLink(context, url);
    }

    public static void openLink(Context context, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // No handler check is made, so startActivity throws ActivityNotFoundException when nothing
        // can open the URI.
        context.startActivity(intent);
    }

    public interface UrlClickListener {
        void onURLClick(String url);
    }

    /**
     * A clickable span that carries its own URL, an optional listener and an underline flag.
     */
    static final class UrlSpan extends ClickableSpan {
        private final String url;
        private final UrlClickListener listener;
        private final boolean underline;

        public UrlSpan(String url, UrlClickListener urlClickListener, boolean underline) {
            this.url = url;
            this.listener = urlClickListener;
            this.underline = underline;
        }

        @Override
        public final void onClick(View widget) {
            // The listener is only informed; the link is opened afterwards either way, so it
            // cannot stop navigation.
            if (listener != null) {
                listener.onURLClick(url);
            }

            openLink(widget.getContext(), Uri.parse(url));
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            // The base call applies the default link styling first, and the underline is then
            // forced to the flag's value.
            super.updateDrawState(ds);
            ds.setUnderlineText(underline);
        }
    }
}
