/*
 * Runs the survey flow. It shows one question at a time in a fragment, submits the chosen answer,
 * and loads the next question until none remain or errors stop the flow, then shows a finished
 * screen with the user's updated points. A submit reports to submitCallback, which asks for the
 * next question through questionCallback unless repeated 409 conflicts abort. A null question
 * falls through to fallbackCallback, and an empty fallback or any load error leads to
 * showFinishedScreen. A map header shows the current question's location when it has one, and the
 * completed flag, panel user and question are saved across recreation.
 */
package com.almeren.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.ProgressDialogFragment;
import com.almeren.client.fragments.survey.QuestionFragment;
import com.almeren.client.model.Location;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Question;
import com.almeren.client.model.QuestionChoice;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.services.SurveyApiService;
import com.almeren.client.services.SurveyCheckService;
import com.almeren.client.util.FirstRunUtils;
import com.almeren.client.util.NetworkUtils;
import com.almeren.client.util.SurveyRepository;

import java.net.HttpURLConnection;
import java.util.Set;

public class SurveyActivity extends LayoutActivity implements OnMapReadyCallback {
    /**
     * Keys for the createIntent extras; EXTRA_QUESTION and EXTRA_PANEL_USER are also reused as
     * saved-state keys.
     */
    public static final String EXTRA_QUESTION = "extra_question";
    public static final String EXTRA_SURVEY_TYPE = "extra_survey_type";
    private static final String logTag = SurveyActivity.class.getSimpleName();
    private static final String SURVEY_FRAGMENT_TAG = "survey_fragment";

    /**
     * Static, so the count is shared by every instance and survives recreation. It is reset by a
     * successful submit and when a new survey starts, and raised only by 409 errors.
     */
    private static int consecutiveErrors = 0;

    /**
     * One dialog instance per activity, shown during each submit and dismissed by hideProgress.
     */
    private final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();

    private PanelUser panelUser;
    private Question question;
    private SurveyType surveyType;
    private GoogleMap googleMap;
    private Marker marker;
    private FrameLayout headerContainer;

    /**
     * Created in onCreate; every submit and load call goes through it.
     */
    private SurveyRepository surveyService;

    /**
     * Whether the activity was recreated from saved state. When set, the map camera is not moved
     * to the question's location.
     */
    private boolean restoredFromState;

    private Button nextButton;
    /**
     * Set once showFinishedScreen runs, and saved so that a recreated activity goes straight back
     * to the finished screen.
     */
    private boolean surveyCompleted;

    public SurveyActivity() {
    }

