// Stand-in for the Zendesk SDK's new support request (com.zendesk.sdk.model.request.CreateRequest), an SDK no
// registry serves. RequestProvider.createRequest gives it an id and the requester's email and keeps it.
package com.zendesk.sdk.model.request;

import java.util.List;

public class CreateRequest {
	private String id;
	private String email;
	private String subject;
	private String description;
	private List<CustomField> customFields;
	private List<String> tags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}
