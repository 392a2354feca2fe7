/*
 * Holds one survey question with its choices and tracks the choices the user has picked. Picks go
 * through addSelectedChoice, removeSelectedChoice and clearSelectedChoices on a set that the
 * constructor creates. For a SINGLE_CHOICE question each add replaces the earlier pick; for any
 * other type picks accumulate. The remaining setters return the instance for chaining.
 */
package com.almeren.client.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only type string this class recognizes; every other type, including null, is treated as
     * multi-select by addSelectedChoice.
     */
    private static final String TYPE_SINGLE_CHOICE = "SINGLE_CHOICE";
    private String id;
	private String type;
	private int index;
	private String status;
	private String description;
	private String role;
	private boolean qualifying;
	private String autocompleteSource;
    /**
     * A Long, so it can be null when no expiration is given.
     */
    private Long expiration;
	private Location location;
	private List<QuestionChoice> questionChoices;
    /**
     * There is no setter, and the constructor creates the set, so it is non-null on any
     * constructed instance.
     */
    private Set<QuestionChoice> selectedChoices;
	private String panelId;
    private String panelUserId;

    public Question() {
        selectedChoices = new HashSet<>();
    }

    public String getId() {
        return id;
    }

    public Question setId(String id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return type;
    }

    /**
     * A null type gives false rather than an exception, because the comparison starts from the
     * constant.
     */
    public boolean isSingleChoice() {
        return TYPE_SINGLE_CHOICE.equals(type);
    }

    /**
     * Changing the type does not trim the current picks, so a question switched to single choice
     * keeps them until the next add.
     */
    public Question setType(String type) {
        this.type = type;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public Question setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Question setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Question setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getRole() {
        return role;
    }

    public Question setRole(String role) {
        this.role = role;
        return this;
    }

    public String getAutocompleteSource() {
        return autocompleteSource;
    }

    public Question setAutocompleteSource(String autocompleteSource) {
        this.autocompleteSource = autocompleteSource;
        return this;
    }

    public Long getExpiration() {
        return expiration;
    }

    public Question setExpiration(Long expiration) {
        this.expiration = expiration;
        return this;
    }

    public Location getLocation() {
		return location;
	}

	public Question setLocation(Location location) {
		this.location = location;
		return this;
	}

	public boolean isQualifying() {
		return qualifying;
	}

	public Question setQualifying(boolean qualifying) {
		this.qualifying = qualifying;
		return this;
	}

	public List<QuestionChoice> getQuestionChoices() {
		return questionChoices;
	}

	public Question setQuestionChoices(List<QuestionChoice> questionChoices) {
		this.questionChoices = questionChoices;
		return this;
	}

	public String getPanelId() {
		return panelId;
	}

	public Question setPanelId(String panelId) {
		this.panelId = panelId;
		return this;
	}

    public String getPanelUserId() {
        return panelUserId;
    }

    public Question setPanelUserId(String panelUserId) {
        this.panelUserId = panelUserId;
        return this;
    }

    /**
     * Returns the live set, not a copy, so changes made through it skip the clearing in
     * addSelectedChoice.
     */
    public Set<QuestionChoice> getSelectedChoices() {
        return selectedChoices;
    }

    /**
     * For a single-choice question holding {A}, adding B leaves {B}; for any other type it gives
     * {A, B}. Adding a choice equal to one already held leaves a single copy, since the picks are
     * kept in a HashSet.
     */
    public Question addSelectedChoice(QuestionChoice choice) {
        if (isSingleChoice()) clearSelectedChoices();
        this.selectedChoices.add(choice);
        return this;
    }

    /**
     * Removing a choice that is not selected leaves the set unchanged.
     */
    public Question removeSelectedChoice(QuestionChoice choice) {
        this.selectedChoices.remove(choice);
        return this;
    }

    public Question clearSelectedChoices() {
        this.selectedChoices.clear();
        return this;
    }
}
