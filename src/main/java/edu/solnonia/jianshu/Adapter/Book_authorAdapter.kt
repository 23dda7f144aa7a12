/*
 * Shows one of an author's other works per row: a Glide cover that opens BookInformationActivity
 * when clicked, and an add button. The button's state comes from an asynchronous Bmob query for a
 * BookShelf row matching this user id and the book name. The button is wired to save a new entry
 * only when that query succeeds with no match, and a match disables it as already added.
 */
package edu.solnonia.jianshu.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Data.entity.BookShelf
import edu.solnonia.jianshu.Data.vo.BookAuthor
import edu.solnonia.jianshu.R

//书籍作者的其他作品适配器
class Book_authorAdapter(val authorworkList: List<BookAuthor>, val userId: String): RecyclerView.Adapter<Book_authorAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.book_author_item, parent, false)
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = authorworkList[position]
        // The button's enabled state, label and click listener are all set only inside the query
        // callback below, so they depend entirely on that answer.
        holder.itemView.tag = book // 此行当前显示的书，迟到的查询结果据此丢弃
        //适配作品的图片
        Glide.with(holder.itemView.context)
            .load(book.bookurl)
            .placeholder(R.drawable.pre_load) // 设置占位图
            .error(R.drawable.fail_load) // 设置错误图
            .into(holder.workimg)
        val query = BmobQuery<BookShelf>()
        //当书籍已经添加的时候不能再添加了
        query.addWhereEqualTo("userid", userId)
        query.addWhereEqualTo("b_name", book.book_name)
        // If the query fails, the callback changes nothing, and the button stays as this holder
        // last had it.
        query.findObjects(object : FindListener<BookShelf>() {
            override fun done(books: List<BookShelf>?, e: BmobException?) {
                // A late answer for a holder that now shows another book is dropped.
                if(e==null && holder.shows(book)){
                    if(books==null||books.isEmpty()){
                        // Enable and relabel explicitly, since a reused holder may have been
                        // disabled for a book already on the shelf.
                        holder.addButton.isEnabled = true
                        holder.addButton.text = "加入书架"
                        // The listener is installed only on this branch. On a reused holder it
                        // replaces any earlier listener, which was bound to a different book.
                        holder.addButton.setOnClickListener {
                            //添加书籍到书架，成功后禁用按钮
                            val bookshelf = BookShelf()
                            bookshelf.setb_name(book.book_name)
                            bookshelf.setuserid(userId)
                            bookshelf.setpicurl(book.bookurl)
                            bookshelf.save(object : SaveListener<String>() {
                                override fun done(objectId: String?, e: BmobException?) {
                                    // Only a successful save disables the button. A failed save
                                    // leaves it enabled, so another click tries again.
                                    if (e == null) {
                                        holder.addButton.isEnabled = false
                                        holder.addButton.text = "已添加"
                                    }
                                }

                            })
                        }
                    }else{
                        // The book is already on the shelf, so the button is disabled and no
                        // second entry can be saved from this row.
                        holder.addButton.isEnabled = false
                        holder.addButton.text = "已添加"
                    }
                }
            }

        })
        //点击图书页面跳转到书籍详情界面
        holder.workimg.setOnClickListener {
            val intent = Intent(holder.itemView.context, BookInformationActivity::class.java)
            // Only the book name is passed here; no source-activity extra is added.
            intent.putExtra("Book_name", book.book_name)
            ContextCompat.startActivity(holder.itemView.context, intent, null)
        }

    }

    override fun getItemCount(): Int {
        return authorworkList.size
    }
    /**
     * Holds the cover image and the add button, found once per holder in book_author_item.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        //适配书籍的图片和按钮
        val workimg: ImageView = view.findViewById(R.id.authorwork_img)
        val addButton: Button = view.findViewById(R.id.addButton)
    }

}
