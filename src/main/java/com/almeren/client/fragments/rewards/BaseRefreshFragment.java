package com.almeren.client.fragments.rewards;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.util.NetworkUtils;

/**
 * A base fragment that automatically refreshes the UI when the fragment is resumed and the
 * fragment is the current one.  It requires a method that updates the UI.
 */
public abstract class BaseRefreshFragment extends BaseFragment
{
    @Override
    public void onResume()
    {
        super.onResume();
        // Only the page the user can see reloads on resume; pages resumed off screen in a pager
        // wait. The reload counts as user initiated.
        if (getUserVisibleHint())
        {
            refreshData(true);
        }
    }

    /**
     * Refresh the UI.  If {@code userInitiated} is true and no network is available, an error
     * is shown first.
     */
    public final void refreshData(boolean userInitiated)
    {
        // Skipped while detached, because getActivity() is null then and the network check needs
        // it.
        if (isAdded())
        {
            if (userInitiated && !NetworkUtils.isNetworkAvailable(getActivity()))
            {
                showError(R.string.no_connection_message);
            }

            // Runs even after the no-connection error, so the cached data is still shown.
            updateUI(userInitiated);

        }
    }

    /**
     * Refresh the fragment's UI with the most current data.
     *
     * @param isSwipeRefresh If this update was initiated by the user.
     */
    protected abstract void updateUI(boolean isSwipeRefresh);
}
