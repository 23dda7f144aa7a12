package edu.solnonia.jianshu

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cn.bmob.v3.Bmob
import cn.bmob.v3.BmobObject
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener
import edu.solnonia.jianshu.Data.entity.User_bmob
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Runs the app as it is joined: Bmob initialised as LoginActivity does, rows saved through Bmob,
 * screens opened with intents, taps on their views. Classes that set seeded start from
 * stubs/bmob-seed.json, the others from an empty store.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    open val seeded = false
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun initBmob() {
        if (seeded) System.setProperty("bmob.seed", File("stubs/bmob-seed.json").absolutePath)
        else System.clearProperty("bmob.seed")
        Bmob.initialize(app, "test")
    }

    /** Runs what is due on the main looper: Bmob's answers, layout, posted work. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** For answers from another thread, such as an HTTP response, that reach the main looper later. */
    fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun <T : BmobObject> save(row: T): T {
        row.save(object : SaveListener<String>() {
            override fun done(objectId: String?, e: BmobException?) {}
        })
        idle()
        return row
    }

    inline fun <reified T> rows(vararg where: Pair<String, Any>): List<T> {
        val query = BmobQuery<T>()
        where.forEach { query.addWhereEqualTo(it.first, it.second) }
        var found: List<T> = emptyList()
        query.findObjects(object : FindListener<T>() {
            override fun done(list: MutableList<T>?, e: BmobException?) {
                found = list!!
            }
        })
        idle()
        return found
    }

    fun user(account: String = "amy"): User_bmob = save(User_bmob().apply {
        setaccount(account); setpassword("pw1"); setemail("$account@example.com"); setnickName("Nick $account")
        setsignature("sig"); setsex("男"); setaddress("Beijing")
    })

    /** No network from here on, so each Bmob request answers with an error. */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun signIn(user: User_bmob) = signIn(user.objectId)

    fun signIn(userId: String) =
        app.getSharedPreferences("userinf", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit()

    inline fun <reified A : Activity> open(intent: Intent = Intent()): A = open(A::class.java, intent)

    fun <A : Activity> open(type: Class<A>, intent: Intent = Intent()): A {
        val activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()
        idle()
        return activity
    }

    fun View.tap() {
        performClick()
        idle()
    }

    fun Activity.tap(id: Int) = findViewById<View>(id).tap()
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The item view at position of the RecyclerView with that id. */
    fun Activity.item(listId: Int, position: Int): View {
        val list = findViewById<RecyclerView>(listId)
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Binds the holder of this item view to each position in turn, as a reused row is, then lets the answers arrive. */
    @Suppress("UNCHECKED_CAST")
    fun View.rebind(vararg positions: Int) {
        val list = parent as RecyclerView
        positions.forEach { (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(list.getChildViewHolder(this), it) }
        idle()
    }

    fun ImageView.shows(drawable: Int) =
        this.drawable.constantState == ContextCompat.getDrawable(context, drawable)!!.constantState
}
