/*
 * Shows the current user's saved books as a three-column grid and lets the user remove them in a
 * selection mode. The user id from shared preferences filters a Bmob query on BookShelf records.
 * loadBookshelf rebuilds booklist from those records, both on create and on pull-to-refresh.
 * select swaps the title and bottom bars between the normal and selection layouts and keeps a
 * count label in step with the adapter's selection. onRemoveFromBookshelfClicked confirms through
 * a dialog, then hands each selected position to RemoveBookFindListener and
 * RemoveBookUpdateListener, which edit booklist and selectedItems.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import edu.solnonia.jianshu.Adapter.BookshelfAdapter
import edu.solnonia.jianshu.Data.entity.BookShelf
import edu.solnonia.jianshu.Data.vo.Book_Shelf
import edu.solnonia.jianshu.NavigationHelper
import edu.solnonia.jianshu.R

class BookShelfActivity : AppCompatActivity() {
    lateinit var userId: String
    /**
     * RemoveBookUpdateListener removes entries from this list by index, so its indices must match
     * the adapter's positions.
     */
    val booklist = ArrayList<Book_Shelf>()
    lateinit var adapter: BookshelfAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookshelf)
        //获取用户信息
        val prefs = this.getSharedPreferences("userinf", Context.MODE_PRIVATE)
        userId = prefs.getString("user_id", "" ).toString()

        // This runs before the adapter exists, and the query answers asynchronously after onCreate
        // has assigned adapter, which done relies on.
        loadBookshelf()

        // 设置RecyclerView
        val layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.bookshelf_recyclerView).layoutManager = layoutManager
        adapter = BookshelfAdapter(this, booklist)
        findViewById<RecyclerView>(R.id.bookshelf_recyclerView).adapter = adapter

        // 设置下拉刷新
        findViewById<SwipeRefreshLayout>(R.id.bookshelf_swipeRefresh)
            .setOnRefreshListener {
                loadBookshelf()  // 加载数据，刷新rv展示内容
            }

        setupBottomNavigation()
        select()
    }

    /**
     * 加载用户已收藏的书籍列表
     */
    private fun loadBookshelf() {
        // Clearing and notifying at once shows an empty grid while the query runs. On the first
        // call the RecyclerView has no adapter yet, so the null-safe call skips the notify.
        booklist.clear()
        findViewById<RecyclerView>(R.id.bookshelf_recyclerView).adapter?.notifyDataSetChanged()
        //把当前用户所有收藏过的书籍筛选出来
        val query = BmobQuery<BookShelf>()
        query.addWhereEqualTo("userid", userId)
        query.findObjects(object : FindListener<BookShelf>() {
            override fun done(books: List<BookShelf>?, e: BmobException?) {
                // Stops the refresh spinner on both success and failure.
                findViewById<SwipeRefreshLayout>(R.id.bookshelf_swipeRefresh).isRefreshing = false
                if (e == null) {
                    //查询正常，则加载数据
                    booklist.clear()
                    books?.let {
                        booklist.addAll(it.map { book ->
                            Book_Shelf(
                                book.b_name,
                                book.picurl ?: "default_url_or_handling_case",
                            )
                        })
                    }
                    // 添加“添加”按钮条目
                    booklist.add(Book_Shelf("添加", ""))
                    // The list always ends with the 添加 entry with an empty picture, even when
                    // nothing is saved. For example, two saved books give three grid items.
                    adapter.notifyDataSetChanged()
                } else {
                    Log.d("error", "error")
                    Toast.makeText(this@BookShelfActivity, "书架加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 初始化底部导航栏
     */
    private fun setupBottomNavigation(){
        // 设置当前已经处于的页面
        findViewById<ImageView>(R.id.bookshelf).setImageResource(R.drawable.bookshelf2)

        // 导航到其他页面
        findViewById<ImageView>(R.id.bookcity).setOnClickListener {
            NavigationHelper.navigateTo(this, MainActivity::class.java)
        }
        findViewById<ImageView>(R.id.reading_comprehension).setOnClickListener {
            NavigationHelper.navigateTo(this, PerceptionActivity::class.java)
        }

        findViewById<ImageView>(R.id.homepage).setOnClickListener {
            NavigationHelper.navigateTo(this, MyActivity::class.java)
        }
    }

    /**
     * Must run after adapter is assigned, since it installs the adapter's onSelectionChanged
     * callback.
     */
    private fun select(){
        findViewById<TextView>(R.id.bookshelf_select).setOnClickListener {
            // 隐藏默认标题栏和默认底部导航栏
            findViewById<LinearLayout>(R.id.default_title).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selected_title).visibility = View.VISIBLE
            findViewById<View>(R.id.bookshelf_layout_bottom_navigation).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selected_bottom_navigation).visibility = View.VISIBLE
            //提示adapter编辑状态开始，展示选择框
            adapter.toggleSelectMode()
        }
        // Both select and cancel call toggleSelectMode, so the bars and the adapter's mode stay
        // paired only while the two are tapped alternately.
        findViewById<TextView>(R.id.bookshelf_cancel).setOnClickListener {
            // 显示默认标题栏和默认底部导航栏
            findViewById<LinearLayout>(R.id.default_title).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.selected_title).visibility = View.GONE
            findViewById<View>(R.id.bookshelf_layout_bottom_navigation).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.selected_bottom_navigation).visibility = View.GONE
            //提示adapter编辑状态结束，收起选择框
            adapter.toggleSelectMode()
        }
        // 设置选择回调
        adapter.onSelectionChanged = { count ->
            if (count > 0) {
                // For example, three selected books show 已选择 3 本书籍, and zero restores the plain
                // prompt.
                findViewById<TextView>(R.id.select_books).text = "已选择 $count 本书籍"
            } else {
                findViewById<TextView>(R.id.select_books).text = "选择书籍"
            }
        }
    }
    //移除操作，绑定按钮
    fun onRemoveFromBookshelfClicked(view: View) {
        // Bound from the layout, which is why it takes a View. It returns early with a hint when
        // nothing is selected.
        if (adapter.selectedItems.isEmpty()){
            Toast.makeText(this, "请先选择要移除的图书", Toast.LENGTH_SHORT).show()
            return
        }
        // 获取所有选中的位置并保持引用
        val positions = adapter.selectedItems.toList()
        //创建对话框
        val builder = AlertDialog.Builder(this)
        // Passing null as the root inflates the dialog layout without a parent.
        val dialogView = layoutInflater.inflate(R.layout.delete_dialog, null)
        builder.setView(dialogView)
        //innit前置声明dialog
        val dialog: AlertDialog = builder.create()
        // 设置对话框文本，选择第一本书籍作为样例，告诉用户将要删除什么书籍
         dialogView.findViewById<TextView>(R.id.dialog_message)?.let { textView ->
            val bookName = booklist[positions.first()].bkname
            textView.text = "是否将《$bookName》移出书架?"
        }
        //取消按钮，取消操作关闭对话框
        dialogView.findViewById<Button>(R.id.dialog_cancel)?.setOnClickListener {
            dialog.dismiss()
        }
        // 从Bmob中删除选中的图书
        dialogView.findViewById<Button>(R.id.dialog_remove)?.setOnClickListener {
            // 批量删除时从后向前删除
            positions.sorted().reversed().forEach { position ->
                val bmobQuery = BmobQuery<BookShelf>()
                // Each position is matched to its Bmob record by user id and book name, and the
                // lookups are issued in descending position order, for example 4 before 1 for a
                // selection of 1 and 4.
                bmobQuery.addWhereEqualTo("userid", userId)
                bmobQuery.addWhereEqualTo("b_name", booklist[position].bkname)
                // Each lookup gets its own listener carrying the dialog and its position, which is
                // later used to drop that entry from booklist.
                bmobQuery.findObjects(
                    RemoveBookFindListener(dialog, this, position)
                )
            }
        }
        // The dialog stays open until cancel is tapped or a removal listener dismisses it.
        dialog.show()
    }
}
