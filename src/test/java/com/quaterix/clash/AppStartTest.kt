/*
 * Checks what application start leaves behind: the two geo data files in the clash directory and
 * exactly two notification channels. It then builds the splash activity through its lifecycle and
 * finds its progress layout.
 */
package com.quaterix.clash

import android.app.NotificationManager
import com.quaterix.clash.act.SplashActivity
import com.quaterix.clash.app.MainApplication
import com.quaterix.clash.util.getClashDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationStartsAndSplashShowsItsLayout() {
        val app = MainApplication.app
        assertTrue(File(app.getClashDir(), "geoip.metadb").exists())
        assertTrue(File(app.getClashDir(), "geosite.dat").exists())
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // Sorting means the order the channels were created in does not matter, while any extra or
        // missing channel fails the equality.
        assertEquals(listOf("profile_result_channel", "profile_status_channel"), channels.sorted())

        // setup drives create, start, post-create, resume and visible, so the layout is inflated
        // before the lookup.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.findViewById(R.id.rl_pb))
    }
}
