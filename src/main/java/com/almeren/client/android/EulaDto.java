/*
 * Maps an EulaModel to and from this transfer shape, handing the configuration to
 * EulaConfigResponse and the opt-in to EulaOptInModel. fromModel casts its argument, so any other
 * type throws ClassCastException.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

public final class EulaDto implements DTOModel {
    private EulaConfigResponse eula;
    private EulaOptInModel eulaOptIn;

    public EulaDto() {
    }

    @Override
    public final DTOModel fromModel(Object model) {
        EulaModel m = (EulaModel) model;
        this.eula = (new EulaConfigResponse()).fromEulaContent(m.eula);
        this.eulaOptIn = (new EulaOptInModel()).fromRecord(m.eulaOptIn);
        return this;
    }

    @Override
    public final Object toModel() {
        return this.toRecord();
    }

    public final EulaModel toRecord() {
        EulaModel e = new EulaModel();
        e.eula = this.eula.toEulaContent();
        e.eulaOptIn = this.eulaOptIn.toRecord();

        return e;
    }
}
