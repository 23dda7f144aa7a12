/*
 * Shows the psychology category: books whose category_id is 3 are fetched from Bmob and listed in
 * a single-column RecyclerView, with a side drawer for switching categories and a bottom bar for
 * the app's main screens. onCreate wires up the views, then loadBooks sends the query. Its
 * callback stops the swipe-refresh spinner and either passes the results to updateBookList or
 * shows an error toast. updateBookList refills bookList, the list given to the adapter, and
 * notifies the adapter, so the adapter must exist before any query returns. Pulling down to
 * refresh repeats the same query.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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

class PsychologyActivity : AppCompatActivity() {
    /**
     * Backing data for the adapter. It is a val that is cleared and refilled in place, so the
     * adapter is always handed the same instance.
     */
    private val bookList = ArrayList<Book>()
    /**
     * Set in onCreate before loadBooks runs, because updateBookList calls notifyDataSetChanged on
     * it when results arrive.
     */
    private lateinit var adapter: BookAdapter2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorypage)

        //设置toolbar功能
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            // The home button gets a menu icon, and onOptionsItemSelected makes it open the side
            // drawer instead of navigating up.
            setHomeAsUpIndicator(R.drawable.menu)
        }

        findViewById<TextView>(R.id.categoryPage_title).text = "心理学"

        //RecyclerView界面设置
        adapter = BookAdapter2(bookList, 3) //建立recyclerView和data之间的桥梁
        // One span in vertical orientation, so the books appear as a single column.
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).adapter = adapter
        // A pull re-runs the whole query. The spinner is turned off in the query callback, whether
        // the query succeeds or fails.
        findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).setOnRefreshListener {
            loadBooks()
        }

        setupNavigation()
        // Runs after the adapter is attached, so the results can be shown as soon as the callback
        // arrives.
        loadBooks()

        setupBottomNavigation()
        returnToBookcity()
    }
    //侧边栏菜单项跳转到对应分类界面
    private fun setupNavigation() {
        // Marks this category as the selected item in the drawer.
        findViewById<NavigationView>(R.id.categoryPage_navView).setCheckedItem(R.id.psychology)
        findViewById<NavigationView>(R.id.categoryPage_navView).setNavigationItemSelectedListener {
            // Maps each drawer item to its category screen, and any other id opens MainActivity.
            // This screen is not finished, so each choice adds a new screen to the back stack.
            val intent = when (it.itemId) {
                R.id.literature -> Intent(this, LiteratureActivity::class.java)
                R.id.philosophy -> Intent(this, PhilosophyActivity::class.java)
                // Choosing the current category starts another PsychologyActivity on top of this
                // one.
                R.id.psychology -> Intent(this, PsychologyActivity::class.java)
                R.id.science -> Intent(this, ScienceActivity::class.java)
                R.id.management -> Intent(this, ManagementActivity::class.java)
                else -> Intent(this, MainActivity::class.java)
            }
            startActivity(intent)
            findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).closeDrawers()
            // Returning true marks the event as handled, so the item is shown as selected.
            true
        }
    }

    //展示书籍列表
    private fun loadBooks() {
        val bmobQuery = BmobQuery<Book_bmob>().apply {
            addWhereEqualTo("category_id", 3) //筛选 category_id = 3 的书籍
        }

        bmobQuery.findObjects(object : FindListener<Book_bmob>() {
            override fun done(books: MutableList<Book_bmob>?, e: BmobException?) {
                // Reset before the branch so the spinner stops in both outcomes. On the first load
                // the spinner was not running, so this has no visible effect.
                findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).isRefreshing = false
                // Needs both a null error and a non-null list. An empty list still passes and
                // clears the display.
                if (e == null && books != null) {
                    updateBookList(books)
                } else {
                    Log.e("PsychologyActivity", "Error refreshing books: ${e?.message}", e)
                    Toast.makeText(this@PsychologyActivity, "Failed to refresh books.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    private fun updateBookList(books: List<Book_bmob>) {
        // Clearing first means a refresh replaces the entries instead of appending to them, so
        // repeated pulls do not pile up duplicates.
        bookList.clear()
        val newBooks = books.map {
            // Only the name, the introduction and the picture's URL are carried over into the view
            // object.
            Book(
                it.name,
                it.introduce,
                it.picture.url
            )
        }
        bookList.addAll(newBooks)
        // A full notification, because every entry may have changed.
        adapter.notifyDataSetChanged()
    }

    //设置底部导航界面的逻辑
    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            // The book city tab closes this screen and returns to whatever launched it. The other
            // tabs open new screens and keep this one on the back stack.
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
    //点击返回项，回退到书城界面
    private fun returnToBookcity() {
        findViewById<ImageView>(R.id.categoryPage_back).setOnClickListener {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up button shows a menu icon, so it opens the drawer from the start edge.
                findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).openDrawer(Gravity.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