    public static Intent createIntent(Context context, SurveyType surveyType, PanelUser panelUser, Question question) {
        return new Intent(context, SurveyActivity.class)
                .putExtra(EXTRA_PANEL_USER, panelUser)
                .putExtra(EXTRA_QUESTION, question)
                .putExtra(EXTRA_SURVEY_TYPE, surveyType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLayout(R.layout.activity_survey, getString(R.string.title_activity_survey));

        // Intent extras are read first; when the activity is restored, the saved panel user and
        // question replace them.
        panelUser = (PanelUser) getIntent().getSerializableExtra(EXTRA_PANEL_USER);
        question = (Question) getIntent().getSerializableExtra(EXTRA_QUESTION);
        surveyType = (SurveyType) getIntent().getSerializableExtra(EXTRA_SURVEY_TYPE);
        restoredFromState = savedInstanceState != null;
        surveyCompleted = false;
        nextButton = (Button) findViewById(R.id.button_next);

        surveyService = new SurveyApiService(this);

        if (savedInstanceState != null) {
            surveyCompleted = savedInstanceState.getBoolean("SURVEY_COMPLETED", false);

            panelUser = (PanelUser) savedInstanceState.getSerializable(EXTRA_PANEL_USER);

            if (panelUser == null) {
                // A restore without the saved panel user cannot continue, so this throws instead
                // of running on with a null user.
                throw new IllegalStateException("Panel User not found in savedInstanceState");
            }
            question = (Question) savedInstanceState.getSerializable(EXTRA_QUESTION);
        } else {
            // A fresh start clears the shared error count. With no question fragment yet,
            // submitAnswer only shows the intent's question and submits nothing.
            consecutiveErrors = 0;
            submitAnswer(nextButton);
        }

        if (surveyCompleted) {
            showFinishedScreen();
        } else {
            // The map loads asynchronously, and onMapReady places the marker once the map is
            // available.
            final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            headerContainer = (FrameLayout) findViewById(R.id.header_container);

            nextButton.setOnClickListener(v -> {
                submitAnswer(v);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any pending survey notification each time the screen comes to the foreground.
        SurveyCheckService.cancelNotification(this);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        updateMapMarker();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("SURVEY_COMPLETED", surveyCompleted);
        outState.putSerializable(EXTRA_PANEL_USER, panelUser);
        outState.putSerializable(EXTRA_QUESTION, question);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Going up returns OK only once the finished screen has been reached; that screen has
            // set the result, with the refreshed user once it arrives.
            if (!surveyCompleted) {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateMapMarker() {
        // Before the map is ready this does nothing; onMapReady calls it again later.
        if (googleMap == null) {
            return;
        }

        // Removes the previous question's marker so only one marker is on the map.
        if (marker != null) {
            marker.remove();
            marker = null;
        }

        Location location = question.getLocation();
        // A location of exactly 0,0 is treated the same as no location and hides the map header.
        if (location != null && !(location.getLatitude() == 0 && location.getLongitude() == 0)) {
            headerContainer.setVisibility(View.VISIBLE);

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // After recreation the map keeps its current camera position instead of jumping back
            // to the marker.
            if (!restoredFromState) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }

            marker = googleMap.addMarker(new MarkerOptions().position(latLng).title("Marker"));
        } else {
            headerContainer.setVisibility(View.GONE);
        }
    }

    private void submitAnswer(View v) {
        // Tracked on every call, including the first call from onCreate, which only shows the
        // question.
        trackEvent(R.string.analytics_category_survey, R.string.analytics_action_next, null);
        int emptyResId = -1;
        QuestionFragment fragment = (QuestionFragment) getFragmentManager().findFragmentByTag(SURVEY_FRAGMENT_TAG);
        // With a fragment present, validation reports the first problem it finds: no selection at
        // all, or else the first custom-answer choice with empty text. A custom choice with text
        // "" gives please_enter_an_answer.
        if (fragment != null) {
            Set<QuestionChoice> choices = fragment.question.getSelectedChoices();
            if (choices == null || choices.size() == 0) {
                emptyResId = R.string.please_select_an_answer;
            } else {
                for (QuestionChoice questionChoice : choices) {
                    if (questionChoice.isCustomAnswer() && TextUtils.isEmpty(questionChoice.getCustomAnswerText())) {
                        emptyResId = R.string.please_enter_an_answer;
                        break;
                    }
                }
            }
        } else {
            // No fragment means there is nothing to submit yet, so the current question is shown
            // instead.
            showSurveyFragment();
            return;
        }

        if (emptyResId != -1) {
            final Snackbar snackbar = Snackbar.make(v, emptyResId, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.dismiss, view -> dismissSnackbar(snackbar, view));
            snackbar.show();
            return;
        }

        // Replaces the activity's question with the one the fragment returns; that question is
        // what gets submitted.
        question = fragment.getQuestion();

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showError(R.string.no_connection_message);
            return;
        }

        // The button stays disabled and the progress dialog stays up until a callback calls
        // hideProgress, which prevents a second submit while one is in flight.
        nextButton.setEnabled(false);

        progressDialog.show(getFragmentManager(), PROGRESS_DIALOG_TAG);

        // The panel user id comes from the question, not from panelUser.
        surveyService.submitAnswer(question.getPanelUserId(), question, submitCallback);
    }

    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    private void showSurveyFragment() {
        // Each newly shown question may move the camera, even after a restore.
        restoredFromState = false;
        updateMapMarker();
        showFragment(QuestionFragment.newInstance(question), SURVEY_FRAGMENT_TAG);
    }

    protected final void showFinishedScreen() {
        Intent result = new Intent();
        // Read before the refresh so the animation starts from the old total; with no panel user
        // the value is 0 and no refresh happens.
        int startingPoints = (panelUser == null ? 0 : (int) panelUser.getPoints());

        showLayout(R.layout.activity_survey_finished, getString(R.string.survey_completed_title));

        if (panelUser != null) {
            final ApiClient apiClient = ApiClient.getInstance(this);
            // Asynchronous: the extra, the cached points under USER_CACHE_CURRENT_POINTS and the
            // animation all happen only when the fetch succeeds with a non-null user. Otherwise
            // the points text is left as the layout set it.
            apiClient.fetchPanelUser(panelUser.getId(), new BaseApiResult<PanelUser>(this) {
                @Override
                public void onSuccess(PanelUser response) {
                    if (response != null) {
                        result.putExtra(LayoutActivity.EXTRA_PANEL_USER, response);
                        int newPoints = (int) response.getPoints();
                        SharedPreferences.Editor editor = getSharedPreferences("global_preferences", MODE_PRIVATE).edit();
                        editor.putInt("USER_CACHE_CURRENT_POINTS", newPoints).apply();
                        animatePoints(startingPoints, newPoints);
                    }
                }
            });
        }

        // The first-run flag is cleared here, so the new-user thank-you text appears only on the
        // first completed survey.
        if (FirstRunUtils.shouldShowSurveyExperience(this)) {
            FirstRunUtils.setShowSurveyExperience(this, false);
            ((TextView) findViewById(R.id.thank_you)).setText(R.string.new_user_survey_finish_text);
        }

        findViewById(R.id.done_button).setOnClickListener(v -> finishSurvey(v));

        // Marks completion so that going up keeps this OK result and a recreated activity returns
        // to this screen.
        surveyCompleted = true;
        setResult(Activity.RESULT_OK, result);

        trackScreen(R.string.analytics_survey_completion);
        trackEvent(R.string.analytics_category_survey, R.string.analytics_action_done, null);
    }

    private void finishSurvey(View v) {
        finish();
    }

    public enum SurveyType {
        API
    }

    private final BaseApiResult<Void> submitCallback = new BaseApiResult<Void>(this) {
        @Override
        public final void onSuccess(Void response) {
            // A successful submit clears the conflict count, so only back-to-back conflicts abort.
            consecutiveErrors = 0;

            surveyService.loadQuestion(question.getPanelUserId(), questionCallback);
        }

        @Override
        public final void onError(int code, String errorMessage, Throwable t) {
            super.onError(code, "Error submitting survey: " + errorMessage, t);

            // Only 409 conflicts count. A first conflict (count 1) still loads the next question;
            // a second one in a row (count 2) skips to the finished screen. Other errors leave the
            // count unchanged and go on loading, unless the count is already above 1.
            if (code == HttpURLConnection.HTTP_CONFLICT) {
                consecutiveErrors++;
            }

            if (consecutiveErrors > 1) {
                hideProgress();

                Crashlytics.log(Log.ERROR, logTag, "More than 1 consecutive errors in survey flow.  Aborting.");
                showFinishedScreen();
            } else {
                surveyService.loadQuestion(question.getPanelUserId(), questionCallback);
            }
        }
    };

    private final BaseApiResult<Question> questionCallback = new BaseApiResult<Question>(this) {
        @Override
        public final void onSuccess(Question response) {
            // A null question from loadQuestion triggers loadQuestions; the progress dialog stays
            // up during that second request.
            if (response == null) {
                surveyService.loadQuestions(fallbackCallback);
            } else {
                hideProgress();
                // The new question replaces the old one before showSurveyFragment reads it for the
                // map and the fragment.
                question = response;
                showSurveyFragment();
            }
        }

        @Override
        public final void onError(int code, String errorMessage, Throwable t) {
            super.onError(code, "Error retrieving survey question: " + errorMessage, t);

            // Any failure to load the next question ends the survey at the finished screen.
            hideProgress();

            showFinishedScreen();
        }
    };

    private final BaseApiResult<Question> fallbackCallback = new BaseApiResult<Question>(this) {
        @Override
        public final void onSuccess(Question response) {
            if (response == null) {
                hideProgress();
                showFinishedScreen();
            } else {
                // A fallback question is handled exactly like a regular next question: progress is
                // hidden and the question is shown.
                questionCallback.onSuccess(response);
            }
        }

        @Override
        public final void onError(int code, String errorMessage, Throwable t) {
            hideProgress();
            super.onError(code, "Error retrieving survey question: " + errorMessage, t);

            showFinishedScreen();
        }
    };

    /**
     * Uses dismissAllowingStateLoss because callbacks may arrive after the activity's state is
     * saved, when a plain dismiss could throw.
     */
    protected final void hideProgress() {
        nextButton.setEnabled(true);
        progressDialog.dismissAllowingStateLoss();
    }
}
