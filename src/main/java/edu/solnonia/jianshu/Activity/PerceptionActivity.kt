/*
 * Feed of every perception post, with pull-to-refresh, a floating button to write a new one and a
 * bottom navigation bar. inits sends an unfiltered Bmob query. Its callback stops the spinner,
 * clears perceptionList and refills it by turning each record into a Perception. The list object
 * is shared by the adapter created in onCreate and by any adapter the callback creates.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import com.google.android.material.floatingactionbutton.FloatingActionButton

import edu.solnonia.jianshu.Adapter.PerceptionAdapter
import edu.solnonia.jianshu.Data.entity.Perception_bmob
import edu.solnonia.jianshu.Data.vo.Perception
import edu.solnonia.jianshu.NavigationHelper
import edu.solnonia.jianshu.R

class PerceptionActivity : AppCompatActivity(){
    /**
     * Cleared and refilled on every successful load and never reassigned, so each adapter built
     * over it sees the same rows.
     */
    private val perceptionList = ArrayList<Perception>()
    private lateinit var adapter: PerceptionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perception)

        val layoutManager = LinearLayoutManager(this)
        adapter = PerceptionAdapter(perceptionList)
        findViewById<RecyclerView>(R.id.perception_recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.perception_recyclerView).adapter = adapter

        // The first load uses the same routine that the swipe gesture calls.
        inits()

        findViewById<SwipeRefreshLayout>(R.id.perception_swipeRefresh).setOnRefreshListener {
            inits()
        }

        setClickListeners()

        setupBottomNavigation()

    }

    /**
     * Fetches every Perception_bmob record with no condition and rebuilds the whole list from the
     * result.
     */
    private fun inits() {
        val query = BmobQuery<Perception_bmob>()
        query.findObjects(object : FindListener<Perception_bmob>() {
            override fun done(list: MutableList<Perception_bmob>?, e: BmobException?) {
                // The refresh indicator is reset on success and on failure.
                if (e == null) {
                    // 如果请求成功，停止刷新
                    findViewById<SwipeRefreshLayout>(R.id.perception_swipeRefresh).isRefreshing = false
                    // 重新加载前清空旧数据
                    perceptionList.clear()
                    // A new adapter over the same list is set on each pass, so the one shown
                    // afterwards is the one from the last record.
                    for (perception in list.orEmpty()) {
                        perceptionList.add(Perception(perception.objectId,perception.b_name,perception.countOfLike,perception.countOfCollect,perception.userid,perception.perception))
                        // 创建新的适配器实例
                        val adapter = PerceptionAdapter(perceptionList)
                        // 设置新的适配器到RecyclerView
                        findViewById<RecyclerView>(R.id.perception_recyclerView).adapter = adapter
            }
            // An empty result sets no new adapter, so the one shown is told the list is cleared.
            findViewById<RecyclerView>(R.id.perception_recyclerView).adapter?.notifyDataSetChanged()
        }
        else {
            // 处理错误
            findViewById<SwipeRefreshLayout>(R.id.perception_swipeRefresh).isRefreshing = false
            // On failure only a fixed debug line is logged, and the list and adapter keep their
            // previous contents.
            Log.d("error", "error")
        }
    }
})
}

    /**
     * The compose screen is started on top; the feed reloads only on a swipe or when this activity
     * is created again.
     */
    private fun setClickListeners() {
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(this, sendPerceptionActivity::class.java))
        }
    }
    /**
     * Swaps in the highlighted perception icon and gives that icon no listener, since this is its
     * own screen.
     */
    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.reading_comprehension).setImageResource(R.drawable.perception2)

        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            NavigationHelper.navigateTo(this, MainActivity::class.java)
        }

        findViewById<ImageView>(R.id.bookshelf).setOnClickListener {
            NavigationHelper.navigateTo(this, BookShelfActivity::class.java)
        }

        findViewById<ImageView>(R.id.homepage).setOnClickListener {
            NavigationHelper.navigateTo(this, MyActivity::class.java)
        }
    }
}
