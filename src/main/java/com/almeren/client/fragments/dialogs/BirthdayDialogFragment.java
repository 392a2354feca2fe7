/*
 * Asks for a birth date in a date-picker dialog, computes the age in whole years, saves it through
 * AgeStore and tells the listener whether the user is at least 13. Only the positive button
 * triggers the calculation; closing the dialog any other way saves nothing and notifies no one.
 */
package com.almeren.client.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.almeren.client.charity.R;
import com.almeren.client.util.AgeStore;

import org.threeten.bp.LocalDate;
import org.threeten.bp.Period;

public final class BirthdayDialogFragment extends BaseDialogFragment {
    public interface BirthdayListener {
        void onBirthdayRetrieved(boolean isUserOkay);
    }

    /**
     * Set by the caller after newInstance; when null, the age is still saved.
     */
    public BirthdayListener listener;

    public static BirthdayDialogFragment newInstance() {
        BirthdayDialogFragment fragment = new BirthdayDialogFragment();
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_birthday_dialog, null);
        DatePicker picker = (DatePicker) view.findViewById(R.id.date_picker);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
            .setTitle(R.string.birthday_dialog_title);
        // attach the custom view without extra spacing
        builder.setView(view);
        return builder
            .setPositiveButton(R.string.birthday_dialog_continue, (dialogInterface, which) -> onDateConfirmed(picker, dialogInterface, which))
            .create();
    }

    private void onDateConfirmed(DatePicker picker, DialogInterface dialogInterface, int which) {
        // DatePicker months run from 0, so adding 1 gives the 1 to 12 month that LocalDate
        // expects.
        LocalDate birthdayDate = LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
        LocalDate today = LocalDate.now();
        Period period = Period.between(birthdayDate, today);
        // Period counts only completed years: one day before the thirteenth birthday gives 12, so
        // the check below reports false.
        int age = period.getYears();

        AgeStore.saveAgeFromOnboarding(getActivity(), age);
        if (listener != null) {
            listener.onBirthdayRetrieved(age >= 13);
        }
    }
}
