/*
 * Shows one onboarding card made of an image, a colored title and a message whose links record
 * analytics. newInstance packs an OnboardingPage into the argument bundle, and onCreateView reads
 * those arguments back into the fields before binding the three views. A tap on a link in the
 * message reaches onLinkClicked. That method compares the URL against three document URLs from
 * string resources and records a screen view plus an event for the one that matches.
 */
package com.almeren.client.fragments.onboarding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.OnboardingPage;

public final class OnboardingCardFragment extends BaseFragment {
    /**
     * These four fields are filled only in onCreateView, from the arguments, each time the view is
     * created.
     */
    private Bitmap image;
    private String title;
    private Integer titleColor;
    private String description;

    /**
     * Copies the page's values into the arguments, which a fragment the system recreates (after a
     * rotation or process death) gets back. info must not be null.
     */
    public static OnboardingCardFragment newInstance(OnboardingPage info) {
        final OnboardingCardFragment fragment = new OnboardingCardFragment();
        final Bundle args = new Bundle();
        args.putParcelable("image", info.image);
        args.putString("title", info.title);
        args.putInt("titleColor", info.titleColor);
        args.putString("description", info.descriptionText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_card, container, false);
        // Arguments exist only when the fragment was built through newInstance; otherwise args is
        // null and the reads below throw.
        Bundle args = getArguments();
        image = args.getParcelable("image");
        this.title = args.getString("title");
        // getInt returns 0 when the key is absent, and 0 then becomes a fully transparent title
        // color.
        titleColor = args.getInt("titleColor");
        this.description = args.getString("description");
        ImageView imageView = (ImageView) view.findViewById(R.id.onboarding_card_image);
        imageView.setImageBitmap(image);

        TextView title = (TextView) view.findViewById(R.id.onboarding_card_title);
        title.setText(this.title);
        // setTextColor takes a packed ARGB color value, not a color resource id, so the page must
        // supply a resolved color.
        title.setTextColor(titleColor);

        final TextView description = (TextView) view.findViewById(R.id.onboarding_card_message);
        // Link taps in the message are routed to onLinkClicked with the tapped URL.
        ViewUtils.setLinkText(description, this.description, false, this::onLinkClicked);

        return view;
    }

    // Records analytics for the document link that was tapped in the card message.
    private void onLinkClicked(String url) {
        // The resource string is the receiver of equals, so a null URL simply matches nothing, and
        // a URL outside these three records no analytics.
        if (getString(R.string.doc_url_privacy_policy).equals(url)) {
            trackScreen(R.string.analytics_privacy_policy);
            trackEvent(R.string.analytics_category_onboarding, R.string.analytics_action_view_privacy_policy);
        } else if (getString(R.string.doc_url_tos).equals(url)) {
            trackScreen(R.string.analytics_eula);
            trackEvent(R.string.analytics_category_onboarding, R.string.analytics_action_view_eula);
        } else if (getString(R.string.doc_url_points_program).equals(url)) {
            trackScreen(R.string.analytics_points_program);
            trackEvent(R.string.analytics_category_onboarding, R.string.analytics_action_view_points_program);
        }
    }
}
