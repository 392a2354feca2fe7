/*
 * Two-way conversion between a transfer object and its model.
 */
package com.almeren.client.android.net;

public interface DTOModel<MODEL> {
  MODEL toModel();

  DTOModel<MODEL> fromModel(MODEL model);
}
