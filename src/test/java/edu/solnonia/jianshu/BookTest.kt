/*
 * Drives the book screens under Robolectric: the details page with its vote bars and marking list,
 * the hand-offs to the author page and the marking form, the marking form itself, likes and
 * collects on a marking, and multi-select removal on the bookshelf. Each test signs in a user and
 * saves the rows a screen will read before opening it. It then checks views, toasts, started
 * intents and the rows left in the store. The helpers info and marking must run before details(),
 * so that the rows already exist when the page is opened.
 */
package edu.solnonia.jianshu

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import edu.solnonia.jianshu.Activity.Author_introductionActivity
import edu.solnonia.jianshu.Activity.BookInformationActivity
import edu.solnonia.jianshu.Activity.BookShelfActivity
import edu.solnonia.jianshu.Activity.SendMarkingActivity
import edu.solnonia.jianshu.Data.entity.BookShelf
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import edu.solnonia.jianshu.Data.entity.Like_bmob
import edu.solnonia.jianshu.Data.entity.Collect_bmob
import edu.solnonia.jianshu.Data.entity.Marking_bmob
import edu.solnonia.jianshu.Data.entity.User_bmob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class BookTest : AppTestBase() {

    /**
     * Saves a book with vote fields tuijian 3, yiban 1 and buxing 0, which add up to 4.
     * bookDetails derives its expected percentages from these values.
     */
    private fun info(name: String) = save(Book_info_bmob().apply {
        this.name = name; introduce = "about $name"; author_name = "老子"; tuijian = 3; yiban = 1; buxing = 0
    })

    /**
     * Saves a marking on 道德经 by the given user. Grade follows the same 1, 2, 3 order as the
     * details page's henhao, yiban and buxing buttons, which bookDetails and sendMarking rely on.
     */
    private fun marking(user: User_bmob, grade: Int) = save(Marking_bmob().apply {
        bookname = "道德经"; userid = user.objectId; this.grade = grade; evaluation = "good"
    })

    /**
     * The Book_name extra must equal the name passed to info, or the page finds no book.
     */
    private fun details() = open<BookInformationActivity>(Intent().putExtra("Book_name", "道德经"))

    @Test
    fun bookDetails() {
        val amy = user().also { signIn(it) }
        info("道德经")
        marking(amy, 1)
        val page = details()
        // 75.00% is 3 of the 4 votes from info, 3 / (3 + 1 + 0), shown with two decimals. The
        // grade-1 marking saved above is not expected to change this figure.
        assertEquals(listOf("道德经", "老子", "about 道德经", "简书推荐值 75.00%"),
            listOf(R.id.bookinfo_bookname, R.id.bookinfo_authorname, R.id.bookinfo_introduce, R.id.textView10).map { page.text(it) })
        // The bars hold whole percents of the same 4 votes: 3/4 gives 75, 1/4 gives 25 and 0/4
        // gives 0.
        assertEquals(listOf(75, 25, 0), listOf(R.id.progressBar_henhao, R.id.progressBar_yiban, R.id.progressBar_buxing)
            .map { page.findViewById<ProgressBar>(it).progress })
        // amy's own marking has grade 1, so the first grade button is expected to show its
        // selected drawable.
        assertTrue(page.findViewById<ImageView>(R.id.b_henhao).shows(R.drawable.recommend2))
        assertEquals("good", page.item(R.id.bookinfo_recyclerView, 0).findViewById<TextView>(R.id.goodContent).text)

        // addBook2 and bookinfo_addBook are two different add buttons. The second tap must find
        // the book already on the shelf, and the row count of 1 below proves no duplicate was
        // saved.
        page.tap(R.id.addBook2)
        assertEquals("添加成功", toast())
        assertEquals("已加入", page.text(R.id.bookinfo_mess))
        page.tap(R.id.bookinfo_addBook)
        assertEquals("该书已在您的书架中！", toast())
        assertEquals(1, rows<BookShelf>("userid" to amy.objectId, "b_name" to "道德经").size)

        page.tap(R.id.bookinfo_introduce)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("about 道德经", dialog.findViewById<TextView>(R.id.book_intro_content)!!.text)

        page.tap(R.id.bookinfo_authorname)
        assertEquals("老子", page.started()!!.getStringExtra("author_name"))
        // Tapping the middle grade button opens the marking form preset to grade 2.
        page.tap(R.id.b_yiban)
        val grade = page.started()!!
        assertEquals(SendMarkingActivity::class.java.name, grade.component!!.className)
        assertEquals(2, grade.getIntExtra("evaluation_grade", 0))
    }

    @Test
    fun missingAndOfflineBook() {
        signIn(user())
        // An author name with no matching row is expected to leave the intro empty rather than
        // fail.
        val author = open<Author_introductionActivity>(Intent().putExtra("author_name", "无名"))
        assertEquals("", author.text(R.id.author_intro))
        // Once offline, the book lookup fails. So tapping the author and the add button starts
        // nothing, and the name stays empty.
        offline()
        val page = details()
        page.tap(R.id.bookinfo_authorname)
        page.tap(R.id.addBook2)
        assertEquals(null, page.started())
        assertEquals("", page.text(R.id.bookinfo_bookname))
    }

    @Test
    fun sendMarking() {
        val amy = user().also { signIn(it) }
        // Grade 3 is the last of the three choices, so the form is expected to preselect the
        // buxing image.
        val send = open<SendMarkingActivity>(Intent().putExtra("bookname", "道德经").putExtra("evaluation_grade", 3))
        assertEquals("点评《道德经》", send.text(R.id.sendmarking_title))
        assertTrue(send.findViewById<ImageView>(R.id.sendmarking_buxing).shows(R.drawable.bad2))
        send.type(R.id.sendmarking_content, "不太好读")
        send.tap(R.id.sendmarking_submit)

        assertEquals("点评成功！", toast())
        // After a successful submit, the form goes back to the details page of the same book.
        assertEquals("道德经", send.started()!!.getStringExtra("Book_name"))
        val saved = rows<Marking_bmob>("bookname" to "道德经").single()
        // grade is compared as text so that all three fields fit in one list of strings.
        assertEquals(listOf(amy.objectId, "3", "不太好读"), listOf(saved.userid, saved.grade.toString(), saved.evaluation))
    }

    @Test
    fun likeAndCollectMarking() {
        val amy = user().also { signIn(it) }
        info("道德经")
        // The marking belongs to bob, so amy's like and collect land on someone else's row.
        val marking = marking(user("bob"), 2)
        val page = details()
        val row = page.item(R.id.bookinfo_recyclerView, 0)
        val like = row.findViewById<ImageView>(R.id.marking_like)
        val collect = row.findViewById<ImageView>(R.id.marking_collect)
        assertTrue(like.shows(R.drawable.like1))

        // Like and collect are each tapped once. The like flips to like2 with a count of 1, and
        // the collect raises countOfCollect on the marking row.
        like.tap()
        collect.tap()
        assertTrue(like.shows(R.drawable.like2))
        assertEquals("1", row.findViewById<TextView>(R.id.marking_likecnt).text)
        assertEquals(amy.objectId, rows<Like_bmob>("articleid" to marking.objectId).single().userid)
        assertEquals(1, rows<Marking_bmob>().single().countOfCollect)
        // rebind(0) redraws the same holder from the adapter, so the like icon and count must come
        // from stored data, not only from the tapped view.
        row.rebind(0)
        assertEquals("1", row.findViewById<TextView>(R.id.marking_likecnt).text)
        assertTrue(like.shows(R.drawable.like2))

        // A second like tap undoes the like: the Like_bmob row is deleted and the count falls to
        // 0. The collect row is left in place.
        like.tap()
        assertTrue(like.shows(R.drawable.like1))
        assertEquals("0", row.findViewById<TextView>(R.id.marking_likecnt).text)
        assertEquals(0, rows<Like_bmob>("articleid" to marking.objectId).size)
        assertEquals(1, rows<Collect_bmob>("articleid" to marking.objectId).size)
    }

    @Test
    fun bookshelf() {
        val amy = user().also { signIn(it) }
        // Three shelf rows belong to amy and one to another user. Only amy's are listed, followed
        // by the trailing 添加 entry.
        for (name in listOf("A", "B", "C")) save(BookShelf().apply { setb_name(name); setuserid(amy.objectId); setpicurl("") })
        save(BookShelf().apply { setb_name("D"); setuserid("someone else") })
        val shelf = open<BookShelfActivity>()
        assertEquals(listOf("A", "B", "C", "添加"), shelf.booklist.map { it.bkname })

        // The remove button is the first child of the selection bar, which becomes visible only in
        // select mode.
        val remove = (shelf.findViewById<LinearLayout>(R.id.selected_bottom_navigation).getChildAt(0) as Button)
        shelf.tap(R.id.bookshelf_select)
        assertEquals(View.VISIBLE, (remove.parent as View).visibility)
        // Removing with nothing selected only shows a toast.
        remove.tap()
        assertEquals("请先选择要移除的图书", toast())
        // Items 0 and 2, that is A and C, are selected, which gives the count of 2 in the header.
        shelf.item(R.id.bookshelf_recyclerView, 0).findViewById<View>(R.id.bookshelf_select_icon).tap()
        shelf.item(R.id.bookshelf_recyclerView, 2).findViewById<View>(R.id.bookshelf_select_icon).tap()
        assertEquals("已选择 2 本书籍", shelf.text(R.id.select_books))

        remove.tap()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm dialog names only the first selected book, A, even though both selected
        // books are removed.
        assertEquals("是否将《A》移出书架?", dialog.findViewById<TextView>(R.id.dialog_message)!!.text)
        dialog.findViewById<View>(R.id.dialog_remove)!!.tap()
        assertEquals("移除成功", toast())
        // Both A and C leave the list and the store. B and the 添加 entry remain.
        assertEquals(listOf("B", "添加"), shelf.booklist.map { it.bkname })
        assertEquals(listOf("B"), rows<BookShelf>("userid" to amy.objectId).map { it.b_name })
    }
}
