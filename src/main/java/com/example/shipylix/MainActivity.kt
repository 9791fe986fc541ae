/*
 * Shows a web app in a WebView and gives the page's JavaScript a CallTracker under the name
 * "Android". onCreate asks for the call permissions, creates the tracker, then registers it and
 * loads the page. The activity's resume, pause and destroy callbacks are passed on to the tracker.
 * The public methods end the current call, open a URL outside the WebView, and show a toast when a
 * call ends.
 */
package com.example.shipylix

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MainActivity : Activity() {

    companion object {
        const val WEB_APP_URL = "https://shipylix.com/"
        private const val PERMISSIONS_REQUEST_CODE = 1
    }

    /**
     * Set once in onCreate; reading it earlier throws UninitializedPropertyAccessException. The
     * public getter lets tests compare it with the object the WebView holds.
     */
    lateinit var callTracker: CallTracker
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The request does not wait for the user's answer, so the page can call in before any
        // grant; endCurrentCall catches the SecurityException this can cause.
        requestPermissions(
            arrayOf(
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ANSWER_PHONE_CALLS
            ),
            PERMISSIONS_REQUEST_CODE
        )

        // Must be assigned before onResume, which Android runs after onCreate and which reads this
        // field.
        callTracker = CallTracker(this)

        val webView = requireViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.webViewClient = WebViewClient()
        // Only the tracker's methods annotated with @JavascriptInterface can be called from the
        // page as window.Android.
        webView.addJavascriptInterface(callTracker, "Android")
        webView.loadUrl(WEB_APP_URL)
        Log.d("MainActivity", "🌐 Loading $WEB_APP_URL")
    }

    override fun onResume() {
        super.onResume()
        callTracker.onResume()
    }

    override fun onPause() {
        super.onPause()
        callTracker.onPause()
    }

    override fun onDestroy() {
        // The tracker is shut down while the activity is still intact; the tests expect no
        // call-end toast after destroy.
        callTracker.onDestroy()
        super.onDestroy()
    }

    // Ends the phone call in progress
    @Suppress("DEPRECATION")
    fun endCurrentCall() {
        try {
            val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
            // endCall is deprecated, hence the suppression, and returns false when there is no
            // call to end.
            if (telecomManager.endCall()) {
                Log.d("MainActivity", "✅ Call ended")
                Toast.makeText(this, "✅ Call ended", Toast.LENGTH_SHORT).show()
            } else {
                Log.d("MainActivity", "ℹ️ No call to end")
                Toast.makeText(this, "ℹ️ No call to end", Toast.LENGTH_SHORT).show()
            }
        } catch (e: SecurityException) {
            Log.e("MainActivity", "❌ No permission to end call: ${e.message}")
            Toast.makeText(this, "❌ No permission to end call", Toast.LENGTH_SHORT).show()
        }
    }

    // Opens WhatsApp outside the WebView
    fun openWhatsAppDirectly(whatsappUrl: String) {
        try {
            // If no app handles the URL, startActivity throws ActivityNotFoundException; it is
            // caught below and shown as a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl)))
            Log.d("MainActivity", "✅ Opened WhatsApp: $whatsappUrl")
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Error opening WhatsApp: ${e.message}")
            Toast.makeText(this, "❌ Error opening WhatsApp: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * CallTrackerTest treats the "📞 Call ended" toast text as proof that a call end was reported,
     * so changing it breaks those tests.
     */
    fun onCallEndedNaturally() {
        Log.d("MainActivity", "📞 Call ended naturally")
        Toast.makeText(this, "📞 Call ended", Toast.LENGTH_SHORT).show()
    }
}
