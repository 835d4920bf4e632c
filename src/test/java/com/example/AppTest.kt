package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.data.database.SeoArticle
import com.example.ui.SeoViewModel
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

/** The stand-in for the outside servers, started once per JVM; the app's one setting points at it. */
object StandIn {
    const val KEY = "stand-in-gemini-key"
    val url: String by lazy {
        StandInServer(KEY, File("src/main/assets/fonts/IRANSans.ttf")).start().also { System.setProperty("seo.outside.url", it) }
    }
}

/**
 * For one block: a server that answers every call with this reply text (null: no candidates at
 * all) takes the stand-in's place behind the setting.
 */
fun <T> withGeminiReply(text: String?, block: () -> T): T {
    val candidates = if (text == null) emptyList() else listOf(mapOf("content" to mapOf("parts" to listOf(mapOf("text" to text)))))
    val reply = Gson().toJson(mapOf("candidates" to candidates)).toByteArray()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        exchange.requestBody.readBytes()
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }
    server.start()
    System.setProperty("seo.outside.url", "http://127.0.0.1:${server.address.port}")
    try {
        return block()
    } finally {
        System.setProperty("seo.outside.url", StandIn.url)
        server.stop(0)
    }
}

/**
 * Starts MainActivity under Robolectric and reaches its Compose screens through the semantics tree,
 * the way a user reaches them: by the texts, labels and icon descriptions they show.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val viewModel: SeoViewModel get() = ViewModelProvider(activity)[SeoViewModel::class.java]

    /** Starts (or, called again, restarts) the app: a new activity and a new SeoViewModel. */
    fun launch(): MainActivity {
        StandIn.url
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity
    }

    @After
    fun closeDatabase() {
        controller?.pause()?.stop()?.destroy()
        // Compose's main-thread dispatcher is one per process: its pending frames must run out
        // here, or the next test's screen never recomposes.
        settle(500)
        // The database is one per process: each test starts with a new one.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    fun storedArticles(): List<SeoArticle> =
        runBlocking { AppDatabase.getDatabase(activity).seoArticleDao().getAllArticles().first() }

    /** Runs the main looper for this long, laying out what changed (nothing draws here to do it). */
    fun settle(millis: Long = 200) {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            roots().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        }
    }

    /** Runs the main looper, with real time passing for background work, until the condition holds. */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            settle(40)
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.forEach { walk(windows.getRootView(it)) }
        return found
    }

    /** Every node of the merged semantics trees of all windows (dialogs have their own). */
    fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.shows(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true

    fun texts(): List<String> = nodes().flatMap { node ->
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun shown(text: String) = texts().any { it.contains(text) }

    fun node(text: String): SemanticsNode =
        nodes().firstOrNull { it.shows(text) } ?: throw AssertionError("no node shows '$text' in ${texts()}")

    /** Clicks the control that shows this text or icon description. */
    fun click(text: String, index: Int = 0) {
        val node = nodes().filter { it.shows(text) && it.config.getOrNull(SemanticsActions.OnClick) != null }.getOrNull(index)
            ?: throw AssertionError("nothing clickable shows '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the text field whose label or placeholder is this text. */
    fun type(label: String, value: String) {
        val field = nodes().firstOrNull { it.shows(label) && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: throw AssertionError("no text field labelled '$label'")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    fun fieldText(label: String): String =
        nodes().first { it.shows(label) && it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsProperties.EditableText].text

    fun openSection(name: String) = click(name)

    fun dismissWelcome() {
        if (shown("خوش آمدید!")) click("فهمیدم، وارد برنامه بشویم! 🚀")
    }
}
