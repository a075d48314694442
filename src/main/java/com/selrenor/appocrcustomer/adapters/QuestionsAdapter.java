/*
 * Binds each Question to a row showing its date, subject and answer, reusing inflated rows through
 * a ViewHolder kept in the view's tag; a missing answer is replaced by a fixed string resource.
 */
package com.selrenor.appocrcustomer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.Question;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class QuestionsAdapter extends ArrayAdapter<Question> {

    private ArrayList<Question> questions;
    private LayoutInflater mInflater;
    private int layoutResourceId;
    private Context context;

    public QuestionsAdapter(Context context, int textViewResourceId, ArrayList<Question> questions) {
        super(context, textViewResourceId, questions);
        this.layoutResourceId = textViewResourceId;
        this.context = context;
        this.questions = questions;
    }

    /**
     * Builds and caches the three text views for a new row, or takes the holder back from a
     * recycled row's tag, then fills them from questions.get(position).
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (mInflater == null) {
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.date = (TextView) view.findViewById(R.id.QuestionDate);
            holder.subject = (TextView) view.findViewById(R.id.QuestionSubject);
            holder.answer = (TextView) view.findViewById(R.id.QuestionAnswer);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Question question = questions.get(position);
        if (question != null) {
            // The question's date is read with no null check, so each question must carry one.
            Date date = question.getDate().getTime();
            // Locale.US fixes English month abbreviations whatever the device language; the
            // pattern is day, short month, four-digit year and 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            String strDate = sdf.format(date);
            holder.date.setText(strDate);

            String subject = question.getSubject();
            // Each field is written on every bind, an empty string for a missing subject, so a
            // recycled row never keeps the previous question's text.
            if (subject != null && !subject.isEmpty()) {
                holder.subject.setText(subject);
            } else {
                holder.subject.setText("");
            }

            String answer = question.getAnswer();
            if (answer != null && !answer.isEmpty()) {
                holder.answer.setText(answer);
            } else {
                holder.answer.setText(context.getString(R.string.remote_help_no_answer));
            }
        }
        return view;
    }

    static class ViewHolder {
        TextView date;
        TextView subject;
        TextView answer;
    }
}
