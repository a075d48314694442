/*
 * Shows the remote help questions held by the shared data model and lets the user send a new one.
 * The list adapter wraps the list returned by the data model, so each notifyDataSetChanged call
 * redraws whatever that list holds at that moment. A new question goes from the entry dialog
 * through validateQuestion into CreateRemoteQuestionInBackground, and the result comes back
 * through onQuestionCreated. Change events from the RefreshRemoteHelpInBackground singleton are
 * moved onto the UI thread and start GetRemoteQuestionsInBackground, which reports back through
 * onGetRemoteQuestionsFinished. One processing dialog field serves both operations.
 */
package com.selrenor.appocrcustomer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrenor.appocrcustomer.adapters.QuestionsAdapter;
import com.selrenor.appocrcustomer.asynctasks.CreateRemoteQuestionInBackground;
import com.selrenor.appocrcustomer.asynctasks.GetRemoteQuestionsInBackground;
import com.selrenor.appocrcustomer.asynctasks.RefreshRemoteHelpInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Question;
import com.selrenor.appocrcustomer.push.C2DMessaging;
import com.selrenor.appocrcustomer.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class RemoteHelpFragment extends Fragment implements RefreshRemoteHelpInBackground.OnRemoteQuestionChangeListener,
		GetRemoteQuestionsInBackground.OnGetRemoteQuestionsListener {
	
	/**
	 * Kept as a field so the button listeners attached in onShow can dismiss the same dialog they
	 * belong to.
	 */
	private AlertDialog customDialog;
	/**
	 * Only the latest progress dialog is referenced; showing another one dismisses the one before
	 * and replaces the field.
	 */
	private AlertDialog processingDialog;
	private ArrayList<Question> questions;
	private QuestionsAdapter questionsAdatper;
	private ListView questionsListView;
	/**
	 * Written both by validateQuestion and by the positive button handler; it is null after an
	 * invalid entry.
	 */
	private Question newQuestion;
	/**
	 * Set in refreshRemoteQuestions and cleared only in onGetRemoteQuestionsFinished, so no second
	 * reload starts until the running one reports back.
	 */
	private boolean refreshing = false;
	
	
	//--------------------------------------------------------------------------
	// Fragment default methods.
	//--------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Paired with removeListener in onDestroy so the singleton stops holding this fragment
		// once it is destroyed.
		RefreshRemoteHelpInBackground.getInstance().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		RefreshRemoteHelpInBackground.getInstance().removeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remote_help_fragment, container, false);
		eventsDefinition(view);
		return view;
	}
	
	
	//--------------------------------------------------------------------------
	// Events listeners.
	//--------------------------------------------------------------------------
	
	private void eventsDefinition(View view) {
		// Later notifyDataSetChanged calls only show changes that are visible through this list
		// reference.
		questions = DataModel.getInstance().getQuestions();
		questionsListView = (ListView) view.findViewById(R.id.QuestionsListView);
		
		// Set the adapter for the list of questions.
        questionsAdatper = new QuestionsAdapter(getActivity(), R.layout.question_item, questions);
        questionsListView.setAdapter(questionsAdatper);
        // The ListView shows this view in place of the list whenever the adapter has no items.
        questionsListView.setEmptyView(view.findViewById(R.id.QuestionsEmptyData));
	}
	
	/**
	 * Creates a dialog where the user writes a new question.
	 */
	public void newQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.remote_help_new_question_title));
		
		final View textEntryView = View.inflate(getContext(), R.layout.dialog_entry_data, null);
		((TextView) textEntryView.findViewById(R.id.DialogEntryDataBody)).setText(getString(R.string.remote_help_new_question_subtitle));
		EditText editText = (EditText) textEntryView.findViewById(R.id.DialogEntryEditText);
		editText.setHint(getString(R.string.remote_help_new_question_hint));
		// Caps the question at 500 characters; longer typed or pasted text is cut by the filter.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		// The buttons get null listeners here so AlertDialog does not dismiss itself automatically
		// on a click; the real handlers are attached in onShow, which lets an invalid entry keep
		// the dialog open.
		builder.setView(textEntryView).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		
		customDialog = builder.create();
		
		// The dialog's buttons can only be fetched once it is shown, so the handlers are wired in
		// onShow.
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(DialogInterface dialog) {
	            Button positiveButton = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            positiveButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View view) {
	                	// Hide the keyboard.
	    				EditText text = (EditText) textEntryView.findViewById(R.id.DialogEntryEditText);
	    				hideKeyboard(text);
	    				
	                    // If the question is valid: send it.
	    				newQuestion = validateQuestion(textEntryView);
	                	// On null, validateQuestion has already shown an alert and the dialog
	                	// stays open so the user can correct the text.
	                	if (newQuestion != null) {
	                		// Process the question.
	    					customDialog.dismiss();
	    					showProgressDialog(getString(R.string.remote_help_new_question_processing));
	    					// The fragment itself is passed to the task so it can report back
	    					// through onQuestionCreated.
	    					new CreateRemoteQuestionInBackground(RemoteHelpFragment.this).execute(newQuestion);
	                	}
	                }
	            });
	            
	            Button negativeButton = customDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	            negativeButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View view) {
	                	customDialog.dismiss();
	                }
	            });
	        }
	    });
		
		customDialog.show();
		// Widens the dialog window to the full screen width; this is applied after show().
		customDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Validate the content of the new question.
	 * @param 	view dialog view.
	 * @return	the new question if content is valid, null otherwise.
	 */
	private Question validateQuestion(View view) {
		EditText editText = (EditText) view.findViewById(R.id.DialogEntryEditText);
		String subject = editText.getText().toString();
		// TextUtils.isEmpty rejects only zero-length text, so an entry of only spaces such as "
		// " passes.
		if (subject != null && !TextUtils.isEmpty(subject)) {
			newQuestion = new Question();
			newQuestion.setSubject(subject);
			// The question is stamped with the device's current time at the moment it is
			// validated.
			newQuestion.setDate(Calendar.getInstance());
			return newQuestion;
		}
		Utils.showAlert(getString(R.string.remote_help_new_question_subject_error), getActivity());
		return null;
	}
	
	/**
	 * Callback after a new question is sent and processed to inform the UI about the result of this process.
	 * @param result boolean indicating if question was registered successfully or not.
	 */
	public void onQuestionCreated(boolean result) {
		// The progress dialog is closed first, whatever the outcome.
		hideProgressDialog();
		
		if (result) {
			// Push registration runs only after a question has been accepted, and it runs again on
			// every success.
			registerPush();
			questionsAdatper.notifyDataSetChanged();
		}
		else {
			// Any failed result is reported as a lost connection.
			Utils.showAlert(getString(R.string.no_connection), getActivity());
		}
	}
	
	private void registerPush() {
		C2DMessaging.register(getActivity());
	}
	
	/**
	 * Hides the on-screen keyboard.
	 * @param editText text writable field from which the keyboard was shown.
	 */
	private void hideKeyboard(EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Shows a progress dialog.
	 * @param message message to show in progress dialog.
	 */
	private void showProgressDialog(String message) {
		hideProgressDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.processing));
		
		final View textEntryView = View.inflate(getContext(), R.layout.dialog_processing, null);
		((TextView) textEntryView.findViewById(R.id.DialogProcessingTitleTextView)).setText(message);
		
		builder.setView(textEntryView);
		builder.setCancelable(false);
		
		processingDialog = builder.create();
		processingDialog.show();
	}
	
	private void hideProgressDialog() {
		// The null check covers a callback that arrives before any progress dialog was ever shown.
		if (processingDialog != null) {
			if (processingDialog.isShowing()) {
				processingDialog.dismiss();
			}
		}
	}
	
	
	//--------------------------------------------------------------------------
	// On Remote Help Update Asynchronous Task.
	//--------------------------------------------------------------------------
	
	@Override
	public void onRemoteQuestionChangeEvent() {
		// Posting to the UI thread lets the event be raised from any thread, because the refresh
		// creates a dialog.
		StatesUpdaterRunnable mActionTask = new StatesUpdaterRunnable();
		getActivity().runOnUiThread(mActionTask);
	}
	
	private class StatesUpdaterRunnable implements Runnable {
		
		StatesUpdaterRunnable() { }
		
		public void run() {
			refreshRemoteQuestions();
		}
	}
	
	public void refreshRemoteQuestions() {
		// For example, if two change events arrive in quick succession, the first sets refreshing
		// and starts the task, and the second is dropped without being queued.
		if (!refreshing) {
			refreshing = true;
			showProgressDialog(getString(R.string.main_loading_remote_help));
			new GetRemoteQuestionsInBackground(RemoteHelpFragment.this).execute();
		}
	}

	@Override
	public void onGetRemoteQuestionsFinished(Boolean result) {
		// Cleared before the result is checked, so a failed load still allows the next refresh.
		refreshing = false;
		
		hideProgressDialog();
		
		if (result) {
			questionsAdatper.notifyDataSetChanged();
		}
		else {
			Utils.showAlert(getString(R.string.no_connection), getActivity());
		}
	}
}
