/* Stand-in for the survey SDK's announcement: z() still to show, i() its id, a() adds a show event. */
package com.instabug.survey.announcements.models

import java.io.Serializable

class a_2(private val id: Long, private val toShow: Boolean = true) : Serializable {
    val events = ArrayList<String>()

    fun z() = toShow

    fun i() = id

    fun a() {
        events.add("show")
    }
}
