/*
 * Shows a fixed list of Book items for one category as book_item cards with Glide-loaded covers.
 * The categoryId given at construction decides which category activity class is passed as the
 * source when a tap opens BookInformationActivity with the book's name. Unlike BookAdapter, it has
 * no background cycling and no method to replace the list after creation.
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
import edu.solnonia.jianshu.Activity.LiteratureActivity
import edu.solnonia.jianshu.Activity.ManagementActivity
import edu.solnonia.jianshu.Activity.PhilosophyActivity
import edu.solnonia.jianshu.Activity.PsychologyActivity
import edu.solnonia.jianshu.Activity.ScienceActivity
import edu.solnonia.jianshu.Data.vo.Book
import edu.solnonia.jianshu.R

/**
 * bookList is a read-only property here, so showing other books needs a new adapter instance.
 */
class BookAdapter2(val bookList: List<Book>, val categoryId: Int) :
    RecyclerView.Adapter<BookAdapter2.ViewHolder>() {
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bookList_Image: ImageView = view.findViewById(R.id.book_Image)
        val bookList_Name: TextView = view.findViewById(R.id.book_Name)
        val bookList_Introduce: TextView = view.findViewById(R.id.book_Introduce)
        val outerLinearLayout: LinearLayout = view.findViewById(R.id.bookItem_outerLinearLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_item, parent, false)
        val holder = ViewHolder(view)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = bookList[position]
        holder.bookList_Name.text = book.name
        holder.bookList_Introduce.text = book.introduce
        Glide.with(holder.itemView.context)
            .load(book.picUrl)
            .placeholder(R.drawable.pre_load)//在加载图片是显示默认图片
            .error(R.drawable.fail_load)//在加载失败时显示默认
            .into(holder.bookList_Image)
        // A tap anywhere on the outer layout starts the detail screen. The when runs at tap time,
        // but categoryId is fixed, so every card sends the same source class.
        holder.outerLinearLayout.setOnClickListener {
            val intent = Intent(holder.itemView.context, BookInformationActivity::class.java)
            intent.putExtra("Book_name", book.name)
            // Categories 1 to 5 map to the five category activities: categoryId 3 gives
            // PsychologyActivity, while 0 or 6 gives null.
            val sourceActivity = when (categoryId) {
                1 -> LiteratureActivity::class.java
                2 -> ManagementActivity::class.java
                3 -> PsychologyActivity::class.java
                4 -> ScienceActivity::class.java
                5 -> PhilosophyActivity::class.java
                else -> null
            }
            // With an out-of-range categoryId, the Source_Activity extra is stored with a null
            // value.
            intent.putExtra("Source_Activity",sourceActivity )
            startActivity(holder.itemView.context, intent, null)
        }
    }

    override fun getItemCount() = bookList.size
}
