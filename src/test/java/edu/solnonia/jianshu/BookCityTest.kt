/*
 * Covers the book-city screens: the main list with its search, the two billboards, the five
 * category pages, and the hot and good rankings with their add-to-shelf button. Books and ranking
 * rows are saved through Bmob before each screen opens, then the adapters' lists, the texts shown
 * and the started intents are checked.
 */
package edu.solnonia.jianshu

import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import edu.solnonia.jianshu.Activity.BookShelfActivity
import edu.solnonia.jianshu.Activity.GoodBookActivity
import edu.solnonia.jianshu.Activity.HotBookActivity
import edu.solnonia.jianshu.Activity.LiteratureActivity
import edu.solnonia.jianshu.Activity.MainActivity
import edu.solnonia.jianshu.Activity.ManagementActivity
import edu.solnonia.jianshu.Activity.PhilosophyActivity
import edu.solnonia.jianshu.Activity.PsychologyActivity
import edu.solnonia.jianshu.Activity.ScienceActivity
import edu.solnonia.jianshu.Adapter.BillboardAdapter
import edu.solnonia.jianshu.Adapter.BookAdapter
import edu.solnonia.jianshu.Adapter.BookAdapter2
import edu.solnonia.jianshu.Adapter.BookRankAdapter
import edu.solnonia.jianshu.Data.entity.BookShelf
import edu.solnonia.jianshu.Data.entity.Book_bmob
import edu.solnonia.jianshu.Data.entity.Book_info_bmob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BookCityTest : AppTestBase() {

    /**
     * The category defaults to 1, the id the literature page shows.
     */
    private fun book(name: String, category: Int = 1) = save(Book_bmob().apply { this.name = name; category_id = category; introduce = "about $name" })

    /**
     * A ranking row: readers feed the hot list, and the three vote counts feed the good list's
     * score.
     */
    private fun info(name: String, readers: Int, tuijian: Int = 0, yiban: Int = 0, buxing: Int = 0) = save(Book_info_bmob().apply {
        this.name = name; countOfReaders = readers; this.tuijian = tuijian; this.yiban = yiban; this.buxing = buxing; author_name = "author of $name"
    })

    /**
     * Reads the names straight from the adapter's list, so a search filter shows up here.
     */
    private fun MainActivity.books() = (findViewById<RecyclerView>(R.id.recyclerView).adapter as BookAdapter).bookList.map { it.name }

    @Test
    fun bookCity() {
        listOf("道德经", "论语", "孙子兵法", "道藏").forEach { book(it) }
        info("A", 10, 1, 1, 0); info("B", 30, 0, 1, 1); info("C", 20, 3, 1, 0); info("D", 5, 6, 3, 1)
        val main = open<MainActivity>()
        assertEquals(listOf("道德经", "论语", "孙子兵法", "道藏"), main.books())

        // Submitting is false, so the list filters as the text changes; only names containing 道
        // stay.
        main.findViewById<SearchView>(R.id.main_searchview).setQuery("道", false)
        assertEquals(listOf("道德经", "道藏"), main.books())

        val hot = main.item(R.id.horizontal_recycler_view, 0)
        assertEquals("热门图书榜", hot.findViewById<android.widget.TextView>(R.id.bookRank_title).text)
        // The hot board is the top three by readers: B 30, C 20, A 10, while D with 5 drops out.
        assertEquals(listOf("B", "C", "A"), listOf(R.id.bookRank_name1, R.id.bookRank_name2, R.id.bookRank_name3)
            .map { hot.findViewById<android.widget.TextView>(it).text.toString() })
        assertEquals("在读人数:30", hot.findViewById<android.widget.TextView>(R.id.bookRank_desc1).text)
        val good = (main.findViewById<RecyclerView>(R.id.horizontal_recycler_view).adapter as BillboardAdapter).listOfBookRankList[1]
        // The score is tuijian over all three votes: C 3/4 = 75.0%, D 6/10 = 60.0%, A 1/2 = 50.0%,
        // while B at 0/2 misses the top three.
        assertEquals(listOf("C" to "75.0%", "D" to "60.0%", "A" to "50.0%"), good.map { it.name to it.score })
        hot.performClick()
        assertEquals(HotBookActivity::class.java.name, main.started()!!.component!!.className)

        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.literature, 0)
        assertEquals(LiteratureActivity::class.java.name, main.started()!!.component!!.className)

        main.tap(R.id.bookshelf)
        assertEquals(BookShelfActivity::class.java.name, main.started()!!.component!!.className)
        // Opening the shelf from the main screen finishes it.
        assertTrue(main.isFinishing)
    }

    @Test
    fun categoryPages() {
        for (category in 1..5) {
            // Two books in each of categories 1 to 5, so each page must show exactly its own pair.
            book("first $category", category); book("second $category", category)
        }
        for ((category, page, title) in listOf(Triple(1, LiteratureActivity::class.java, "文学"), Triple(2, ManagementActivity::class.java, "管理学"),
                Triple(3, PsychologyActivity::class.java, "心理学"), Triple(4, ScienceActivity::class.java, "科学"),
                Triple(5, PhilosophyActivity::class.java, "哲学"))) {
            val activity = open(page)
            assertEquals(title, activity.text(R.id.categoryPage_title))
            val list = activity.findViewById<RecyclerView>(R.id.categoryPage_recyclerView).adapter as BookAdapter2
            assertEquals(listOf("first $category", "second $category"), list.bookList.map { it.name })
            activity.findViewById<NavigationView>(R.id.categoryPage_navView).menu.performIdentifierAction(R.id.science, 0)
            assertEquals(ScienceActivity::class.java.name, activity.started()!!.component!!.className)
            // The homepage button on a category page opens the profile screen.
            activity.tap(R.id.homepage)
            assertEquals(edu.solnonia.jianshu.Activity.MyActivity::class.java.name, activity.started()!!.component!!.className)
        }
    }

    @Test
    fun hotList() {
        val amy = user().also { signIn(it) }
        for (readers in 1..11) info("book $readers", readers)
        val hot = open<HotBookActivity>()
        val list = (hot.findViewById<RecyclerView>(R.id.bookrank_recyclerView).adapter as BookRankAdapter).bookList
        // Eleven rows, top ten by readers in descending order, so book 1 is left out.
        assertEquals((11 downTo 2).map { "book $it" }, list.map { it.name })

        val first = hot.item(R.id.bookrank_recyclerView, 0)
        assertEquals("在读人数：11", first.findViewById<android.widget.TextView>(R.id.bookrank_desc).text)
        assertTrue(first.findViewById<ImageView>(R.id.bookrank_icon).shows(R.drawable.gold))
        assertTrue(hot.item(R.id.bookrank_recyclerView, 2).findViewById<ImageView>(R.id.bookrank_icon).shows(R.drawable.copper))
        // Only the first three positions carry a medal icon; from position 3 on it is hidden.
        assertEquals(View.GONE, hot.item(R.id.bookrank_recyclerView, 3).findViewById<View>(R.id.bookrank_icon).visibility)

        // The first add saves a shelf row and relabels the button; the second is refused, and the
        // shelf query finds one row for amy.
        first.findViewById<View>(R.id.bookrank_addbook).tap()
        assertEquals("添加成功", toast())
        assertEquals("已加入", first.findViewById<android.widget.TextView>(R.id.bookrank_add).text)
        first.findViewById<View>(R.id.bookrank_addbook).tap()
        assertEquals("该书已在您的书架中！", toast())
        assertEquals(listOf("book 11"), rows<BookShelf>("userid" to amy.objectId).map { it.b_name })

        // A holder moved on to book 10 before the shelf answer for book 11 arrives
        val row = hot.item(R.id.bookrank_recyclerView, 0)
        // Binding position 0 and then 1 before the answers arrive: the late answer for book 11,
        // which is on the shelf, must not relabel a holder now showing book 10.
        row.rebind(0, 1)
        assertEquals("加入书架", row.findViewById<android.widget.TextView>(R.id.bookrank_add).text)

        // Offline, a tap on the add button shows no toast, which the unchanged toast count proves.
        offline()
        val shown = ShadowToast.shownToastCount()
        row.findViewById<View>(R.id.bookrank_addbook).tap()
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun goodList() {
        // Book i gets i of 10 votes in favour, so its score is i × 10%, from book 10 at 100.0%
        // down to book 1 at 10.0%.
        for (i in 1..10) info("book $i", 1, tuijian = i, yiban = 10 - i)
        // No votes at all keeps this row off the good list despite its 100 readers.
        info("ungraded", 100)
        // 6/10 = 60.0% ties book 6, and the expected order lists it right after book 6.
        info("best", 1, tuijian = 6, yiban = 3, buxing = 1)
        val good = open<GoodBookActivity>()
        val list = (good.findViewById<RecyclerView>(R.id.bookrank_recyclerView).adapter as BookRankAdapter).bookList
        // Ten entries; book 1 at 10.0% is the one left out.
        assertEquals(listOf("book 10", "book 9", "book 8", "book 7", "book 6", "best", "book 5", "book 4", "book 3", "book 2"), list.map { it.name })
        assertEquals("简书推荐值: 100.0%", good.item(R.id.bookrank_recyclerView, 0).findViewById<android.widget.TextView>(R.id.bookrank_desc).text)
        assertEquals("60.0%", list[5].score)
    }
}
