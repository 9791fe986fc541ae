/*
 * Lets JavaScript in a web page place phone calls and open links through the hosting activity, and
 * reports back when a call ends. makeCall starts a call-state listener, launches the call, then
 * schedules timed relaunches of the activity so it returns in front of the call screen. The
 * listener and the end-call methods share callInProgress and lastCallState. A hang-up that follows
 * RINGING or OFFHOOK calls MainActivity.onCallEndedNaturally once and unregisters the listener.
 * endCall and onDestroy unregister it as well, so the next makeCall starts from the IDLE baseline.
 */
package com.example.shipylix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * The activity must be a MainActivity at runtime for endCall, endCallRobust, logWhatsAppClick and
 * the listener's end notification, which all cast it; the other methods need only an Activity.
 */
class CallTracker(private val activity: Activity) {

    private val context: Context = activity
    private val telephonyManager: TelephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * A single listener instance is both registered and unregistered, so listen with LISTEN_NONE
     * removes the same object that was added.
     */
    private val callStateListener = SimpleCallStateListener()

    /**
     * Set true only by startCallMonitoring and false only by stopCallMonitoring; it gates the end
     * notification so an IDLE report outside a tracked call does nothing.
     */
    private var callInProgress = false
    /**
     * Reset to IDLE on stop, so an IDLE report that arrives right after registering is not taken
     * as a call ending.
     */
    private var lastCallState = TelephonyManager.CALL_STATE_IDLE

