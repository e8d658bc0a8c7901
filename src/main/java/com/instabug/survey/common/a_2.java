package com.instabug.survey.common;

import android.app.Activity;
import android.content.Intent;

import com.instabug.library.PresentationManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.announcements.ui.activity.AnnouncementActivity;
import com.instabug.survey.d;
import com.instabug.survey.models.Survey;
import com.instabug.survey.utils.g;

public class a_2 {

    /**
     * Single shared instance, created on first call to a().
     */
    private static a_2 c = null;
    Runnable b;
    Runnable a;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized a_2 a() {

        if (c == null) {
            c = new a_2();
        }

        return c;
    }

    public void a(final com.instabug.survey.announcements.models.a_2 announcement) {

        // The task is kept in a field so b() can drop it. Its checks run when PresentationManager
        // runs it, not when it is scheduled, because the announcement may be answered in between.
        a = new Runnable() {
            @Override
            public void run() {

                // Shows nothing if z() is false when the task runs.
                if (!announcement.z()) {
                    InstabugSDKLogger.w("a", "this announcement " + announcement.i() +
                            " is answered and outdated");
                    return;
                }

                Activity activity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();

                // Without a target activity the announcement is silently not shown.
                if (activity != null && d.d() != null
                ) {
                    d.d().l();
                    g.b();
                    announcement.a();

                    a(true);
                    Intent intent = new Intent(activity, AnnouncementActivity.class);
                    // The announcement must be Serializable or Parcelable to go in as an extra.
                    intent.putExtra("announcement", announcement);
                    activity.startActivity(intent);
                }

            }
        };
        PresentationManager.getInstance().show(a);
    }

    public void a(Survey survey) {
        b = new a_2$b(this,survey);
        PresentationManager.getInstance().show(b);
    }

    public void a(boolean showing) {
    }

    public void b(boolean showing) {
    }

    // Whether the cached survey with this id exists and should still be shown
    boolean a(long id) {
        Survey survey = com.instabug.survey.cache.a_2.b(id);

        return survey != null && survey.shouldShow();
    }

    /**
     * Drops the references to both tasks.
     */
    public void b() {
        b = null;
        a = null;
    }
}
