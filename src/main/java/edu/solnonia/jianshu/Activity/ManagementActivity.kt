/*
 * Shows a single-column list of books fetched from the Bmob backend, keeping only records whose
 * category_id equals 2, and re-runs the same query on a pull-to-refresh. loadBooks sends the query
 * without waiting for it. Its callback stops the refresh spinner and then either refills bookList
 * through updateBookList or logs the error and shows a toast. bookList is handed to BookAdapter2
 * once and is then cleared and refilled as the same object, so the adapter must exist before the
 * first load. The action bar's home button opens a drawer that starts the other category screens,
 * while bottom and back icons finish this screen or start others.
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

public class ManagementActivity : AppCompatActivity() {

    /**
     * This list is passed to the adapter once and is never reassigned; updateBookList changes its
     * contents in place and then notifies the adapter.
     */
    private val bookList = ArrayList<Book>()
    /**
     * Assigned in onCreate before the first loadBooks call, because the query callback reaches it
     * through updateBookList.
     */
    private lateinit var adapter: BookAdapter2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorypage)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu)
        // The title is a fixed string, so this screen always shows the same category.
        findViewById<TextView>(R.id.categoryPage_title).text = "管理学"

        adapter = BookAdapter2(bookList, 2)
        // A staggered grid with a span count of 1 lays items out in a single vertical column.
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).layoutManager =
            StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).adapter = adapter

        // A swipe sends the same query again; the spinner is cleared only in the query callback,
        // on success or failure.
        findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).setOnRefreshListener {
            loadBooks()  // Refresh books when the user swipes down
        }

        setupNavigation()

        // Call the function to load books
        loadBooks()

        setupBottomNavigation()

        // Only attaches a click listener to the back icon; nothing is loaded here.
        returnToBookcity()
    }

    /**
     * Marks the management item as checked, then maps each drawer selection to a screen; any id
     * not listed falls through to MainActivity.
     */
    private fun setupNavigation() {
        findViewById<NavigationView>(R.id.categoryPage_navView).apply {
            setCheckedItem(R.id.management)
            setNavigationItemSelectedListener { menuItem ->
                val intent = when (menuItem.itemId) {
                    R.id.literature -> Intent(this@ManagementActivity, LiteratureActivity::class.java)
                    R.id.philosophy -> Intent(this@ManagementActivity, PhilosophyActivity::class.java)
                    R.id.science -> Intent(this@ManagementActivity, ScienceActivity::class.java)
                    // Selecting this screen's own item still starts a new instance on top of this
                    // one rather than staying put.
                    R.id.management -> Intent(this@ManagementActivity, ManagementActivity::class.java)
                    R.id.psychology -> Intent(this@ManagementActivity, PsychologyActivity::class.java)
                    else -> Intent(this@ManagementActivity, MainActivity::class.java)
                }
                startActivity(intent)
                // The drawer is closed after the new activity is started, and returning true marks
                // the selection as handled.
                this@ManagementActivity.findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).closeDrawers()
                true
            }
        }
    }

    /**
     * Sends an asynchronous query for category_id equal to 2; nothing in the list changes until
     * the callback runs.
     */
    private fun loadBooks() {
        BmobQuery<Book_bmob>().apply {
            addWhereEqualTo("category_id", 2)
            findObjects(object : FindListener<Book_bmob>() {
                override fun done(books: MutableList<Book_bmob>?, e: BmobException?) {
                    // The spinner is stopped before the result is checked, so it also ends when
                    // the query fails.
                    findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).isRefreshing = false // Stop the refreshing animation
                    // A null list with no exception is treated as a failure, and the list already
                    // shown is left as it was.
                    if (e == null && books != null) {
                        updateBookList(books)
                    } else {
                        Log.e("ManagementActivity", "Error refreshing books: ${e?.message}", e)
                        Toast.makeText(this@ManagementActivity, "Failed to refresh books.", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * Replaces rather than appends; for example, two results after an earlier load of five leave
     * exactly two rows.
     */
    private fun updateBookList(books: List<Book_bmob>) {
        bookList.clear()
        // Each backend record is reduced to name, introduction and the picture's URL before
        // display.
        bookList.addAll(books.map { Book(it.name, it.introduce, it.picture.url) }) // Converting Book_bmob to Book
        adapter.notifyDataSetChanged() // Refresh the RecyclerView
    }

    /**
     * The bookcity icon finishes this screen, while the other three start new activities on top of
     * it without finishing it.
     */
    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            finish() // This will finish the current activity and reveal the previous one
        }
        findViewById<ImageView>(R.id.bookshelf).setOnClickListener {
            startActivity(Intent(this, BookShelfActivity::class.java))
        }
        findViewById<ImageView>(R.id.reading_comprehension).setOnClickListener {
            startActivity(Intent(this, PerceptionActivity::class.java))
        }
        findViewById<ImageView>(R.id.homepage).setOnClickListener {
            startActivity(Intent(this, MyActivity::class.java))
        }
    }

    private fun returnToBookcity(){
        findViewById<ImageView>(R.id.categoryPage_back)
            .setOnClickListener{
                finish()
            }
    }

    /**
     * The home button shows the menu drawable set in onCreate, so tapping it opens the drawer from
     * the start edge instead of navigating up.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
