/*
 * Shows the confirmation screen after a prize is claimed. newInstance stores the prize and the
 * user's email as arguments, and onCreateView reads them to load the prize image and choose texts
 * by prize type. It also wires two buttons. Done finishes the activity, and Redeem more pops the
 * back stack to the "LIST_TO_VERIFY" entry. onResume titles the action bar and records the screen,
 * plus an entry event for sweepstakes prizes.
 */
package com.almeren.client.fragments.redemption;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.libs.core.text.HtmlFormatter;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.Prize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class PrizeClaimedFragment extends BaseFragment {

    private Prize prize;
    /**
     * Kept when the EMAIL argument is null or empty, and substituted into the directions text in
     * both branches.
     */
    private String email = "your email address";

    public static PrizeClaimedFragment newInstance(Prize prize, String email) {
        Bundle args = new Bundle();
        args.putSerializable("PRIZE", prize);
        args.putString("EMAIL", email);
        PrizeClaimedFragment fragment = new PrizeClaimedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_prize_claimed, container, false);
        // The prize must be present in the arguments, since every later step dereferences it.
        this.prize = (Prize) this.getArguments().getSerializable("PRIZE");

        String maybeEmail = this.getArguments().getString("EMAIL");
        if (maybeEmail != null && !maybeEmail.isEmpty()) {
            this.email = maybeEmail;
        }

        ImageView prizeImage = (ImageView) fragmentView.findViewById(R.id.image);
        // Picasso loads the image asynchronously, so the view may briefly show nothing.
        RequestCreator creator = Picasso.with(this.getActivity()).load(prize.getImageUri());
        // Fit the image to the view and center it inside.
        creator.fit();
        creator.centerInside();
        // The null callback means load failures are not reported here.
        creator.into(prizeImage, null);

        TextView directionsTitle = (TextView) fragmentView.findViewById(R.id.directions_title);
        TextView directions = (TextView) fragmentView.findViewById(R.id.directions);
        TextView cta = (TextView) fragmentView.findViewById(R.id.cta);
        // Every type other than sweepstakes, including an unrecognized one, gets the
        // guaranteed-prize title, directions and call to action.
        if (prize.getType() != Prize.TYPE_SWEEPSTAKES) {
            directionsTitle.setText(this.getString(R.string.prize_confirmed_title));
            directions.setText(HtmlFormatter.fromHtml(this.getString(R.string.prize_confirmed_guaranteed_prize_info, this.email)));
            ViewUtils.setLinkText(cta, this.getString(R.string.prize_confirmed_guaranteed_cta));
        } else {
            directionsTitle.setText(this.getString(R.string.prize_confirmed_title_sweepstakes));
            directions.setText(HtmlFormatter.fromHtml(this.getString(R.string.prize_confirmed_good_luck_sweepstakes, this.email)));
            ViewUtils.setLinkText(cta, this.getString(R.string.prize_confirmed_sweepstakes_cta));
        }

        // Unlike the branch above, only the two known types set the type label, so any other type
        // keeps the layout's own text.
        if (this.prize.getType() == Prize.TYPE_SWEEPSTAKES) {
            ((TextView) fragmentView.findViewById(R.id.prize_type)).setText(this.getString(R.string.prize_type_sweepstakes));
        } else if (this.prize.getType() == Prize.TYPE_GUARANTEED) {
            ((TextView) fragmentView.findViewById(R.id.prize_type)).setText(this.getString(R.string.prize_type_guaranteed));
        }

        ((TextView) fragmentView.findViewById(R.id.prize_name)).setText(this.prize.getName());
        // Both handlers ignore the clicked view and act on the fragment only.
        fragmentView.findViewById(R.id.button_done).setOnClickListener(view -> onDoneClicked(view));
        fragmentView.findViewById(R.id.button_redeem).setOnClickListener(view -> onRedeemMoreClicked(view));

        return fragmentView;
    }

    private void onDoneClicked(View view) {
        this.trackEvent(R.string.analytics_category_prize_redemption, R.string.analytics_action_done);
        // Finishing delivers any result the host activity already set, such as the one set on a
        // successful claim.
        this.getActivity().finish();
    }

    private void onRedeemMoreClicked(View view) {
        this.trackEvent(R.string.analytics_category_prize_redemption, R.string.analytics_action_redeem_more_prizes);
        // Popped inclusively, so "LIST_TO_VERIFY" and everything above it are removed. If no
        // entry has that name, nothing is popped.
        this.getFragmentManager().popBackStackImmediate("LIST_TO_VERIFY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The cast assumes the host is an AppCompatActivity and throws otherwise.
        AppCompatActivity appCompatActivity = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(this.getString(R.string.prize_confirmed_window_title));
        }

        this.trackScreen(R.string.analytics_redemption_confirmation);

        // This runs on every resume, so the sweepstakes event repeats whenever the screen comes
        // back to the foreground. The prize id is sent as its decimal string.
        if (this.prize.getType() == Prize.TYPE_SWEEPSTAKES) {
            this.trackEvent(R.string.analytics_category_prize_redemption, R.string.analytics_action_enter_sweepstakes, String.valueOf(this.prize.getId()));
        }
    }
}
