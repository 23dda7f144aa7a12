/*
 * Lists the books with category_id 5 under the title 哲学 in a single-column list, with
 * pull-to-refresh, a drawer for switching between category screens, and bottom icons that lead to
 * other screens. onCreate hands bookList to the adapter and then calls loadBooks. loadBooks runs
 * the query and passes the results to updateBookList, which refills bookList in place so the
 * adapter keeps the same list object. The same loadBooks call runs at start and on every swipe
 * refresh.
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

class PhilosophyActivity : AppCompatActivity() {

    private var bookList = ArrayList<Book>()
    private lateinit var adapter: BookAdapter2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorypage)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up button shows a menu icon; onOptionsItemSelected makes it open the drawer instead
        // of navigating up.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu)

        findViewById<TextView>(R.id.categoryPage_title).text = "哲学"


        // The adapter holds bookList itself, so updateBookList's clear and addAll become visible
        // after the notify call.
        adapter = BookAdapter2(bookList, 5)
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).adapter = adapter


        findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).setOnRefreshListener {
            loadBooks()
        }


        setupNavigation()


        loadBooks()

        setupBottomNavigation()
        returnToBookcity()
    }


    private fun setupNavigation() {
        val navigationView: NavigationView = findViewById(R.id.categoryPage_navView)
        // Highlights this screen's own entry when the drawer opens.
        navigationView.setCheckedItem(R.id.philosophy)

        navigationView.setNavigationItemSelectedListener {
            val intent = when (it.itemId) {
                R.id.literature -> Intent(this, LiteratureActivity::class.java)
                // Picking philosophy again starts a new copy of this screen on top of the current
                // one; any id not listed falls back to MainActivity.
                R.id.philosophy -> Intent(this, PhilosophyActivity::class.java)
                R.id.psychology -> Intent(this, PsychologyActivity::class.java)
                R.id.science -> Intent(this, ScienceActivity::class.java)
                R.id.management -> Intent(this, ManagementActivity::class.java)
                else -> Intent(this, MainActivity::class.java)
            }
            startActivity(intent)
            findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).closeDrawers()
            // Returning true marks the tapped item as handled and selected.
            true
        }
    }


    private fun loadBooks() {
        val query = BmobQuery<Book_bmob>().apply {
            // The query matches the integer category_id 5, the same category named in the drawer's
            // checked item.
            addWhereEqualTo("category_id", 5)
        }

        query.findObjects(object : FindListener<Book_bmob>() {
            override fun done(books: List<Book_bmob>?, e: BmobException?) {

                // The spinner is stopped before the result is checked, so it stops on both success
                // and failure.
                findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).isRefreshing = false

                if (e == null && books != null) {
                    updateBookList(books)
                } else {
                    Log.e("PhilosophyActivity", "Error refreshing books: ${e?.message}", e)
                    Toast.makeText(this@PhilosophyActivity, "Failed to refresh books.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    /**
     * A refresh that returns 8 books leaves exactly those 8 in bookList and drops whatever was
     * there before.
     */
    private fun updateBookList(books: List<Book_bmob>) {
        bookList.clear()
        // Each Book is built from the entry's name, its introduction and the url of its picture.
        bookList.addAll(books.map { Book(it.name, it.introduce, it.picture.url) })
        adapter.notifyDataSetChanged()
    }


    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            // The bookcity icon closes this screen and returns to the one below it, while the
            // other icons push new screens on top.
            finish()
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


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).openDrawer(GravityCompat.START)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun returnToBookcity() {
        // The back arrow closes this screen, the same as the bookcity icon.
        findViewById<ImageView>(R.id.categoryPage_back).setOnClickListener {
            finish()
        }
    }
}
