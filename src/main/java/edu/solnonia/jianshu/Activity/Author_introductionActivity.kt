/*
 * Shows one author's introduction, portrait and works, looked up by the author name passed in the
 * launching intent. onCreate sets up a single-row horizontal list over authorworkList, and then
 * inits runs two chained Bmob queries. The first finds the author record by name. Only if that
 * record is found does the second find books whose authorid equals its objectId. The books refill
 * authorworkList and the adapter is notified, while the portrait is loaded through loadAuthorPic.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import com.bumptech.glide.Glide
import edu.solnonia.jianshu.Adapter.Book_authorAdapter
import edu.solnonia.jianshu.Data.entity.Author_bmob
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.vo.BookAuthor
import edu.solnonia.jianshu.R

class Author_introductionActivity : AppCompatActivity() {
    internal lateinit var adapter: Book_authorAdapter
    /**
     * Owned by this activity and handed to the adapter, so it is cleared and refilled in place to
     * keep the adapter's reference valid.
     */
    internal val authorworkList = ArrayList<BookAuthor>()
    private lateinit var userId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anthor_introduction)
        val prefs = this.getSharedPreferences("userinf", Context.MODE_PRIVATE)
        // A missing stored id becomes an empty string, which is passed to the adapter unchanged.
        userId = prefs.getString("user_id", "").toString()
        adapter = Book_authorAdapter(authorworkList, userId)
        // One span with horizontal orientation lays the works out as a single scrolling row.
        val layoutManager =
            StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        findViewById<RecyclerView>(R.id.authorwork_recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.authorwork_recyclerView).adapter = adapter
        inits()

        //返回键，关闭作者介绍界面
        findViewById<ImageView>(R.id.author_back).setOnClickListener {
            finish()
        }
    }
    private fun inits() {
        val authorName = intent.getStringExtra("author_name")
        findViewById<TextView>(R.id.book_authorname1).text = authorName
        val bmobQuery = BmobQuery<Author_bmob>()
        bmobQuery.addWhereEqualTo("author_name", authorName)
        bmobQuery.findObjects(object : FindListener<Author_bmob>() {
            override fun done(list: List<Author_bmob>?, e: BmobException?) {
                if (isDestroyed) return // Glide can't load into a destroyed activity
                if (e == null && !list.isNullOrEmpty()) {
                    // When several authors share the name, only the first match is used.
                    val authorData = list[0]
                    findViewById<TextView>(R.id.author_intro).text = authorData.author_introduce
                    loadAuthorPic(authorData.picture.url)
                    val query = BmobQuery<Book_info_bmob>()
                    // Books are linked by the author's objectId rather than by name, so this query
                    // can only start once the first one has returned.
                    query.addWhereEqualTo("authorid", authorData.objectId)
                    query.findObjects(object : FindListener<Book_info_bmob>() {
                        override fun done(
                            books: List<Book_info_bmob>?,
                            e: BmobException?
                        ) {
                            if (e == null) {
                                authorworkList.clear()
                                // Each book becomes a BookAuthor that carries the name from the
                                // intent, and a book without a picture gets a fixed placeholder
                                // string as its URL.
                                authorworkList.addAll(books!!.map { book ->
                                    //使用默认属性加载图片
                                    BookAuthor(
                                        book.name,
                                        authorName.toString(),
                                        book.picture?.url ?: "default_url_or_handling_case"
                                    )
                                })
                                adapter.notifyDataSetChanged()
                            } else {
                                Log.d("error", "error")
                            }
                        }
                    })
                } else {
                    // On failure or with no such author the error is only logged; the introduction
                    // and works stay empty.
                    Log.d("error", "error")
                }
            }
        })
    }
    /**
     * Loads the URL into the portrait view, showing pre_load while it fetches and fail_load if the
     * load fails.
     */
    private fun loadAuthorPic(coverUrl: String) {
        Glide.with(this)
            .load(coverUrl)
            .placeholder(R.drawable.pre_load)
            .error(R.drawable.fail_load)
            .into(findViewById<ImageView>(R.id.author_img))
    }
}
