/*
 * Binds each book review (Marking) to a RecyclerView row. The grade icon, text and like and
 * collect counts come from the list item, while the author's name and avatar and the current
 * user's like and collect state are fetched from Bmob on every bind. Tapping the like or collect
 * icon flips it at once and then saves or deletes a Like_bmob or Collect_bmob record. Only after
 * that succeeds does it re-read the server Marking_bmob and change its count by one. The list
 * item, the row label and the server copy therefore share each count, and every server reply
 * arrives asynchronously, possibly after the holder has been rebound to another review.
 */
package edu.solnonia.jianshu.Adapter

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

import edu.solnonia.jianshu.Data.entity.Collect_bmob
import edu.solnonia.jianshu.Data.entity.Like_bmob
import edu.solnonia.jianshu.Data.entity.Marking_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.Data.vo.Marking
import edu.solnonia.jianshu.R

/**
 * Never adds or removes items from the list it is given, but the update methods below overwrite
 * the counts on its Marking objects in place.
 */
class MarkingAdapter (val markingList :List<Marking>):RecyclerView.Adapter<MarkingAdapter.ViewHolder>() {
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val user_Image: ImageView = view.findViewById(R.id.goodperception_avatar)
        val user_name : TextView= view.findViewById(R.id.user_Name)
        val evaluation: TextView = view.findViewById(R.id.goodContent)
        val marking_likecnt: TextView=view.findViewById(R.id.marking_likecnt)
        val marking_collectcnt: TextView=view.findViewById(R.id.marking_collectcnt)
        val marking_grade: ImageView=view.findViewById(R.id.marking_grade)
        val marking_like: ImageView=view.findViewById(R.id.marking_like)
        val marking_collect: ImageView=view.findViewById(R.id.marking_collect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.goodperception_item, parent, false)
        return ViewHolder(view)
    }


    /**
     * Runs on every bind and rebind, so each call starts three server queries (author, like state,
     * collect state) and rewires both click listeners with this row's marking.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val marking = markingList[position]
        holder.itemView.tag = marking // 此行当前显示的书评，迟到的查询结果据此丢弃
        // Values 1, 2 and 3 each pick a grade icon; any other value sets no image.
        when(marking.grade) {
            1 -> holder.marking_grade.setImageResource(R.drawable.recommend1)
            2 -> holder.marking_grade.setImageResource(R.drawable.normal1)
            3 -> holder.marking_grade.setImageResource(R.drawable.bad1)
        }
        holder.evaluation.text = marking.evaluation
        holder.marking_collectcnt.text= marking.countOfCollect.toString()
        holder.marking_likecnt.text= marking.countOfLike.toString()
        // Looks up the author by objectId and uses only the first match; an error or an empty
        // result leaves the name and avatar unchanged.
        val userQuery: BmobQuery<User_bmob> = BmobQuery()
        userQuery.addWhereEqualTo("objectId", marking.userid)
        userQuery.findObjects(object : FindListener<User_bmob>() {
            override fun done(users : List<User_bmob>?, e : BmobException?) {
                if (!holder.shows(marking)) return
                if (e == null) {
                    if (users != null) {
                        if (users.isNotEmpty()) {
                            val user = users[0]
                            holder.user_name.text = user.nickName
                            // A user without a face file gets a fixed fallback avatar URL, and
                            // Glide shows pre_load while loading and fail_load if the load fails.
                            Glide.with(holder.itemView.context).load(user.face?.url ?: "https://bmob-cdn.example/default_avatar.png")
                                .placeholder(R.drawable.pre_load)
                                .error(R.drawable.fail_load)
                                .into(holder.user_Image)

                        }
                    }
                }
            }
        })
        // Shows like2 when a Like_bmob record exists for this user and review, otherwise like1;
        // the icon is set only while the holder still shows this marking.
        updateIcon<Like_bmob>(holder.currentUserId(), marking.markingid, R.drawable.like2, R.drawable.like1) {
            if (holder.shows(marking)) holder.marking_like.setImageResource(it)
        }

        // Same check against Collect_bmob records, choosing between collect2 and collect1.
        updateIcon<Collect_bmob>(holder.currentUserId(), marking.markingid, R.drawable.collect2, R.drawable.collect1) {
            if (holder.shows(marking)) holder.marking_collect.setImageResource(it)
        }

        // Each listener captures this bind's marking and holder, and the next bind replaces it.
        holder.marking_like.setOnClickListener {
            handleLikeAction(marking, holder)
        }

        holder.marking_collect.setOnClickListener {
            handleCollectAction(marking, holder)
        }

    }
    // Shows the active icon when a matching record exists, otherwise the inactive one
    private inline fun <reified T> updateIcon(userId: String, articleId: String, activeSrc: Int, inactiveSrc: Int, crossinline setImage: (Int) -> Unit) {
        // Because of reified T, each inline call site builds the query for its concrete record
        // class. setImage is crossinline because it runs inside the anonymous listener, not in
        // this function's own body.
        val query: BmobQuery<T> = BmobQuery<T>()
            .addWhereEqualTo("userid", userId)
            .addWhereEqualTo("articleid", articleId)

        query.findObjects(object : FindListener<T>() {
            override fun done(records: MutableList<T>?, e: BmobException?) {
                // Any error, null or empty result counts as no record, so the inactive icon is set
                // instead of leaving the previous one.
                if (e == null && records != null && records.isNotEmpty()) {
                    setImage(activeSrc)
                } else {
                    setImage(inactiveSrc)
                }
            }
        })
    }
    private fun handleLikeAction(marking: Marking, holder: ViewHolder) {
        // Reads the current state back from the icon by comparing drawable constant states with
        // freshly loaded like1 and like2; if the icon matches neither, the tap does nothing.
        val currentDrawable = holder.marking_like.drawable.constantState
        val inactiveDrawable = ContextCompat.getDrawable(holder.marking_like.context, R.drawable.like1)?.constantState
        val activeDrawable = ContextCompat.getDrawable(holder.marking_like.context, R.drawable.like2)?.constantState

        if (currentDrawable == inactiveDrawable) {
            // The icon flips before any server call, and the count changes only once the server
            // confirms.
            holder.marking_like.setImageResource(R.drawable.like2)
            updateLikeStatus(marking, holder, true)
        } else if (currentDrawable == activeDrawable) {
            holder.marking_like.setImageResource(R.drawable.like1)
            updateLikeStatus(marking, holder, false)
        }
    }

    private fun handleCollectAction(marking: Marking, holder: ViewHolder) {
        val currentDrawable = holder.marking_collect.drawable.constantState
        val inactiveDrawable = ContextCompat.getDrawable(holder.marking_collect.context, R.drawable.collect1)?.constantState
        val activeDrawable = ContextCompat.getDrawable(holder.marking_collect.context, R.drawable.collect2)?.constantState

        // Same read-back from the icon as for likes, with collect1 as inactive and collect2 as
        // active.
        if (currentDrawable == inactiveDrawable) {
            holder.marking_collect.setImageResource(R.drawable.collect2)
            updateCollectStatus(marking, holder,true)
        } else if (currentDrawable == activeDrawable) {
            holder.marking_collect.setImageResource(R.drawable.collect1)
            updateCollectStatus(marking,holder, false)
        }
    }

    private fun updateLikeStatus(marking: Marking, holder: ViewHolder, like: Boolean) {
        if (like) {
            // 创建并保存一个新的Like记录
            val likeEntity = Like_bmob().apply {
                userid = holder.currentUserId()
                articleid = marking.markingid
            }
            // The count is raised only in this callback, so a failed save leaves the count as it
            // was.
            likeEntity.save(object : SaveListener<String>() {
                override fun done(objectId: String?, e: BmobException?) {
                    if (e == null) {
                        updateMarkingLikeCount(marking,holder,true)
                    }
                }
            })
        } else {
            // 查找并删除已有的Like记录
            val query = BmobQuery<Like_bmob>()
            query.addWhereEqualTo("userid", holder.currentUserId())
            query.addWhereEqualTo("articleid", marking.markingid)
            // Only the first matching record is deleted, and the count drops only after that
            // delete succeeds; if no record matches, nothing changes.
            query.findObjects(object : FindListener<Like_bmob>() {
                override fun done(results: MutableList<Like_bmob>?, e: BmobException?) {
                    if (e == null && results != null && results.isNotEmpty()) {
                        val likeToDelete = results[0]
                        likeToDelete.delete(object : UpdateListener() {
                            override fun done(e: BmobException?) {
                                if (e == null) {
                                    updateMarkingLikeCount(marking, holder,false)
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    private fun updateCollectStatus(marking: Marking, holder: ViewHolder, collect: Boolean) {
        if (collect) {
            // 创建并保存一个新的Collect记录
            val collectEntity = Collect_bmob().apply {
                userid = holder.currentUserId()
                articleid = marking.markingid
            }
            // The collect count rises only after the new record is saved.
            collectEntity.save(object : SaveListener<String>() {
                override fun done(objectId: String?, e: BmobException?) {
                    if (e == null) {
                        updateMarkingCollectCount(marking, holder,true)
                    }
                }
            })
        } else {
            // 查找并删除已有的Collect记录
            val query = BmobQuery<Collect_bmob>()
            query.addWhereEqualTo("userid", holder.currentUserId())
            query.addWhereEqualTo("articleid", marking.markingid)
            // Deletes only the first matching Collect_bmob record and then lowers the count; if no
            // record matches, nothing changes.
            query.findObjects(object : FindListener<Collect_bmob>() {
                override fun done(results: MutableList<Collect_bmob>?, e: BmobException?) {
                    if (e == null && results != null && results.isNotEmpty()) {
                        val collectToDelete = results[0]
                        collectToDelete.delete(object : UpdateListener() {
                            override fun done(e: BmobException?) {
                                if (e == null) {
                                    updateMarkingCollectCount(marking, holder,false)
                                }
                            }
                        })
                    }
                }
            })
        }
    }
    /**
     * Read-modify-write on the server copy: a stored count of 5 becomes 6 on increment or 4 on
     * decrement, and the list item and label show it before the update is sent.
     */
    fun updateMarkingLikeCount(marking: Marking,holder: ViewHolder, increment: Boolean) {
        val query = BmobQuery<Marking_bmob>()
        // Starts from the server's stored count rather than the local one. For example, with a
        // local 3 and a stored 5, an increment gives 6.
        query.getObject(marking.markingid, object : QueryListener<Marking_bmob>() {
            override fun done(markingObject: Marking_bmob?, e: BmobException?) {
                if (e == null && markingObject != null) {
                    markingObject.countOfLike = if (increment) markingObject.countOfLike + 1 else markingObject.countOfLike - 1
                    marking.countOfLike = markingObject.countOfLike
                    holder.marking_likecnt.text=markingObject.countOfLike.toString()
                    // The marking and the label already hold the new value here, and the
                    // completion callback ignores the outcome.
                    markingObject.update(marking.markingid, object : UpdateListener() {
                        override fun done(e: BmobException?) {
                        }
                    })
                }
            }
        })
    }
    /**
     * Same read-modify-write on countOfCollect: a stored 2 becomes 3 on increment or 1 on
     * decrement, and the row label and list item show it before the update is sent.
     */
    fun updateMarkingCollectCount(marking: Marking,holder:ViewHolder, increment: Boolean) {
        val query = BmobQuery<Marking_bmob>()
        query.getObject(marking.markingid, object : QueryListener<Marking_bmob>() {
            override fun done(markingObject: Marking_bmob?, e: BmobException?) {
                if (e == null && markingObject != null) {
                    markingObject.countOfCollect = if (increment) markingObject.countOfCollect + 1 else markingObject.countOfCollect - 1
                    marking.countOfCollect = markingObject.countOfCollect
                    holder.marking_collectcnt.text=markingObject.countOfCollect.toString()
                    markingObject.update(marking.markingid, object : UpdateListener() {
                        override fun done(e: BmobException?) {
                        }
                    })
                }
            }
        })
    }
    /**
     * The row count follows the list passed to the constructor.
     */
    override fun getItemCount() =  markingList.size
}
