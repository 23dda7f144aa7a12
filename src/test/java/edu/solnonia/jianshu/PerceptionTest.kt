/*
 * Covers the screens for readers' notes on books: the feed with likes and collects, posting a note
 * tied to a chosen book, the note detail page with its comments, a user's own posts, and screens
 * whose store answers arrive late or offline. Rows are saved first through book, perception or
 * signedInPostWithComment, then the activity is opened. Its views, toasts, started intents and
 * stored rows are then checked. Store answers are queued on the main looper, and each one checks
 * the network only when it runs, which leftOrOfflineBeforeAnswers depends on.
 */
package edu.solnonia.jianshu

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Activity.MyPostActivity
import edu.solnonia.jianshu.Activity.PerceptionActivity
import edu.solnonia.jianshu.Activity.Perception_informationActivity
import edu.solnonia.jianshu.Activity.sendPerceptionActivity
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.entity.Comment_bmob
import edu.solnonia.jianshu.Data.entity.Like_bmob
import edu.solnonia.jianshu.Data.entity.Perception_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PerceptionTest : AppTestBase() {

    /**
     * Saves a book with only a name and the author 老子, enough for the feed and detail lines.
     */
    private fun book(name: String) = save(Book_info_bmob().apply { this.name = name; author_name = "老子" })

    /**
     * Every note here is on 道德经, so each links to the book saved by book("道德经").
     */
    private fun perception(by: User_bmob, text: String) = save(Perception_bmob().apply { b_name = "道德经"; perception = text; userid = by.objectId })

    /** amy, signed in, posts on 道德经 and comments on her post. */
    private fun signedInPostWithComment(): Perception_bmob {
        val amy = user().also { signIn(it) }
        book("道德经")
        val post = perception(amy, "上善若水")
        save(Comment_bmob().apply { perceptionid = post.objectId; text = "同感"; comment_personid = amy.objectId })
        return post
    }

    @Test
    fun feed() {
        val amy = user().also { signIn(it) }
        book("道德经")
        // The post belongs to bob, so amy's like and collect are on someone else's note.
        val post = perception(user("bob"), "上善若水")
        val feed = open<PerceptionActivity>()
        val row = feed.item(R.id.perception_recyclerView, 0)
        assertEquals(listOf("上善若水", "Nick bob", "道德经", "老子"),
            listOf(R.id.perception_content, R.id.perception_username, R.id.perception_bookName, R.id.perception_bookAuthor)
                .map { row.findViewById<TextView>(it).text.toString() })

        val like = row.findViewById<ImageView>(R.id.perception_likeicon)
        like.tap()
        row.findViewById<View>(R.id.perception_collecticon).tap()
        assertTrue(like.shows(R.drawable.like2))
        assertEquals("1", row.findViewById<TextView>(R.id.perception_likecnt).text)
        assertEquals(amy.objectId, rows<Like_bmob>().single().userid)
        // The holder is redrawn from stored data, so the like must survive it.
        row.rebind(0)
        assertEquals("1", row.findViewById<TextView>(R.id.perception_likecnt).text)
        assertTrue(like.shows(R.drawable.like2))
        like.tap()
        assertTrue(like.shows(R.drawable.like1))
        // After a like and then an unlike, the like count is back to 0, while the single collect
        // remains 1.
        assertEquals(listOf(0, 1), rows<Perception_bmob>().single().let { listOf(it.countOfLike, it.countOfCollect) })

        // Tapping the text opens the note by its objectId, and tapping the book area opens the
        // book details by name.
        row.findViewById<View>(R.id.perception_content).tap()
        assertEquals(post.objectId, feed.started()!!.getStringExtra("PerceptionId"))
        row.findViewById<View>(R.id.perception_bookInf).tap()
        assertEquals("道德经", feed.started()!!.getStringExtra("Book_name"))
        feed.tap(R.id.fab)
        assertEquals(sendPerceptionActivity::class.java.name, feed.started()!!.component!!.className)
    }

    @Test
    fun sendPerception() {
        val amy = user().also { signIn(it) }
        book("道德经"); book("论语")
        val send = open<sendPerceptionActivity>()
        send.type(R.id.mycontent, "学而时习之")
        // Submitting before a book is picked only shows a toast and saves nothing.
        send.tap(R.id.submit)
        assertEquals("请选择一本书！", toast())
        assertEquals(0, rows<Perception_bmob>().size)

        // Item 1 is the second saved book, 论语, which becomes the note's book.
        send.item(R.id.send_recyclerview, 1).findViewById<View>(R.id.send_bookimg).tap()
        send.tap(R.id.submit)
        assertEquals("发布成功！", toast())
        assertEquals(PerceptionActivity::class.java.name, send.started()!!.component!!.className)
        val saved = rows<Perception_bmob>().single()
        assertEquals(listOf("论语", "学而时习之", amy.objectId), listOf(saved.b_name, saved.perception, saved.userid))
    }

    @Test
    fun leftOrOfflineBeforeAnswers() {
        val post = signedInPostWithComment()
        // Screens that get their answers only after they are left, or after the network is gone
        Robolectric.buildActivity(sendPerceptionActivity::class.java, Intent(app, sendPerceptionActivity::class.java)).create().destroy()
        idle()

        val detail = Robolectric.buildActivity(Perception_informationActivity::class.java,
            Intent(app, Perception_informationActivity::class.java).putExtra("PerceptionId", post.objectId)).create().start().resume()
        val screen = detail.get()
        // The click happens before the book has loaded, so no intent is expected from it.
        screen.findViewById<View>(R.id.inf_bookInf).performClick()
        // Runs queued main-looper tasks one at a time and stops as soon as the comment count
        // arrives, so the answers queued after it are not yet delivered.
        while (screen.text(R.id.comment_cnt) != "评论  1") shadowOf(Looper.getMainLooper()).runOneTask()
        // The answers still queued now fail, because the network check happens when each answer is
        // delivered, not when it was requested. So the poster name and comment text stay empty,
        // while the note text delivered earlier is shown.
        offline()
        detail.visible()
        idle()
        assertEquals(listOf("上善若水", "", ""), listOf(R.id.inf_textView_perception, R.id.inf_postPersonName,
            R.id.inf_comment_textView_perception).map { screen.text(it) })
        assertEquals(null, screen.started())
    }

    @Test
    fun perceptionDetail() {
        val post = signedInPostWithComment()
        val detail = open<Perception_informationActivity>(Intent().putExtra("PerceptionId", post.objectId))
        assertEquals(listOf("上善若水", "发表于 ${post.createdAt}", "Nick amy", "老子", "评论  1"),
            listOf(R.id.inf_textView_perception, R.id.postTime, R.id.inf_postPersonName, R.id.inf_bookAuthor, R.id.comment_cnt)
                .map { detail.text(it) })
        val first = detail.item(R.id.comment_recyclerview, 0)
        assertEquals("同感", first.findViewById<TextView>(R.id.inf_comment_textView_perception).text)
        assertEquals("Nick amy", first.findViewById<TextView>(R.id.inf_comment_postPersonName).text)

        // Whitespace-only text counts as empty and is rejected.
        detail.type(R.id.yourcomment, "   ")
        detail.tap(R.id.submitComment)
        assertEquals("评论内容不能为空", toast())
        detail.type(R.id.yourcomment, "受教了")
        detail.tap(R.id.submitComment)
        assertEquals("评论成功！", toast())
        // The new comment is appended after the existing one, at index 1.
        assertEquals("受教了", detail.item(R.id.comment_recyclerview, 1).findViewById<TextView>(R.id.inf_comment_textView_perception).text)
        assertEquals(listOf("同感", "受教了"), rows<Comment_bmob>("perceptionid" to post.objectId).map { it.text })

        detail.tap(R.id.inf_bookInf)
        val book = detail.started()!!
        assertEquals(BookInformationActivity::class.java.name to "道德经", book.component!!.className to book.getStringExtra("Book_name"))
    }

    @Test
    fun myPosts() {
        val amy = user("amy").also { signIn(it) }
        // Only amy's note should appear among her posts. bob's is saved to prove it is filtered
        // out.
        perception(amy, "mine")
        perception(user("bob"), "not mine")
        val posts = open<MyPostActivity>()
        assertEquals(1, posts.findViewById<RecyclerView>(R.id.myPost_recyclerView).adapter!!.itemCount)
        assertEquals("mine", posts.item(R.id.myPost_recyclerView, 0).findViewById<TextView>(R.id.perception_content).text)
    }
}
