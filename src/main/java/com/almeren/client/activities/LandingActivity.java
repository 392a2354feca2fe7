package com.almeren.client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.almeren.client.charity.R;
import com.almeren.client.util.AppRestarter;

/**
 * The launcher, and the screen for a device with no stored user. Started from the launcher it
 * routes to where the app stands; the copy that routing starts carries no MAIN action, so landing
 * here again shows the screen instead of routing once more.
 */
public class LandingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            AppRestarter.route(this);
            return;
        }

        setContentView(R.layout.activity_landing);
    }
}