    @JavascriptInterface
    fun makeCall(phoneNumber: String, orderId: Int, clientId: String) {
        // JavascriptInterface methods are invoked on the WebView's bridge thread, so activity
        // launches and toasts are posted to the UI thread.
        activity.runOnUiThread {
            try {
                Log.d("CallTracker", "📞 Making call to: $phoneNumber")

                // Returning here happens before monitoring starts, so an empty number leaves no
                // listener registered.
                if (phoneNumber.isEmpty()) {
                    Log.e("CallTracker", "❌ Empty phone number provided")
                    return@runOnUiThread
                }

                // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE
                // permission; without it startActivity throws and the catch below reports the
                // message.
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:$phoneNumber")

                // 🔥 Start monitoring BEFORE making the call
                startCallMonitoring()

                context.startActivity(callIntent)
                Log.d("CallTracker", "✅ Call initiated successfully to $phoneNumber")
                
                // 🔥 Try to bring app back to foreground after a delay
                bringAppBackToForeground()

            } catch (e: Exception) {
                // Failures are both logged and shown to the user as a short toast.
                Log.e("CallTracker", "❌ Error making call: ${e.message}")
                Toast.makeText(activity, "❌ Error making call: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun endCall() {
        // Monitoring stops before the hang-up, so the IDLE state that follows sees callInProgress
        // false and does not also fire onCallEndedNaturally.
        activity.runOnUiThread {
            Log.d("CallTracker", "🔚 End call requested")

            // Stop monitoring
            stopCallMonitoring()

            // Use MainActivity's end call method
            (activity as MainActivity).endCurrentCall()
        }
    }

    @JavascriptInterface
    fun endCallRobust() {
        // Same steps and order as endCall.
        activity.runOnUiThread {
            Log.d("CallTracker", "🔚 End call robust requested")

            // Stop monitoring
            stopCallMonitoring()

            // Use MainActivity's end call method
            (activity as MainActivity).endCurrentCall()
        }
    }

    @JavascriptInterface
    fun logWhatsAppClick(whatsappUrl: String, orderId: Int, clientId: String) {
        // Logs on the bridge thread, then opens the URL on the UI thread through MainActivity.
        Log.d("CallTracker", "WhatsApp click: $whatsappUrl")

        // Open WhatsApp through MainActivity
        activity.runOnUiThread {
            (activity as MainActivity).openWhatsAppDirectly(whatsappUrl)
        }
    }

    @JavascriptInterface
    fun logWhatsAppClickOnly(whatsappUrl: String, orderId: Int, clientId: String) {
        // Only logs, so it needs no UI thread hop and leaves monitoring untouched.
        Log.d("CallTracker", "WhatsApp click only: $whatsappUrl")

        // Just log the click, don't change app state
    }

    @JavascriptInterface
    fun getCallStatus(): String {
        // Returns a fixed string whatever the monitoring state.
        return "Simple call mode - no tracking"
    }

    @JavascriptInterface
    fun getDetailedCallStatus(): String {
        return "Simple call mode - no detailed tracking"
    }

    @JavascriptInterface
    fun forceEndStuckCalls() {
        Log.d("CallTracker", "No stuck calls in simple mode")
        // Shows a fixed message and leaves the listener and call state as they are.
        Toast.makeText(activity, "✅ Simple call mode - no call tracking", Toast.LENGTH_SHORT).show()
    }

    fun onDestroy() {
        Log.d("CallTracker", "CallTracker destroyed")
        // Unregisters the listener so it does not keep calling into a destroyed activity.
        stopCallMonitoring()
    }

    fun onPause() {
        // Pause and resume only log; monitoring keeps running while the call screen covers the
        // activity.
        Log.d("CallTracker", "CallTracker paused")
    }

    fun onResume() {
        Log.d("CallTracker", "CallTracker resumed")
    }

    // 🔥 Start monitoring call state changes
    private fun startCallMonitoring() {
        try {
            callInProgress = true
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            Log.d("CallTracker", "📞 Started call monitoring")
        } catch (e: Exception) {
            Log.e("CallTracker", "Error starting call monitoring: ${e.message}")
        }
    }

    // 🔥 Stop monitoring call state changes
    private fun stopCallMonitoring() {
        try {
            callInProgress = false
            lastCallState = TelephonyManager.CALL_STATE_IDLE
            // LISTEN_NONE unregisters the listener from all events.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)
            Log.d("CallTracker", "📞 Stopped call monitoring")
        } catch (e: Exception) {
            Log.e("CallTracker", "Error stopping call monitoring: ${e.message}")
        }
    }

    // 🔥 Get call state name for logging
    private fun getCallStateName(state: Int): String {
        // Any value outside the three known states is logged as UNKNOWN(n), for example
        // UNKNOWN(7).
        return when (state) {
            TelephonyManager.CALL_STATE_IDLE -> "IDLE"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            else -> "UNKNOWN($state)"
        }
    }

    // Simple call state listener - detects when calls end
    private inner class SimpleCallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            Log.d("CallTracker", "📞 Call state changed: ${getCallStateName(state)}")

            when (state) {
                // Example outgoing call: OFFHOOK sets lastCallState to OFFHOOK; hanging up reports
                // IDLE while callInProgress is true, so MainActivity is notified and monitoring
                // stops. An IDLE that follows IDLE does nothing.
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Call ended after ringing or being answered
                    if (callInProgress && (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK || lastCallState == TelephonyManager.CALL_STATE_RINGING)) {
                        Log.d("CallTracker", "📞 Call ended naturally")

                        // Notify MainActivity that the call ended
                        activity.runOnUiThread {
                            (activity as MainActivity).onCallEndedNaturally()
                        }

                        // Stop monitoring
                        stopCallMonitoring()
                    }
                    // stopCallMonitoring has already reset this to IDLE, so a repeated IDLE report
                    // cannot trigger a second notification.
                    lastCallState = state
                }

                TelephonyManager.CALL_STATE_RINGING -> {
                    Log.d("CallTracker", "📞 Phone ringing")
                    lastCallState = state
                }

                // OFFHOOK is reported as soon as the line is in use, including while an outgoing
                // call is still dialing.
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    Log.d("CallTracker", "📞 Call answered")
                    lastCallState = state
                }
            }
        }
    }

    // Bring app back to foreground using multiple methods
    private fun bringAppBackToForeground() {
        // Try multiple times with delays to ensure app comes to foreground
        Handler(Looper.getMainLooper()).postDelayed({
            // Relaunch timeline after makeCall: the first attempt runs at 1 s, the nested second
            // at 3 s (1 s plus 2 s), and the independent third at 5 s. Nothing cancels these, so
            // all three run even if the call has already ended.
            try {
                Log.d("CallTracker", "🔄 Bringing app back to foreground...")
                
                // Method 1: Check overlay permission and use it
                if (Settings.canDrawOverlays(context)) {
                    // If we have overlay permission, use it to bring app to foreground
                    val intent = Intent(context, activity.javaClass).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or 
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                                Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    context.startActivity(intent)
                    Log.d("CallTracker", "✅ Used overlay permission to bring app to front")
                } else {
                    // Method 2: Use standard method without overlay
                    val homeIntent = Intent(context, activity.javaClass).apply {
                        // SINGLE_TOP delivers the intent to an instance that is already on top
                        // instead of creating a second one.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                               Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or 
                               Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    context.startActivity(homeIntent)
                    Log.d("CallTracker", "✅ Used standard method to bring app to front")
                }
                
                // Also try to bring the main activity to front as backup
                Handler(Looper.getMainLooper()).postDelayed({
                    // Each attempt has its own try, so a failure here does not affect the 5 s
                    // attempt.
                    try {
                        val backupIntent = Intent(context, activity.javaClass).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or 
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }
                        context.startActivity(backupIntent)
                        Log.d("CallTracker", "🔄 Second attempt to bring app to front")
                    } catch (e: Exception) {
                        Log.e("CallTracker", "Error in second attempt: ${e.message}")
                    }
                }, 2000) // 2 second delay for second attempt
                
            } catch (e: Exception) {
                Log.e("CallTracker", "Error bringing app to front: ${e.message}")
            }
        }, 1000) // 1 second delay
        
        // Final attempt after 5 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            // This is posted at the same moment as the 1 s attempt rather than chained to it, so
            // it still runs if that attempt threw.
            try {
                val finalIntent = Intent(context, activity.javaClass).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or 
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                context.startActivity(finalIntent)
                Log.d("CallTracker", "🔄 Third attempt to bring app to front")
            } catch (e: Exception) {
                Log.e("CallTracker", "Error in third attempt: ${e.message}")
            }
        }, 5000) // 5 second delay for final attempt
    }
}
