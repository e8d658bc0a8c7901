package com.instabug.survey.common;

import android.os.Handler;
import android.os.Looper;

import com.instabug.survey.models.Survey;

/**
 * The show task that a_2 hands to PresentationManager for a survey.
 */
class a_2$b implements Runnable {
    final a_2 this$0;
    final Survey val$a;

    a_2$b(a_2 presenter, Survey survey) {
        this.this$0 = presenter;
        this.val$a = survey;
    }

    @Override
    public void run() {
        // The survey is shown from the main thread.
        new Handler(Looper.getMainLooper()).post(new a_2$b$a(this));
    }
}
