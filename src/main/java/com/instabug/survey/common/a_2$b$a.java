package com.instabug.survey.common;

import android.app.Activity;
import android.content.Intent;

import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.d;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.utils.g;

class a_2$b$a implements Runnable {
    final a_2$b this$1;

    a_2$b$a(a_2$b surveyShowTask) {
        this.this$1 = surveyShowTask;
    }

    @Override
    public void run() {
        // Checked again at run time, since the survey may have been answered while the task
        // waited.
        if (!this$1.this$0.a(this$1.val$a.getId())) {
            InstabugSDKLogger.w("a", "this survey " + this$1.val$a.getId() +
                    " is answered and outdated");
            return;
        }
        Activity activity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
        if (activity != null && d.d() != null) {
            d.d().l();
            g.b();
            // Answers are cleared only for opt-in surveys with at least one event whose last event
            // was not a dismiss. Null or empty events keep them.
            if (this$1.val$a.isOptInSurvey() && this$1.val$a.getSurveyEvents() != null
                    && this$1.val$a.getSurveyEvents().size() > 0
                    && !this$1.val$a.isLastEventDismiss()) {
                this$1.val$a.clearAnswers();
            }
            this$1.this$0.b(true);
            // Added before putExtra so the survey sent to the activity already includes this show
            // event.
            this$1.val$a.addShowEvent();
            Intent intent = new Intent(activity, SurveyActivity.class);
            intent.putExtra("survey", this$1.val$a);
            activity.startActivity(intent);
            // Zero resources turn off the transition animation.
            activity.overridePendingTransition(0, 0);
        }
    }
}
