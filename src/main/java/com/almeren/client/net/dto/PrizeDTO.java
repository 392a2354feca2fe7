/*
 * Converts a panel-prize JSON record, with its nested prize details, into a Prize model. toPrize
 * copies the identifiers and detail fields, maps the status text to a Prize status constant, then
 * walks the trait list to set flags and fill the required-field and redemption-type lists. prize
 * must be non-null before toModel is called. Conversion from a model throws.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.core.proguard.KeepFields;
import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.Prize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PrizeDTO implements DTOModel {

    private static final String TAG = PrizeDTO.class.getSimpleName();

    private int id;
    private String panelId;
    private String permission;
    /**
     * Nested details, which toPrize reads without a null check.
     */
    private PrizeDetails prize;
    private int prizeId;
    private String status;

    public PrizeDTO() {
    }

    @Override public Object toModel() throws Exception {
        return toPrize();
    }

    private Prize toPrize() throws Exception {
        // The identifiers cross over: prizeId becomes the model id, and the outer id becomes the
        // panel prize id.
        Prize m = new Prize()
                .setId(prizeId)
                .setPanelPrizeId(id)
                .setPanelId(panelId)
                .setName(prize.name)
                .setDescription(prize.description)
                .setCost(prize.pointCost)
                .setQuantity(prize.quantity)
                .setImageUri(prize.imageUri)
                .setRedeemed(prize.redeemed)
                ;

        // status codes: 0 unknown, 1 active, 2 paused, 3 archived
        if (status == null || status.isEmpty()) {
            m.setStatus(Prize.STATUS_UNKNOWN);
        } else {
            // Matching ignores case, so "paused" and "Paused" both give STATUS_PAUSED; any
            // unrecognised text falls through to STATUS_UNKNOWN.
            switch (status.toUpperCase()) {
                case "ACTIVE":
                    m.setStatus(Prize.STATUS_ACTIVE);
                    break;

                case "PAUSED":
                    m.setStatus(Prize.STATUS_PAUSED);
                    break;

                case "ARCHIVED":
                    m.setStatus(Prize.STATUS_ARCHIVED);
                    break;

                default:
                    m.setStatus(Prize.STATUS_UNKNOWN);
                    break;
            }
        }

        final List<String> requiredFields = new ArrayList<>(), redemptionTypes = new ArrayList<>();

        // list-valued traits arrive as serialized JSON arrays
        if (prize.traits != null && !prize.traits.isEmpty()) {
            // When a trait name repeats, later boolean values overwrite earlier ones, while list
            // traits keep appending.
            for (AttributeDTO attr : prize.traits) {
                // Names match case-sensitively; a trait with a null name throws
                // NullPointerException from the string switch.
                switch (attr.name) {
                    case "featured":
                        // parseBoolean accepts only "true", in any case; any other value,
                        // including null, gives false.
                        m.setFeatured(Boolean.parseBoolean(attr.value));
                        break;

                    case "requiredFields":
                        try {
                            // A value of ["email","zip"] adds email and then zip. Malformed JSON
                            // is rethrown as a plain Exception that wraps the JSONException.
                            final JSONArray required = new JSONArray(attr.value);
                            for (int i = 0; i < required.length(); i++)
                                requiredFields.add(required.getString(i));
                        } catch (JSONException e) {
                            throw new Exception("Error parsing prize required fields.", e);
                        }

                        break;

                    case "redemptionTypes":
                        try {
                            // Redemption types are lowercased, so ["EMAIL"] is stored as email;
                            // required fields keep their case.
                            final JSONArray required = new JSONArray(attr.value);
                            for (int i = 0; i < required.length(); i++)
                                redemptionTypes.add(required.getString(i).toLowerCase());
                        } catch (JSONException e) {
                            throw new Exception("Error parsing prize redemption types.", e);
                        }
                        break;

                    case "singleRedemptionOnly":
                        m.setSingleRedemptionOnly(Boolean.parseBoolean(attr.value));
                        break;

                    default:
                        // unknown trait
                        break;
                }
            }
        }
        
        // Both lists are set even when they are empty or there are no traits, so the model
        // receives an empty list rather than null.
        m.setRequiredFields(requiredFields);
        m.setRedemptionTypes(redemptionTypes);

        return m;
    }

    @Override public DTOModel fromModel(Object model) {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * toPrize reads only name, description, pointCost, imageUri, quantity, traits and redeemed.
     */
    @KeepFields
    static final class PrizeDetails {
        private int identifier;
        String name;
        String description;
        int pointCost;
        String imageUri;
        int quantity;
        private int id;
        private boolean editable;
        private String emailCopy;
        private String status;
        private int prizePoolId;
        List<AttributeDTO> traits;
        int redeemed;

        PrizeDetails() {
        }
    }
}
