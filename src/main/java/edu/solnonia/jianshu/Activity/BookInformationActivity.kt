/*
 * Shows the detail screen for the book named by the "Book_name" extra. onCreate reads the user id
 * from the "userinf" preferences and starts three independent Bmob queries: gradings, book record
 * and whether the book is on the user's shelf. Each query's callback fills in its part of the
 * views whenever it returns. Tapping a grade icon opens SendMarkingActivity. Reading opens a
 * cached .txt copy in HwTxtPlayActivity, or first downloads that copy with OkHttp from the URL
 * stored in the book's Bookcontent_bmob record.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener

import com.eltetec.txtreaderlib.ui.HwTxtPlayActivity
import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Adapter.MarkingAdapter
import edu.solnonia.jianshu.Data.entity.BookShelf
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.entity.Bookcontent_bmob
import edu.solnonia.jianshu.Data.entity.Marking_bmob
import edu.solnonia.jianshu.Data.vo.Marking
import edu.solnonia.jianshu.R

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class BookInformationActivity : AppCompatActivity() {
    /**
     * Assigned in setupRecyclerView. The loadMarkings callback calls notifyDataSetChanged on it,
     * so setupRecyclerView must already have run when that callback arrives.
     */
    private lateinit var adapter: MarkingAdapter
    private lateinit var bookName:String
    private lateinit var bookInfoTextView: TextView
    private lateinit var authorName:String
    private lateinit var bookPath:String
    private lateinit var userId:String
    private lateinit var picurl:String
    private var isCommented:Boolean = false
    private var sourceActivityClass: Class<*>? = null
    /**
     * The same list instance is handed to MarkingAdapter, so appending here and then notifying the
     * adapter is how gradings reach the screen. Nothing in this class clears it.
     */
    private val markingList=ArrayList<Marking>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_info)

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.bookinfo_swipeRefresh)
        // A pull to refresh reruns only loadBookInfo. The gradings and shelf state stay as first
        // loaded. That callback stops the spinner in both its success and failure branches.
        swipeRefreshLayout.setOnRefreshListener {
            loadBookInfo()
        }

        // A missing extra falls back to an empty name instead of throwing, and every query below
        // filters on this value.
        bookName = intent.getStringExtra("Book_name")?:""
        bookInfoTextView = findViewById<TextView>(R.id.bookinfo_introduce)
        val sharedPref = getSharedPreferences("userinf", Context.MODE_PRIVATE)
        userId = sharedPref.getString("user_id", "").toString()
        // The safe cast gives null when the extra is absent or is not a Class.
        sourceActivityClass = intent.getSerializableExtra("Source_Activity") as? Class<*>

        // The three loaders only start asynchronous queries, so their results can arrive in any
        // order. setClickListeners runs before any of them have answered.
        loadMarkings()
        setupRecyclerView()
        loadBookInfo()
        judgeInBookshelf()
        setClickListeners()
    }

    private fun loadMarkings() {
        val query = BmobQuery<Marking_bmob>()
        query.addWhereEqualTo("bookname", bookName)
        query.findObjects(object : FindListener<Marking_bmob>() {
            override fun done(list: MutableList<Marking_bmob>?, ex: BmobException?) {
                if (ex == null) {
                    findViewById<SwipeRefreshLayout>(R.id.bookinfo_swipeRefresh).isRefreshing = false
                    list!!.forEach {
                        // Highlight the grade the current user already gave
                        if(it.userid==userId){
                            // Grades 1, 2 and 3 swap in the highlighted recommend, normal and bad
                            // icons. Any other grade leaves the icons unchanged.
                            when(it.grade){
                                1->findViewById<ImageView>(R.id.b_henhao).setImageResource(R.drawable.recommend2)
                                2->findViewById<ImageView>(R.id.b_yiban).setImageResource(R.drawable.normal2)
                                3->findViewById<ImageView>(R.id.b_buxing).setImageResource(R.drawable.bad2)
                            }
                        }
                        // Each record is copied into a Marking view object in the order the query
                        // returned them.
                        markingList.add(Marking(it.objectId, it.countOfLike, it.countOfCollect, it.userid, it.grade, it.evaluation))
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    Log.e("BookInfo", "Error loading perceptions: ${ex.message}")
                }
            }
        })
    }

    private fun setupRecyclerView() {
        // A staggered grid with a span count of 1 lays the gradings out as a single vertical
        // column.
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.bookinfo_recyclerView).layoutManager = layoutManager
        adapter = MarkingAdapter(markingList)
        findViewById<RecyclerView>(R.id.bookinfo_recyclerView).adapter = adapter
    }

    private fun loadBookInfo() {
        val query = BmobQuery<Book_info_bmob>()
        query.addWhereEqualTo("name", bookName)
        query.findObjects(object : FindListener<Book_info_bmob>() {
            override fun done(books: List<Book_info_bmob>?, ex: BmobException?) {
                if (isDestroyed) return // Glide can't load into a destroyed activity
                if (ex == null && !books.isNullOrEmpty()) {
                    findViewById<SwipeRefreshLayout>(R.id.bookinfo_swipeRefresh).isRefreshing = false
                    // Only the first record with this name is shown, even if several match.
                    val book = books[0]
                    loadBookCover(book.picture.url)
                    // addBookToBookshelf reads picurl and the author click listener reads
                    // authorName, both lateinit, so these taps do nothing until this callback has
                    // succeeded.
                    picurl=book.picture.url
                    // This check skips the bars and the percentage when there are no votes at all,
                    // which also avoids dividing by zero.
                    if(book.tuijian+book.buxing+book.yiban!=0){
                        // Integer division truncates each bar. For example, tuijian 2, yiban 1 and
                        // buxing 0 give bars of 66, 33 and 0, so the bars need not add up to 100.
                        findViewById<ProgressBar>(R.id.progressBar_henhao).progress=(book.tuijian)*100/(book.buxing+book.tuijian+book.yiban)
                        findViewById<ProgressBar>(R.id.progressBar_yiban).progress=(book.yiban)*100/(book.buxing+book.tuijian+book.yiban)
                        findViewById<ProgressBar>(R.id.progressBar_buxing).progress=(book.buxing)*100/(book.buxing+book.tuijian+book.yiban)
                        // This uses floating-point division, so the same counts show "66.67%" here
                        // while the bar shows 66.
                        val formattedPercentage = String.format("%.2f", (book.tuijian.toDouble() * 100 / (book.buxing + book.tuijian + book.yiban)))
                        findViewById<TextView>(R.id.textView10).text = "简书推荐值 $formattedPercentage%"
                    }
                    findViewById<TextView>(R.id.bookinfo_bookname).text = book.name
                    findViewById<TextView>(R.id.bookinfo_authorname).text = book.author_name
                    findViewById<TextView>(R.id.bookinfo_introduce).text = book.introduce
                    authorName =book.author_name
                    // bookInfoTextView is the same view as bookinfo_introduce. The intro dialog
                    // reads its text back from this view.
                    bookInfoTextView.text=book.introduce
                } else {
                    findViewById<SwipeRefreshLayout>(R.id.bookinfo_swipeRefresh).isRefreshing = false
                    Log.e("BookInfo", "Error loading book info: ${ex?.message}")
                }
            }
        })
    }

    /**
     * This only switches the views to the "already added" state. A failed query or no match leaves
     * the layout's default add state in place.
     */
    private fun judgeInBookshelf() {
        val query = BmobQuery<BookShelf>()
        query.addWhereEqualTo("userid", userId)
        query.addWhereEqualTo("b_name", bookName)
        query.findObjects(object : FindListener<BookShelf>() {
            override fun done(items: List<BookShelf>?, ex: BmobException?) {
                if (ex == null && !items.isNullOrEmpty()) {
                    findViewById<ImageView>(R.id.bookinfo_addBook).setImageResource(R.drawable.alreadyin)
                    findViewById<TextView>(R.id.bookinfo_mess).text = "已加入"
                    findViewById<Button>(R.id.addBook2).text = "已加入"
                }
            }
        })
    }

    private fun showBookIntroDialog(bookIntroContent: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        // The view is inflated without a parent because the dialog becomes its container through
        // setView.
        val dialogView = layoutInflater.inflate(R.layout.bookintro_dialog, null)
        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()

        val contentTextView = dialogView.findViewById<TextView>(R.id.book_intro_content)
        contentTextView?.text = bookIntroContent

        val closeButton = dialogView.findViewById<Button>(R.id.book_intro_close)
        closeButton?.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.bookinfo_authorname).setOnClickListener {
            // Until loadBookInfo has succeeded, authorName is unset and the tap is ignored.
            if (!::authorName.isInitialized) return@setOnClickListener
            val intent = Intent(this,Author_introductionActivity::class.java)
            intent.putExtra("author_name", authorName)
            intent.putExtra("book_name", bookName)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.bookinfo_return).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.addBook2).setOnClickListener {
            addBookToBookshelf()
        }
        findViewById<ImageView>(R.id.bookinfo_addBook).setOnClickListener {
            addBookToBookshelf()
        }
        findViewById<ImageView>(R.id.toBookshelf).setOnClickListener {
            val intent = Intent(this, BookShelfActivity::class.java)
            startActivity(intent)
        }
        // The comment listeners are attached once, at setup. Their behaviour depends on
        // isCommented at that moment.
        setCommentClickListeners()

        findViewById<TextView>(R.id.bookinfo_introduce).setOnClickListener {
            // The dialog shows whatever the view currently holds, which is the layout's own text
            // until the book record has loaded.
            val bookIntro = bookInfoTextView.text.toString()
            showBookIntroDialog(bookIntro)
        }

        findViewById<Button>(R.id.startToRead).setOnClickListener{
            // The book name doubles as the cache file name and as the key for the content query.
            downloadFile(bookName)
        }
    }

    private fun addBookToBookshelf() {
        if (!::picurl.isInitialized) return
        // This looks for the same userid and b_name pair as judgeInBookshelf, so a book already on
        // the shelf is not saved twice through this path.
        val query = BmobQuery<BookShelf>()
        query.addWhereEqualTo("userid", userId)
        query.addWhereEqualTo("b_name", bookName)

        query.findObjects(object : FindListener<BookShelf>() {
            override fun done(items: List<BookShelf>?, ex: BmobException?) {
                // A new entry is saved only when the query succeeds with no match; a match shows the
                // already-on-shelf toast and a failed query is logged.
                if (ex == null && items.isNullOrEmpty()) {
                    val shelfEntry = BookShelf()
                    shelfEntry.setb_name(bookName)
                    shelfEntry.setuserid(userId)
                    shelfEntry.setpicurl(picurl)

                    shelfEntry.save(object : SaveListener<String>() {
                        override fun done(objectId: String?, ex: BmobException?) {
                            if (ex == null) {
                                // On a successful save, the views switch to the same "already
                                // added" state that judgeInBookshelf sets.
                                findViewById<ImageView>(R.id.bookinfo_addBook).setImageResource(R.drawable.alreadyin)
                                findViewById<TextView>(R.id.bookinfo_mess).text = "已加入"
                                findViewById<Button>(R.id.addBook2).text = "已加入"
                                Toast.makeText(this@BookInformationActivity, "添加成功", Toast.LENGTH_SHORT).show()
                            } else {
                                Log.e("BookInfo", "Error adding book to bookshelf: ${ex.message}")
                            }
                        }
                    })
                } else if (ex != null) {
                    Log.e("BookInfo", "Error checking bookshelf: ${ex.message}")
                } else {
                    Toast.makeText(this@BookInformationActivity, "该书已在您的书架中！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun setCommentClickListeners() {
        // When isCommented is set, no listeners are attached. Instead the toast is shown once,
        // during setup, and the icons stay inert.
        if(!isCommented){
            val clickListener = View.OnClickListener { view ->
                val intent = Intent(this, SendMarkingActivity::class.java)
                intent.putExtra("bookname", bookName)

                // One listener serves all three icons. The tapped view's id picks grade 1, 2 or 3,
                // the same numbering loadMarkings uses to highlight icons.
                when (view.id) {
                    R.id.b_henhao -> intent.putExtra("evaluation_grade", 1)
                    R.id.b_yiban -> intent.putExtra("evaluation_grade", 2)
                    R.id.b_buxing -> intent.putExtra("evaluation_grade", 3)
                }

                // Passing null options starts SendMarkingActivity with no extra launch options.
                ContextCompat.startActivity(this, intent, null)
            }

            findViewById<ImageView>(R.id.b_henhao).setOnClickListener(clickListener)
            findViewById<ImageView>(R.id.b_yiban).setOnClickListener(clickListener)
            findViewById<ImageView>(R.id.b_buxing).setOnClickListener(clickListener)
        }
        else{
            Toast.makeText(this,"你已点评过该书！", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadBookCover(url: String) {
        // Glide ties the request to this activity's lifecycle. It shows pre_load while loading and
        // fail_load if the URL can't be loaded.
        Glide.with(this)
            .load(url)
            .placeholder(R.drawable.pre_load)
            .error(R.drawable.fail_load)
            .into(findViewById<ImageView>(R.id.bookinfo_img))
    }

    private fun downloadFile(bookname:String){
        // For a book named X, the file is X.txt in the app's external files directory. Once it
        // exists, later reads open it without contacting the server.
        val localPath = "${getExternalFilesDir(null)?.absolutePath}/$bookname.txt"
        val localFile = File(localPath)
        if(localFile.exists()){
            // downloadFile is called from a click listener, so this already runs on the main
            // thread and the block executes immediately.
            runOnUiThread {
                HwTxtPlayActivity.loadTxtFile(this, localFile.absolutePath)
            }
        }
        else{
            val query = BmobQuery<Bookcontent_bmob>()
            query.addWhereEqualTo("bookname", bookname)
            query.findObjects(object : FindListener<Bookcontent_bmob>() {
                override fun done(books: List<Bookcontent_bmob>?, ex: BmobException?) {
                    // Only the first content record is used. A failed query or no record is just
                    // logged, and the user gets no message.
                    if (ex == null && !books.isNullOrEmpty()) {
                        val book = books[0]
                        // bookPath is assigned only here, just before the download starts.
                        bookPath = book.bookpath.url
                        downloadFromUrl(bookPath, localPath)
                    } else {
                        Log.e("BookInfo", "Error loading book info: ${ex?.message}")
                    }
                }
            })
        }
    }

    private fun downloadFromUrl(url: String, localPath: String) {
        // A new client is built for every download that isn't cached.
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()

        // enqueue delivers both callbacks on an OkHttp background thread. That is why the toast
        // and the reader launch are posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Download", "Download failed: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this@BookInformationActivity,
                        "Download failed", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // An error status is a failed download: nothing is saved as the book.
                if (!response.isSuccessful) return onFailure(call, IOException("HTTP ${response.code}"))
                // A response without a body ends the download quietly, with no file written and no
                // message.
                response.body?.let { responseBody ->
                    responseBody.byteStream().use { inputStream ->
                        File(localPath).outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream)
                            // The reader launch is posted only after copyTo has written the whole
                            // response stream into the file.
                            runOnUiThread {
                                HwTxtPlayActivity.loadTxtFile(this@BookInformationActivity,
                                    File(localPath).absolutePath)
                            }
                        }
                    }
                }
            }
        })
    }

}
