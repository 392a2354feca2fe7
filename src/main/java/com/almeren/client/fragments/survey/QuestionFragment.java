/*
 * Shows one survey Question taken from the arguments as a RecyclerView list whose position 0 is a
 * header with the question description and whose positions 1..n are the choices, with
 * toChoiceIndex and toAdapterPosition converting between the two numberings. Each choice row is a
 * radio or check layout depending on isSingleChoice, with custom-answer variants that add a
 * free-text field. Selection state lives in the Question itself: holders read it in refreshView
 * and write it through a shared checked listener, which also keeps a "None of the Above" choice
 * exclusive and then asks every other row to redraw. The question object is cached in a field and
 * written back into the arguments on save so a recreated fragment keeps edited selections and
 * custom text.
 */
package com.almeren.client.fragments.survey;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.model.Location;
import com.almeren.client.model.Question;
import com.almeren.client.model.QuestionChoice;
import com.almeren.client.util.LicensesLoader;

/**
 * Shows a single survey question with its choices in a list. Item 0 of the list is the question header.
 */
public class QuestionFragment extends BaseFragment {

	private static final String SELECTED_KEY = "b";

	public Question question;

	/**
	 * The first choice whose content equals "None of the Above" ignoring case, or null when there
	 * is none; found once in onCreateView.
	 */
	private QuestionChoice noneOfAboveChoice;

	private RecyclerView recyclerView;

	public static QuestionFragment newInstance(Question question) {
		Bundle bundle = new Bundle();

		bundle.putSerializable("QUESTION", question);

		QuestionFragment fragment = new QuestionFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootLayout = inflater.inflate(R.layout.fragment_survey, parent, false);

		question = getQuestion();
		// Arguments without a question cannot be shown, so creation fails immediately rather than
		// later inside the adapter.
		if(question == null) {
			throw new IllegalStateException("Must specify a question");
		}

		QuestionChoice noneChoice = null;
		// The break keeps the first match if several choices share that text.
		for(QuestionChoice choice : question.getQuestionChoices()) {
			if("None of the Above".equalsIgnoreCase(choice.getContent())) {
				noneChoice = choice;
				break;
			}
		}
		noneOfAboveChoice = noneChoice;

		this.recyclerView = (RecyclerView) rootLayout.findViewById(R.id.question_choice_recyclerview);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		this.recyclerView.setAdapter(new ChoiceAdapter());

		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A missing location or one at exactly 0.0, 0.0 counts as having no map, so it is tracked
		// under the non-map analytics label.
		Location location = getQuestion().getLocation();
		if(location == null || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)) {
			trackScreen(R.string.analytics_nonmap_survey);
		} else {
			trackScreen(R.string.analytics_map_survey);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Putting the cached, possibly edited question back into the arguments means the restored
		// fragment reloads current selections and custom text instead of the original ones.
		getArguments().putSerializable("QUESTION", this.question);
		super.onSaveInstanceState(savedInstanceState);
	}

	public final Question getQuestion() {
		// Loads lazily from the arguments on first use and returns the cached object afterwards,
		// so every caller shares the same Question instance.
		if(question == null) {
			question = (Question)getArguments().getSerializable("QUESTION");
		}
		return question;
	}

	/**
	 * Removes the header offset; for example adapter position 3 maps to choice index 2.
	 */
	public static int toChoiceIndex(int adapterPosition) {
		return adapterPosition - 1;
	}

	/**
	 * Inverse of toChoiceIndex; choice index 0 maps to adapter position 1, just below the header.
	 */
	public static int toAdapterPosition(int choiceIndex) {
		return choiceIndex + 1;
	}

	final class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public int getItemViewType(int position) {
			// The view type is the layout resource id itself, so onCreateViewHolder can inflate it
			// directly without a lookup table.
			if(position == 0) {
				return R.layout.question_header;
			} else {
				int index = toChoiceIndex(position);
				QuestionChoice choice = question.getQuestionChoices().get(index);
				if(choice.isCustomAnswer()) {
					if(question.isSingleChoice()) {
						return R.layout.question_choice_custom_radio;
					} else {
						return R.layout.question_choice_custom_check;
					}
				} else {
					if(question.isSingleChoice()) {
						return R.layout.question_choice_radio;
					} else {
						return R.layout.question_choice_check;
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getActivity()).inflate(viewType, parent, false);
			// The header needs no behaviour, but RecyclerView.ViewHolder is abstract, so an
			// anonymous subclass is created; onBindViewHolder recognises it by not being a
			// ChoiceViewHolder.
			if(viewType == R.layout.question_header) {
				return new RecyclerView.ViewHolder(view) {
					@Override
					public String toString() {
						return super.toString();
					}
				};
			} else if(viewType == R.layout.question_choice_radio || viewType == R.layout.question_choice_check) {
				return new SimpleChoiceHolder(view);
			} else {
				// Both custom layouts, radio and check, land here and share one holder type.
				return new CustomChoiceHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Choice holders bind by choice index; anything else is the header and only gets the
			// description.
			if(holder instanceof ChoiceViewHolder) {
				int index = toChoiceIndex(position);
				((ChoiceViewHolder) holder).bind(index);
			} else {
				TextView textView = (TextView) holder.itemView.findViewById(R.id.question);
				textView.setText(question.getDescription());
			}
		}

		@Override
		public int getItemCount() {
			// One row per choice plus the header; four choices give five items.
			return question.getQuestionChoices().size() + 1;
		}
	}

	final class CustomChoiceHolder extends ChoiceViewHolder {
		private final CompoundButton checkBox;
		private final AutoCompleteTextView customText;
		private final TextWatcher textWatcher;

		public CustomChoiceHolder(View view) {
			super(view);
			this.checkBox = (CompoundButton) view.findViewById(R.id.custom_check);
			this.customText = (AutoCompleteTextView) view.findViewById(R.id.custom_text);
			// Typing into an empty, unchecked custom field checks its box, and clearing the text
			// unchecks it; because refreshView has attached checkedListener, these setChecked
			// calls also update the question's selections and refresh other rows. The text is
			// stored on the choice in every case.
			this.textWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					final String text = editable.toString();
					if(!checkBox.isChecked() && !text.isEmpty()) {
						((View) checkBox.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.survey_choice_selected));
						checkBox.setChecked(true);
					} else if(checkBox.isChecked() && text.isEmpty()) {
						((View) checkBox.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
						checkBox.setChecked(false);
					}
					choice.setCustomAnswerText(text);
				}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
			};
		}

