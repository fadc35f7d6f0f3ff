/*
 * Gates app startup through a fixed chain of steps, each step calling the next from its own
 * callback: showPrivacyDialog, then continueToSdkInit, then prepareStartup, then either
 * loadStartupConfig or launchMainActivity. The privacy dialog and the notification permission
 * request come first. The shared casting SDK is then initialized on a worker thread. Finally a
 * remote announcement config decides whether a page is shown in the WebView or the main activity
 * opens at once. restartReason comes from the host activity's intent and is read before the chain
 * starts. The main activity is started for result, and the host finishes when that result returns.
 */
package com.teltetix.ezcast

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.auth.AppStorage
import app.common.EzCastUrls
import app.layout2.FragmentStartUpBinding
import app.service2.ProjectorNameFilter
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpGet
import com.koushikdutta.async.http.AsyncHttpRequest
import com.koushikdutta.async.http.AsyncHttpResponse
import com.teltetix.androidkit.ezcast.EzCastSdk
import com.teltetix.ezcastpro.R
import com.teltetix.iezvu.activity.IEzVuActivity
import com.teltetix.iezvu.activity.IEzVuActivity3
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import org.json.JSONObject
import com.teltetix.iezvu.config.FeatureFlags
import java.util.concurrent.Executors

class StartUpFragment : Fragment(R.layout.fragment_start_up) {

