package edu.solnonia.jianshu.Adapter

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * True while this holder still shows item (set as its itemView's tag at bind) on a live screen, so a
 * late answer may be written to it.
 */
internal fun RecyclerView.ViewHolder.shows(item: Any) =
    itemView.tag == item && (itemView.context as? Activity)?.isDestroyed != true

/** 当前登录的用户：点赞和收藏记在他的名下 */
internal fun RecyclerView.ViewHolder.currentUserId() =
    itemView.context.getSharedPreferences("userinf", Context.MODE_PRIVATE).getString("user_id", "").toString()
