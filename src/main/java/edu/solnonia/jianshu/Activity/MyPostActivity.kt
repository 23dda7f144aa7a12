/*
 * Lists the current user's perception posts. It reads the user id from the "userinf" preferences
 * and fetches every Perception_bmob record with no server-side condition. It then keeps only the
 * records whose userid equals the stored id and appends them to a list shared with
 * PerceptionAdapter. initRecyclerView must run before loadPosts, because the query callback
 * notifies the adapter it creates.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import edu.solnonia.jianshu.Adapter.PerceptionAdapter
import edu.solnonia.jianshu.Data.entity.Perception_bmob
import edu.solnonia.jianshu.Data.vo.Perception
import edu.solnonia.jianshu.R

class MyPostActivity : AppCompatActivity() {
    private val perceptionList = ArrayList<Perception>()
    private lateinit var adapter: PerceptionAdapter
    private lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)
        val pref = getSharedPreferences("userinf", Context.MODE_PRIVATE)
        // Both a missing key and a null stored value end up as an empty string.
        userId = pref.getString("user_id", "") ?: ""

        initRecyclerView()
        loadPosts()

        findViewById<ImageView>(R.id.mypost_back).setOnClickListener {
            finish()  // Finishes current activity, returning to the previous one in the back stack
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.myPost_recyclerView).layoutManager = LinearLayoutManager(this)
        // The adapter is built over perceptionList, which the callback later fills in place.
        adapter = PerceptionAdapter(perceptionList)
        findViewById<RecyclerView>(R.id.myPost_recyclerView).adapter = adapter
    }

    private fun loadPosts() {
        val query = BmobQuery<Perception_bmob>()
        // There is no where clause, so all records are downloaded and filtering happens on the
        // device.
        query.findObjects(object : FindListener<Perception_bmob>() {
            override fun done(perceptions: List<Perception_bmob>?, e: BmobException?) {
                if (e == null) {
                    // A null list counts as empty; for example, ten records of which three carry
                    // this user's id add three rows.
                    perceptions.orEmpty().forEach { p ->
                        if(p.userid==userId)
                        // Filter perceptions by user ID
                            perceptionList.add(Perception(p.objectId,p.b_name,p.countOfLike,p.countOfCollect,p.userid,p.perception))
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    // On error only a log line is written, and the list keeps whatever it held.
                    Log.e("BmobQuery", "Error: ${e.message}", e)
                }
            }
        })
    }
}
