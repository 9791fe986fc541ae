/*
 * Robolectric tests that drive the CallTracker the WebView exposes. Call states are faked through
 * ShadowTelephonyManager, and the tests check started intents and toasts. Each test gets a freshly
 * set-up MainActivity, and start() clears intents launched during setup. The tests cover dialling,
 * bringing the app back to the front after a call, the end-call entry points, opening WhatsApp
 * links, and when a call end is reported.
 */
package com.example.shipylix

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallTrackerTest {

    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var page: CallTracker
    private lateinit var telephony: ShadowTelephonyManager

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        val webView = activity.requireViewById<WebView>(R.id.webview)
        // The tracker is taken from the WebView, not from activity.callTracker, so the tests use
        // exactly the object the page's JavaScript sees.
        page = shadowOf(webView).getJavascriptInterface("Android") as CallTracker
        telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // Clears intents started during setup, so nextStarted only returns intents caused by the
        // test itself.
        shadowOf(activity).clearNextStartedActivities()
    }

    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Sets each given state in order, then IDLE. For example, callAndHangUp(OFFHOOK) gives OFFHOOK
     * then IDLE, and callAndHangUp() gives IDLE alone, so no call was ever active.
     */
    private fun callAndHangUp(vararg states: Int) {
        states.forEach { telephony.setCallState(it) }
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    }

    @Test
    fun makeCallStartsCallToNumberAndEmptyNumberStartsNothing() {
        page.makeCall("", 7, "c1")
        assertNull(nextStarted())

        page.makeCall("0612345678", 7, "c1")
        val call = nextStarted()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:0612345678"), call.data)
    }

    // nextStartedActivity gives the newest first: reversed, the relaunches stand in time order
    private fun relaunchesAfterCall(): List<Intent> {
        page.makeCall("0612345678", 7, "c1")
        // Drops the ACTION_CALL intent so that only the relaunches remain.
        nextStarted()
        // Advances the fake main-thread clock by six seconds, which runs every task the tracker
        // posted with a delay in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        return generateSequence { nextStarted() }.toList().reversed()
    }

    @Test
    fun makeCallBringsAppBackToFrontAndUsesClearTopWithOverlayPermission() {
        val frontFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        // Both rounds run in one activity; this works because relaunchesAfterCall drains every
        // started intent, so the second round starts empty.
        for (overlay in listOf(false, true)) {
            ShadowSettings.setCanDrawOverlays(overlay)
            val relaunches = relaunchesAfterCall()
            assertEquals(3, relaunches.size)
            relaunches.forEach {
                assertEquals(MainActivity::class.java.name, it.component!!.className)
                assertEquals(frontFlags, it.flags and frontFlags)
            }
            // Only the first relaunch has CLEAR_TOP, and only when overlay drawing is allowed; the
            // third relaunch's CLEAR_TOP is not checked.
            assertEquals(overlay, relaunches[0].flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
            assertEquals(0, relaunches[1].flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    @Test
    fun endCallAndEndCallRobustReachEndCurrentCall() {
        // No call is active under Robolectric, so endCurrentCall reports "No call to end". The
        // reset makes the second assertion prove that endCallRobust showed its own toast.
        page.endCall()
        val shown = ShadowToast.getTextOfLatestToast()
        assertEquals("ℹ️ No call to end", shown)
        ShadowToast.reset()
        page.endCallRobust()
        assertEquals(shown, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whatsAppClickOpensUrlAndClickOnlyOpensNothing() {
        val url = "https://wa.me/33612345678"
        page.logWhatsAppClickOnly(url, 7, "c1")
        assertNull(nextStarted())

        page.logWhatsAppClick(url, 7, "c1")
        val opened = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(url), opened.data)
    }

    @Test
    fun forceEndStuckCallsShowsToast() {
        page.forceEndStuckCalls()
        assertEquals("✅ Simple call mode - no call tracking", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answeredOrUnansweredCallThatEndsIsReportedOnce() {
        // Covers both an answered call (OFFHOOK) and one that only rang before going idle.
        for (state in listOf(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING)) {
            page.makeCall("0612345678", 7, "c1")
            callAndHangUp(state)
            assertEquals("📞 Call ended", ShadowToast.getTextOfLatestToast())

            ShadowToast.reset()
            // A second hang-up with no new makeCall must stay silent, so each makeCall reports at
            // most one end.
            callAndHangUp(TelephonyManager.CALL_STATE_OFFHOOK)
            assertNull(ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun idleWithoutCallBeforeReportsNothing() {
        page.makeCall("0612345678", 7, "c1")
        // IDLE with no earlier non-idle state after makeCall is not treated as a finished call.
        callAndHangUp()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callEndIsNotReportedAfterEndCallOrDestroyAndNextCallIsWatchedAfresh() {
        page.makeCall("0612345678", 7, "c1")
        page.endCall()
        callAndHangUp(TelephonyManager.CALL_STATE_OFFHOOK)
        // assertNotEquals is used instead of assertNull because endCall shows its own "No call to
        // end" toast.
        assertNotEquals("📞 Call ended", ShadowToast.getTextOfLatestToast())

        page.makeCall("0612345678", 7, "c1")
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        page.endCall()
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        ShadowToast.reset()
        page.makeCall("0612345678", 7, "c1")
        // Starting a new call must not show a leftover end toast from the call that endCall cut
        // short.
        assertNull(ShadowToast.getTextOfLatestToast())
        callAndHangUp(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals("📞 Call ended", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        page.makeCall("0612345678", 7, "c1")
        // Destroying through the controller runs onDestroy, which calls callTracker.onDestroy;
        // after that, hanging up must report nothing.
        controller.pause().stop().destroy()
        callAndHangUp(TelephonyManager.CALL_STATE_OFFHOOK)
        assertNotEquals("📞 Call ended", ShadowToast.getTextOfLatestToast())
    }
}
