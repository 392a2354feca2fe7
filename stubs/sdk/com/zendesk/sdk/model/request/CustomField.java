// Stand-in for the Zendesk SDK's ticket custom field value (com.zendesk.sdk.model.request.CustomField), an SDK no
// registry serves.
package com.zendesk.sdk.model.request;

public class CustomField {
	private final Long id;
	private final String value;

	public CustomField(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
