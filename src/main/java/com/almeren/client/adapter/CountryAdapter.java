/*
 * Fills a spinner with all countries from CountryCodeUtil, after a "Select Country" hint entry
 * with a null code that HintArrayAdapter places at position 0.
 */
package com.almeren.client.adapter;

import android.content.Context;

import com.almeren.client.charity.R;
import com.almeren.client.model.LabeledCode;
import com.almeren.client.util.CountryCodeUtil;

public final class CountryAdapter extends HintArrayAdapter<LabeledCode> {

	public CountryAdapter(Context context) {
		super(context, R.layout.country_code_spinner, new LabeledCode("Select Country", null));

		CountryCodeUtil ccUtil = CountryCodeUtil.getInstance(context);

		addAll(ccUtil.getCountries());

		setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
	}
}
