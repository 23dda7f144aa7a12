/*
 * Shows the home screen: a vertical list of every book from the Bmob Book table, and a horizontal
 * billboard whose rows are ranked lists built from two Book_info queries. onCreate binds the
 * adapters to lists that the activity owns and then starts loading. The asynchronous Bmob
 * callbacks refill those same lists in place and notify the adapters, so the lists are cleared and
 * refilled, never reassigned. Search filters the locally held books without a new query. The
 * drawer, the action-bar menu button and four bottom icons lead to other activities.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.ImageView
import android.widget.SearchView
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
import edu.solnonia.jianshu.Adapter.BillboardAdapter
import edu.solnonia.jianshu.Adapter.BookAdapter
import edu.solnonia.jianshu.Data.entity.Book_bmob
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.vo.Book
import edu.solnonia.jianshu.Data.vo.Book_rank
import edu.solnonia.jianshu.NavigationHelper
import edu.solnonia.jianshu.R

class MainActivity : AppCompatActivity() {
    /**
     * Holds every book from the last successful load. BookAdapter is built on this same instance
     * and search filters it, so loadBooks clears and refills it instead of replacing it.
     */
    private var bookList = ArrayList<Book>()
    private lateinit var adapter:BookAdapter
    private lateinit var billboardAdapter: BillboardAdapter

    /**
     * Each entry is one billboard row. Each successful rank query appends its list here, so the
     * row order follows whichever query answers first.
     */
    private val listOfBookRankList = mutableListOf<ArrayList<Book_rank>>()
    /**
     * Backing lists for the most-read row and the best-recommended row. Each is cleared before its
     * own callback refills it.
     */
    private val hotbookList = ArrayList<Book_rank>()
    private val goodbookList = ArrayList<Book_rank>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.menu)
        }

        // A staggered grid with one span lays the books out as a single vertical column.
        val layoutManager =
            StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)

        adapter = BookAdapter(bookList)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


        billboardAdapter = BillboardAdapter(listOfBookRankList)

        findViewById<RecyclerView>(R.id.horizontal_recycler_view).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        findViewById<RecyclerView>(R.id.horizontal_recycler_view).adapter = billboardAdapter

        // Pulling down re-runs the full book query. loadBooks stops the spinner when the answer
        // arrives, whether it succeeded or failed.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            //刷新事件
            loadBooks()
        }

        findViewById<SearchView>(R.id.main_searchview).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Matches are case-sensitive substrings of the name, taken from the full bookList.
            // Clearing the text passes bookList itself back, so all books return without another
            // network call.
            override fun onQueryTextChange(newText: String): Boolean {
                // 在输入框文本改变时触发的回调
                val filteredBookList = if (TextUtils.isEmpty(newText)) {
                    bookList // 如果为空，显示全部书籍
                } else {
                    bookList.filter { book ->
                        // 根据输入框文本来过滤书籍
                        book.name.contains(newText)
                    }
                }
                // 将过滤后的列表传递给RecyclerView适配器
                adapter.updateBooks(filteredBookList)
                return true // 返回 true 表示事件已經被處理
            }

            // Returning false leaves submission to SearchView's default handling; the results
            // already follow each keystroke.
            override fun onQueryTextSubmit(query: String): Boolean {
                // 在提交查询时触发的回调
                return false
            }
        })


        findViewById<NavigationView>(R.id.navView).setCheckedItem(R.id.recommend)
        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener{

            when (it.itemId) {
                R.id.literature -> {
                    val intent = Intent(this, LiteratureActivity::class.java)
                    startActivity(intent)
                }

                R.id.science -> {
                    val intent = Intent(this, ScienceActivity::class.java)
                    startActivity(intent)
                }

                R.id.philosophy -> {
                    val intent = Intent(this, PhilosophyActivity::class.java)
                    startActivity(intent)
                }

                R.id.management -> {
                    val intent = Intent(this, ManagementActivity::class.java)
                    startActivity(intent)
                }
                R.id.psychology -> {
                    val intent = Intent(this, PsychologyActivity::class.java)
                    startActivity(intent)
                }

                else -> {
                    // Any other item, including the checked recommend entry, starts a new
                    // MainActivity.
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                }
            }

            // After every choice the drawer closes, and returning true marks the item as handled.
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            true

        }
        // These calls run last because their callbacks and listeners use the views and adapters
        // set up above.
        loadBooks()
        loadBookRanks()
        setupBottomNavigation()
    }


    private fun loadBooks() {
        // 查询Book表中的全部数据
        val bmobQuery = BmobQuery<Book_bmob>()
        bmobQuery.findObjects(object : FindListener<Book_bmob>() {
            override fun done(books: MutableList<Book_bmob>?, e: BmobException?) {
                // The spinner is stopped before the error check, so a failed refresh does not keep
                // spinning.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                if (e == null) {
                    // A null result maps to an empty list, so the screen empties. A book with no
                    // picture gets the placeholder string as its URL.
                    bookList.clear()
                    // 将 Book_bmob 转换为 Book
                    val convertedBooks = books?.map { bookBmob ->
                        Book(
                            bookBmob.name,
                            bookBmob.introduce,
                            bookBmob.picture?.url ?: "default_url_or_handling_case"
                        )
                    }?: emptyList()
                    bookList.addAll(convertedBooks)
                    // The whole list was replaced, so the adapter redraws everything.
                    adapter.notifyDataSetChanged()
                } else {
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to retrieve books: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    private fun loadBookRanks() {
        val hotQuery = BmobQuery<Book_info_bmob>()
        val goodQuery = BmobQuery<Book_info_bmob>()

        // The "-" prefix makes the server sort by countOfReaders in descending order, and the
        // limit keeps at most three books, so this row shows the three most-read books.
        hotQuery.order("-countOfReaders") // 降序排列
        hotQuery.setLimit(3) // 设置查询数量
        hotQuery.findObjects(object : FindListener<Book_info_bmob>() {
            override fun done(books: MutableList<Book_info_bmob>?, e: BmobException?) {
                if (e == null) {
                    // On a null or empty result the callback returns early: no row is added and
                    // the billboard stays as it was.
                    if (books.isNullOrEmpty()) {
                        return
                    }

                    hotbookList.clear()
                    // In this row the third Book_rank argument is the fixed "0.0", whereas the
                    // other row puts a formatted percentage there.
                    for (book in books) {
                        hotbookList.add(Book_rank(book.name,
                            book.picture.url,
                            "0.0",
                            book.countOfReaders,
                            book.author_name,
                            ""))
                    }
                    listOfBookRankList.add(hotbookList)
                    billboardAdapter.notifyDataSetChanged()
                } else {
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to retrieve books: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        // No order or limit is set on this query, so the ranking happens on the device over
        // whatever rows come back.
        goodQuery.findObjects(object : FindListener<Book_info_bmob>() {
            override fun done(books: MutableList<Book_info_bmob>?, e: BmobException?) {
                if (e == null) {
                    goodbookList.clear()
                    // A null list adds nothing. An empty list still appends an empty row, unlike
                    // the hot query.
                    books?.let {
                        // 对书籍列表按照 tuijian 占总数的比例从高到低排序
                        val sortedBooks = it.sortedByDescending { book ->
                            val totalCount = book.tuijian + book.yiban + book.buxing
                            // The score is tuijian / (tuijian + yiban + buxing); for example, 8, 1
                            // and 1 give 0.8. A total of zero scores 0.0, which avoids division by
                            // zero and puts the book last.
                            if (totalCount > 0) book.tuijian.toDouble() / totalCount else 0.0
                        }

                        // 取排序后的前三个书籍进行处理
                        val topThreeBooks = sortedBooks.take(3)
                        topThreeBooks.forEach { book ->
                            val totalCount = book.tuijian + book.yiban + book.buxing
                            val tuijianPercentage = if (totalCount > 0) {
                                (book.tuijian.toDouble() / totalCount.toDouble()) * 100.0
                            } else {
                                0.0
                            }
                            // Continuing the example, 8 of 10 gives 80.0, which formats as "80.0%"
                            // with one decimal and a literal percent sign.
                            val formattedPercentage = String.format("%.1f%%", tuijianPercentage)

                            goodbookList.add(
                                Book_rank(
                                    book.name,
                                    book.picture.url,
                                    formattedPercentage,
                                    book.countOfReaders,
                                    book.author_name,
                                    ""
                                )
                            )
                        }
                        listOfBookRankList.add(goodbookList)
                        billboardAdapter.notifyDataSetChanged()
                    }
                } else {
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to retrieve books: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }
    private fun setupBottomNavigation() {
        // Only the bookcity icon has its image swapped here, to bookcity2; the other three keep
        // the image from the layout.
        findViewById<ImageView>(R.id.bookcity).apply {
            setImageResource(R.drawable.bookcity2)
            setOnClickListener {
                NavigationHelper.navigateTo(this@MainActivity, MainActivity::class.java)
            }
        }

        // 设置书架点击处理
        findViewById<ImageView>(R.id.bookshelf).setOnClickListener {
            NavigationHelper.navigateTo(this@MainActivity, BookShelfActivity::class.java)
        }

        // 设置阅读体认点击处理
        findViewById<ImageView>(R.id.reading_comprehension).setOnClickListener {
            NavigationHelper.navigateTo(this@MainActivity, PerceptionActivity::class.java)
        }

        // 设置我的点击处理
        findViewById<ImageView>(R.id.homepage).setOnClickListener {
            NavigationHelper.navigateTo(this@MainActivity, MyActivity::class.java)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home button, which onCreate shows with the menu icon, opens the drawer from
                // the start edge.
                val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
                drawerLayout.openDrawer(GravityCompat.START)
                return true
            }
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item)
    }


}
