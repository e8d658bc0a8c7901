/* Stand-in for the survey SDK's survey cache: the surveys a run puts in, by id. */
package com.instabug.survey.cache

import com.instabug.survey.models.Survey

object a_2 {
    @JvmField val surveys = HashMap<Long, Survey>()

    @JvmStatic fun b(id: Long): Survey? = surveys[id]
}
