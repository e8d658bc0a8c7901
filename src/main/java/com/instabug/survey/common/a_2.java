/*
 * Schedules announcements and surveys for display through PresentationManager, using a lazily
 * created shared instance. Each show request wraps the work in a Runnable, stored in field a for
 * announcements or b for surveys, and hands it to PresentationManager; b() clears both fields.
 * When it runs, the survey task re-posts to the main looper, checks that the cached copy of the
 * survey should still show, and starts SurveyActivity with the survey as an extra. The
 * announcement task does its own check and starts AnnouncementActivity. Both need a target
 * activity and a non-null d.d() before launching anything.
 */
package com.instabug.survey.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.instabug.library.PresentationManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.announcements.ui.activity.AnnouncementActivity;
import com.instabug.survey.d;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.utils.g;

public class a_2 {

    private static a_2 c = null;
    Runnable b;
    Runnable a;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized a_2 a() {

        if (c == null) {
            c = new a_2();
        }

        return c;
    }

    public void a(final com.instabug.survey.announcements.models.a_2 announcement) {

        // Overwrites any earlier task held in field a, so only the latest announcement task stays
        // referenced here.
        a = new Runnable() {
            @Override
            public void run() {

                // When z() returns false, the announcement is logged as answered and outdated and
                // nothing is shown.
                if (!announcement.z()) {
                    InstabugSDKLogger.w("a", "this announcement " + announcement.i() +
                            " is answered and outdated");
                    return;
                }

                Activity activity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();

                // With no target activity, or with d.d() null, the task ends without launching
                // anything or logging.
                if (activity != null && d.d() != null
                ) {
                    d.d().l();
                    g.b();
                    announcement.a();

                    a(true);
                    Intent intent = new Intent(activity, AnnouncementActivity.class);
                    intent.putExtra("announcement", announcement);
                    activity.startActivity(intent);
                }

            }
        };
        PresentationManager.getInstance().show(a);
    }

    public void a(Survey survey) {
        // The task holds a reference back to this instance so it can call a(long) and b(boolean)
        // when it runs.
        b = new SurveyShowTask(this,survey);
        PresentationManager.getInstance().show(b);
    }

    public void a(boolean showing) {
    }

    public void b(boolean showing) {
    }

    // Whether the cached survey with this id exists and should still be shown
    boolean a(long id) {
        // Reads the survey again from the cache by id instead of using the scheduled object; a
        // missing entry counts as not showable.
        Survey survey = com.instabug.survey.cache.a_2.b(id);

        return survey != null && survey.shouldShow();
    }

    public void b() {
        b = null;
        a = null;
    }

    /**
     * The show task that a_2 hands to PresentationManager for a survey.
     */
    static class SurveyShowTask implements Runnable {
        final a_2 presenter;
        final Survey survey;

        SurveyShowTask(a_2 presenter, Survey survey) {
            this.presenter = presenter;
            this.survey = survey;
        }

        @Override
        public void run() {
            // The survey is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new ShowSurvey(this));
        }
    }

    static class ShowSurvey implements Runnable {
        final SurveyShowTask task;

        ShowSurvey(SurveyShowTask surveyShowTask) {
            this.task = surveyShowTask;
        }

        @Override
        public void run() {
            // This check runs on the main thread at display time, not when the survey was
            // scheduled.
            if (!task.presenter.a(task.survey.getId())) {
                InstabugSDKLogger.w("a", "this survey " + task.survey.getId() +
                        " is answered and outdated");
                return;
            }
            Activity activity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
            if (activity != null && d.d() != null) {
                d.d().l();
                g.b();
                // Answers are cleared only for an opt-in survey that has at least one recorded
                // event, the last of which is not a dismiss. For example, such a survey with two
                // events whose last is not a dismiss starts with cleared answers, while one whose
                // last event is a dismiss keeps them.
                if (task.survey.isOptInSurvey() && task.survey.getSurveyEvents() != null
                        && task.survey.getSurveyEvents().size() > 0
                        && !task.survey.isLastEventDismiss()) {
                    task.survey.clearAnswers();
                }
                task.presenter.b(true);
                // The show event is added before putExtra, so the survey placed in the intent
                // already carries it.
                task.survey.addShowEvent();
                Intent intent = new Intent(activity, SurveyActivity.class);
                intent.putExtra("survey", task.survey);
                activity.startActivity(intent);
                // Passing zero for both resources turns off the enter and exit transition
                // animations.
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
