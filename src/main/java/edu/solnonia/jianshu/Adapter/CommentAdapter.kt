/*
 * For each Comment, runs two chained Bmob queries: the Comment_bmob whose objectId is
 * comment.commentid fills text and creation time, then the User_bmob whose objectId is that
 * record's comment_personid fills nickname and avatar. The queries complete asynchronously, so a
 * recycled holder may already show another comment when a result arrives. Each callback therefore
 * checks holder.shows(comment) against the comment captured for this bind and drops the result
 * otherwise. Failed or empty queries are only logged.
 */
package edu.solnonia.jianshu.Adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import com.bumptech.glide.Glide
import edu.solnonia.jianshu.Data.entity.Comment_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.Data.vo.Comment
import edu.solnonia.jianshu.R

/**
 * The list is read only by position; each entry's commentid is the key used to look it up in Bmob.
 */
class CommentAdapter(val commentList: List<Comment>) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userIcon: ImageView = view.findViewById(R.id.inf_comment_user_icon)
        val userName: TextView = view.findViewById(R.id.inf_comment_postPersonName)
        val content: TextView = view.findViewById(R.id.inf_comment_textView_perception)
        val commentTime: TextView = view.findViewById(R.id.inf_comment_commentTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comment = commentList[position]
        holder.itemView.tag = comment // 此行当前显示的评论，迟到的查询结果据此丢弃

        // Load the comment first, then its author's name and avatar
        val bmobQuery = BmobQuery<Comment_bmob>()
        // Only the first match is used, if the query returns more than one.
        bmobQuery.addWhereEqualTo("objectId", comment.commentid)
        bmobQuery.findObjects(object : FindListener<Comment_bmob>() {
            override fun done(comments: List<Comment_bmob>?, e: BmobException?) {
                // Checked before the error branch, so a stale result, success or failure, neither
                // updates nor logs for this row.
                if (!holder.shows(comment)) return
                if (e == null && !comments.isNullOrEmpty()) {
                    val comment_bmob = comments.first()
                    holder.content.text = comment_bmob.text
                    // createdAt is shown as returned by Bmob, prefixed with a space.
                    holder.commentTime.text = " " + comment_bmob.createdAt

                    // This query starts only after the comment lookup succeeds, because it needs
                    // comment_personid from that record.
                    val userQuery = BmobQuery<User_bmob>()
                    userQuery.addWhereEqualTo("objectId", comment_bmob.comment_personid)
                    userQuery.findObjects(object : FindListener<User_bmob>() {
                        override fun done(userList: List<User_bmob>?, e: BmobException?) {
                            // Checked again because the row may have been rebound while the second
                            // query was running.
                            if (!holder.shows(comment)) return
                            if (e == null && !userList.isNullOrEmpty()) {
                                val user_bmob = userList.first()
                                holder.userName.text = user_bmob.nickName
                                // A null face gives Glide a null model; placeholder and error both
                                // use pre_load, so the avatar stays on the loading image.
                                Glide.with(holder.userIcon.context)
                                    .load(user_bmob.face?.url)
                                    .placeholder(R.drawable.pre_load)
                                    .error(R.drawable.pre_load)
                                    .into(holder.userIcon)
                            } else {
                                Log.d("myLog", "User query error: ${e?.message}")
                            }
                        }
                    })
                } else {
                    // When the query succeeds with no rows, e is null and the log shows "null" as
                    // the message.
                    Log.d("myLog", "Comment query error: ${e?.message}")
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return commentList.size
    }
}
