/*
 * Binds a replaceable list of Book items to book_item cards, giving each card a background color
 * chosen by its position and a cover loaded with Glide. Tapping a card opens
 * BookInformationActivity with the book's name and MainActivity as the source class. updateBooks
 * swaps in a new list and asks RecyclerView to rebind the visible rows.
 */
package edu.solnonia.jianshu.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat.startActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Activity.MainActivity
import edu.solnonia.jianshu.Data.vo.Book
import edu.solnonia.jianshu.R

class BookAdapter(var bookList: List<Book>) : RecyclerView.Adapter<BookAdapter.ViewHolder>() {
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bookList_Image: ImageView = view.findViewById(R.id.book_Image)
        val bookList_Name: TextView = view.findViewById(R.id.book_Name)
        val bookList_Introduce: TextView = view.findViewById(R.id.book_Introduce)
        val innerLinearLayout: LinearLayout = view.findViewById(R.id.bookItem_innerLinearLayout)
        val outerLinearLayout: LinearLayout = view.findViewById(R.id.bookItem_outerLinearLayout)
        val rankimg: ImageView = view.findViewById(R.id.bookItem_rankimg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = bookList[position]
        holder.bookList_Name.text = book.name
        holder.bookList_Introduce.text = book.introduce
        // The four backgrounds cycle by position: position 5 gives 5 % 4 = 1, the light blue
        // drawable, and position 8 wraps back to the first one.
        val backgrounds = arrayOf(
            R.drawable.color_lightpurple,
            R.drawable.color_lightblue,
            R.drawable.color_lightgreen,
            R.drawable.color_flesh
        )
        holder.innerLinearLayout.setBackgroundResource(backgrounds[position%4])
        Glide.with(holder.itemView.context)
            .load(book.picUrl)
            .placeholder(R.drawable.pre_load)//在加载图片是显示默认图片
            .error(R.drawable.fail_load)//在加载失败时显示默认
            .into(holder.bookList_Image)
        // The listener captures the book bound now, so a recycled holder gets a new listener
        // carrying its new book on every bind.
        holder.outerLinearLayout.setOnClickListener {
            val intent = Intent(holder.itemView.context, BookInformationActivity::class.java)
            intent.putExtra("Book_name", book.name)
            // A Class object goes in as a Serializable extra, so the receiver has to read it back
            // as a serializable value, not as a string.
            intent.putExtra("Source_Activity", MainActivity::class.java)
            startActivity(holder.itemView.context, intent, null)
        }
    }

    override fun getItemCount(): Int {
        return bookList.size
    }

    /**
     * Assigns the new list and calls notifyDataSetChanged, which rebinds every visible row without
     * per-item change animations.
     */
    fun updateBooks(newBooks: List<Book>) {
        bookList = newBooks
        notifyDataSetChanged()
    }
}
