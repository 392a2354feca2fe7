// Stand-in for the Zendesk SDK's support request service (RequestProvider), an SDK no registry serves: ticket forms
// come from the data file stubs/zendesk/ticket_forms.json (relative to the working directory, the project root);
// created requests are kept in memory and read back with getAllRequests. Callbacks run on the main looper.
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.fields.TicketForm;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RequestProvider {
	private static final String FORMS_FILE = "stubs/zendesk/ticket_forms.json";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<CreateRequest> requests = new ArrayList<>();

	public void getTicketFormsById(List<Long> ids, ZendeskCallback<List<TicketForm>> callback) {
		List<TicketForm> forms = new ArrayList<>();
		// The forms file is read on the calling thread and only the callback is posted, unlike the
		// SDK, which fetches forms over the network in the background.
		try (Reader reader = new InputStreamReader(new FileInputStream(FORMS_FILE), StandardCharsets.UTF_8)) {
			for (TicketForm form : new Gson().fromJson(reader, TicketForm[].class)) {
				if (ids.contains(form.getId()))
					forms.add(form);
			}
		} catch (IOException | JsonParseException e) {
			handler.post(() -> callback.onError(new ErrorResponse(e.toString())));
			return;
		}
		handler.post(() -> callback.onSuccess(forms));
	}

	public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
		if (ZendeskConfig.INSTANCE.identity instanceof AnonymousIdentity)
			request.setEmail(((AnonymousIdentity) ZendeskConfig.INSTANCE.identity).getEmail());
		synchronized (requests) {
			request.setId(String.valueOf(requests.size() + 1));
			requests.add(request);
		}
		handler.post(() -> callback.onSuccess(request));
	}

	public void getAllRequests(ZendeskCallback<List<CreateRequest>> callback) {
		List<CreateRequest> copy;
		synchronized (requests) {
			copy = new ArrayList<>(requests);
		}
		handler.post(() -> callback.onSuccess(copy));
	}
}
