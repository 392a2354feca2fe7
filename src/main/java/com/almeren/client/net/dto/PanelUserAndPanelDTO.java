/*
 * Builds one PanelUserAndPanel by converting each part. Both panelUser and panel must be non-null
 * or toModel throws NullPointerException, and fromModel always throws.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.PanelUserAndPanel;

public class PanelUserAndPanelDTO implements DTOModel {
	private PanelUserDTO panelUser;
	private PanelDTO panel;

	@Override public DTOModel fromModel(Object model)  {
		throw new RuntimeException("Not implemented.");
	}

	@Override public Object toModel() throws Exception {
		PanelUserAndPanel pup = new PanelUserAndPanel();
		pup.panelUser = panelUser.toPanelUser();
		pup.panel = panel.toPanel();
		return pup;
	}
}
