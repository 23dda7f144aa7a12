/*
 * Shows one perception post, picked by the "PerceptionId" intent extra, along with its comments,
 * and lets the signed-in user add a new comment. onCreate reads the user id and the post id, then
 * calls inits. inits starts the post query, which on success starts the author and book queries,
 * and it also starts the comment query at the same time. The adapter is created just after inits
 * returns, and the query callbacks fill the views and commentlist later. commentlist is shared by
 * the adapter, the comment query and the submit button, and each of them appends to it in place.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Adapter.CommentAdapter
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.entity.Comment_bmob
import edu.solnonia.jianshu.Data.entity.Perception_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.Data.vo.Comment
import edu.solnonia.jianshu.R

class Perception_informationActivity : AppCompatActivity() {
    private lateinit var adapter: CommentAdapter
    private lateinit var bookName: String
    private lateinit var perceptionId: String
    private val commentlist = ArrayList<Comment>()
    lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perception_infomation)

        // With no stored "user_id" the default empty string is used, and that empty id is then
        // saved as comment_personid on any new comment.
        userId = getSharedPreferences("userinf", MODE_PRIVATE).getString("user_id", "").toString()
        // If the extra is missing, toString on null gives the text "null", so the queries below
        // match on that text instead of throwing.
        perceptionId = intent.getStringExtra("PerceptionId").toString()


        inits()
        adapter = CommentAdapter(commentlist)
        findViewById<RecyclerView>(R.id.comment_recyclerview).adapter = adapter
        // One span in vertical mode makes this a plain single-column list.
        findViewById<RecyclerView>(R.id.comment_recyclerview).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)

        findViewById<Button>(R.id.submitComment).setOnClickListener {
            val commentText = findViewById<EditText>(R.id.yourcomment).text.toString()
            // isBlank also rejects input made only of whitespace, for example "   ", which goes to
            // the empty-content toast.
            if (!commentText.isBlank()) {
                val newComment = Comment_bmob().apply {
                    text = commentText
                    perceptionid = perceptionId
                    comment_personid = userId
                }

                // save is asynchronous, so the input box, the list and the counter change only
                // inside done, and only when e is null.
                newComment.save(object : SaveListener<String>() {
                    override fun done(objectId: String?, e: BmobException?) {
                        if (e == null) {
                            Toast.makeText(this@Perception_informationActivity, "评论成功！", Toast.LENGTH_SHORT).show()
                            findViewById<EditText>(R.id.yourcomment).setText(null)
                            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                                findViewById<EditText>(R.id.yourcomment).windowToken, 0
                            )
                            // Only the new object id is kept, in the same Comment form the comment
                            // query builds; orEmpty turns a null id into an empty string.
                            commentlist.add(Comment(objectId.orEmpty()))
                            // With 3 comments shown, the new one sits at index 3, the counter
                            // reads "评论  4" and the list scrolls to index 3.
                            adapter.notifyItemInserted(commentlist.size - 1)
                            findViewById<TextView>(R.id.comment_cnt).text = "评论  ${commentlist.size}"
                            findViewById<RecyclerView>(R.id.comment_recyclerview).scrollToPosition(commentlist.size - 1)
                        } else {
                            Toast.makeText(this@Perception_informationActivity, "评论失败!", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else {
                Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<LinearLayout>(R.id.inf_bookInf).setOnClickListener {
            // The book is known only once the perception has loaded.
            if (!::bookName.isInitialized) return@setOnClickListener
            val intent = Intent(this, BookInformationActivity::class.java)
            intent.putExtra("Book_name", bookName)
            startActivity(intent)
            // finish removes this screen, so going back from the book page does not return here.
            finish()
        }
    }

    /**
     * Loads everything the screen shows from remote queries. The author and book lookups depend on
     * fields of the loaded post, so they run only after the post query succeeds. The comment
     * lookup depends only on perceptionId and runs on its own.
     */
    private fun inits() {
        val perceptionQuery = BmobQuery<Perception_bmob>().apply {
            addWhereEqualTo("objectId", perceptionId)
        }

        perceptionQuery.findObjects(object : FindListener<Perception_bmob>() {
            override fun done(perceptionList: List<Perception_bmob>?, e: BmobException?) {
                // Only the first match is used. An empty result is logged in the same way as an
                // error, with a null message.
                if (e == null && !perceptionList.isNullOrEmpty()) {
                    val perceptionBmob = perceptionList.first()

                    findViewById<TextView>(R.id.inf_textView_perception).text = perceptionBmob.perception
                    findViewById<TextView>(R.id.postTime).text = "发表于 ${perceptionBmob.getCreatedAt()}"
                    // This is the only place bookName is set, which is why the book row click does
                    // nothing until this callback has run.
                    bookName = perceptionBmob.b_name


                    val userQuery = BmobQuery<User_bmob>().apply {
                        // The author is looked up by the post's userid against User_bmob
                        // objectIds.
                        addWhereEqualTo("objectId", perceptionBmob.userid)
                    }

                    userQuery.findObjects(object : FindListener<User_bmob>() {
                        override fun done(userList: MutableList<User_bmob>?, e: BmobException?) {
                            // If the activity has already been destroyed when the reply arrives,
                            // the result is dropped without touching any view.
                            if (isDestroyed) return
                            if (e == null && !userList.isNullOrEmpty()) {
                                val userBmob = userList.first()
                                findViewById<TextView>(R.id.inf_postPersonName).text = userBmob.nickName


                                // placeholder shows while the face image loads, and error replaces
                                // it if the load fails.
                                Glide.with(findViewById<ImageView>(R.id.inf_user_icon).context)
                                    .load(userBmob.face?.url)
                                    .placeholder(R.drawable.pre_load)
                                    .error(R.drawable.pre_load)
                                    .into(findViewById<ImageView>(R.id.inf_user_icon))
                            } else {
                                Log.d("myLog", "User query error: ${e?.message}")
                            }
                        }
                    })

                    // 查询书籍信息
                    val bookQuery = BmobQuery<Book_info_bmob>().apply {
                        // The book is matched by its name rather than by an id, so when several
                        // books share a name the first one returned is shown.
                        addWhereEqualTo("name", perceptionBmob.b_name)
                    }

                    bookQuery.findObjects(object : FindListener<Book_info_bmob>() {
                        override fun done(bookList: MutableList<Book_info_bmob>?, e2: BmobException?) {
                            if (isDestroyed) return
                            if (e2 == null && !bookList.isNullOrEmpty()) {
                                val bookBmob = bookList.first()

                                findViewById<TextView>(R.id.inf_bookAuthor).text = bookBmob.author_name


                                Glide.with(findViewById<ImageView>(R.id.inf_book_pic).context)
                                    .load(bookBmob.picture.url)
                                    .placeholder(R.drawable.pre_load)
                                    .error(R.drawable.pre_load)
                                    .into(findViewById<ImageView>(R.id.inf_book_pic))
                            } else {
                                Log.d("myLog", "Book query error: ${e2?.message}")
                            }
                        }
                    })
                } else {
                    Log.d("myLog", "Perception query error: ${e?.message}")
                }
            }
        })


        // Clearing first keeps a repeated call from duplicating entries. This comment query runs
        // alongside perceptionQuery and does not wait for it.
        commentlist.clear()
        val commentQuery = BmobQuery<Comment_bmob>().apply {
            addWhereEqualTo("perceptionid", perceptionId)
        }

        commentQuery.findObjects(object : FindListener<Comment_bmob>() {
            override fun done(list: List<Comment_bmob>?, e: BmobException?) {
                if (e == null && list != null) {
                    for (comment in list) {
                        // Each returned comment is turned into a Comment holding only its
                        // objectId.
                        commentlist.add(Comment(comment.getObjectId()))
                    }
                    findViewById<TextView>(R.id.comment_cnt).text = "评论  ${commentlist.size}"
                    // A full refresh is used because any number of rows may have been appended at
                    // once.
                    adapter.notifyDataSetChanged()
                } else {
                    Log.d("myLog", "Error retrieving comments: ${e?.message}")
                }
            }
        })
    }
}
