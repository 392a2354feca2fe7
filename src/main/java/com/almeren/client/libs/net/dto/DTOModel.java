package com.almeren.client.libs.net.dto;

/**
 * Bridges a model and its data transfer object.
 */
public interface DTOModel<MODEL> {

    /**
     * Converts this data transfer object into its model.
     *
     * @return the model
     */
    MODEL toModel() throws Exception;

    /**
     * Returns a data transfer object for the given model.
     *
     * @return the data transfer object
     */
    DTOModel<MODEL> fromModel(MODEL from);

}
