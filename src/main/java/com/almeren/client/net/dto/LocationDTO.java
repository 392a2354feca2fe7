/*
 * Turns a latitude and longitude pair into a Location model through toLocation, which toModel
 * calls. Conversion from a model throws IllegalStateException.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.Location;

class LocationDTO implements DTOModel {
	double latitude;
	double longitude;

	@Override public Object toModel() throws Exception {
		return toLocation();
	}

	@SuppressWarnings("WeakerAccess")
	public final Location toLocation() {
        return new Location()
                .setLatitude(latitude)
                .setLongitude(longitude);
	}

	@Override public DTOModel fromModel(Object model) {
		throw new IllegalStateException("Not Implemented Yet");
	}
}
