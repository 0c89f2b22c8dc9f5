/*
 * Hosts one web app, chosen by a build-time profile, in a full-screen WebView and connects the
 * browser features the page uses to Android: file choosing with optional camera capture, camera
 * and microphone prompts, downloads (including blob: links through a JavaScript bridge), popup
 * windows and pull-to-refresh. onCreate builds the view tree and calls configureWebView to wire
 * the clients before the first load. From then on, onPageStarted and onPageFinished decide whether
 * scripts and CSS are injected or the error view is shown. Each piece of asynchronous work is
 * parked in a field (filePathCallback, pendingCameraUri, pendingPermissionRequest) before an
 * activity or permission dialog starts, and the matching result callback, routed by the
 * companion's request codes, clears it. For the profile with id "openui" it also raises the
 * renderer priority, starts BackgroundKeepAliveService and injects a script that hides visibility
 * changes from the page.
 */
package es.dorvalia.webapps

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/**
 * Extends the plain platform Activity, so results come back through
 * startActivityForResult/onActivityResult and requestPermissions/onRequestPermissionsResult, told
 * apart by the four request codes in the companion object.
 */
class MainActivity : Activity() {
    private lateinit var profile: Profile
    private lateinit var navigator: WebAppNavigator
    private lateinit var cssInjector: CssInjector
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View
    /**
     * Set by onShowFileChooser. Non-null means a chooser is in progress and its callback has not
     * been answered yet. Every path ends in completeFileSelection, which answers it once and
     * clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * onPageFinished still fires after a failed main-frame load, so this flag is what keeps the
     * scripts and CSS out of the failed page and leaves the error view up. onReceivedError sets it
     * and onPageStarted resets it.
     */
    private var mainFrameLoadFailed = false
    /**
     * Kept only so onDestroy can dismiss the chooser dialog; its dismiss listener clears it again.
     */
    private var attachmentDialog: AlertDialog? = null
    /**
     * MediaStore row the camera app writes into. While it is non-null, new file choosers are
     * refused. It is also saved in the instance state so a recreated activity can still publish or
     * delete the row.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * The page's camera or microphone request while the system dialog is up. At most one is held,
     * because a newer request denies the older one first.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * The filtered resources to grant if the user approves, so the grant never covers more than
     * was mapped to a runtime permission.
     */
    private var pendingPermissionResources: Array<String> = emptyArray()
    /**
     * Gesture state recorded on ACTION_DOWN and evaluated on ACTION_UP by the touch listener set
     * up in configurePullToRefresh.
     */
    private var pullRefreshStartY = 0f
    private var pullRefreshStartX = 0f
    private var pullRefreshMaxY = 0f
    private var pullRefreshStartedAtTop = false
    @Volatile private var pageAllowsPullToRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else so a camera result arriving at a recreated activity still
        // finds the MediaStore row it belongs to.
        pendingCameraUri = savedInstanceState?.getString("pendingCameraUri")?.let(Uri::parse)
        // Everything else is derived from the profile (title, allowed hosts, CSS, start URL, error
        // text), so it has to be loaded first.
        profile = ProfileLoader(this).load(BuildConfig.WEBAPP_PROFILE)
        title = profile.name
        navigator = WebAppNavigator(this, profile.allowedNavigationHosts)
        cssInjector = CssInjector(this, profile)
        // Cookies are written to storage in onPageFinished and onPause, so a session survives the
        // app being closed.
        CookieManager.getInstance().setAcceptCookie(true)

        val root = FrameLayout(this)
        webView = WebView(this)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        // createErrorView reads profile.name, so it must run after the profile is loaded.
        errorView = createErrorView()

