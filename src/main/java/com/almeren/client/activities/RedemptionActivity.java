package com.almeren.client.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.fragments.redemption.PrizeSelectionFragment;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Prize;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.DeviceIdentity;

import java.util.ArrayList;
import java.util.List;

/**
 * Prize catalogue and redemption flow: the prize list, then verification, recipient details and
 * the claimed screen on the fragment back stack in R.id.redemption_container.
 */
public class RedemptionActivity extends BaseActivity {
    public static final String EXTRA_SCREEN_TYPE = "extra_screen_type";
    public static final String EXTRA_PRIZES = "extra_prizes";

    /**
     * The ordinal is sent back to the caller (RELAUNCH_REDEMPTION_SCREEN_TYPE), so the order is fixed.
     */
    public enum PrizeScreenType {
        ALL_PRIZES, SWEEPSTAKES_PRIZES, GUARANTEED_PRIZES
    }

    public interface PrizesListener {
        void onPrizesLoaded(List<Prize> prizes);
    }

    /**
     * The same object as DeviceIdentity.getPanelUser(), so points lowered by a claim are seen by
     * every screen.
     */
    public PanelUser panelUser;
    public List<Prize> prizes;
    public boolean prizeRedeemed;
    private PrizesListener prizesListener;

    /**
     * Prizes may be null; they are then fetched here.
     */
    public static Intent createIntent(Context context, PrizeScreenType type, List<Prize> prizes) {
        return new Intent(context, RedemptionActivity.class)
                .putExtra(EXTRA_SCREEN_TYPE, type)
                .putExtra(EXTRA_PRIZES, prizes == null ? null : new ArrayList<>(prizes));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        panelUser = DeviceIdentity.getPanelUser();
        // Null when the caller had no prizes yet. loadPrizes fills it in later.
        prizes = (List<Prize>) getIntent().getSerializableExtra(EXTRA_PRIZES);
        if (prizes == null) {
            loadPrizes();
        }

        // Only on first creation. After recreation the fragment manager restores the container and
        // its back stack.
        if (savedInstanceState == null) {
            PrizeScreenType type = (PrizeScreenType) getIntent().getSerializableExtra(EXTRA_SCREEN_TYPE);
            // ALL_PRIZES, or no type at all, passes a null prize type.
            Integer prizeType = null;
            if (type == PrizeScreenType.SWEEPSTAKES_PRIZES) {
                prizeType = Prize.TYPE_SWEEPSTAKES;
            } else if (type == PrizeScreenType.GUARANTEED_PRIZES) {
                prizeType = Prize.TYPE_GUARANTEED;
            }
            getFragmentManager().beginTransaction()
                    .replace(R.id.redemption_container, PrizeSelectionFragment.newInstance(prizeType))
                    .commit();
        }
    }

    private void loadPrizes() {
        ApiClient.getInstance(this).fetchPrizes(panelUser, new BaseApiResult<List<Prize>>(this) {
            @Override
            public void onSuccess(List<Prize> result) {
                prizes = result;
                // Fires only for prizes fetched here. Prizes passed in the intent, or prizes that
                // arrived before a listener was set, never reach it, so callers should check
                // prizes first.
                if (prizesListener != null) {
                    prizesListener.onPrizesLoaded(result);
                }
            }

            @Override
            public void onError(int code, String message, Throwable t) {
                super.onError(code, message, t);
                // On error, prizes stay null.
                showError(R.string.server_error);
            }
        });
    }

    /**
     * The listener is called once the prizes fetched here arrive.
     */
    public void setPrizesListener(PrizesListener listener) {
        prizesListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The fragment being left hears onBackPressed before the pop; an empty stack leaves with the
        // result already set by a claim, if any.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Fragment top = fragmentManager.findFragmentById(R.id.redemption_container);
            if (top instanceof BaseFragment)
                ((BaseFragment) top).onBackPressed();
            // The pop is asynchronous, so the fragment is still on screen until the manager runs
            // it.
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as Back, so fragments hear it and the stack pops one step.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
