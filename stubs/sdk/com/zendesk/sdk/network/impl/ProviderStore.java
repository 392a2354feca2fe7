// Stand-in for the Zendesk SDK's provider store (com.zendesk.sdk.network.impl.ProviderStore), an SDK no registry
// serves.
package com.zendesk.sdk.network.impl;

public class ProviderStore {
	private final RequestProvider requestProvider = new RequestProvider();

	/**
	 * Only the request provider exists here; the SDK's store also hands out help center, upload
	 * and user providers.
	 */
	public RequestProvider requestProvider() {
		return requestProvider;
	}
}
