/*
 * Describes one reward in a panel's catalog: its cost, stock counts, status, image and the two
 * string lists that say how it is redeemed and what the redeemer must supply. Setters return the
 * instance for chaining. getType and the four requirement checks test those lists for exact,
 * case-sensitive strings, so both lists must be non-null before any of them is called.
 */
package com.almeren.client.model;

import java.io.Serializable;
import java.util.List;

public class Prize implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * status holds one of these codes; an unset int field reads as 0, which is STATUS_UNKNOWN.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_ARCHIVED = 3;

    /**
     * getType is the only method here that returns these values.
     */
    public static final int TYPE_UNCATEGORIZED = 0;
    public static final int TYPE_SWEEPSTAKES = 1;
    public static final int TYPE_GUARANTEED = 2;

    private int id;
	private int panelPrizeId;
	private String name;
	private String description;
	private int cost;
	/**
	 * quantity and redeemed are stored separately; nothing here derives the remaining stock or
	 * checks redeemed against quantity.
	 */
	private int quantity;
	private int redeemed;
	private int status;
	private String imageUri;
    private String panelId;
    private List<String> requiredFields;
    private List<String> redemptionTypes;
    private boolean featured;
    private boolean singleRedemptionOnly;

    public int getId() {
		return id;
	}

	public Prize setId(int id) {
		this.id = id;
		return this;
	}

	public int getPanelPrizeId() {
		return panelPrizeId;
	}

	public Prize setPanelPrizeId(int panelPrizeId) {
		this.panelPrizeId = panelPrizeId;
		return this;
	}

	public String getName() {
		return name;
	}

	public Prize setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Prize setDescription(String description) {
		this.description = description;
		return this;
	}

	public int getCost() {
		return cost;
	}

	public Prize setCost(int cost) {
		this.cost = cost;
		return this;
	}

	public int getQuantity() {
		return quantity;
	}

	public Prize setQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public Prize setStatus(int status) {
		this.status = status;
		return this;
	}

	public String getImageUri() {
		return imageUri;
	}

	public Prize setImageUri(String imageUri) {
		this.imageUri = imageUri;
		return this;
	}

	public int getRedeemed() {
		return redeemed;
	}

	public Prize setRedeemed(int redeemed) {
		this.redeemed = redeemed;
		return this;
	}

    public String getPanelId() {
        return panelId;
    }

    public Prize setPanelId(String panelId) {
        this.panelId = panelId;
        return this;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public Prize setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
        return this;
    }

    public List<String> getRedemptionTypes() {
        return redemptionTypes;
    }

    public Prize setRedemptionTypes(List<String> redemptionTypes) {
        this.redemptionTypes = redemptionTypes;
        return this;
    }

    /**
     * "guaranteed" is checked first, so ["sweepstakes", "guaranteed"] gives TYPE_GUARANTEED.
     * ["Guaranteed"] gives TYPE_UNCATEGORIZED because matching is case-sensitive, and so does an
     * empty list.
     */
    public int getType() {
        if (getRedemptionTypes().contains("guaranteed")) return TYPE_GUARANTEED;
        if (getRedemptionTypes().contains("sweepstakes")) return TYPE_SWEEPSTAKES;
        return TYPE_UNCATEGORIZED;
    }

    /**
     * Each requirement check is true only when the list holds that exact tag; "MileageNumber"
     * would not count.
     */
    public boolean mileageNumberRequired() {
        return getRequiredFields().contains("mileageNumber");
    }

    public boolean nameRequired() {
        return getRequiredFields().contains("name");
    }

    public boolean emailRequired() {
        return getRequiredFields().contains("email");
    }

    public boolean addressRequired() {
        return getRequiredFields().contains("address");
    }

    public boolean isFeatured() {
        return featured;
    }

    public Prize setFeatured(boolean featured) {
        this.featured = featured;
        return this;
    }

    public boolean isSingleRedemptionOnly() {
        return singleRedemptionOnly;
    }

    /**
     * Stored as a flag only; nothing in this class enforces it.
     */
    public Prize setSingleRedemptionOnly(boolean singleRedemptionOnly) {
        this.singleRedemptionOnly = singleRedemptionOnly;
        return this;
    }
}
