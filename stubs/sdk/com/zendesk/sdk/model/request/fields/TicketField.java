// Stand-in for the Zendesk SDK's ticket form field (com.zendesk.sdk.model.request.fields.TicketField), an SDK no
// registry serves. getId() is a primitive long, as the app compares it with ==.
package com.zendesk.sdk.model.request.fields;

import java.util.List;

public class TicketField {
	private long id;
	private String title;
	private List<TicketFieldOption> ticketFieldOptions;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public List<TicketFieldOption> getTicketFieldOptions() {
		return ticketFieldOptions;
	}
}
