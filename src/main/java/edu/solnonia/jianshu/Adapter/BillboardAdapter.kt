/*
 * Shows book rankings as cards, one card per inner list. Each card is filled from the first three
 * Book_rank entries of its list. The card's position chooses its style: position 0 shows reader
 * counts and opens HotBookActivity on tap, and every other position shows scores and opens
 * GoodBookActivity. Cover images load through Glide into the card's three ImageViews.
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

import edu.solnonia.jianshu.Activity.GoodBookActivity
import edu.solnonia.jianshu.Activity.HotBookActivity
import edu.solnonia.jianshu.Data.vo.Book_rank
import edu.solnonia.jianshu.R

/**
 * Each inner list must hold at least three entries, because binding reads indexes 0, 1 and 2
 * without a size check; a shorter list throws IndexOutOfBoundsException.
 */
class BillboardAdapter(var listOfBookRankList: List<List<Book_rank>>):
     RecyclerView.Adapter<BillboardAdapter.ViewHolder>(){
    /**
     * Looks up the card's views once per inflated layout, so rebinding a recycled card while
     * scrolling skips repeated findViewById lookups.
     */
    inner class ViewHolder(view:View):RecyclerView.ViewHolder(view){
        val bookRank_title:TextView=view.findViewById(R.id.bookRank_title)
        val bookRank_name1:TextView=view.findViewById(R.id.bookRank_name1)
        val bookRank_pic1:ImageView=view.findViewById(R.id.bookRank_pic1)
        val bookRank_desc1:TextView=view.findViewById(R.id.bookRank_desc1)
        val bookRank_name2:TextView=view.findViewById(R.id.bookRank_name2)
        val bookRank_pic2:ImageView=view.findViewById(R.id.bookRank_pic2)
        val bookRank_desc2:TextView=view.findViewById(R.id.bookRank_desc2)
        val bookRank_name3:TextView=view.findViewById(R.id.bookRank_name3)
        val bookRank_pic3:ImageView=view.findViewById(R.id.bookRank_pic3)
        val bookRank_desc3:TextView=view.findViewById(R.id.bookRank_desc3)
        val bookRank_backimg:LinearLayout=view.findViewById(R.id.bookRank_backimg)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_rank_item,parent,false)
        return ViewHolder(view)
    }

    /**
     * The branch sets the title, the three descriptions and the tap target first; names and covers
     * are then filled the same way for both branches.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bookRank = listOfBookRankList[position]
        // Only the first row takes this branch. With two lists, position 1 goes to the else
        // branch, and a longer outer list would make every later row a score card too.
        if (position == 0){
            holder.bookRank_title.text = "热门图书榜"
            holder.bookRank_desc1.text="在读人数:"+bookRank[0].countOfReaders
            holder.bookRank_desc2.text="在读人数:"+bookRank[1].countOfReaders
            holder.bookRank_desc3.text="在读人数:"+bookRank[2].countOfReaders
            // The listener sits on the background layout, so a tap anywhere on it starts the
            // activity with no extras; each bind replaces the listener set before.
            holder.bookRank_backimg.setOnClickListener{
                val intent=Intent(holder.itemView.context,HotBookActivity::class.java)
                startActivity(holder.itemView.context,intent,null)
            }
        }
        else{
            holder.bookRank_title.text = "高分图书榜"
            holder.bookRank_desc1.text="简书推荐值:"+bookRank[0].score
            holder.bookRank_desc2.text="简书推荐值:"+bookRank[1].score
            holder.bookRank_desc3.text="简书推荐值:"+bookRank[2].score
            holder.bookRank_backimg.setOnClickListener{
                val intent=Intent(holder.itemView.context,GoodBookActivity::class.java)
                startActivity(holder.itemView.context,intent,null)
            }
        }
        holder.bookRank_name1.text=bookRank[0].name
        Glide.with(holder.itemView.context)
            .load(bookRank[0].picUrl)
            .placeholder(R.drawable.pre_load)//在加载图片是显示默认图片
            .error(R.drawable.fail_load)//在加载失败时显示默认
            .into(holder.bookRank_pic1)
        holder.bookRank_name2.text=bookRank[1].name
        Glide.with(holder.itemView.context)
            .load(bookRank[1].picUrl)
            .placeholder(R.drawable.pre_load)//在加载图片是显示默认图片
            .error(R.drawable.fail_load)//在加载失败时显示默认
            .into(holder.bookRank_pic2)
        holder.bookRank_name3.text=bookRank[2].name
        Glide.with(holder.itemView.context)
            .load(bookRank[2].picUrl)
            .placeholder(R.drawable.pre_load)//在加载图片是显示默认图片
            .error(R.drawable.fail_load)//在加载失败时显示默认
            .into(holder.bookRank_pic3)
    }
    /**
     * One card per inner list, so an empty outer list shows no cards.
     */
    override fun getItemCount()=listOfBookRankList.size

}
