/*
 * Shows up to ten books with the highest countOfReaders in a single-column RecyclerView. The list
 * behind it is hotbookList, handed to BookRankAdapter. loadBookRanks runs when the screen is
 * created and on each swipe-to-refresh. The server does the sorting and limiting, and the callback
 * copies the results into the list and notifies the adapter. The user id read from the userinf
 * preferences is also passed to the adapter.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import edu.solnonia.jianshu.Adapter.BookRankAdapter
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.vo.Book_rank
import edu.solnonia.jianshu.R

class HotBookActivity : AppCompatActivity() {
    private val hotbookList = ArrayList<Book_rank>()

    lateinit var adapter: BookRankAdapter

    lateinit var currentPosition: Pair<Int, Int>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookrank)
        val userId = getSharedPreferences("userinf", Context.MODE_PRIVATE).
        getString("user_id","").toString()
        // The third argument is true here and false in GoodBookActivity, which uses the same
        // layout and adapter class.
        adapter = BookRankAdapter(this,hotbookList,true,userId)
        findViewById<RecyclerView>(R.id.bookrank_recyclerView).layoutManager = StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.bookrank_recyclerView).adapter = adapter
        // Pull-to-refresh repeats the query; the callback stops the spinner on both success and
        // failure.
        findViewById<SwipeRefreshLayout>(R.id.bookrank_swipeRefresh).setOnRefreshListener {
            loadBookRanks()
        }
        loadBookRanks()
        findViewById<TextView>(R.id.bookrank_title).text = "一周热门图书榜单"
        findViewById<TextView>(R.id.bookrank_subtitle).text = "10本・ 8213人关注"

        returnToCity()
    }

    // Loads the 10 books with the most readers
    private fun loadBookRanks() {
        val query = BmobQuery<Book_info_bmob>()
        // The leading minus asks the server for descending order, so the most-read book comes
        // first. setLimit(10) then cuts the result to the top ten.
        query.order("-countOfReaders")
        query.setLimit(10)
        query.findObjects(object : FindListener<Book_info_bmob>() {
            override fun done(books: MutableList<Book_info_bmob>?, e: BmobException?) {
                findViewById<SwipeRefreshLayout>(R.id.bookrank_swipeRefresh).isRefreshing = false
                if (e == null) {
                    // 确保books不为空或者null
                    if (books != null && books.isNotEmpty()) {
                        // The list is cleared only when new rows arrive, so an empty result leaves
                        // the previous ranking displayed.
                        hotbookList.clear()
                        for (book in books) {
                            // The score is fixed at "0.0" for every entry; the order here comes
                            // only from countOfReaders, not from feedback.
                            hotbookList.add(
                                    Book_rank(
                                            name = book.name,
                                            picUrl = book.picture.url,
                                            score = "0.0",
                                            countOfReaders = book.countOfReaders,
                                            author = book.author_name,
                                            intro = book.introduce
                                    )
                            )
                            // 通知适配器数据已更新
                            adapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    // 在这里处理错误，例如显示错误消息
                    Toast.makeText(this@HotBookActivity, "Failed to retrieve books: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

private fun returnToCity()
{
    // The return arrow finishes this activity and goes back to the screen that opened it.
    findViewById<ImageView>(R.id.bookrank_return).setOnClickListener{
        finish()
    }
}
}
