// Stand-in for the phone that hosts the app (stubs/, not part of the app): runs MainActivity under Robolectric,
// reads the Compose semantics tree, taps with real touch events, types into fields, hands back camera/gallery
// results through the activity-result path, and draws the screen into a PNG.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Choreographer
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.example.myfirstapp.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import kotlin.coroutines.ContinuationInterceptor

class Device {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Launches MainActivity (with an optional "open" extra), as the launcher or a notification would. */
    fun launch(intent: Intent? = null): Device {
        freshComposeDispatcher()
        // FileProvider caches its roots per JVM; each test's phone has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.setup()
        idle()
        return this
    }

    /** Runs the main looper, advancing its clock by a frame each time so Compose recomposes. */
    fun idle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        liveRoots().forEach { it.view.rootView.draw(Canvas(frame)) }   // a frame, as the screen would draw: lays out new rows
        Thread.sleep(20)
    }
    private val frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow }
    fun nodes(): List<SemanticsNode> = liveRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    fun screenTexts(): List<String> = nodes().flatMap(::texts)

    /** The node showing [text] (whole text, or a part of it with [partial]), waiting while the app loads. */
    fun node(text: String, partial: Boolean = false, timeoutMs: Long = 8000): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            nodes().lastOrNull { n -> texts(n).any { if (partial) text in it else it == text } }?.let { return it }
            if (System.currentTimeMillis() > end) error("no node with text '$text'; have: ${screenTexts()}")
            idle()
        }
    }

    fun has(text: String, partial: Boolean = false) = nodes().any { n -> texts(n).any { if (partial) text in it else it == text } }

    /** Waits until [text] is gone (a dialog closed, a row deleted). */
    fun gone(text: String, partial: Boolean = false, timeoutMs: Long = 8000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (has(text, partial)) {
            if (System.currentTimeMillis() > end) error("'$text' still shown; have: ${screenTexts()}")
            idle()
        }
    }

    /** A real touch (down/up) at the node's centre, delivered to its compose view. */
    private var scrolled = false

    fun tap(node: SemanticsNode) {
        idle()
        val n = nodes().lastOrNull { it.id == node.id }   // fresh bounds after a scroll or a layout
            ?: return run { node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke(); idle() }   // recomposed meanwhile
        val root = liveRoots().last { r -> r.semanticsOwner.getAllSemanticsNodes(true).any { it.id == n.id } }.view
        val c = n.boundsInRoot.center
        if (c.y < 0 || c.y > root.height || n.boundsInRoot.height <= 0f || !n.layoutInfo.isPlaced || scrolled) {   // out of sight (or composed ahead, unplaced) or list still settling: click it
            n.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke(); idle(); return
        }
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
        scrolled = false
    }

    /** Taps the node showing [text]; one outside the visible area is clicked through its action. */
    fun tap(text: String, partial: Boolean = false) = tap(node(text, partial))

    /** Scrolls lists down, then up, until [text] is on screen (lazy lists compose only what is visible). */
    fun scrollTo(text: String, partial: Boolean = false) {
        repeat(40) { i ->
            if (has(text, partial)) return
            scrolled = true
            nodes().filter { it.config.contains(SemanticsActions.ScrollBy) }.forEach {
                it.config[SemanticsActions.ScrollBy].action?.invoke(0f, if (i < 20) 600f else -600f)   // down, then up
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))   // let the scroll settle
        }
        node(text, partial)
    }

    /** Types into the field whose label (or current text) is [label]. */
    fun type(label: String, value: String) {
        val end = System.currentTimeMillis() + 8000
        while (true) {
            val field = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && label in texts(n) }
            if (field != null) {
                field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
                idle(); return
            }
            if (System.currentTimeMillis() > end) error("no field '$label'; have: ${screenTexts()}")
            idle()
        }
    }

    /** Answers the newest activity-result request (camera, gallery, permission) as the system would. */
    fun answerActivityResult(result: Int = Activity.RESULT_OK, data: Intent? = null) {
        val shadow = shadowOf(activity as ComponentActivity)
        val started = shadow.nextStartedActivityForResult ?: error("nothing asked for a result")
        shadow.receiveResult(started.intent, result, data)
        idle()
    }

    /** The camera: writes [jpeg] to the Uri the app handed it, then reports success. */
    fun answerCamera(jpeg: ByteArray) {
        val shadow = shadowOf(activity as ComponentActivity)
        val started = shadow.nextStartedActivityForResult ?: error("the camera was not opened")
        val uri = started.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent())
        idle()
    }

    /** The gallery: hands back [uri] as the picked picture. */
    fun answerGallery(uri: Uri) = answerActivityResult(Activity.RESULT_OK, Intent().setData(uri))

    /** Draws the activity's window, and any dialog window over it, into [file]. */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        liveRoots().map { it.view.rootView }.distinct().filter { it !== decor }.forEach { v: View ->
            canvas.drawColor(Color.argb(0x66, 0, 0, 0))
            canvas.save(); canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f); v.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        idle()
        controller.pause().stop().destroy()
        idle()
        roots.clear()
    }

    /**
     * Compose keeps one main-thread dispatcher per JVM, tied to the first test's Choreographer; Robolectric gives
     * each test a new one. Point the dispatcher (and its frame clock) at this test's and drop stale dispatch flags.
     */
    private fun freshComposeDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v)
        val choreographer = Choreographer.getInstance()
        set(d, "choreographer", choreographer)
        set(d.frameClock, "choreographer", choreographer)
        set(d, "scheduledTrampolineDispatch", false)
        set(d, "scheduledFrameDispatch", false)
    }

    companion object {
        /** A small real JPEG, as a camera or a gallery would give. */
        fun jpeg(color: Int = Color.rgb(200, 120, 80)): ByteArray {
            val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            return java.io.ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
    }
}
