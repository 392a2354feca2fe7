/*
 * Transfer form of OptInRecord for the net layer. It copies the agreement version, opt-in state,
 * device id and type, and pipeline field by field in either direction.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

final class EulaOptInModel implements DTOModel {

  private String eulaVersion;
  private EulaManager.OptInStatus state;
  private String deviceId;
  private String deviceIdType;
  private EulaManager.OptinPipeline pipeline;


  /**
   * The argument must be a non-null OptInRecord. This object's fields are overwritten and the same
   * object is returned.
   */
  @Override
  public final DTOModel fromModel(Object object) {
    return fromRecord((OptInRecord) object);
  }

  @Override
  public final Object toModel() {
    return toRecord();
  }

  public final OptInRecord toRecord() {
    OptInRecord record = new OptInRecord();
    record.eulaVersion = eulaVersion;
    record.state = state;
    record.deviceId = deviceId;
    record.deviceIdType = deviceIdType;
    record.pipeline = pipeline;
    return record;
  }

  public final EulaOptInModel fromRecord(OptInRecord record) {
    eulaVersion = record.eulaVersion;
    state = record.state;
    deviceId = record.deviceId;
    deviceIdType = record.deviceIdType;
    pipeline = record.pipeline;

    return this;
  }
}
