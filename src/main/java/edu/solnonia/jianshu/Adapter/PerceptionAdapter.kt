/*
 * Binds each Perception in the list to a row that shows its text and its like and collect counts,
 * then fills in the author's name and avatar and the book's cover and author from asynchronous
 * Bmob queries. Late query results are applied only while holder.shows(perception) still holds, so
 * a recycled row keeps the item it now shows. The like and collect icons start from a lookup of
 * Like_bmob or Collect_bmob records that pair the current user with the perception id. A tap flips
 * the icon at once, then saves or deletes that record, and only after that succeeds does it adjust
 * the stored count through a read, change and update on Perception_bmob. Taps on the book area or
 * the text open detail screens, keyed by book name or perception id.
 */
package edu.solnonia.jianshu.Adapter

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.QueryListener
import cn.bmob.v3.listener.SaveListener
import cn.bmob.v3.listener.UpdateListener

import com.bumptech.glide.Glide

import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Activity.Perception_informationActivity
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.entity.Collect_bmob
import edu.solnonia.jianshu.Data.entity.Like_bmob
import edu.solnonia.jianshu.Data.entity.Perception_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.Data.vo.Perception
import edu.solnonia.jianshu.R

/**
 * @description:  感悟列表的适配器
 */
class PerceptionAdapter(val perceptionList: List<Perception>) :
    RecyclerView.Adapter<PerceptionAdapter.ViewHolder>() {

    /**
     * Looks up every child view once, when the row is created, so binding a recycled row only sets
     * values on the same references.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val perception_content: TextView = view.findViewById(R.id.perception_content)
        val perception_likecnt: TextView = view.findViewById(R.id.perception_likecnt)
        val perception_collectcnt: TextView = view.findViewById(R.id.perception_collectcnt)

        val perception_like: ImageView = view.findViewById(R.id.perception_likeicon)
        val perception_collect: ImageView = view.findViewById(R.id.perception_collecticon)
        val perception_userIcon: ImageView = view.findViewById(R.id.perception_avatar)
        val perception_username: TextView = view.findViewById(R.id.perception_username)
        val perception_bookPic: ImageView = view.findViewById(R.id.perception_bookpic)
        val perception_bookName: TextView = view.findViewById(R.id.perception_bookName)
        val perception_bookAuthor: TextView = view.findViewById(R.id.perception_bookAuthor)
        /**
         * The container for the book's cover, name and author; tapping it anywhere opens the book
         * screen.
         */
        val perception_bookInf: View = view.findViewById(R.id.perception_bookInf)
        }


    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
     * only so the layout params of perception_item are resolved against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.perception_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Fields known locally are set at once; the name, avatar, book details and icon states arrive
     * later from separate queries, whose callbacks may return in any order.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val perception = perceptionList[position]
        holder.itemView.tag = perception // 此行当前显示的感悟，迟到的查询结果据此丢弃

        holder.perception_content.text = perception.perception
        holder.perception_collectcnt.text = perception.countOfCollect.toString()
        holder.perception_likecnt.text = perception.countOfLike.toString()

        // The user is looked up by objectId equal to perception.userid; an error or an empty
        // result leaves the name and avatar as they were.
        BmobQuery<User_bmob>()
            .addWhereEqualTo("objectId", perception.userid)
            .findObjects(object : FindListener<User_bmob>() {
                override fun done(users: MutableList<User_bmob>?, e: BmobException?) {
                    // By the time the callback runs, the row may have been bound to another item,
                    // so the result is dropped.
                    if (!holder.shows(perception)) return
                    if(e == null){
                        if (users != null) {
                            if (users.isNotEmpty()) {
                                val user = users.first()
                                holder.perception_username.text=user.nickName
                                // When the user has no face file, a fixed default image address is
                                // loaded; the placeholder shows during loading and fail_load shows
                                // when loading fails.
                                Glide.with(holder.itemView.context)
                                    .load(user.face?.url ?: "https://cdn.example/avatar/default.png")
                                    .placeholder(R.drawable.pre_load) // 占位图
                                    .error(R.drawable.fail_load) // 加载失败显示的图片
                                    .into(holder.perception_userIcon)
                            }
                        }
                    }
                }
            })

        // Books are matched by name, not by id, so several books may share the name of the
        // perception's book.
        val query = BmobQuery<Book_info_bmob>()
        query.addWhereEqualTo("name",perception.bookname)  //按书名查询书籍信息
        query.findObjects(object :FindListener<Book_info_bmob>(){
            override fun done(books: MutableList<Book_info_bmob>?, e: BmobException?) {
                if (!holder.shows(perception)) return
                if (e == null){
                    // Each match overwrites the same views, so with several matches the row ends
                    // up showing the last book's author and cover.
                    books!!.forEach {
                        holder.perception_bookName.text=perception.bookname
                        holder.perception_bookAuthor.text=it.author_name
                        Glide.with(holder.itemView.context)
                            .load(it.picture.url)
                            .placeholder(R.drawable.pre_load) // 占位图
                            .error(R.drawable.fail_load) // 加载失败显示的图片
                            .into(holder.perception_bookPic)
                    }
                }
                else{
                    // A failed book query is only logged; the book views keep whatever they showed
                    // before.
                    Log.d("myLog","error")
                }
            }
        })


       //设置点赞icon
        updateIcon<Like_bmob>(
            holder.currentUserId(),
            perception.perceptionid,
            R.drawable.like2,
            R.drawable.like1
        ) { icon ->
            if (holder.shows(perception)) holder.perception_like.setImageResource(icon)
        }

        //设置收藏icon
        updateIcon<Collect_bmob>(
            holder.currentUserId(),
            perception.perceptionid,
            R.drawable.collect2,
            R.drawable.collect1
        ) { icon ->
            if (holder.shows(perception)) holder.perception_collect.setImageResource(icon)
        }

        // The listeners are set again on each bind so that they capture this row's current
        // perception and not the one it showed before recycling.
        holder.perception_like.setOnClickListener {
            handleLikeAction(perception, holder)
        }
        holder.perception_collect.setOnClickListener {
            handleCollectAction(perception, holder)
        }

        // The target screen receives only the book name under "Book_name".
        holder.perception_bookInf.setOnClickListener {
            val intent=Intent(holder.itemView.context, BookInformationActivity::class.java)
            intent.putExtra("Book_name",perception.bookname)
            ContextCompat.startActivity(holder.itemView.context,intent,null)
        }

        // The detail screen receives the perception id under "PerceptionId".
        holder.perception_content.setOnClickListener {
            val intent=Intent(holder.itemView.context,Perception_informationActivity::class.java)
            intent.putExtra("PerceptionId",perception.perceptionid)
            ContextCompat.startActivity(holder.itemView.context,intent,null)
        }
    }

    /**
     * inline with reified T turns T into the concrete record type at each call site, so the
     * anonymous FindListener<T> is built for Like_bmob or Collect_bmob. setIcon is noinline
     * because it is stored inside that listener object.
     */
    private inline fun <reified T> updateIcon(
        userId: String,
        articleId: String,
        iconActive: Int,
        iconInactive: Int,
        noinline setIcon: (Int) -> Unit
    ) {
        // The filter fields are the same pair that updateLikeStatus and updateCollectStatus write,
        // so a saved record turns up here on the next bind.
        val query = BmobQuery<T>()
            .addWhereEqualTo("userid", userId)
            .addWhereEqualTo("articleid", articleId)

        query.findObjects(object : FindListener<T>() {
            override fun done(resultList : MutableList<T>?, e: BmobException?) {
                // An error, a null list and an empty list all give the inactive icon, so a failed
                // query looks the same as "not liked" or "not collected".
                if (e == null && resultList != null && resultList.isNotEmpty()) {
                    // 记录已被点赞或收藏，设置为活跃图标
                    setIcon(iconActive)
                } else {
                    // 记录未被点赞或收藏，设置为非活跃图标
                    setIcon(iconInactive)
                }
            }
        })
    }

    /**
     * The icon serves as the like state. The current drawable's constantState is compared with
     * those of like1 and like2, both loaded from the same resources that setImageResource uses.
     */
    private fun handleLikeAction(perception: Perception, holder: ViewHolder) {
        // If the view holds no drawable, drawable is null and this call throws.
        val currentDrawable = holder.perception_like.drawable.constantState
        val inactiveDrawable = ContextCompat.getDrawable(holder.perception_like.context, R.drawable.like1)?.constantState
        val activeDrawable = ContextCompat.getDrawable(holder.perception_like.context, R.drawable.like2)?.constantState
        // When the icon matches neither like1 nor like2, the tap does nothing, so no record is
        // written.
        when (currentDrawable) {
            inactiveDrawable -> {
                holder.perception_like.setImageResource(R.drawable.like2)
                updateLikeStatus(perception, holder, true)
            }
            activeDrawable -> {
                holder.perception_like.setImageResource(R.drawable.like1)
                updateLikeStatus(perception, holder, false)
            }
        }
    }

    /**
     * Works the same way as handleLikeAction, but with collect1 and collect2 and the Collect_bmob
     * records.
     */
    private fun handleCollectAction(perception: Perception, holder: ViewHolder) {
        val currentDrawable = holder.perception_collect.drawable.constantState
        val inactiveDrawable = ContextCompat.getDrawable(holder.perception_collect.context, R.drawable.collect1)?.constantState
        val activeDrawable = ContextCompat.getDrawable(holder.perception_collect.context, R.drawable.collect2)?.constantState
        when (currentDrawable) {
            inactiveDrawable -> {
                holder.perception_collect.setImageResource(R.drawable.collect2)
                updateCollectStatus(perception, holder, true)
            }
            activeDrawable -> {
                holder.perception_collect.setImageResource(R.drawable.collect1)
                updateCollectStatus(perception, holder, false)
            }
        }
    }

    /**
     * The count is changed only after the record is saved or deleted without error; the icon has
     * already been flipped by the caller whatever the outcome.
     */
    private fun updateLikeStatus(perception: Perception, holder: ViewHolder, isLiked: Boolean) {
        if (isLiked) {
            // A record pairs the current user with perception.perceptionid. updateIcon looks for
            // the same pair to decide the icon.
            val like = Like_bmob().apply {
                this.userid = holder.currentUserId()
                this.articleid = perception.perceptionid
            }
            like.save(object : SaveListener<String>() {
                override fun done(objectId: String?, e: BmobException?) {
                    if (e == null) {
                        updatePerceptionLikeCount(perception, holder, true) // 更新点赞数
                    }
                }
            })
        } else {
            // Before a record can be deleted, its objectId is needed, so it is first found by the
            // same userid and articleid pair.
            val query = BmobQuery<Like_bmob>().apply {
                addWhereEqualTo("userid", holder.currentUserId())
                addWhereEqualTo("articleid", perception.perceptionid)
            }
            query.findObjects(object : FindListener<Like_bmob>() {
                override fun done(records: MutableList<Like_bmob>?, e: BmobException?) {
                    if (e == null) {
                        // Only the first match is deleted; when there are none, nothing is deleted
                        // and the count is left unchanged.
                        records?.firstOrNull()?.delete(object : UpdateListener() {
                            override fun done(e: BmobException?) {
                                if (e == null) {
                                    updatePerceptionLikeCount(perception, holder, false) // 更新点赞数
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * Mirrors updateLikeStatus for Collect_bmob records and the collect count.
     */
    private fun updateCollectStatus(perception: Perception, holder: ViewHolder, isCollected: Boolean) {
        if (isCollected) {
            val collect = Collect_bmob().apply {
                this.userid = holder.currentUserId()
                this.articleid = perception.perceptionid
            }
            collect.save(object : SaveListener<String>() {
                override fun done(objectId: String?, e: BmobException?) {
                    if (e == null) {
                        updatePerceptionCollectCount(perception, holder, true) // 更新收藏数
                    }
                }
            })
        } else {
            // The record must be found again by user and perception to get an object that can be
            // deleted.
            val query = BmobQuery<Collect_bmob>().apply {
                addWhereEqualTo("userid", holder.currentUserId())
                addWhereEqualTo("articleid", perception.perceptionid)
            }
            query.findObjects(object : FindListener<Collect_bmob>() {
                override fun done(records: MutableList<Collect_bmob>?, e: BmobException?) {
                    if (e == null) {
                        records?.firstOrNull()?.delete(object : UpdateListener() {
                            override fun done(e: BmobException?) {
                                if (e == null) {
                                    updatePerceptionCollectCount(perception, holder, false) // 更新收藏数
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * The stored count is read fresh from the server rather than taken from the local Perception,
     * so the change applies to the latest stored value.
     */
    internal fun updatePerceptionLikeCount(perception: Perception, holder: ViewHolder, increment: Boolean) {
        val query = BmobQuery<Perception_bmob>()
        // 根据 objectId 查询
        query.getObject(perception.perceptionid, object : QueryListener<Perception_bmob>(){
            override fun done(p: Perception_bmob?, e: BmobException?) {
                if (e == null && p != null) {
                    // For example, a stored count of 5 becomes 6 on a like and 4 on an unlike;
                    // there is no check that keeps it from going below zero.
                    p.countOfLike = if (increment) p.countOfLike + 1 else p.countOfLike - 1
                    perception.countOfLike = p.countOfLike
                    holder.perception_likecnt.text=p.countOfLike.toString() // 更新 UI
                    // The local object and the text are updated before this write finishes, and
                    // the write's result is ignored, so the display does not depend on the write
                    // succeeding.
                    p.update(perception.perceptionid, object : UpdateListener() {
                        override fun done(e: BmobException?) {
                            // 可以添加额外的日志记录或错误处理
                        }
                    })
                }
            }
        })
    }


    /**
     * Same read, change and write as updatePerceptionLikeCount, applied to countOfCollect and the
     * collect text.
     */
    internal fun updatePerceptionCollectCount(perception: Perception, holder: ViewHolder, increment: Boolean) {
        val query = BmobQuery<Perception_bmob>()
        query.getObject(perception.perceptionid, object : QueryListener<Perception_bmob>(){
            override fun done(p: Perception_bmob?, e: BmobException?) {
                if (e == null && p != null) {
                    p.countOfCollect = if (increment) p.countOfCollect + 1 else p.countOfCollect - 1
                    perception.countOfCollect = p.countOfCollect
                    holder.perception_collectcnt.text=p.countOfCollect.toString() // 更新 UI
                    p.update(perception.perceptionid, object : UpdateListener() {
                        override fun done(e: BmobException?) {
                            // 可以添加额外的日志记录或错误处理
                        }
                    })
                }
            }
        })
    }

    /**
     * The list is fixed at construction, so the row count changes only if the list object behind
     * perceptionList changes.
     */
    override fun getItemCount()=perceptionList.size
}
