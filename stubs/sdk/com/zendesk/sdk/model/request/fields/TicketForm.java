// Stand-in for the Zendesk SDK's ticket form (com.zendesk.sdk.model.request.fields.TicketForm), an SDK no registry
// serves; read from stubs/zendesk/ticket_forms.json.
package com.zendesk.sdk.model.request.fields;

import java.util.List;

public class TicketForm {
	private long id;
	private String name;
	private List<TicketField> ticketFields;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<TicketField> getTicketFields() {
		return ticketFields;
	}
}
