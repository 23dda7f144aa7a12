/*
 * Lets the user post a reading note tied to a book picked from a horizontal list. onCreate reads
 * the user id, opens the keyboard and attaches send_perceptionAdapter to bookList. It then calls
 * inits, which starts two independent Bmob queries: one fills the list with every Book_info_bmob
 * row, and one loads the user's record to show the avatar. Submit needs a non-empty
 * getSelectedBook() and saves a Perception_bmob with the text, user id and that book name. A
 * confirmed save opens PerceptionActivity and finishes this page.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.QueryListener
import cn.bmob.v3.listener.SaveListener
import com.bumptech.glide.Glide
import edu.solnonia.jianshu.Adapter.getSelectedBook
import edu.solnonia.jianshu.Adapter.send_perceptionAdapter
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.entity.Perception_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.Data.vo.Book_Shelf
import edu.solnonia.jianshu.R

class sendPerceptionActivity : AppCompatActivity() {
    /**
     * Shared with the adapter as the same object, so inits clears and refills it rather than
     * replacing it.
     */
    private val bookList = ArrayList<Book_Shelf>()
    private lateinit var adapter: send_perceptionAdapter
    lateinit var userId:String
    /**
     * The two queries run independently, and either reply may arrive first; each one touches only
     * its own view. inits must run after adapter and userId are set, because the callbacks use
     * both.
     */
    private fun inits(){
        // The query has no where clause, so every row in the table is fetched.
        val bmobQuery = BmobQuery<Book_info_bmob>()
        bmobQuery.findObjects(object : FindListener<Book_info_bmob>() {
            override fun done(books: List<Book_info_bmob>?, e: BmobException?) {
                if (e == null) {
                    //循环获取书籍表中的每一条数据
                    bookList.clear()
                    // Each row becomes a Book_Shelf of name and picture URL, in server order. A
                    // row with no picture gets the fixed string below as its image value.
                    bookList.addAll(books!!.map {
                        // Handle the possibility of null values in it.picture.url
                        val imageUrl = it.picture?.url ?: "default_url_or_handling_case"
                        Book_Shelf(it.name, imageUrl)
                    })
                    adapter.notifyDataSetChanged()
                } else {
                    // On failure the list keeps its previous contents, and only a fixed tag and
                    // message are logged.
                    Log.d("error","error")
                }
            }
        })

        val userQuery = BmobQuery<User_bmob>()
        userQuery.getObject(userId, object : QueryListener<User_bmob?>() {
            override fun done(user_bmob: User_bmob?, bmobException: BmobException?) {
                // A reply that arrives after the activity is destroyed is dropped: Glide can't load
                // into a destroyed activity.
                if (isDestroyed) return
                if (bmobException == null) {
                    // A null user with no exception leaves the avatar view as the layout set it.
                    user_bmob?.let { person ->
                        val imageUrl = person.face?.url ?: "https://avatars.example/default.png"
                        // Glide bound to the activity drops the request when the activity is
                        // destroyed later on.
                        Glide.with(this@sendPerceptionActivity)
                            .load(imageUrl)  // 传递 URL 字符串或 Uri 对象
                            .placeholder(R.drawable.pre_load)
                            .error(R.drawable.fail_load)
                            .into(findViewById<ImageView>(R.id.send_avatar))
                    }
                } else {
                    Log.e("QueryUser", bmobException.toString())
                }
            }
        })

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sendperception)

        val sharedPreferences = getSharedPreferences("userinf", Context.MODE_PRIVATE)
        // An absent key gives an empty id, which is then used both for the avatar lookup and as
        // the note's userid.
        userId = sharedPreferences.getString("user_id", "").toString()

        findViewById<EditText>(R.id.mycontent).requestFocus()
        //将Context☞INPUT_METHOD_SERVICE赋值给inputMethodManager变量。
        // INPUT_METHOD_SERVICE是Context类的一个常量，表示输入法服务。
        //它表示需要获取一个输入法管理器来管理输入法相关的操作。
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //为输入框弹出软键盘
        inputMethodManager.showSoftInput(findViewById<EditText>(R.id.mycontent),InputMethodManager.SHOW_IMPLICIT)
        // The window resizes so the keyboard does not cover the input area.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)



        adapter = send_perceptionAdapter(bookList)
        // One span laid out horizontally gives a single row that scrolls sideways.
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        findViewById<RecyclerView>(R.id.send_recyclerview).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.send_recyclerview).adapter = adapter

        // Called only after the adapter is attached and userId is read, since its callbacks need
        // both.
        inits()
        findViewById<Button>(R.id.send_return).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.submit).setOnClickListener {
            // An empty string from getSelectedBook() blocks the save with a prompt; the function
            // is called again when the book name is filled in below.
            if(getSelectedBook()=="")//未选择书籍时提示
                Toast.makeText(this,"请选择一本书！",Toast.LENGTH_SHORT).show()
            else{
                val sendPerception = Perception_bmob()
                // Any text is accepted, empty included; only the book choice is checked.
                sendPerception.perception=findViewById<EditText>(R.id.mycontent).text.toString()
                sendPerception.userid = userId
                sendPerception.b_name = getSelectedBook()
                sendPerception.save( object : SaveListener<String?>(){
                    override fun done(s: String?, e: BmobException?) {
                        if(e == null){
                            Toast.makeText(this@sendPerceptionActivity,"发布成功！",Toast.LENGTH_SHORT).show()
                            // On success a new PerceptionActivity is started and this page
                            // finishes. On failure the page stays open with the text intact and
                            // shows the server's message.
                            val intent = Intent(this@sendPerceptionActivity, PerceptionActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        else{
                            Toast.makeText(this@sendPerceptionActivity,"发布失败"+e.message,Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }
}
