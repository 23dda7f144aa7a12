/*
 * Shows the books whose category_id is 1 in a single-column list titled "文学", and offers a side
 * drawer for switching category screens and a bottom bar for the other main screens. onCreate
 * builds the adapter over bookList, then starts the first load. loadBooks queries Bmob in the
 * background. Its callback stops the refresh spinner and, on success, updateBookList refills that
 * same bookList and tells the adapter to redraw. Pull-to-refresh runs the same load again.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import com.google.android.material.navigation.NavigationView

import edu.solnonia.jianshu.Adapter.BookAdapter2
import edu.solnonia.jianshu.Data.entity.Book_bmob
import edu.solnonia.jianshu.Data.vo.Book
import edu.solnonia.jianshu.R

class LiteratureActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the first loadBooks call, because the query callback reaches it
     * through updateBookList.
     */
    private lateinit var adapter: BookAdapter2
    /**
     * The adapter keeps this exact list instance, so updateBookList changes its contents in place
     * and never assigns a new list.
     */
    private val bookList = ArrayList<Book>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorypage)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The home button shows a menu icon, and its click (android.R.id.home) opens the drawer in
        // onOptionsItemSelected rather than navigating up.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu)

        // 设置页面标题
        val titleTextView: TextView = findViewById(R.id.categoryPage_title)
        titleTextView.text = "文学"  // 动态设置标题

        // 设置适配器和StaggeredGridLayoutManager
        adapter = BookAdapter2(bookList, 1)
        // A span count of 1 makes the staggered grid a plain vertical column.
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).apply {
            this.layoutManager = layoutManager
            // Inside apply, a bare adapter means the RecyclerView's own property, so the
            // activity's field must be qualified on the right-hand side.
            adapter = this@LiteratureActivity.adapter
        }

        // 设置 SwipeRefreshLayout 刷新
        findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).setOnRefreshListener {
            // Re-runs the full query; the spinner is cleared in the query callback, not here.
            loadBooks()
        }

        // 调用函数处理侧边抽屉和底部导航
        setupNavigation()
        // Comes after the adapter is attached, so results that arrive can be shown at once.
        loadBooks()
        setupBottomNavigation()
        returnToBookcity()

    }

    // 处理侧边抽屉的函数
    private fun setupNavigation() {
        // Marks literature as the current entry in the drawer.
        findViewById<NavigationView>(R.id.categoryPage_navView).setCheckedItem(R.id.literature)
        findViewById<NavigationView>(R.id.categoryPage_navView).setNavigationItemSelectedListener { item ->
            val intent = Intent(this, when (item.itemId) {
                R.id.literature -> LiteratureActivity::class.java
                R.id.management -> ManagementActivity::class.java
                R.id.psychology -> PsychologyActivity::class.java
                R.id.science -> ScienceActivity::class.java
                R.id.philosophy -> PhilosophyActivity::class.java
                else -> MainActivity::class.java
            })
            startActivity(intent)
            findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).closeDrawers()
            // Returning true tells NavigationView the selection was handled.
            true
        }
    }

    private fun loadBooks() {
        val bookQuery = BmobQuery<Book_bmob>().apply {
            // Category 1 is the one this screen is titled for. Other category screens are reached
            // through the drawer.
            addWhereEqualTo("category_id", 1) // 查询 category_id 为 1 的书籍
        }
        bookQuery.findObjects(object : FindListener<Book_bmob>() {
            override fun done(books: MutableList<Book_bmob>?, e: BmobException?) {
                // The spinner stops on both success and failure, so a failed refresh does not
                // leave it spinning.
                findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).isRefreshing = false
                // An empty but successful result still clears the list, leaving the screen blank.
                if (e == null && books != null) {
                    updateBookList(books)
                } else {
                    Log.e("LiteratureActivity", "Error refreshing books: ${e?.message}", e)
                    Toast.makeText(this@LiteratureActivity, "Failed to refresh books.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun updateBookList(books: List<Book_bmob>) {
        bookList.clear()
        // Keeps the server's order, copying the name, the introduce text and the picture's url
        // into each Book.
        bookList.addAll(books.map { Book(it.name, it.introduce, it.picture.url) })
        // Redraws every row, since the whole list has been replaced.
        adapter.notifyDataSetChanged()
    }

    // 底部导航
    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            // Book city is the screen below this one, so finishing returns to it instead of
            // starting a new copy.
            finish()
        }

        findViewById<ImageView>(R.id.bookshelf).setOnClickListener {
            val intent = Intent(this, BookShelfActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.reading_comprehension).setOnClickListener {
            val intent = Intent(this, PerceptionActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.homepage).setOnClickListener {
            val intent = Intent(this, MyActivity::class.java)
            startActivity(intent)
        }
    }

    private fun returnToBookcity() {
        findViewById<ImageView>(R.id.categoryPage_back).setOnClickListener {
            finish()
        }
    }


    // 点击标题栏按钮打开侧边抽屉
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Opens the drawer from the start edge, which is left in left-to-right layouts.
                findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).openDrawer(GravityCompat.START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
