/*
 * Profile screen that reads the stored user id from the "userinf" preferences and asks Bmob for
 * the User_bmob with that objectId. When the answer arrives, it fills in the nickname, the
 * signature and an avatar loaded with Glide. Rows on the screen start the info-edit, my-posts and
 * account screens. The logout row starts LoginActivity and finishes this screen. The bottom bar
 * highlights the homepage icon and sends the other icons through NavigationHelper.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.NavigationHelper
import edu.solnonia.jianshu.R

class MyActivity : AppCompatActivity() {
    /**
     * Holds the stored id; if the key is missing, the empty-string default is used, and the string
     * template would turn a stored null into the text "null".
     */
    lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my)

        val pref = getSharedPreferences("userinf", Context.MODE_PRIVATE)
        userId = "${pref.getString("user_id", "")}"

        BmobQuery<User_bmob>().apply {
            addWhereEqualTo("objectId", userId)
            findObjects(object : FindListener<User_bmob>() {
                override fun done(users: List<User_bmob>?, exception: BmobException?) {
                    if (isDestroyed) return // Glide can't load into a destroyed activity
                    // A failed or empty result leaves the views at their layout defaults with no
                    // message shown.
                    if (exception == null && users != null && users.isNotEmpty()) {
                        // Every matching user writes to the same three views, so when there are
                        // several matches the last one in the list stays visible.
                        for (user in users) {
                            findViewById<TextView>(R.id.tUserName).text = user.nickName
                            findViewById<TextView>(R.id.tUserSignature).text = user.signature

                            // Using Glide to load an image from a URL
                            val faceUrl = user.face?.url ?: "https://cdn.example/default_avatar.png"
                            // If the user has no face file, a fixed fallback URL is loaded;
                            // pre_load shows while loading and fail_load shows if loading fails.
                            Glide.with(this@MyActivity)
                                .load(faceUrl)
                                .placeholder(R.drawable.pre_load) // Optional placeholder image
                                .error(R.drawable.fail_load)      // Optional error image
                                .into(findViewById<ImageView>(R.id.iv_avatar))
                        }
                    }
                }
            })
        }

        findViewById<RelativeLayout>(R.id.re_myinfo).setOnClickListener {
            startActivity(Intent(this, ReMyinfoActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.myPost).setOnClickListener {
            startActivity(Intent(this, MyPostActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.account_manager).setOnClickListener {
            startActivity(Intent(this, AccountManagerActivity::class.java))
        }

        // Logout starts the login screen and finishes this one; the stored user id is not touched
        // here.
        findViewById<RelativeLayout>(R.id.tuichu).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        setupBottomNavigation()
    }

    /**
     * Swaps in the highlighted homepage icon and gives that icon no listener, since this is the
     * screen it leads to.
     */
    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.homepage).setImageResource(R.drawable.my2)
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            NavigationHelper.navigateTo(this, MainActivity::class.java)
        }

        findViewById<ImageView>(R.id.bookshelf).setOnClickListener {
            NavigationHelper.navigateTo(this, BookShelfActivity::class.java)
        }

        findViewById<ImageView>(R.id.reading_comprehension).setOnClickListener {
            NavigationHelper.navigateTo(this, PerceptionActivity::class.java)
        }
    }
}
