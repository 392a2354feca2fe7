/*
 * Builds one demographic question screen from a layout resource id and header text carried in the
 * fragment arguments, so a single class serves layouts that hold different sets of fields.
 * onCreateView inflates that layout, sets the header, then looks up each of six possible spinners
 * and binds only those the layout actually contains to an option list named by a category string
 * and the current locale. Every bound spinner is collected into `spinners` and then given a shared
 * touch listener that hides the soft keyboard. Instances must come from newInstance, because
 * onCreateView reads both values from the arguments without checking for them.
 */
package com.almeren.client.fragments.survey;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.almeren.client.charity.R;
import com.almeren.client.adapter.SpinnerBinder;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.locale.LocaleUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This includes all fragments that make up demographic question type. The base layout is passed in through the arguments, since the
 * fields are different from question to question.
 */
public final class DemographicSurveyFragment extends BaseFragment {

	/**
	 * Null before onCreateView runs, and stays null when the supplied layout has no
	 * demographics_age view; the same holds for each spinner field below.
	 */
	public EditText ageField;

	public Spinner educationSpinner;
	public Spinner genderSpinner;
	public Spinner ethnicitySpinner;
	public Spinner childrenSpinner;
	public Spinner relationshipSpinner;
	public Spinner incomeSpinner;

	private static final String KEY_LAYOUT = "layout";
	private static final String KEY_TEXT = "header_text";

	/**
	 * Holds only the spinners present in the inflated layout, in the order gender, education,
	 * ethnicity, children, relationship, income; it is replaced with a new list on every
	 * onCreateView.
	 */
	public List<Spinner> spinners;


	/**
	 * Used when a user touches any spinner that resides within a question fragment. This handler ensures that the keyboard is always hidden
	 * on touch.
	 */
	private static boolean hideKeyboardOnTouch(@NonNull View view, @NonNull MotionEvent motionEvent){
		// Hiding the keyboard here keeps a keyboard opened by the age field from covering the
		// spinner's dropdown.
		ViewUtils.hideKeyboard(view);
		// Returning false leaves the touch unconsumed, so the spinner still handles it and opens
		// normally.
		return false;
	}

	/**
	 * One listener instance is shared by all spinners; it holds no per-view state, so sharing is
	 * enough.
	 */
	private final View.OnTouchListener touchListener = DemographicSurveyFragment::hideKeyboardOnTouch;

	@NonNull
	public static DemographicSurveyFragment newInstance(@LayoutRes int layout, @NonNull String text) {
		Bundle bundle = new Bundle();

		bundle.putInt(KEY_LAYOUT, layout);
		bundle.putString(KEY_TEXT, text);

		DemographicSurveyFragment fragment = new DemographicSurveyFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// The layout id comes from the arguments, so the set of fields below depends entirely on
		// what the caller passed to newInstance.
		View rootLayout = inflater.inflate(getArguments().getInt(KEY_LAYOUT), parent, false);

		((TextView) rootLayout.findViewById(R.id.question)).setText(getArguments().getString(KEY_TEXT));
		ageField = (EditText) rootLayout.findViewById(R.id.demographics_age);

		spinners = new LinkedList<>();
		// The locale is resolved once and handed to every bind so all spinners show options in the
		// same language.
		final Locale locale = LocaleUtils.getLocale(getActivity());


		genderSpinner = (Spinner)rootLayout.findViewById(R.id.demographics_gender);
		// findViewById returns null when this layout lacks the view, and the null check is what
		// lets one class serve several layouts; the same pattern repeats for each spinner.
		if(genderSpinner != null) {
			SpinnerBinder.bindSpinner(inflater.getContext(),
					genderSpinner,
					"gender",
					R.layout.demographic_survey_spinner,
					locale, this::onSpinnerChanged);
			spinners.add(genderSpinner);
		}

		educationSpinner = (Spinner)rootLayout.findViewById(R.id.demographics_education);
		if(educationSpinner != null) {
			SpinnerBinder.bindSpinner(inflater.getContext(),
					educationSpinner,
					"education",
					R.layout.demographic_survey_spinner,
					locale, this::onSpinnerChanged);
			spinners.add(educationSpinner);
		}

		ethnicitySpinner = (Spinner)rootLayout.findViewById(R.id.demographics_ethnicity);
		if(ethnicitySpinner != null) {
			SpinnerBinder.bindSpinner(inflater.getContext(),
					ethnicitySpinner,
					"ethnicity",
					R.layout.demographic_survey_spinner,
					locale, this::onSpinnerChanged);
			spinners.add(ethnicitySpinner);
		}

		childrenSpinner = (Spinner)rootLayout.findViewById(R.id.demographics_children);
		if(childrenSpinner != null) {
			SpinnerBinder.bindSpinner(inflater.getContext(),
					childrenSpinner,
					"children",
					R.layout.demographic_survey_spinner,
					locale, this::onSpinnerChanged);
			spinners.add(childrenSpinner);
		}

		relationshipSpinner = (Spinner)rootLayout.findViewById(R.id.demographics_relationship);
		if(relationshipSpinner != null) {
			SpinnerBinder.bindSpinner(inflater.getContext(),
					relationshipSpinner,
					"relationship",
					R.layout.demographic_survey_spinner,
					locale, this::onSpinnerChanged);
			spinners.add(relationshipSpinner);
		}

		incomeSpinner = (Spinner)rootLayout.findViewById(R.id.demographics_income);
		if(incomeSpinner != null) {
			SpinnerBinder.bindSpinner(inflater.getContext(),
					incomeSpinner,
					"income",
					R.layout.demographic_survey_spinner,
					locale, this::onSpinnerChanged);
			spinners.add(incomeSpinner);
		}

		// The touch listener is attached only after binding, and only to spinners that were found,
		// so no null spinner is ever touched.
		for (Spinner spinner : spinners) {
			spinner.setOnTouchListener(touchListener);
		}

		return rootLayout;
	}

	/**
	 * Passed as the change callback to every bind; it takes no action, so current answers are read
	 * from the spinner fields directly.
	 */
	private void onSpinnerChanged(){

	}

}
