/*
 * Robolectric tests for file inputs, camera capture and page media permissions, all handled by the
 * WebChromeClient. Every chooser answer lands in results through one shared callback, so a test
 * reads the whole sequence of answers, where null means the input got nothing. The init block
 * installs the result parser so that picker results can be read under Robolectric. Camera paths
 * also need FakeMediaStore and a resolvable capture app. Permission prompts are completed by
 * answerPermission, since no system dialog answers them.
 */
package es.dorvalia.webapps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<List<Uri>?>()
    /**
     * A null array is recorded as a null entry, which is how a cancelled or refused chooser shows
     * up.
     */
    private val callback = ValueCallback<Array<Uri>> { results += it?.toList() }

    init {
        installFileChooserResultParser()
    }

    /**
     * Each accept argument is one raw accept string and may itself hold a comma list. createIntent
     * always gives an any-type GET_CONTENT picker.
     */
    private fun params(vararg accept: String, capture: Boolean = false, mode: Int = FileChooserParams.MODE_OPEN) =
        object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }

    private fun installCameraApp() {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        }
        // This makes ACTION_IMAGE_CAPTURE resolve to an activity in Robolectric's package manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), info)
    }

    private fun TestScreen.choose(params: FileChooserParams) =
        assertTrue(chrome.onShowFileChooser(webView, callback, params))

    private fun TestScreen.answerPermission(granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The system's part: the activity may ask again once a request is answered.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission receives the same result code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    /** Opens the chooser's camera choice and returns the camera app's intent. */
    private fun TestScreen.startCapture(): Intent {
        installCameraApp()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // capture = true with an image type goes straight to the camera. No dialog shows, and the
        // camera intent is the next activity started.
        choose(params("image/*", capture = true))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileInputGetsThePickedFileOrTheCapturedPhoto() {
        val screen = TestScreen.launch()
        // .pdf is not an image type, so the picker starts at once.
        screen.choose(params(".pdf"))
        val picker = shadowOf(screen.activity).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://com.example.files/doc/7")
        shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), results)

        val media = FakeMediaStore.install()
        installCameraApp()
        // An image type without capture brings up a dialog offering to take a photo or to pick a
        // file.
        screen.choose(params("image/*"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Hacer foto", "Elegir archivo"), shadowOf(dialog).items.map { it.toString() })
        // Item 0 is the camera. Because CAMERA is not yet held, the activity asks for it first.
        shadowOf(dialog).clickOnItem(0)
        screen.answerPermission(granted = true)
        val camera = shadowOf(screen.activity).nextStartedActivityForResult.intent
        // The camera writes into this URI, a media row the app created before starting it.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("Pictures/Webapps", media.rows.getValue(photo).getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(1, media.rows.getValue(photo).getAsInteger(MediaStore.MediaColumns.IS_PENDING))

        media.file(photo).writeBytes(byteArrayOf(1, 2, 3))
        // The camera result carries no data Intent. The callback receives the pending row's URI,
        // and IS_PENDING is cleared once the result arrives.
        shadowOf(screen.activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(0, media.rows.getValue(photo).getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(listOf(photo), results.last())
    }

    @Test
    fun cameraIsOfferedOnlyForImageTypesOutsideSaveMode() {
        val screen = TestScreen.launch()
        installCameraApp()
        // Neither case offers the camera. The first mixes an uppercase image type with .pdf, and
        // the second asks for an image in save mode. Both open the plain picker instead.
        for (params in listOf(params("image/PNG, .pdf"), params("image/*", mode = FileChooserParams.MODE_SAVE))) {
            screen.choose(params)
            val picker = shadowOf(screen.activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf(null, null), results)

        // An image file extension counts as an image type, whatever its case.
        screen.choose(params(".JPG"))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun chooserGetsNullOnCancelDenialSecondRequestOrNoPhoto() {
        val screen = TestScreen.launch()
        installCameraApp()
        screen.choose(params())
        // Cancelling the dialog answers the input with null once the looper delivers the cancel.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(null), results)

        screen.choose(params("image/*", capture = true))
        // A denied camera permission answers null and shows a notice.
        screen.answerPermission(granted = false)
        assertEquals(listOf(null, null), results)
        assertEquals("Permite el acceso a la cámara para hacer fotos", ShadowToast.getTextOfLatestToast())

        val media = FakeMediaStore.install()
        val camera = screen.startCapture()
        // Opening a second chooser while a capture is pending answers the first chooser with null.
        // The late camera result then also yields null and leaves no media row.
        screen.choose(params(".pdf"))
        assertEquals(listOf(null, null, null), results)
        shadowOf(screen.activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(null, null, null, null), results)
        assertTrue(media.rows.isEmpty())
    }

    @Test
    fun recreationRestoresHistoryAndKeepsThePendingCapture() {
        val media = FakeMediaStore.install()
        val screen = TestScreen.launch()
        screen.finishLoad()
        screen.webView.loadUrl("https://www.eltiempo.es/madrid")
        screen.finishLoad()
        val camera = screen.startCapture()
        assertEquals(1, media.rows.size)

        media.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!).writeBytes(byteArrayOf(1))
        // The recreated WebView must keep both the current URL and its back history. The pending
        // capture must survive as well, so its result reaching the new activity is still handled
        // and the photo row does not stay behind.
        val recreated = screen.recreate()
        assertEquals("https://www.eltiempo.es/madrid", recreated.shadow.lastLoadedUrl)
        assertTrue(recreated.webView.canGoBack())
        shadowOf(recreated.activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(media.rows.isEmpty())
    }

    /**
     * Records whether the page's request was granted, with which resources, or denied.
     */
    private class WebRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://www.eltiempo.es/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun mediaRequestsAreGrantedWhenHeldOrAllowed() {
        val screen = TestScreen.launch()
        // Because RECORD_AUDIO is already held, audio capture is granted at once, without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = WebRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        screen.chrome.onPermissionRequest(audio)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), audio.granted)

        // Video capture maps to the CAMERA permission, which is requested. The MIDI resource is
        // left out of the eventual grant.
        val video = WebRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX))
        screen.chrome.onPermissionRequest(video)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList())
        screen.answerPermission(granted = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
    }

    @Test
    fun mediaRequestsForOtherResourcesReplacedOrRefusedAreDenied() {
        val screen = TestScreen.launch()
        val midi = WebRequest(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        screen.chrome.onPermissionRequest(midi)
        // A request naming neither audio nor video capture is denied immediately.
        assertTrue(midi.denied)

        val first = WebRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        val second = WebRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        screen.chrome.onPermissionRequest(first)
        // A new request that arrives while another waits on the permission prompt denies the
        // waiting one. The refused prompt then denies the second request too.
        screen.chrome.onPermissionRequest(second)
        assertTrue(first.denied)
        screen.answerPermission(granted = false)
        assertTrue(second.denied)
    }
}
