/* Stand-in for the survey SDK's survey screen. */
package com.instabug.survey.ui

import android.app.Activity

class SurveyActivity : Activity()
