/*
 * Shows a ranking of up to ten books ordered by their share of positive feedback, in a
 * single-column RecyclerView. The list behind it is goodbookList, handed to BookRankAdapter.
 * loadBookRanks fills it when the screen is created and again on each swipe-to-refresh. Its Bmob
 * callback stops the refresh spinner, clears the list, rebuilds it from the sorted results and
 * notifies the adapter. The user id read from the userinf preferences is also passed to the
 * adapter.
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

class GoodBookActivity : AppCompatActivity() {
    /**
     * Passed to the adapter at creation; loadBookRanks clears and refills this same list in place
     * rather than replacing it.
     */
    private val goodbookList = ArrayList<Book_rank>()
    lateinit var adapter: BookRankAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookrank)
        val userId = getSharedPreferences("userinf", Context.MODE_PRIVATE).
        getString("user_id","").toString()
        // The third argument is false here and true in HotBookActivity; both screens share this
        // layout and adapter class.
        adapter = BookRankAdapter(this,goodbookList,false,userId)
        findViewById<RecyclerView>(R.id.bookrank_recyclerView).layoutManager = StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.bookrank_recyclerView).adapter = adapter
        // Pull-to-refresh reruns the whole query. The callback turns the spinner off whether the
        // query succeeds or fails.
        findViewById<SwipeRefreshLayout>(R.id.bookrank_swipeRefresh).setOnRefreshListener {
            loadBookRanks()
        }
        loadBookRanks()
        findViewById<TextView>(R.id.bookrank_title).text = "一周好评图书榜单"
        findViewById<TextView>(R.id.bookrank_subtitle).text = "10本・ 9852人关注"

        returnToCity()

    }

    // Ranks all books by share of recommendations and keeps the top 10
    private fun loadBookRanks() {
        val query = BmobQuery<Book_info_bmob>()
        // Without a limit only the first 10 books would be ranked; 500 is the most one query returns
        query.setLimit(500)
        query.findObjects(object : FindListener<Book_info_bmob>() {
            override fun done(books: MutableList<Book_info_bmob>?, e: BmobException?) {
                findViewById<SwipeRefreshLayout>(R.id.bookrank_swipeRefresh).isRefreshing = false
                if (e == null) {
                    goodbookList.clear()
                    // The sort key is tuijian divided by the sum tuijian + yiban + buxing. For
                    // example, 30 of 40 gives 0.75. A book with no feedback gets 0.0 to avoid
                    // dividing by zero, so it sorts after every book with a positive ratio.
                    books?.sortedByDescending { book ->
                        val totalFeedback =
                                book.tuijian + book.yiban + book.buxing
                        if (totalFeedback > 0) book.tuijian.toDouble() / totalFeedback else 0.0
                    }
                            ?.take(10)
                            ?.forEach { book ->
                                val totalFeedback =
                                        book.tuijian + book.yiban + book.buxing
                                // This is the same ratio as the sort key, scaled to a percent. For
                                // example, 30 of 40 becomes 75.0, which is then formatted with one
                                // decimal as "75.0%".
                                val goodPercent =
                                        if (totalFeedback > 0) (book.tuijian.toDouble() / totalFeedback) * 100 else 0.0
                                val goodPercentStr = String.format("%.1f%%", goodPercent)

                                goodbookList.add(
                                        Book_rank(
                                                name = book.name,
                                                picUrl = book.picture.url,
                                                score = goodPercentStr,
                                                countOfReaders = book.countOfReaders,
                                                author = book.author_name,
                                                intro = book.introduce
                                        )
                                )

                                // Runs after every add, so the adapter is notified once per ranked
                                // book, up to ten times per load.
                                adapter.notifyDataSetChanged()
                            }
                } else {
                    // On failure, goodbookList is not cleared, so the previous ranking stays on
                    // screen.
                    Toast.makeText(this@GoodBookActivity, "Failed to retrieve books: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })

    }

    /**
     * The return arrow only finishes this activity, going back to the screen below it in the back
     * stack.
     */
    private fun returnToCity()
    {
        findViewById<ImageView>(R.id.bookrank_return).setOnClickListener{
            finish()
        }
    }
}
