/*
 * A mutable bean for one remote-help question. Every field starts null, so getAnswer keeps
 * returning null until setAnswer runs, and the date Calendar is kept by reference.
 */
package com.selrenor.appocrcustomer.model;

import java.util.Calendar;

/**
 * A remote-help question: what the user asked, when, and the answer once given.
 */
public class Question {

    private String id;
    private Calendar date;
    private String subject;
    private String answer;

    public void setId(String id) {
        this.id = id;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
