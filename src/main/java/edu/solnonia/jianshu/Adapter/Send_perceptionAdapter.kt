/*
 * Shows the user's shelf books as a pickable list and records the picked book's name in the
 * top-level selectedBook, which other code reads and writes through the JVM-named accessors. Each
 * row tap consults the adapter's position map, so only one book can be marked at a time and it
 * must be unpicked before another can be picked.
 */
package edu.solnonia.jianshu.Adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Data.vo.Book_Shelf
import edu.solnonia.jianshu.R

/**
 * "" until a book is picked, and again after the picked book is unpicked.
 */
var selectedBook: String = "" // 全局变量存储所选的书籍

/**
 * A top-level var already compiles to getSelectedBook and setSelectedBook on the JVM, so these
 * functions are renamed there to avoid a signature clash while keeping their Kotlin names.
 */
@JvmName("readSelectedBook")
fun getSelectedBook(): String = selectedBook

@JvmName("writeSelectedBook")
fun setSelectedBook(book: String) {
    selectedBook = book
}

class send_perceptionAdapter (val bookList: List<Book_Shelf>)
    :RecyclerView.Adapter<send_perceptionAdapter.ViewHolder>() {
    /**
     * Maps row position to a picked flag; unpicking stores false rather than removing the key.
     */
    private val map = mutableMapOf<Int, Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):ViewHolder {
        val view=LayoutInflater.from(parent.context).inflate(R.layout.bookpic_item,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder,position:Int){
        val book = bookList[position]
        Glide.with(holder.itemView.context).load(book.picurl).placeholder(R.drawable.pre_load).error(R.drawable.fail_load).into(holder.book_Image)
        holder.book_Name.text=book.bkname
        holder.book_Image.setOnClickListener {
            // only one book may be selected at a time
            var count=0
            // For example, with row 2 picked, a tap on row 5 finds count 1 and map[5] not true, so
            // nothing happens; tapping row 2 clears it, and row 5 can then be picked.
            for(entry in map){
                if(entry.value==true){
                    count++
                }
            }
            if(count==0){
                map[position]=true
                holder.background.setBackgroundColor(Color.CYAN)//改变背景颜色
                setSelectedBook(book.bkname)
            }
            else if(count==1&&map[position]==true){
                map[position]=false
                holder.background.setBackgroundColor(Color.WHITE)//改变为初始颜色
                setSelectedBook("")
            }
        }
    }

    override fun getItemCount():Int{
        return bookList.size
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val book_Image: ImageView =view.findViewById(R.id.send_bookimg)
        val book_Name: TextView =view.findViewById(R.id.send_bookname)
        val background: LinearLayout =view.findViewById(R.id.bookpic_background)
    }
}
