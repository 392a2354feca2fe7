// Stand-in for the Zendesk SDK's requester identity (com.zendesk.sdk.model.access.Identity), an SDK no registry serves.
package com.zendesk.sdk.model.access;

public interface Identity {
}
