// Stand-in for the Zendesk SDK's option of a ticket field (com.zendesk.sdk.model.request.fields.TicketFieldOption),
// an SDK no registry serves.
package com.zendesk.sdk.model.request.fields;

public class TicketFieldOption {
	private long id;
	private String name;
	private String value;
	private boolean isDefault;

	public TicketFieldOption(long id, String name, String value, boolean isDefault) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.isDefault = isDefault;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
