package com.lormenix.smartdiaper_user

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity in its host, Robolectric, from the manifest's launcher intent
 * with the permissions granted, and prints what it loaded. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        grantPermissions()
        val activity = launch()
        println("Loaded: ${shadowOf(activity.web).lastLoadedUrl}")
        println("User agent: ${activity.web.settings.userAgentString}")
    }
}
