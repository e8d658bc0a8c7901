/*
 * Checks which activity, if any, starts after a survey or announcement is handed to a_2.a(). It
 * reads Robolectric's record of started activities and the object passed along as an extra.
 */
package com.instabug.survey.common

import android.os.Looper
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.survey.announcements.models.a_2 as Announcement
import com.instabug.survey.cache.a_2 as SurveyCache
import com.instabug.survey.d
import com.instabug.survey.models.Survey
import com.velriren.cymelin.Start
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurveyPresenterTest {
    private val activity = Start().activity

    init {
        // Every test starts with a fresh d.current and with this activity set as targetActivity.
        d.current = d()
        InstabugInternalTrackingDelegate.instance.targetActivity = activity
    }

    /** Runs the main thread; the started activity and its extra, if any. */
    private fun started(extra: String) = shadowOf(Looper.getMainLooper()).idle().let {
        // A started activity comes back as a pair of its class name and the extra, which the tests
        // compare with the object that was handed in.
        shadowOf(activity).nextStartedActivity?.let { it.component!!.shortClassName to it.getSerializableExtra(extra) }
    }

    private fun show(survey: Survey, cached: Survey? = survey): Any? {
        // The cache ends up holding cached, not survey, under the id, so a test can cache a
        // different copy or none at all.
        SurveyCache.surveys.remove(survey.id)
        cached?.let { SurveyCache.surveys[it.id] = it }
        a_2.a().a(survey)
        return started("survey")
    }

    private fun survey(id: Long, optIn: Boolean, event: String) = Survey(id, optIn).apply { surveyEvents.add(event); answers.add("yes") }

    @Test
    fun cachedSurveyStartsSurveyActivityWithOneMoreShowEvent() {
        val survey = survey(1, false, "show")
        assertEquals("com.instabug.survey.ui.SurveyActivity" to survey, show(survey))
        // Showing a cached survey adds a second show event to its list.
        assertEquals(listOf("show", "show"), survey.surveyEvents)
    }

    @Test
    fun optInSurveyLosesItsAnswersUnlessItsLastEventIsADismiss() {
        val shown = survey(2, true, "show")
        val dismissed = survey(3, true, "dismiss")
        show(shown)
        show(dismissed)
        // The opt-in survey last marked show ends with no answers, while the one last marked
        // dismiss keeps yes.
        assertEquals(listOf<String>() to listOf("yes"), shown.answers to dismissed.answers)
    }

    @Test
    fun nothingStartsWithoutACachedSurveyToShowOrAnActivityInFront() {
        assertEquals(null, show(Survey(4, false), cached = null))
        // A cached copy with toShow false starts nothing, the same as having no copy cached.
        assertEquals(null, show(Survey(5, false), cached = Survey(5, false, toShow = false)))
        InstabugInternalTrackingDelegate.instance.targetActivity = null
        assertEquals(null, show(Survey(6, false)))
    }

    @Test
    fun announcementStillToShowStartsAnnouncementActivity() {
        val announcement = Announcement(7)
        a_2.a().a(announcement)
        assertEquals("com.instabug.survey.announcements.ui.activity.AnnouncementActivity" to announcement, started("announcement"))
        assertEquals(listOf("show"), announcement.events)
    }

    @Test
    fun bDropsBothTasks() {
        a_2.a().a(Survey(8, false))
        a_2.a().a(Announcement(9))
        a_2.a().b()
        assertEquals(null to null, a_2.a().a to a_2.a().b)
    }
}
