package com.renrira.grass.feature.commonInformation

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Declares ComponentActivity, the host of createComposeRule, to Robolectric's package manager: the
 * resource package's manifest, which Robolectric reads, lists only the app's activities.
 */
class ComponentActivityRegistered : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}