		@Override
		public void refreshView() {
			// Listeners are detached first so the setChecked and setText calls below, made while
			// binding a possibly recycled view, do not fire back into the question or trigger
			// another round of row updates; both are reattached at the end.
			this.checkBox.setOnCheckedChangeListener(null);
			this.customText.removeTextChangedListener(this.textWatcher);

			if(question.getSelectedChoices().contains(choice)) {
				((View) this.checkBox.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.survey_choice_selected));
				this.checkBox.setChecked(true);
			} else {
				((View) this.checkBox.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
				this.checkBox.setChecked(false);
			}

			this.customText.setText(choice.getCustomAnswerText());

			if(choice.isShowPromptText()) {
				this.customText.setHint(choice.getContent());
			} else {
				this.customText.setHint(null);
			}

			// LONG fields get a minimum of four lines, every other type one.
			int lines = 1;
			if(choice.getCustomAnswerFieldType() == QuestionChoice.CustomAnswerFieldType.LONG) {
				lines = 4;
			}

			this.customText.setMinLines(lines);

			int limit = choice.getCharacterLimit();
			// A limit of zero or less means no limit; the empty filter array also clears a length
			// filter left over from a previous binding of this recycled view.
			if(limit > 0) {
				this.customText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
			} else {
				this.customText.setFilters(new InputFilter[] { });
			}

			// Place choices get a suggestion adapter; every other choice gets none, which also
			// drops suggestions left from an earlier binding.
			if(choice.usePlacesAutocompleteSource()) {
				this.customText.setAdapter(LicensesLoader.createPlaceAdapter(getActivity()));
			} else if(!TextUtils.isEmpty(choice.getAutocompleteSource())) {
				this.customText.setAdapter(null);
			} else {
				this.customText.setAdapter(null);
			}

			this.checkBox.setOnCheckedChangeListener(this.checkedListener);
			this.customText.addTextChangedListener(this.textWatcher);
		}
	}

	final class SimpleChoiceHolder extends ChoiceViewHolder {
		private final CompoundButton checkBox;

		SimpleChoiceHolder(View view) {
			super(view);
			checkBox = (CompoundButton) view.findViewById(R.id.button);
		}

		@Override
		public void refreshView() {
			// Detached for the same reason as in the custom holder: programmatic setChecked during
			// binding must not count as a user selection.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setText(choice.getContent());
			if(question.getSelectedChoices().contains(choice)) {
				((View) checkBox.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.survey_choice_selected));
				checkBox.setChecked(true);
			} else {
				((View) checkBox.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(checkedListener);
		}
	}

	abstract class ChoiceViewHolder extends RecyclerView.ViewHolder {
		protected QuestionChoice choice;

		/**
		 * Created once per holder so refreshView can detach and reattach the same instance around
		 * each bind.
		 */
		protected final CompoundButton.OnCheckedChangeListener checkedListener;

		public ChoiceViewHolder(View view) {
			super(view);
			this.checkedListener = this::onCheckedChanged;
		}

		private void onCheckedChanged(CompoundButton button, boolean checked) {

			// Checking "None of the Above" clears every other selection first, and checking any
			// other choice removes it; for example with A selected, checking None leaves only
			// None, and then checking B leaves only B.
			if(checked) {
				if(noneOfAboveChoice != null) {
					if (choice == noneOfAboveChoice) {
						question.clearSelectedChoices();
					} else {
						question.removeSelectedChoice(noneOfAboveChoice);
					}
				}
				((View) button.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.survey_choice_selected));
				question.addSelectedChoice(choice);
			} else {
				((View) button.getParent()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
				question.removeSelectedChoice(choice);
			}
			// Every row except this one is refreshed so it redraws from the question's selections,
			// for example unchecking None after another choice was picked; this row's button
			// already shows its new state.
			for(int i = 0; i < question.getQuestionChoices().size(); i++) {
				if(choice != question.getQuestionChoices().get(i)) {
					int position = toAdapterPosition(i);
					// notifyItemChanged leads to onBindViewHolder and therefore refreshView for
					// that row, which reads the updated selections.
					recyclerView.getAdapter().notifyItemChanged(position);
				}
			}
		}

		public final void bind(int index) {
			// The choice must be set before refreshView, which reads it for both content and
			// selection state.
			this.choice = question.getQuestionChoices().get(index);
			refreshView();
		}

		public abstract void refreshView();
	}
}
