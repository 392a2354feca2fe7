/*
 * Holds a PanelUser together with a Panel in one object.
 */
package com.almeren.client.model;

public final class PanelUserAndPanel {
    public PanelUser panelUser;
    public Panel panel;
}
