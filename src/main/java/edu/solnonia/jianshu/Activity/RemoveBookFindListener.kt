/*
 * Handles the lookup for one book being removed. On success it deletes the first matching record
 * and passes the position on to RemoveBookUpdateListener. On error it only closes the dialog.
 */
package edu.solnonia.jianshu.Activity

import androidx.appcompat.app.AlertDialog
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import edu.solnonia.jianshu.Data.entity.BookShelf

class RemoveBookFindListener(
    private val dialog: AlertDialog,
    private val activity: BookShelfActivity,
    private val position: Int
) : FindListener<BookShelf>() {

    override fun done(books: List<BookShelf>?, e: BmobException?) {
        if (e == null) {
            books?.firstOrNull()?.let { book ->
                book.delete(RemoveBookUpdateListener(activity, position, dialog))
            }
        } else {
            dialog.dismiss()
        }
    }
}
