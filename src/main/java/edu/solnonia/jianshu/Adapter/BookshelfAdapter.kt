/*
 * Binds each Book_Shelf entry to a bookshelf_item row showing its name and a cover loaded by
 * Glide. The entry named "添加" is treated as an add tile that opens MainActivity. A select mode,
 * switched by toggleSelectMode, shows a selection icon on ordinary rows. While it is on, tapping
 * the icon or the cover adds or removes that row's position in selectedItems, and
 * onSelectionChanged receives the new count. Outside select mode a cover tap opens
 * BookInformationActivity for that book, and selection is keyed by adapter position rather than by
 * the entry itself.
 */
package edu.solnonia.jianshu.Adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Activity.BookShelfActivity
import edu.solnonia.jianshu.Activity.MainActivity
import edu.solnonia.jianshu.Data.vo.Book_Shelf
import edu.solnonia.jianshu.R

class BookshelfAdapter(val context: Context, val bookshelf:ArrayList<Book_Shelf>):
    RecyclerView.Adapter<BookshelfAdapter.ViewHolder>() {
    /**
     * Starts false; only toggleSelectMode changes it.
     */
    private var isSelectMode = false
    /**
     * Receives the size of selectedItems after every toggleSelection and when select mode is
     * switched off; switching it on does not call it.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null
    /**
     * Adapter positions of the chosen rows, readable from outside the adapter.
     */
    val selectedItems = mutableSetOf<Int>()

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val bookshelfBkimg: ImageView = view.findViewById(R.id.bookshelf_bkimg)
        val bookshelfSelectIcon: ImageView = view.findViewById(R.id.bookshelf_select_icon)
        val bookshelfBkname: TextView = view.findViewById(R.id.bookshelf_bkname)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.bookshelf_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book_shelf = bookshelf[position]
        holder.bookshelfBkname.text = book_shelf.bkname

        // The add tile uses a bundled drawable and never shows the select icon, so it cannot be
        // selected through either view.
        if (book_shelf.bkname == "添加") {
            holder.bookshelfBkimg.scaleType = ImageView.ScaleType.CENTER_INSIDE
            holder.bookshelfBkimg.setImageResource(R.drawable.add)
            holder.bookshelfSelectIcon.visibility = View.GONE
        } else {
            // Scale type, visibility and icon are set on every bind because recycled holders keep
            // the state of the row they last showed.
            holder.bookshelfBkimg.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.bookshelfSelectIcon.visibility = if (isSelectMode) View.VISIBLE else View.GONE
            // With select mode on and selectedItems = {0, 2}, position 2 shows the selected
            // drawable and position 1 shows the select drawable.
            holder.bookshelfSelectIcon.setImageResource(if (selectedItems.contains(position)) R.drawable.selected else R.drawable.select)
            Glide.with(holder.itemView.context)
                .load(book_shelf.picurl)
                .placeholder(R.drawable.pre_load)
                .error(R.drawable.fail_load)
                .into(holder.bookshelfBkimg)
        }

        // Set on every row, including the add tile, where the icon is hidden and so cannot be
        // tapped.
        holder.bookshelfSelectIcon.setOnClickListener {
            toggleSelection(position)
        }

        // The add-tile check comes first, so that tile opens MainActivity even in select mode;
        // other rows toggle selection instead of navigating while select mode is on.
        holder.bookshelfBkimg.setOnClickListener {
            if (book_shelf.bkname == "添加"){
                val intent = Intent(context,MainActivity::class.java)
                context.startActivity(intent)
            }else if (isSelectMode) {
                toggleSelection(position)
            } else {
                val intent = Intent(holder.itemView.context, BookInformationActivity::class.java)
                intent.putExtra("Book_name", book_shelf.bkname)
                // The class object goes in as a Serializable extra telling the next screen which
                // activity it came from.
                intent.putExtra("Source_Activity", BookShelfActivity::class.java)
                ContextCompat.startActivity(holder.itemView.context, intent, null)
            }
        }
    }
    override fun getItemCount(): Int {
        return bookshelf.size
    }
    /**
     * Leaving select mode clears the selection and reports 0; notifyDataSetChanged rebinds every
     * row so icons appear or disappear together.
     */
    fun toggleSelectMode() {
        isSelectMode = !isSelectMode
        if (!isSelectMode) {
            selectedItems.clear()
            onSelectionChanged?.invoke(selectedItems.size)
        }
        notifyDataSetChanged()
    }
    private fun toggleSelection(position: Int) {
        if (selectedItems.contains(position)) {
            selectedItems.remove(position)
        } else {
            selectedItems.add(position)
        }
        // Only this row is rebound to swap its icon; selecting 3 when the set is {1} gives {1, 3},
        // and the callback gets 2.
        notifyItemChanged(position)
        onSelectionChanged?.invoke(selectedItems.size)
    }
}
