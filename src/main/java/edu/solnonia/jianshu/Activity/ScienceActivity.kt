/*
 * Shows the books of category 4 from the Bmob backend in a single-column list, with a side drawer
 * for switching category and a bottom bar for the other pages. onCreate wires up the views and
 * then calls loadBooks, which queries Book_bmob rows whose category_id is 4. When the query
 * returns, its callback stops the refresh spinner and, on success, hands the rows to
 * updateBookList. updateBookList refills the bookList the adapter already holds and asks the
 * adapter to redraw. Pull-to-refresh runs the same query again.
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

class ScienceActivity : AppCompatActivity() {

    /**
     * The adapter is built once with this exact list object, so updates must clear and refill it
     * in place; assigning a new list would leave the adapter showing the old one.
     */
    private val bookList = ArrayList<Book>()
    /**
     * Assigned in onCreate before the first loadBooks call, so the query callback that reaches
     * updateBookList always finds it set.
     */
    private lateinit var adapter: BookAdapter2
    //使用 BookAdapter2 来管理书籍列表数据，并在 RecyclerView 中显示。

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorypage)
        // The home button is shown with a menu icon, and onOptionsItemSelected makes it open the
        // drawer instead of navigating up.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu)

        findViewById<TextView>(R.id.categoryPage_title).text = "科学"
        //获取界面中位于类型标题的 TextView,设置文本为"科学"与该页面的名称对应
        adapter = BookAdapter2(bookList,4)
        //创建了一个 BookAdapter2 的实例，并传入了 bookList 和 4 两个参数。
        //bookList 是一个 ArrayList<Book>，包含了书籍数据，
        //而 4 是科学分类的编号。
        //这样，adapter 就可以用来填充 RecyclerView 中的数据。
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        //设置一个单列纵向的瀑布流布局管理器
        findViewById<RecyclerView>(R.id.categoryPage_recyclerView).adapter = adapter
        //为上面的RecyclerView设置一个适配器，这个适配器是一个 BookAdapter2，用于管理 RecyclerView 中的数据和{视图}之间的关系。
        findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).setOnRefreshListener {
            loadBooks()
        }//设置 SwipeRefreshLayout 的下拉刷新监听器，监听下拉刷新事件。当触发下拉刷新事件时，会调用 loadBooks() 方法来加载一些图书数据

        // These calls come after the adapter is attached, because loadBooks' callback ends in
        // adapter.notifyDataSetChanged.
        setupNavigation()
        loadBooks() //加载书籍，loadBooks()的声明在下面
        setupBottomNavigation()
        returnToBookcity()
    }
    /**
     * Marks Science as checked, then maps each drawer item to an activity class; any unknown item
     * id falls back to MainActivity. Every choice starts a new activity on top of this one without
     * finishing it, so choosing Science again opens a second ScienceActivity.
     */
    private fun setupNavigation() {
        findViewById<NavigationView>(R.id.categoryPage_navView).setCheckedItem(R.id.science)
        //用于将科学选项设置为选中状态。
        //侧边导航栏第一次启动的为(科学)
        findViewById<NavigationView>(R.id.categoryPage_navView).setNavigationItemSelectedListener { item ->
            val targetClass =
                //创建名为targetClass的常量
                when (item.itemId) {
                    R.id.literature -> LiteratureActivity::class.java
                    R.id.management -> ManagementActivity::class.java
                    R.id.philosophy -> PhilosophyActivity::class.java
                    R.id.psychology -> PsychologyActivity::class.java
                    R.id.science -> ScienceActivity::class.java
                    else -> MainActivity::class.java // Default to MainActivity
                }
            startActivity(Intent(this, targetClass))
            //根据 targetClass 的值启动相应的活动
            findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).closeDrawers()
            // 关闭侧边导航抽屉
            true // 返回 true
        }
    }

    private fun loadBooks() {
        val query = BmobQuery<Book_bmob>()
        query.addWhereEqualTo("category_id", 4)
        //只查询分类编号为 4（科学）的书籍
        query.findObjects(object : FindListener<Book_bmob>() {
            //查询指定类型的数据对象
            override fun done(list: List<Book_bmob>?, e: BmobException?) {
                // The spinner is stopped before the result is checked, so it turns off on both
                // success and failure.
                findViewById<SwipeRefreshLayout>(R.id.categoryPage_swipeRefresh).isRefreshing = false
                //将刷新状态设置为false表示数据已经加载完成
                if (e == null && list != null) {
                    updateBookList(list)
                }
                else {
                    Log.e("ScienceActivity", "Error refreshing books: ${e?.message}", e)
                    Toast.makeText(this@ScienceActivity, "Failed to refresh books.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Turns each Book_bmob into a Book of name, introduction and picture URL, keeping the server's
     * order; for example, three returned rows become three list entries. An empty result empties
     * the list and leaves the page blank.
     */
    private fun updateBookList(list: List<Book_bmob>) {
        bookList.clear()
        for (book in list) {
            val name = book.name
            val intro = book.introduce
            val image = book.picture.url
            //picture的数据类型为BmobFile所以需要直接通过里面的.url直接访问(可以在Book_bmob中找到情况)
            bookList.add(Book(name, intro, image))
            //把查询结果转换成Book加入列表
        }
        // The whole list was replaced, so no per-item positions are tracked and the adapter
        // redraws everything.
        adapter.notifyDataSetChanged()
        //通知适配器刷新列表
    }

    /**
     * The bookcity icon finishes this page and returns to whatever screen started it; the other
     * three icons push a new activity on top.
     */
    private fun setupBottomNavigation() {
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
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
    /**
     * The back arrow also just finishes the page, the same as the bookcity icon.
     */
    private fun returnToBookcity() {
        findViewById<ImageView>(R.id.categoryPage_back).setOnClickListener {
        finish()}}

    /**
     * The home item (the menu icon) opens the drawer from the start edge and consumes the event;
     * all other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.categoryPage_drawerLayout).openDrawer(GravityCompat.START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
