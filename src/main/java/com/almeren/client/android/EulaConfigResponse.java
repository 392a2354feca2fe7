/*
 * Transfer form of EulaConfig for the net layer. fromModel copies all seven fields in from an
 * EulaConfig and returns this object; toModel builds a new EulaConfig holding the same seven
 * fields.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

public final class EulaConfigResponse implements DTOModel {

  private String title;
  private String message;
  private String eulaUrl;
  private String privacyUrl;
  private String version;
  private String acceptButton;
  private String declineButton;

  /**
   * An argument that is not an EulaConfig throws ClassCastException. A null argument passes the
   * cast and then throws NullPointerException on the first field read.
   */
  @Override
  public final DTOModel fromModel(Object object) {
    return fromEulaContent((EulaConfig) object);
  }

  @Override
  public final Object toModel() {
    return toEulaContent();
  }

  public final EulaConfig toEulaContent() {
    EulaConfig config = new EulaConfig();
    config.title = title;
    config.message = message;
    config.eulaUrl = eulaUrl;
    config.privacyUrl = privacyUrl;
    config.version = version;
    config.acceptButton = acceptButton;
    config.declineButton = declineButton;
    return config;
  }

  public final EulaConfigResponse fromEulaContent(EulaConfig config) {
    title = config.title;
    message = config.message;
    eulaUrl = config.eulaUrl;
    privacyUrl = config.privacyUrl;
    version = config.version;
    acceptButton = config.acceptButton;
    declineButton = config.declineButton;
    return this;
  }
}
