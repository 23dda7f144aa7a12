/*
 * Checks the author page and the full reading path, both of which depend on seeded rows. These are
 * a known author with an intro and a work, and a book whose text is downloaded, saved to external
 * files and paged in the reader. Every test signs in as user_reader, a user id that only the seed
 * supplies. readBook runs ReadingAssistantServer twice in turn on the fixed port 8765, first over
 * an empty folder and then over stubs/books. This shows both the failed and the successful
 * download before the reader opens the saved file.
 */
package edu.solnonia.jianshu

import android.content.Intent
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.eltetec.txtreaderlib.ui.ChatWithGptActivity
import com.eltetec.txtreaderlib.ui.HwTxtPlayActivity
import edu.solnonia.jianshu.Activity.Author_introductionActivity
import edu.solnonia.jianshu.Activity.BookInformationActivity
import cn.bmob.v3.BmobObject
import edu.solnonia.jianshu.Data.entity.BookShelf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.ReadingAssistantServer
import java.io.File

/** Jobs that need rows only the seed holds: authors, and book texts served on this machine. */
class SeededTest : AppTestBase() {
    override val seeded = true

    /** A row of the Book_info_bmob table with the authorid that links a work to its author. */
    private class Book_info_bmob(val name: String, val authorid: String) : BmobObject()

    @Before
    fun signInReader() {
        /**
         * user_reader is the userid that shelf rows are checked against below.
         */
        signIn("user_reader")
    }

    @Test
    fun authorPage() {
        // A second work linked to the seeded author through authorid author_laozi, so the author's
        // list should hold both works in this order.
        save(Book_info_bmob("道德经注", "author_laozi"))
        val author = open<Author_introductionActivity>(Intent().putExtra("author_name", "老子"))
        assertEquals("春秋时期思想家，道家学派创始人。", author.text(R.id.author_intro))
        assertEquals(listOf("道德经", "道德经注"), author.authorworkList.map { it.book_name })

        val work = author.item(R.id.authorwork_recyclerView, 0)
        // Adding from the author page saves one shelf row for user_reader and relabels the button.
        work.findViewById<Button>(R.id.addButton).tap()
        assertEquals("已添加", work.findViewById<Button>(R.id.addButton).text)
        assertEquals(1, rows<BookShelf>("userid" to "user_reader", "b_name" to "道德经").size)
        work.findViewById<View>(R.id.authorwork_img).tap()
        assertEquals("道德经", author.started()!!.getStringExtra("Book_name"))

        // The same holder now showing a work that is not on the shelf
        work.rebind(1)
        val button = work.findViewById<Button>(R.id.addButton)
        // Rebinding must reset both the text and the enabled state, rather than keep what the
        // holder showed for the work already added.
        assertEquals("加入书架" to true, button.text to button.isEnabled)
    }

    /**
     * Taps read, waits until a new activity has been started, and returns that intent.
     */
    private fun BookInformationActivity.read(): Intent {
        tap(R.id.startToRead)
        waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        return started()!!
    }

    @Test
    fun readBook() {
        val details = open<BookInformationActivity>(Intent().putExtra("Book_name", "道德经"))
        // A server on the same fixed port with an empty folder makes the download fail. It is
        // stopped in finally so the port is free for the next server.
        val noBooks = ReadingAssistantServer.start(8765, File("target/no-books"))
        try { details.tap(R.id.startToRead); waitUntil { toast() == "Download failed" } } finally { noBooks.stop(0) }
        // A failed download leaves no partial file behind.
        assertFalse(File(app.getExternalFilesDir(null), "道德经.txt").exists())
        val server = ReadingAssistantServer.start(8765, File("stubs/books"))
        // The intent from the first successful read is kept so the reader can be opened with it
        // later.
        val opened = try { details.read() } finally { server.stop(0) }
        val text = File("stubs/books/daodejing.txt").readText()
        assertEquals(text, File(app.getExternalFilesDir(null), "道德经.txt").readText())
        // Reading again after the server has stopped still starts the reader, using the file
        // already on disk.
        assertEquals(HwTxtPlayActivity::class.java.name, details.read().component!!.className)

        val reader = open<HwTxtPlayActivity>(opened)
        assertEquals("道德经", reader.text(R.id.txt_bookname))
        // prev on the first page stays put, showing the first 1000 characters.
        reader.tap(R.id.txt_prev)
        assertEquals(text.substring(0, 1000), reader.text(R.id.textViewContent))
        // After two nexts, the page is expected to hold everything after character 1000. So the
        // text fits in two 1000-character pages, and next on the last page stays there.
        reader.tap(R.id.txt_next)
        reader.tap(R.id.txt_next)
        assertEquals(text.substring(1000), reader.text(R.id.textViewContent))

        reader.tap(R.id.txt_chat)
        val plain = reader.started()!!
        assertEquals(ChatWithGptActivity::class.java.name, plain.component!!.className)
        assertEquals("道德经" to false, plain.getStringExtra("book_name") to plain.hasExtra("cite"))
        val page = reader.findViewById<TextView>(R.id.textViewContent)
        // Selecting characters 0 to 4 of the second page shown makes the cite text.substring(1000,
        // 1004).
        Selection.setSelection(page.text as Spannable, 0, 4)
        reader.tap(R.id.txt_chat)
        assertEquals(text.substring(1000, 1004), reader.started()!!.getStringExtra("cite"))
        // The back button handles the click and finishes the reader.
        assertTrue(reader.findViewById<View>(R.id.txt_back).performClick() && reader.isFinishing)
    }
}
