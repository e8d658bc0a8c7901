/* Stand-in for the survey SDK's survey: its id, whether it should show, opt-in, events, answers. */
package com.instabug.survey.models

import java.io.Serializable

class Survey(val id: Long, val isOptInSurvey: Boolean, private val toShow: Boolean = true) : Serializable {
    /** Its events in order, each "show" or "dismiss". */
    val surveyEvents = ArrayList<String>()
    val answers = ArrayList<String>()

    val isLastEventDismiss get() = surveyEvents.lastOrNull() == "dismiss"

    fun shouldShow() = toShow

    fun clearAnswers() = answers.clear()

    fun addShowEvent() {
        surveyEvents.add("show")
    }
}
