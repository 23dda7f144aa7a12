/*
 * Binds ranked books into rows of a RecyclerView list. Each bind fills in the text, a cycling
 * background colour, a medal for the top three and a Glide-loaded cover. It then asks Bmob whether
 * this user's BookShelf already has a row with the same book name. Clicking the row opens
 * BookInformationActivity. Clicking the add icon runs that shelf query again and saves a new
 * BookShelf only if none exists. isHotList chooses which metric is shown and which activity class
 * is sent as the source.
 */
package edu.solnonia.jianshu.Adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Activity.GoodBookActivity
import edu.solnonia.jianshu.Activity.HotBookActivity
import edu.solnonia.jianshu.Data.entity.BookShelf
import edu.solnonia.jianshu.Data.vo.Book_rank
import edu.solnonia.jianshu.R

// 书籍排行榜的适配器
class BookRankAdapter(
    private val context: Context,
    var bookList: List<Book_rank>,
    val isHotList: Boolean,//是否是热力榜（true）还是简书推荐（false）
    val userId: String
) : RecyclerView.Adapter<BookRankAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The item is inflated without attaching it to parent, because RecyclerView attaches the
        // view itself.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.book_rank2_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are reused across positions, so every field below must be set on every bind, or
        // a recycled row keeps the previous book's values.
        val book = bookList[position]
        holder.itemView.tag = book // 此行当前显示的书，迟到的查询结果据此丢弃
        //设置书籍的名称、简介、书图等内容
        holder.bookrank_name.text = book.name
        holder.bookrank_intro.text = book.intro
        // The add control is reset to not-added first. The shelf query at the end of this method
        // can only switch it to added, never back, so without this reset a reused holder could
        // keep showing a previous book as added.
        holder.bookrank_addbook.setImageResource(R.drawable.addbook)
        holder.bookrank_add.text = "加入书架"
        val colors = arrayOf(
            R.drawable.color_lightpurple,
            R.drawable.color_lightblue,
            R.drawable.color_lightgreen,
            R.drawable.color_flesh
        )
        // The background cycles through the four colours by position. For example, position 5
        // gives 5 % 4 = 1, the light blue drawable, and position 8 wraps back to light purple.
        val colorResId = colors[position % colors.size]
        holder.innerLinearLayout.setBackgroundResource(colorResId)
        // 显示热度：人数和分数即可
        if(isHotList){
            holder.bookrank_desc.text = "在读人数：${book.countOfReaders}"
        }else {
            holder.bookrank_desc.text = "简书推荐值: ${book.score}"
        }
        holder.bookrank_author.text = book.author
        // Medals follow the adapter position, not any rank field of the book, so bookList must
        // already be in ranking order. The else branch hides an icon that a reused holder may
        // still be showing.
        when (position){
            0 -> { // 第一名的特殊标签设置
                holder.bookrank_icon.setImageResource(R.drawable.gold)
                holder.bookrank_icon.visibility = View.VISIBLE
            }
            1 -> { // 第二名的特殊标签设置
                holder.bookrank_icon.setImageResource(R.drawable.silver)
                holder.bookrank_icon.visibility = View.VISIBLE
            }
            2 -> { // 第三名的特殊标签设置
                holder.bookrank_icon.setImageResource(R.drawable.copper)
                holder.bookrank_icon.visibility = View.VISIBLE
            }
            else ->{
                holder.bookrank_icon.visibility = View.GONE
            }
        }
        Glide.with(holder.itemView.context)
            .load(book.picUrl)
            .placeholder(R.drawable.pre_load) // 设置占位图
            .error(R.drawable.fail_load) // 设置错误图
            .into(holder.bookrank_pic)
        // 设置点击事件：点击代表跳转到书籍详情界面
        holder.outerLinearLayout.setOnClickListener {
            val intent = Intent(holder.itemView.context, BookInformationActivity::class.java)
            // The detail screen receives the book name plus the Class of the list screen it came
            // from, stored as a Serializable extra.
            intent.putExtra("Book_name", book.name)
            if (isHotList) {
                intent.putExtra("Source_Activity",HotBookActivity::class.java)
            }else{
                intent.putExtra("Source_Activity",GoodBookActivity::class.java)
            }
            ContextCompat.startActivity(holder.itemView.context, intent, null)
        }
        // 设置加入书架的按钮
        holder.bookrank_addbook.setOnClickListener {
            // The shelf is checked again at click time, because the row's label only reflects the
            // query made at bind time.
            val query = BmobQuery<BookShelf>()
            query.addWhereEqualTo("userid", userId)
            query.addWhereEqualTo("b_name", book.name)
            query.findObjects(object : FindListener<BookShelf>(){
                override fun done(books: List<BookShelf>?, e: BmobException?) {
                    //1.判断是否查询到书架的信息，即书架中是否有这本书，没有就添加，有就提示消息
                    if (e == null && (books == null || books.isEmpty())) {
                        val bookshelf = BookShelf()
                        bookshelf.setb_name(book.name)
                        bookshelf.setuserid(userId)
                        bookshelf.setpicurl(book.picUrl)
                        //2.添加书籍信息到书架中
                        bookshelf.save(object : SaveListener<String>() {
                            override fun done(objectId: String?, e: BmobException?) {
                                if (e == null) {
                                    // A successful save switches the holder to the added icon and
                                    // label, while a failed save is only logged and leaves the row
                                    // unchanged.
                                    holder.bookrank_addbook.setImageResource(R.drawable.alreadyin)
                                    holder.bookrank_add.text = "已加入"
                                    Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show()
                                } else {
                                    Log.e(
                                        "BookInfo",
                                        "Error adding book to bookshelf: ${e.message}"
                                    )
                                }
                            }
                        })
                    } else if (e != null) {
                        Log.e("BookInfo", "Error checking bookshelf: ${e.message}")
                    } else {
                        Toast.makeText(context, "该书已在您的书架中！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        }

        // A separate asynchronous query on each bind sets the initial state, so the row first
        // shows the defaults set above and may change when the answer arrives.
        val query = BmobQuery<BookShelf>()
        query.addWhereEqualTo("userid", userId)
        query.addWhereEqualTo("b_name", book.name)
        // 查询 BookShelf 表中是否存在与 userId 和 book.name 相匹配的记录
        query.findObjects(object : FindListener<BookShelf>() {
            override fun done(books: List<BookShelf>?, e: BmobException?) {
                // Only a successful, non-empty result marks the book as added, and only while the
                // holder still shows this book. Errors and empty results keep the default set above.
                if (e == null && books != null && books.isNotEmpty() && holder.shows(book)) {
                    // 用户的书架中已经存在该书籍，显示已加入状态
                    holder.bookrank_addbook.setImageResource(R.drawable.alreadyin)
                    holder.bookrank_add.text = "已加入"
                }
            }
        })
    }

    override fun getItemCount(): Int {
        // The count comes from whichever list bookList currently holds, since it is a var.
        return bookList.size
    }

    /**
     * Every child view is looked up once when the holder is created. Each id must exist in
     * book_rank2_item, or assigning the null result to these non-null properties throws.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        // 书图，书名，简介等内容
        val bookrank_pic:ImageView = view.findViewById(R.id.bookrank_pic)
        val bookrank_intro:TextView = view.findViewById(R.id.bookrank_intro)
        val bookrank_name:TextView = view.findViewById(R.id.bookrank_name)
        val bookrank_desc:TextView = view.findViewById(R.id.bookrank_desc)
        val innerLinearLayout:LinearLayout = view.findViewById(R.id.bookrank_innerLinearLayout)
        val outerLinearLayout:LinearLayout = view.findViewById(R.id.bookrank_outerLinearLayout)
        val bookrank_author:TextView = view.findViewById(R.id.bookrank_author)
        val bookrank_icon:ImageView = view.findViewById(R.id.bookrank_icon)
        val bookrank_addbook:ImageView = view.findViewById(R.id.bookrank_addbook)
        val bookrank_add:TextView = view.findViewById(R.id.bookrank_add)
    }
}
