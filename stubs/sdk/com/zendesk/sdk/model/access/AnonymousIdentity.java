// Stand-in for the Zendesk SDK's anonymous requester (com.zendesk.sdk.model.access.AnonymousIdentity), an SDK no
// registry serves: the email it names is recorded on the requests created while it is set.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
	private String email;

	public String getEmail() {
		return email;
	}

	public static class Builder {
		private final AnonymousIdentity identity = new AnonymousIdentity();

		public Builder withEmailIdentifier(String email) {
			// Only the email is kept; the SDK's builder also takes a name.
			identity.email = email;
			return this;
		}

		public Identity build() {
			return identity;
		}
	}
}
