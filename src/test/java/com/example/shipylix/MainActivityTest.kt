/*
 * Checks that creating MainActivity loads WEB_APP_URL with JavaScript enabled. It also checks that
 * the "Android" interface is the activity's own callTracker instance.
 */
package com.example.shipylix

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsWebAppWithCallTrackerAsAndroidInterface() {
        // setup() runs create, start and resume, so this also covers onResume's use of
        // callTracker.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.requireViewById<WebView>(R.id.webview)

        assertEquals(MainActivity.WEB_APP_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertSame(activity.callTracker, shadowOf(webView).getJavascriptInterface("Android"))
    }
}