    private var _binding: FragmentStartUpBinding? = null
    /**
     * Non-null accessor that throws if it is used before onCreateView has assigned _binding.
     */
    private val binding get() = _binding!!
    /**
     * Zero means a normal launch, and any other value skips the announcement in prepareStartup.
     */
    private var restartReason: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentStartUpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // This must be read before showPrivacyDialog, because when no dialog is needed and the SDK
        // is already initialized, prepareStartup runs synchronously within that call.
        restartReason = requireActivity().intent.getIntExtra("restart reason", 0)
        showPrivacyDialog()
    }

    private fun initViews() {
    }

    private fun showPrivacyDialog() {
        // When storage reports that no dialog is needed, the flow goes straight to SDK
        // initialization.
        if (AppStorage.shouldShowPrivacyDialog(requireActivity())) {
            val msg = getString(R.string.text_privacy_msg)

            // Not cancelable, so the user must press agree or disagree before startup continues.
            val dialog = AlertDialog.Builder(requireActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog)
                .setCancelable(false)
                .setTitle(R.string.text_privacy_msg_title)
                .setMessage(Html.fromHtml(msg))
                .setPositiveButton(R.string.text_privacy_msg_agree) { _, _ ->
                    AppStorage.setPrivacyAgreed(requireActivity(), true)
                    // Agreement is stored before analytics collection is switched on.
                    AppStorage.onPrivacyAgreed(requireActivity())
                    Firebase.analytics.setAnalyticsCollectionEnabled(true)
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Grant and
                    // denial both continue startup, so the answer never blocks the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.POST_NOTIFICATIONS)
                            .withListener(object : PermissionListener {
                                private var rationaleHandled = false

                                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                    continueToSdkInit()
                                }

                                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                    continueToSdkInit()
                                }

                                override fun onPermissionRationaleShouldBeShown(
                                    permission: PermissionRequest,
                                    token: PermissionToken
                                ) {
                                    // Continues the request so the system prompt is shown instead
                                    // of stopping at the rationale step.
                                    if (!rationaleHandled) {
                                        token.continuePermissionRequest()
                                    }
                                }
                            }).check()
                    } else {
                        continueToSdkInit()
                    }

                }
                .setNegativeButton(R.string.text_privacy_msg_disagree) { _, _ ->
                    AppStorage.setPrivacyAgreed(requireActivity(), false)
                    Firebase.analytics.setAnalyticsCollectionEnabled(false)
                    // Declining closes the host activity, so no later startup step runs.
                    requireActivity().finish()
                }.create()

            dialog.show()
            (dialog.findViewById<View>(android.R.id.message) as TextView).movementMethod = LinkMovementMethod.getInstance()
            // Wrap-content size keeps the themed dialog centered rather than full width.
            dialog.window?.let { window ->
                window.setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                window.setGravity(Gravity.CENTER)
            }
        } else {
            continueToSdkInit()
        }
    }

    private fun continueToSdkInit() {
        val applicationContext = requireActivity().applicationContext
        // Reuses the process-wide SDK instance when one exists; otherwise builds one from the key
        // and secret in resources.
        val sdk = EzCastSdk.getSharedSdk() ?: run {
            EzCastSdk(
                applicationContext,
                resources.getString(R.string.amsdk_key),
                resources.getString(R.string.amsdk_secret)
            )
        }
        if (sdk.isInitialized.not()) {
            // The handler is bound to the main looper so work can be posted back to the UI thread.
            val mainHandler = Handler(Looper.getMainLooper())
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                // Checked again on the worker, in case the state changed between scheduling and
                // running.
                if (sdk.isInitialized.not()) {
                    sdk.init(null, ProjectorNameFilter())
                }
                // prepareStartup touches binding views, so it is posted back to the main thread.
                mainHandler.post {
                    prepareStartup()
                }
            }
            // shutdown still lets the queued task run, then releases the thread.
            executor.shutdown()
        } else {
            prepareStartup()
        }
    }

    private fun prepareStartup() {
        // The announcement appears only when its feature flag is on and restartReason is 0. For
        // example, a restart with reason 2 goes straight to the main activity.
        if (FeatureFlags.isAnnouncementEnabled() && restartReason == 0) {
            // Lets the user leave the announcement at any time.
            binding.skipText.setOnClickListener { launchMainActivity() }
            loadStartupConfig()
        } else {
            launchMainActivity()
        }
    }

    private fun loadStartupConfig() {
        val announceBoardPlace = binding.announceBoardPlace
        announceBoardPlace.visibility = View.VISIBLE

        val webView: WebView = binding.webView
        configureWebView(webView)

        var url = EzCastUrls.getAnnounceUrl(requireActivity())
        val ezVuOtaVendor = requireActivity().intent.getStringExtra("otavendor bundle")
        if (ezVuOtaVendor != null) {
            // Adds the OTA vendor from the launching intent as an extra query parameter.
            url += "&ota_vendor=$ezVuOtaVendor"
        }
        val request: AsyncHttpRequest = AsyncHttpGet(url)
        // 3000 ms timeout. A timeout reaches the callback as e, which leads to the main activity.
        request.setTimeout(3000)
        showLoading()

        AsyncHttpClient.getDefaultInstance().executeJSONObject(
            request,
            object : AsyncHttpClient.JSONObjectCallback() {
                override fun onCompleted(
                    e: Exception?,
                    response: AsyncHttpResponse?,
                    json: JSONObject?
                ) {
                    // With no error, the JSON decides the outcome. {"show":true,"url":"x"} loads
                    // x, while {} counts as show=false (optBoolean defaults to false) and launches
                    // the main activity.
                    if (e == null) {
                        if (json != null) {
                            hideLoading()
                            if (json.optBoolean("show")) {
                                val announceUrl = json.optString("url")
                                // optString returns an empty string when "url" is missing, and in
                                // that case nothing is loaded.
                                if (announceUrl.isNotEmpty()) {
                                    loadUrlInWebView(announceUrl)
                                }
                            } else {
                                // 繼續執行原有的啟動流程
                                launchMainActivity()
                            }
                        }
                    } else {
                        // Any request failure skips the announcement rather than blocking startup.
                        launchMainActivity()
                        e.printStackTrace()
                    }
                }
            }
        )
    }

    private fun launchMainActivity() {
        val intent = Intent()
        // IEzVuActivity3 receives a bare intent. Only the other activity gets the forwarded
        // extras.
        if (FeatureFlags.isActivity3Enabled()) {
            intent.setClass(
                requireActivity(),
                IEzVuActivity3::class.java
            )
        } else {
            intent.setClass(
                requireActivity(),
                IEzVuActivity::class.java
            )
            // Forwards the mode selection from the launching intent, defaulting to 0.
            intent.putExtra(
                "com.teltetix.iezvu.mode_selection",
                requireActivity().intent.getIntExtra(
                    "com.teltetix.iezvu.mode_selection",
                    0
                )
            )
            // handle payload data
            val extras = requireActivity().intent.getExtras()
            if (extras != null) {
                // The payload is forwarded only when it is a non-empty string.
                val playload = extras.get("payload") as String?
                if (playload != null && !playload.isEmpty()) {
                    intent.putExtra("payload", playload)
                }
            }
            val webSharedIntent =
                requireActivity().intent.getParcelableExtra<Intent>("web shared bundle")
            if (webSharedIntent != null) {
                intent.putExtra("web shared bundle", webSharedIntent)
            }
        }
        // Started for result so onActivityResult can close this host.
        startActivityForResult(intent, 10001)
    }

    private fun loadUrlInWebView(url: String) {
        // The HTTP callback may run off the main thread, so loading is moved onto the UI thread.
        activity?.runOnUiThread {
            binding.webView.loadUrl(url)
        }
    }

    private fun configureWebView(webView: WebView?) {
        // The only caller passes binding.webView, so the value is not null here.
        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        settings.setSupportMultipleWindows(false)
        settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS announcement page load HTTP resources and set third-party cookies.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        // Set on the same view as webView above.
        binding.webView.webViewClient = StartUpWebViewClient()
    }

    private fun showLoading() {
        // Posted to the UI thread so it is safe to call from any thread.
        activity?.runOnUiThread {
            binding.progressImage.visibility = View.VISIBLE
            (binding.progressImage.background as AnimationDrawable).start()
        }
    }

    private fun hideLoading() {
        activity?.runOnUiThread {
            binding.progressImage.visibility = View.GONE
            (binding.progressImage.background as AnimationDrawable).stop()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only launchMainActivity uses 10001. When it returns, the host finishes instead of
        // showing the startup screen again.
        if (requestCode == 10001) {
            activity?.finish()
        }
    }

}
