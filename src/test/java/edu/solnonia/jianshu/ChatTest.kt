/*
 * Exercises the reading-assistant chat screen against a local HTTP server. It covers the greeting
 * and starter questions, answers and follow-up suggestions, citations, stopping a request,
 * timeouts and regeneration, and the exact message list sent upstream. startServer signs in and
 * starts ReadingAssistantServer on a free port, useServer points the app at that port through the
 * settings preference, and stopServer stops whichever server is current at the end. useOwnServer
 * swaps in a scripted server when a test must see request bodies or control the reply text.
 * Results are checked on screen through messages and questions, and in the ChatMessage_bmob and
 * GenerateQue_bmob tables.
 */
package edu.solnonia.jianshu

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetec.txtreaderlib.bean.ChatMessage_bmob
import com.eltetec.txtreaderlib.bean.GenerateQue_bmob
import com.eltetec.txtreaderlib.ui.ChatWithGptActivity
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.ReadingAssistantServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ChatTest : AppTestBase() {
    /**
     * Always holds the server the app is currently pointed at. useServer reassigns it, so
     * stopServer stops the latest one.
     */
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        signIn(user())
        // Port 0 lets the system choose a free port, and the books are served from stubs/books.
        useServer(ReadingAssistantServer.start(0, File("stubs/books")))
    }

    @After
    fun stopServer() = server.stop(0)

    private fun useServer(started: HttpServer) {
        server = started
        // commit writes synchronously, so a chat screen opened right afterwards reads the new base
        // URL. The port is read from the bound address because 0 was requested.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("chat_base_url", "http://localhost:${server.address.port}/").commit()
    }

    /** Replaces the stand-in with a server whose replies come from reply(request body); returns the bodies it gets. */
    private fun useOwnServer(reply: (String) -> String): List<String> {
        // The list is filled on the server's handler thread and read on the test thread, so it is
        // a concurrent list.
        val requests = CopyOnWriteArrayList<String>()
        // The current server is stopped before the scripted one replaces it, so stopServer later
        // stops only the new one.
        server.stop(0)
        useServer(HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val request = exchange.requestBody.reader().readText().also { requests.add(it) }
                // The reply is inserted raw into the JSON string. A reply holding \\n in Kotlin
                // source therefore arrives as the JSON escape \n and decodes to a newline. Replies
                // must not contain unescaped double quotes.
                val body = """{"choices":[{"message":{"role":"assistant","content":"${reply(request)}"}}]}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        })
        return requests
    }

    /**
     * cite is added as an extra only when one is given, so the plain case has no cite extra at
     * all.
     */
    private fun chat(cite: String? = null) =
        open<ChatWithGptActivity>(Intent().putExtra("book_name", "道德经").apply { cite?.let { putExtra("cite", it) } })

    /**
     * Reads the text of every adapter item, so the greeting at index 0 is always included.
     */
    private fun ChatWithGptActivity.messages() = findViewById<RecyclerView>(R.id.chatRecyclerView).let { list ->
        (0 until list.adapter!!.itemCount).map { (item(R.id.chatRecyclerView, it).findViewById<TextView>(R.id.message_text)).text.toString() }
    }

    /**
     * Only visible question slots are returned, so the size is below 3 while any slot is hidden.
     */
    private fun ChatWithGptActivity.questions() =
        listOf(R.id.question1, R.id.question2, R.id.question3).filter { findViewById<View>(it).visibility == View.VISIBLE }.map { text(it) }

    /**
     * isuser 1 marks rows the user sent and 0 marks assistant rows, as the greeting counting under
     * 0 shows.
     */
    private fun stored(isuser: Int) = rows<ChatMessage_bmob>("isuser" to isuser).map { it.content }

    /**
     * The server's reply to question1: the book name, the question echoed back, and a fixed
     * closing sentence.
     */
    private val answer = "关于《道德经》，你问的是：请告诉我有关这本书的内容概述。这是阅读助手对这个问题的回答。"

    @Test
    fun readingAssistant() {
        val chat = chat()
        assertTrue(chat.messages().single().startsWith("你好！我是你的阅读助手"))
        assertEquals(listOf("请告诉我有关这本书的内容概述。", "请告诉有关这本书作者的信息。", "请告诉我这本书的主题是什么。"), chat.questions())
        assertEquals(1, stored(0).size)
        // The greeting has no regenerate button, unlike later answers.
        assertEquals(View.GONE, chat.item(R.id.chatRecyclerView, 0).findViewById<View>(R.id.message_regenerate).visibility)

        chat.tap(R.id.question1)
        waitUntil { chat.questions().size == 3 }
        assertEquals(listOf("请告诉我有关这本书的内容概述。", answer), chat.messages().drop(1))
        // The second suggestion quotes the opening clause of the answer, 关于《道德经》.
        val suggested = listOf("请告诉我更多内容。", "能再讲讲“关于《道德经》”这部分吗？", "《道德经》里还有哪些与此相关的内容？")
        assertEquals(suggested, chat.questions())
        assertEquals(listOf("请告诉我有关这本书的内容概述。"), stored(1))
        // The suggestions are also saved as a single GenerateQue_bmob row.
        assertEquals(suggested[1], rows<GenerateQue_bmob>().single().ques2)

        // A second screen for the same book is expected to rebuild both the conversation and the
        // suggestions from stored rows.
        val again = chat()
        assertEquals(chat.messages(), again.messages())
        assertEquals(suggested, again.questions())

        // Regenerating item 2 replaces the answer in place. There are still three messages, and
        // the stored assistant rows are the greeting plus one answer, not two.
        chat.item(R.id.chatRecyclerView, 2).findViewById<View>(R.id.message_regenerate).tap()
        waitUntil { chat.messages().size == 3 && chat.questions().size == 3 }
        assertEquals(answer, chat.messages()[2])
        assertEquals(listOf(chat.messages()[0], answer), stored(0))
    }

    @Test
    fun citedQuestion() {
        val chat = chat(cite = "上善若水")
        assertEquals("引用：上善若水", chat.text(R.id.textView_Cite))
        chat.type(R.id.inputEditText, "这是什么意思")
        chat.tap(R.id.sendButton)
        waitUntil { chat.messages().size == 3 }
        // The question is wrapped with the cite in a fixed template, and the server echoes it
        // back. So the expected answer contains the full wrapped question.
        assertEquals("关于《道德经》，你问的是：请你根据《道德经》书中的这段内容：引用：上善若水,回答我这个提问：这是什么意思。这是阅读助手对这个问题的回答。",
            chat.messages()[2])
        assertEquals("引用：上善若水", chat.item(R.id.chatRecyclerView, 1).findViewById<TextView>(R.id.message_cite).text)
        // Sending uses up the cite: it moves onto the user message row and the banner above the
        // input hides.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.textView_Cite).visibility)
        assertEquals(listOf("引用：上善若水"), rows<ChatMessage_bmob>("isuser" to 1).map { it.cite })
    }

    @Test
    fun stopAndServerDown() {
        val chat = chat()
        chat.type(R.id.inputEditText, "问题")
        // performClick sends the question, and the immediate tap, before any answer arrives, stops
        // it. Only the greeting and the question remain, and the button goes back to the send icon
        // and hint.
        chat.findViewById<View>(R.id.sendButton).performClick()
        chat.tap(R.id.sendButton)
        assertEquals(2, chat.messages().size)
        assertTrue(chat.findViewById<ImageView>(R.id.sendButton).shows(R.drawable.ic_send))
        assertEquals("与阅读小助手交谈...", chat.findViewById<TextView>(R.id.inputEditText).hint)

        // With the server gone, the request fails. A timeout message takes the answer slot and is
        // stored as an assistant row.
        server.stop(0)
        chat.type(R.id.inputEditText, "再问")
        chat.tap(R.id.sendButton)
        waitUntil { chat.messages().size == 4 }
        assertEquals("机器人响应超时，请重新生成回答！", chat.messages()[3])
        assertTrue(stored(0).contains("机器人响应超时，请重新生成回答！"))

        // A fresh server on a new port, with the app repointed to it. Regenerating item 3 re-asks
        // 再问 and replaces the timeout text.
        useServer(ReadingAssistantServer.start(0, File("stubs/books")))
        chat.item(R.id.chatRecyclerView, 3).findViewById<View>(R.id.message_regenerate).tap()
        waitUntil { chat.messages().size == 4 && !chat.messages()[3].startsWith("机器人") }
        assertEquals("关于《道德经》，你问的是：再问。这是阅读助手对这个问题的回答。", chat.messages()[3])
    }

    @Test
    fun earlierMessagesGoWithTheQuestion() {
        // Prompts asking for two short reader questions get a numbered reply, and every other
        // prompt gets 回答, so each answer is known in advance.
        val requests = useOwnServer { if (it.contains("生成两个读者可能的简短提问")) "1.问" else "回答" }
        val chat = chat()
        chat.type(R.id.inputEditText, "第一问")
        chat.tap(R.id.sendButton)
        waitUntil { chat.messages().size == 3 }
        chat.type(R.id.inputEditText, "第二问")
        chat.tap(R.id.sendButton)
        waitUntil { chat.messages().size == 5 }
        val sent = JsonParser.parseString(requests.last { "第二问" in it }).asJsonObject.getAsJsonArray("messages")
            .map { it.asJsonObject.let { m -> m["role"].asString to m["content"].asString } }
        // The history sent is the system prompt, the greeting as an assistant turn, the first
        // exchange, and then the new question. The greeting's content is not checked.
        assertEquals(listOf("system", "assistant", "user", "assistant", "user"), sent.map { it.first })
        // Only the newest user turn gets the 250-character limit appended. The earlier question is
        // sent exactly as typed.
        assertEquals(listOf("第一问", "回答", "第二问。你的回答不应超过250个字。"), sent.drop(2).map { it.second })
    }

    @Test
    fun onlyNumberedLinesBecomeQuestions() {
        // Here \\n reaches the app as real newlines. The expected suggestions keep the fixed first
        // entry, then take the lines numbered 1. and 2. with the number and space removed. The
        // heading line and the third numbered line are dropped.
        useOwnServer { if (it.contains("生成两个读者可能的简短提问")) "下面是提问\\n1.第一问\\n2. 第二问\\n3.第三问" else "回答" }
        val chat = chat()
        chat.tap(R.id.question2)
        waitUntil { chat.questions().size == 3 }
        assertEquals(listOf("请告诉我更多内容。", "第一问", "第二问"), chat.questions())
        val saved = rows<GenerateQue_bmob>().single()
        assertEquals(listOf("请告诉我更多内容。", "第一问", "第二问"), listOf(saved.ques1, saved.ques2, saved.ques3))
    }
}
