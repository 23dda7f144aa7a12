package edu.solnonia.jianshu

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import edu.solnonia.jianshu.Activity.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ReadingAssistantServer
import java.io.File

/**
 * The start, not a test: opens the app at its launcher, LoginActivity, under Robolectric, with the
 * Bmob stand-in seeded from stubs/bmob-seed.json and the reading-assistant stand-in serving on this
 * machine, and prints the texts the screen shows. It checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        System.setProperty("bmob.seed", File("stubs/bmob-seed.json").absolutePath)
        val server = ReadingAssistantServer.start(8765, File("stubs/books"))
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("chat_base_url", "http://localhost:8765/").apply()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${login.javaClass.simpleName}")
        printTexts(login.window.decorView)
        server.stop(0)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown) {
            println(if (view.text.isNotEmpty()) view.text else "[${view.hint ?: ""}]")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
