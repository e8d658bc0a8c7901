/* Stand-in for the survey SDK's announcement screen. */
package com.instabug.survey.announcements.ui.activity

import android.app.Activity

class AnnouncementActivity : Activity()
