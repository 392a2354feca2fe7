// Stand-in for the Zendesk SDK's entry point (com.zendesk.sdk.network.impl.ZendeskConfig), an SDK no registry
// serves: it holds the requester identity and hands out the local RequestProvider.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
	INSTANCE;

	private final ProviderStore providerStore = new ProviderStore();
	Identity identity;

	/**
	 * This only logs; the SDK's init sets up its connection to the account and ignores nothing it
	 * is given.
	 */
	public void init(Context context, String url, String applicationId, String oauthClientId) {
		android.util.Log.i("Zendesk", "init " + url + " " + applicationId);
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public ProviderStore provider() {
		return providerStore;
	}
}