        // Only the top and bottom system-bar insets become padding, which keeps all three children
        // between the status bar and the navigation bar.
        applySystemBarInsets(root)
        // In a FrameLayout, later children draw on top: the WebView sits at the bottom, the
        // progress bar overlays its top edge, and the error view, added last, covers both when
        // visible.
        root.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // 4 dp in pixels, never below 4 px: density 2.75 gives 11 px, while density 0.75 gives 3,
        // which is raised to 4.
        val progressHeight = (4 * resources.displayMetrics.density).toInt().coerceAtLeast(4)
        root.addView(progressBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            progressHeight,
            Gravity.TOP,
        ))
        root.addView(errorView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        setContentView(root)

        // Runs before the first loadUrl so the clients, download listener and JavaScript bridge
        // are already in place for the first page.
        configureWebView()
        configureBackgroundStreaming()
        // A fresh start opens the profile URL. After recreation, restoreState brings back the
        // WebView's history and current page instead of starting over.
        if (savedInstanceState == null) {
            webView.loadUrl(profile.url)
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    private fun applySystemBarInsets(root: View) {
        // The listener returns the insets unconsumed. From API 30 the typed systemBars() insets
        // are read; older versions use the deprecated systemWindowInset getters.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(0, bars.top, 0, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            }
            insets
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // WebView DevTools debugging is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // An HTTPS page cannot load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Media cannot start playing until the user interacts with the page.
            mediaPlaybackRequiresUserGesture = true
            // window.open without a user gesture does not open a window. Because multiple windows
            // are supported, target=_blank links and permitted window.open calls reach
            // onCreateWindow instead of replacing the current page.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(true)
            safeBrowsingEnabled = true
        }

        // Third-party cookies are accepted for this WebView as well as first-party ones.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            // The navigator decides; returning true means the WebView does not load the URL
            // itself.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = navigator.handleNavigation(view, request)

            // Deprecated string overload, still called by older WebView versions, sent through the
            // same navigator via handleUri.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                navigator.handleUri(view, Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Cleared for every new page so a retry after an error can succeed and bring back
                // the injections.
                mainFrameLoadFailed = false
                errorView.visibility = View.GONE
            }

            // Injection happens after every successful main-frame load, including reloads. Each
            // script checks a window flag, so running it twice in the same document does nothing.
            // Cookies are written out whether or not the load failed.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (!mainFrameLoadFailed) {
                    errorView.visibility = View.GONE
                    injectWebCompatibilityScripts(view)
                    injectOpenUiBackgroundCompatibilityScript(view)
                    cssInjector.injectInto(view)
                }
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                super.onReceivedError(view, request, error)
                // Errors on subresources such as images or scripts are ignored; only a failed
                // document shows the error view.
                if (request.isForMainFrame) {
                    mainFrameLoadFailed = true
                    errorView.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar is visible only while loading: progress 0 and 100 both hide it.
                progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // While a chooser or a camera capture is already waiting, a new request is
                // answered with null at once. This keeps the earlier callback from being
                // overwritten, and returning true tells WebView the request was handled.
                if (this@MainActivity.filePathCallback != null || pendingCameraUri != null) {
                    filePathCallback.onReceiveValue(null)
                    return true
                }

                this@MainActivity.filePathCallback = filePathCallback
                // One accept entry may hold a comma-separated list. For ["image/png, .PDF"] this
                // yields ["image/png", ".pdf"], neither of which is in the image set, so only the
                // file picker is offered. An input without an accept attribute gives an empty
                // list, which counts as accepting images.
                val requestedTypes = fileChooserParams.acceptTypes
                    .flatMap { it.split(",") }
                    .map { it.trim().lowercase(Locale.ROOT) }
                    .filter { it.isNotEmpty() }
                val imageRequested = requestedTypes.isEmpty() ||
                    requestedTypes.any { it in setOf("*/*", "image/*", "image/jpeg", ".jpg", ".jpeg") }
                // The camera is offered only if images are acceptable, the chooser is not in save
                // mode, and some app resolves ACTION_IMAGE_CAPTURE.
                val cameraAvailable = imageRequested &&
                    fileChooserParams.mode != FileChooserParams.MODE_SAVE &&
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null
                // Three outcomes: no camera goes straight to the picker; a capture-enabled input
                // goes straight to the camera; otherwise a two-item dialog asks, with item 0
                // meaning the camera. Cancelling the dialog answers the callback with null.
                // Picking an item leaves the answer to the chosen path.
                if (!cameraAvailable) {
                    openFilePicker(fileChooserParams)
                } else if (fileChooserParams.isCaptureEnabled) {
                    requestPhotoCapture()
                } else {
                    attachmentDialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle("Adjuntar imagen o archivo")
                        .setItems(arrayOf("Hacer foto", "Elegir archivo")) { _, which ->
                            if (which == 0) requestPhotoCapture() else openFilePicker(fileChooserParams)
                        }
                        .setOnCancelListener { completeFileSelection(null) }
                        .setOnDismissListener { attachmentDialog = null }
                        .show()
                }
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Only audio and video capture are considered. A request for anything else alone
                // ends up with an empty permission list and is denied.
                val resources = request.resources.filter {
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }.toTypedArray()
                val permissions = resources.map { resource ->
                    when (resource) {
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                        else -> error("Unexpected WebView permission resource: $resource")
                    }
                }.distinct()

                if (permissions.isEmpty()) {
                    request.deny()
                    return
                }

                // If every needed runtime permission is already held, the filtered resources are
                // granted immediately, without any system dialog.
                val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                if (missing.isEmpty()) {
                    request.grant(resources)
                } else {
                    // The previous waiting request is denied so only one waits. The user's answer
                    // arrives in onRequestPermissionsResult under WEB_PERMISSION_REQUEST_CODE.
                    pendingPermissionRequest?.deny()
                    pendingPermissionRequest = request
                    pendingPermissionResources = resources
                    requestPermissions(missing.toTypedArray(), WEB_PERMISSION_REQUEST_CODE)
                }
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                // The new window is a detached WebView handed back to the engine through the
                // transport message. It is never added to the layout; its client sends the first
                // real URL to the main WebView or out of the app.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = createPopupNavigationWebView()
                resultMsg.sendToTarget()
                return true
            }
        }

        // Downloads the WebView reports go to enqueueDownload. blob: links are caught by the
        // injected script before they get here.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
        }
        // Registered under the name the injected script checks for. Objects added this way become
        // visible to pages loaded afterwards, which is why this runs before the first loadUrl.
        webView.addJavascriptInterface(WebAppBridge(this, ::setPageAllowsPullToRefresh), "AndroidWebApp")
        configurePullToRefresh()
    }

    /**
     * The field is cleared before the callback runs, so a second completion does nothing and a
     * chooser opened from inside the callback is not refused. A null result tells the page the
     * choice was cancelled.
     */
    private fun completeFileSelection(result: Array<Uri>?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        callback.onReceiveValue(result)
    }

    /**
     * createIntent builds the picker from the input's accept types and mode. If no app can take
     * the intent, the callback is answered with null so the page's input is not left waiting.
     */
    private fun openFilePicker(fileChooserParams: WebChromeClient.FileChooserParams) {
        try {
            startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE)
        } catch (_: Exception) {
            completeFileSelection(null)
            Toast.makeText(this, "No se pudo abrir el selector de archivos", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If CAMERA is not held, capture resumes in onRequestPermissionsResult under
     * CAMERA_PERMISSION_REQUEST_CODE.
     */
    private fun requestPhotoCapture() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchPhotoCapture()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Stops if the chooser was already answered. The row is created with IS_PENDING = 1 under
     * Pictures/Webapps, so it stays hidden from other apps until finishPhotoCapture publishes it
     * or deletes it.
     */
    private fun launchPhotoCapture() {
        if (filePathCallback == null) return
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "photo-${UUID.randomUUID()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Webapps")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: throw IllegalStateException("Could not create camera output")
            // Stored before the camera starts so every exit path can find the row: the activity
            // result, the exception handler and onDestroy.
            pendingCameraUri = uri
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // The URI is also put in ClipData so the read and write grant flags reach the
                // camera app for that URI.
                clipData = ClipData.newRawUri("Photo", uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivityForResult(intent, CAMERA_CAPTURE_REQUEST_CODE)
        } catch (_: Exception) {
            // Deletes any row already inserted and answers the chooser with null.
            finishPhotoCapture(success = false)
            Toast.makeText(this, "No se pudo abrir la cámara", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears pendingCameraUri first, so each capture is finished at most once.
     */
    private fun finishPhotoCapture(success: Boolean) {
        val uri = pendingCameraUri
        pendingCameraUri = null
        var result: Array<Uri>? = null
        if (uri != null) {
            try {
                // A photo counts only if the camera reported success and the stream yields at
                // least one byte. A missing stream or an empty file counts as no photo.
                val hasDocument = success && contentResolver.openInputStream(uri)?.use { it.read() != -1 } == true
                // If nobody is waiting, for example after recreation lost the callback or
                // onDestroy answered it, the row is deleted instead of published. Publishing sets
                // IS_PENDING to 0, and the URI is returned only if that update changed a row.
                if (hasDocument && filePathCallback != null) {
                    val values = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                    if (contentResolver.update(uri, values, null, null) > 0) result = arrayOf(uri)
                }
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo leer la foto", Toast.LENGTH_SHORT).show()
            } finally {
                // Any outcome other than a published photo removes the row, so empty or abandoned
                // entries do not stay in MediaStore. The camera app's URI grants are revoked
                // either way.
                if (result == null) runCatching { contentResolver.delete(uri, null, null) }
                @Suppress("DEPRECATION")
                revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // Also reached when no URI was pending, so the chooser is always answered by this point.
        completeFileSelection(result)
    }

    /** Keeps the renderer important and a foreground service running for the OpenUI profile. */
    @SuppressLint("WrongConstant")
    private fun configureBackgroundStreaming() {
        // Only the OpenUI profile gets this; onDestroy stops the service for the same profile.
        if (profile.id != OPENUI_PROFILE_ID) return
        // Passing false for waivedWhenNotVisible keeps the important priority even when the
        // activity is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        startForegroundService(Intent(this, BackgroundKeepAliveService::class.java))
    }

    /**
     * Each of the script's three parts has its own guard flag, defined with defineProperty so it
     * cannot be reset: the Notification stub, a pull-refresh tracker and a blob-download handler.
     * The tracker allows pulling only while the document is within 2 px of the top and no scrolled
     * container above the touch target is more than 2 px down, and it calls setPullRefreshEnabled
     * only when that answer changes. The tracker and the blob handler are installed only when
     * window.AndroidWebApp exists.
     */
    private fun injectWebCompatibilityScripts(view: WebView) {
        // Stubs the Notification API with a denied permission when the page has none.
        val script = """
            (function () {
                if (window.__androidWebappCompatInstalled) return;
                Object.defineProperty(window, '__androidWebappCompatInstalled', { value: true });

                if (typeof window.Notification !== 'function') {
                    window.Notification = function AndroidWebAppNotification() {
                        this.close = function () {};
                    };
                    window.Notification.permission = 'denied';
                    window.Notification.requestPermission = function (callback) {
                        if (typeof callback === 'function') callback('denied');
                        return Promise.resolve('denied');
                    };
                } else if (typeof window.Notification.requestPermission !== 'function') {
                    window.Notification.requestPermission = function (callback) {
                        var permission = window.Notification.permission || 'denied';
                        if (typeof callback === 'function') callback(permission);
                        return Promise.resolve(permission);
                    };
                }

                if (window.AndroidWebApp && !window.__androidWebappPullRefreshTrackerInstalled) {
                    Object.defineProperty(window, '__androidWebappPullRefreshTrackerInstalled', { value: true });
                    var lastPullRefreshState = null;

                    function getDocumentScrollTop() {
                        var doc = document.documentElement || {};
                        var body = document.body || {};
                        return Math.max(window.pageYOffset || 0, doc.scrollTop || 0, body.scrollTop || 0);
                    }

                    function isScrollable(element) {
                        if (!element || element === document || element === window) return false;
                        var style = window.getComputedStyle(element);
                        var overflowY = style.overflowY;
                        var canScrollY = overflowY === 'auto' || overflowY === 'scroll' || overflowY === 'overlay';
                        return canScrollY && element.scrollHeight - element.clientHeight > 2;
                    }

                    function hasScrollableAncestorAboveTop(target) {
                        var element = target && target.nodeType === 1 ? target : target && target.parentElement;
                        while (element && element !== document.body && element !== document.documentElement) {
                            if (isScrollable(element) && element.scrollTop > 2) return true;
                            element = element.parentElement;
                        }
                        return false;
                    }

                    function updatePullRefreshState(event) {
                        var canPull = getDocumentScrollTop() <= 2 && !hasScrollableAncestorAboveTop(event && event.target);
                        if (canPull === lastPullRefreshState) return;
                        lastPullRefreshState = canPull;
                        try {
                            window.AndroidWebApp.setPullRefreshEnabled(canPull);
                        } catch (error) {}
                    }

                    document.addEventListener('touchstart', updatePullRefreshState, true);
                    document.addEventListener('touchmove', updatePullRefreshState, true);
                    document.addEventListener('scroll', updatePullRefreshState, true);
                    window.addEventListener('scroll', updatePullRefreshState, true);
                    updatePullRefreshState();
                }

                if (!window.AndroidWebApp || !window.HTMLAnchorElement || window.__androidWebappBlobDownloadsInstalled) {
                    return;
                }
                Object.defineProperty(window, '__androidWebappBlobDownloadsInstalled', { value: true });

                function saveBlobUrl(anchor) {
                    var href = anchor && anchor.href;
                    if (!href || href.indexOf('blob:') !== 0 || !anchor.download) return false;

                    fetch(href)
                        .then(function (response) { return response.blob(); })
                        .then(function (blob) {
                            var sessionId = window.AndroidWebApp.beginBlobDownload(
                                anchor.download || 'download',
                                blob.type || 'application/octet-stream'
                            );
                            if (!sessionId) {
                                window.location.href = href;
                                return;
                            }

                            var chunkSize = 1024 * 1024;
                            function readChunk(offset) {
                                var reader = new FileReader();
                                var chunk = blob.slice(offset, Math.min(offset + chunkSize, blob.size));
                                reader.onloadend = function () {
                                    try {
                                        var result = String(reader.result || '');
                                        var comma = result.indexOf(',');
                                        var base64 = comma >= 0 ? result.slice(comma + 1) : result;
                                        window.AndroidWebApp.appendBlobDownload(sessionId, base64);
                                        var nextOffset = offset + chunkSize;
                                        if (nextOffset < blob.size) {
                                            readChunk(nextOffset);
                                        } else {
                                            window.AndroidWebApp.finishBlobDownload(sessionId);
                                            setTimeout(function () {
                                                try { URL.revokeObjectURL(href); } catch (error) {}
                                            }, 1000);
                                        }
                                    } catch (error) {
                                        window.AndroidWebApp.failBlobDownload(sessionId);
                                    }
                                };
                                reader.onerror = function () {
                                    window.AndroidWebApp.failBlobDownload(sessionId);
                                };
                                reader.readAsDataURL(chunk);
                            }

                            readChunk(0);
                        })
                        .catch(function () {
                            window.location.href = href;
                        });

                    return true;
                }

                document.addEventListener('click', function (event) {
                    var anchor = event.target && event.target.closest ? event.target.closest('a') : null;
                    if (saveBlobUrl(anchor)) {
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }, true);

                var nativeClick = window.HTMLAnchorElement.prototype.click;
                window.HTMLAnchorElement.prototype.click = function () {
                    if (saveBlobUrl(this)) return;
                    return nativeClick.apply(this, arguments);
                };
            })();
        """.trimIndent()
        // Blob handling catches anchors with a blob: href and a download attribute, both through a
        // capture-phase click listener and through HTMLAnchorElement.prototype.click. It reads the
        // blob in 1 MiB slices and sends each to appendBlobDownload as base64 with the data-URL
        // prefix removed. A 2.5 MiB blob sends slices at 0, 1 and 2 MiB, then calls
        // finishBlobDownload, and an empty blob sends one empty slice and finishes. A falsy
        // session id or a failed fetch falls back to navigating to the blob URL.
        view.evaluateJavascript(script, null)
    }

    /**
     * Properties are redefined as configurable getters, each inside try, so defining them again
     * does not throw and a property that cannot be redefined is left alone. The visibilitychange,
     * blur and freeze events are stopped in the capture phase.
     */
    private fun injectOpenUiBackgroundCompatibilityScript(view: WebView) {
        if (profile.id != OPENUI_PROFILE_ID) return
        // Makes the page always report itself as visible and focused.
        val script = """
            (function () {
                if (window.__androidOpenUiBackgroundCompatInstalled) return;
                Object.defineProperty(window, '__androidOpenUiBackgroundCompatInstalled', { value: true });

                function defineGetter(target, property, value) {
                    try {
                        Object.defineProperty(target, property, {
                            configurable: true,
                            get: function () { return value; }
                        });
                    } catch (error) {}
                }

                defineGetter(document, 'hidden', false);
                defineGetter(document, 'visibilityState', 'visible');
                if (window.Document && window.Document.prototype) {
                    defineGetter(window.Document.prototype, 'hidden', false);
                    defineGetter(window.Document.prototype, 'visibilityState', 'visible');
                }
                try {
                    document.hasFocus = function () { return true; };
                } catch (error) {}

                function swallowBackgroundEvent(event) {
                    event.stopImmediatePropagation();
                }

                document.addEventListener('visibilitychange', swallowBackgroundEvent, true);
                window.addEventListener('blur', swallowBackgroundEvent, true);
                window.addEventListener('freeze', swallowBackgroundEvent, true);
            })();
        """.trimIndent()
        view.evaluateJavascript(script, null)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun configurePullToRefresh() {
        // The threshold is 220 dp, so 440 px at density 2. A pull from y = 100 that reaches y =
        // 700 has travelled 600 px, which is past the threshold, and a horizontal drift of 300 is
        // under 60% of 600, so it reloads. The deepest point counts, not where the finger lifts.
        // Returning false leaves every touch for the WebView, so scrolling and taps are
        // unaffected.
        val directionThreshold = 220f * resources.displayMetrics.density
        webView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pullRefreshStartY = event.y
                    pullRefreshStartX = event.x
                    pullRefreshMaxY = event.y
                    // Checked at ACTION_DOWN and again at ACTION_UP, so scrolling away from the
                    // top during the gesture cancels the reload.
                    pullRefreshStartedAtTop = canPullToRefresh()
                }
                MotionEvent.ACTION_MOVE -> {
                    if (event.y > pullRefreshMaxY) pullRefreshMaxY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val pulledDistance = pullRefreshMaxY - pullRefreshStartY
                    val horizontalDistance = abs(event.x - pullRefreshStartX)
                    val deliberateVerticalPull = pulledDistance > directionThreshold &&
                        horizontalDistance < pulledDistance * 0.6f
                    if (pullRefreshStartedAtTop && deliberateVerticalPull && canPullToRefresh()) {
                        reloadCurrentPage()
                    }
                    pullRefreshStartedAtTop = false
                }
                MotionEvent.ACTION_CANCEL -> pullRefreshStartedAtTop = false
            }
            false
        }
    }

    /** The gesture also needs the DOM's native scroller to agree. */
    private fun canPullToRefresh(): Boolean = pageAllowsPullToRefresh && webView.scrollY == 0

    /**
     * Internal so it can be passed to WebAppBridge as a function reference.
     */
    internal fun setPageAllowsPullToRefresh(enabled: Boolean) {
        pageAllowsPullToRefresh = enabled
    }

    /**
     * Every navigation the popup sees is redirected. onPageStarted covers loads that reach the
     * popup without going through shouldOverrideUrlLoading.
     */
    private fun createPopupNavigationWebView(): WebView = WebView(this).apply {
        // Popup navigations are loaded in the main WebView or opened externally.
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                handlePopupNavigation(view, request.url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                handlePopupNavigation(view, Uri.parse(url))
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                handlePopupNavigation(view, Uri.parse(url))
            }
        }
    }

    private fun handlePopupNavigation(popup: WebView, uri: Uri) {
        // about: URLs such as about:blank are skipped without destroying the popup, so a later
        // real URL is still caught.
        if (uri.scheme == "about") return
        // Allowed URLs load in the main WebView; others go to openExternal. The popup is destroyed
        // once it has handled a real URL.
        if (navigator.shouldStayInWebView(uri)) {
            webView.loadUrl(uri.toString())
        } else {
            navigator.openExternal(uri)
        }
        popup.destroy()
    }

    /**
     * Padding is in raw pixels. The view starts hidden and is shown only by a main-frame error;
     * its button reloads through reloadCurrentPage.
     */
    private fun createErrorView(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(48, 48, 48, 48)
        setBackgroundColor(Color.WHITE)
        visibility = View.GONE
        addView(TextView(context).apply {
            text = "No se pudo cargar ${profile.name}."
            textSize = 18f
            gravity = Gravity.CENTER
        })
        addView(Button(context).apply {
            text = "Reintentar"
            setOnClickListener { reloadCurrentPage() }
        })
    }

    private fun reloadCurrentPage() {
        errorView.visibility = View.GONE
        // With no committed URL there is nothing to reload, so the profile's start URL is loaded
        // instead.
        if (webView.url == null) {
            webView.loadUrl(profile.url)
        } else {
            webView.reload()
        }
        Toast.makeText(this, "Recargando ${profile.name}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Hands the download to DownloadManager, falling back to opening the URL externally.
     */
    private fun enqueueDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // Uses the Content-Disposition header, the MIME type and the URL path to pick a name.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            mimeType?.let { request.setMimeType(it) }
            // The WebView's User-Agent and cookies are copied so the server sees the same session.
            // A null agent is sent as an empty header.
            request.addRequestHeader("User-Agent", userAgent ?: "")
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            // Saved in the app-specific external Downloads folder.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)

            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, "Descargando $fileName", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // If the request can't be built (only HTTP/HTTPS can) or enqueue throws, the URL is
            // handed to openExternal instead.
            navigator.openExternal(Uri.parse(url))
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera results are handled first. Any code other than the two handled here is ignored.
        if (requestCode == CAMERA_CAPTURE_REQUEST_CODE) {
            finishPhotoCapture(resultCode == RESULT_OK)
            return
        }
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) return
        // parseResult turns the picker's result into an array of URIs, or null on cancel, which
        // completeFileSelection passes to the page.
        completeFileSelection(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults means the dialog was interrupted. The permission itself is
            // rechecked rather than trusting the array. On refusal the chooser is answered with
            // null.
            if (grantResults.isNotEmpty() && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchPhotoCapture()
            } else {
                completeFileSelection(null)
                Toast.makeText(this, "Permite el acceso a la cámara para hacer fotos", Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (requestCode != WEB_PERMISSION_REQUEST_CODE) return
        // Nothing is waiting if no web request is pending.
        val permissionRequest = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        // The grant needs every requested permission. If the camera was allowed but the microphone
        // refused, the whole request is denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            permissionRequest.grant(pendingPermissionResources)
        } else {
            permissionRequest.deny()
        }
        pendingPermissionResources = emptyArray()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Besides the WebView history, the camera URI is saved so a capture that spans recreation
        // can be finished.
        webView.saveState(outState)
        pendingCameraUri?.let { outState.putString("pendingCameraUri", it.toString()) }
    }

    override fun onPause() {
        super.onPause()
        // Cookies are written to storage whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /** Reloads the page on F5 or the refresh key. */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_REFRESH -> {
                reloadCurrentPage()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back steps through the WebView's history before leaving the activity.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Anything still waiting is answered so the page is not left hanging.
        pendingPermissionRequest?.deny()
        pendingPermissionResources = emptyArray()
        attachmentDialog?.dismiss()
        // Runs before finishPhotoCapture, so that call finds no callback and deletes the row. When
        // the activity is only being recreated, the row is kept for the new instance, which
        // restores its URI from the saved state.
        completeFileSelection(null)
        if (isFinishing) finishPhotoCapture(success = false)
        if (profile.id == OPENUI_PROFILE_ID) {
            stopService(Intent(this, BackgroundKeepAliveService::class.java))
        }
        // The WebView is destroyed before super.onDestroy.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * The four request codes must stay distinct, because onActivityResult and
     * onRequestPermissionsResult use them to route each result.
     */
    companion object {
        private const val OPENUI_PROFILE_ID = "openui"
        private const val FILE_CHOOSER_REQUEST_CODE = 42
        private const val WEB_PERMISSION_REQUEST_CODE = 43
        private const val CAMERA_PERMISSION_REQUEST_CODE = 44
        private const val CAMERA_CAPTURE_REQUEST_CODE = 45
    }
}
