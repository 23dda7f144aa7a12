/*
 * Completes one removal after Bmob confirms the delete. It drops the entry at position from
 * booklist, removes that position from the adapter's selection and shifts higher selected
 * positions down by one, then refreshes the grid and the count label. The dialog is dismissed
 * whether or not the delete succeeded.
 */
package edu.solnonia.jianshu.Activity

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.UpdateListener

class RemoveBookUpdateListener(
    private val activity: BookShelfActivity,
    private val position: Int,
    private val dialog: AlertDialog

) : UpdateListener() {
    override fun done(e: BmobException?) {
        if (e == null) {
            // 如果是批量删除，需要考虑位置变化
            activity.booklist.removeAt(position)
            activity.adapter.selectedItems.remove(position)
            // 调整其他选中项的位置
            activity.adapter.selectedItems.filter { it > position }.forEach { pos ->
                activity.adapter.selectedItems.remove(pos)
                activity.adapter.selectedItems.add(pos - 1)
            }
            Toast.makeText(activity, "移除成功", Toast.LENGTH_SHORT).show()
            activity.adapter.notifyDataSetChanged()
            activity.adapter.onSelectionChanged?.invoke(activity.adapter.selectedItems.size)
        }
        dialog.dismiss()
    }
}
