/* Stand-in for a survey SDK utility; b() stays empty, as its work can't be told from its callers. */
package com.instabug.survey.utils

object g {
    @JvmStatic fun b() {}
}
