/*
 * Converts between the Demographic model and a flat form that stores each category as its key
 * string and the locale as text. fromModel reads the keys from the model's entries and returns a
 * new DTO, leaving this one unchanged. toModel parses the locale and uses it with each key to look
 * the entries up again in DemographicValues.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.locale.LocaleUtils;
import com.almeren.client.model.Demographic;
import com.almeren.client.model.DemographicValues;

import java.util.Locale;

public class DemographicDTO implements DTOModel {

    private String provider;
    private int age;
    private String gender;
    private String education;
    private String relationshipStatus;
    private String ethnicity;
    private String income;
    private String locale;
    private int children;

    public DemographicDTO() {
    }

    @Override public DTOModel fromModel(Object model) {
        Demographic d = (Demographic) model;

        DemographicDTO dto = new DemographicDTO();
        dto.age = d.getAge();
        dto.children = d.getChildren();
        dto.provider = d.getProvider();
        // getKey is called directly, so every category entry and the locale must be non-null.
        dto.gender = d.getGender().getKey();
        dto.education = d.getEducation().getKey();
        dto.relationshipStatus = d.getRelationshipStatus().getKey();
        dto.ethnicity = d.getEthnicity().getKey();
        dto.income = d.getIncome().getKey();
        dto.locale = d.getLocale().toString();

        return dto;
    }

    @Override public Object toModel() throws Exception {
        // The same parsed locale is passed to every lookup, so one locale string governs all five
        // categories.
        final Locale loc = LocaleUtils.parseLocale(locale);

        // The category names are fixed strings; relationship status is looked up under
        // "relationship", not under its field name.
        return new Demographic()
                    .setAge(age)
                .setChildren(children)
                .setProvider(provider)
                .setGender(DemographicValues.entryFor("gender", loc, gender))
                .setEducation(DemographicValues.entryFor("education", loc, education))
                .setRelationshipStatus(DemographicValues.entryFor("relationship", loc, relationshipStatus))
                .setEthnicity(DemographicValues.entryFor("ethnicity", loc, ethnicity))
                .setIncome(DemographicValues.entryFor("income", loc, income))
                .setLocale(loc);
    }
}
