/*
 * Binds a Spinner to the choices for one demographic field, with that field's hint at position 0.
 * bindSpinner hides the spinner when the field has no entries. Otherwise it installs the adapter
 * and runs the given callback on every selection change, including when nothing is selected.
 */
package com.almeren.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.almeren.client.model.Demographic;
import com.almeren.client.model.DemographicValues;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class SpinnerBinder extends HintArrayAdapter<Demographic.Entry> {

	private static final String TAG = "b";

	private SpinnerBinder(Context context, String demographicField, int layout, Locale locale) {
		super(context, layout, new Demographic.Entry(null, DemographicValues.hintFor(demographicField)));

		List<Demographic.Entry> dataItems = DemographicValues.entriesFor(demographicField, locale);

		// Each income label is a format pattern that takes the currency symbol as its one
		// argument. When the locale has no currency, the symbol is empty and the labels are
		// formatted with an empty string.
		if ("income".equals(demographicField)) {
			String currencySymbol;
			try {
				currencySymbol = Currency.getInstance(locale).getSymbol(locale);
			} catch (Exception e) {
				currencySymbol = "";
				new StringBuilder("Unable to get currency symbol for locale ").append(locale);

			}
			for (Demographic.Entry entry : dataItems) {
				entry.setValue(String.format(entry.getValue(), currencySymbol));
			}
		}

		addAll(dataItems);

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public static void bindSpinner(Context context, Spinner spinner, String demographicField, int layout, Locale locale, Runnable onSelected) {
		List<Demographic.Entry> dataItems = DemographicValues.entriesFor(demographicField, locale);
		if (dataItems.isEmpty()) {
			spinner.setVisibility(View.GONE);
			return;
		}

		spinner.setAdapter(new SpinnerBinder(context, demographicField, layout, locale));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				onSelected.run();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onSelected.run();
			}
		});
	}
}
