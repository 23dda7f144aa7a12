/*
 * Shows one fixed-size slice of a book's text in a TextView. newInstance stores the full text and
 * a page number in the fragment's arguments bundle. onCreate reads them back into fields.
 * onCreateView then cuts out the characters from pageIndex times 1000 up to the next multiple of
 * 1000, clipped to the text length.
 */
package edu.solnonia.jianshu.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import edu.solnonia.jianshu.R
import kotlin.math.min

class BookPageFragment : Fragment() {

    private var bookContent: String? = null
    private var pageIndex: Int = 0

    companion object {
        private const val ARG_BOOK_CONTENT = "book_content"
        private const val ARG_PAGE_INDEX = "page_index"
        /** Each page holds this many characters. */
        const val PAGE_SIZE = 1000

        fun newInstance(bookContent: String, pageIndex: Int): BookPageFragment {
            val fragment = BookPageFragment()
            val args = Bundle()
            args.putString(ARG_BOOK_CONTENT, bookContent)
            args.putInt(ARG_PAGE_INDEX, pageIndex)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, the content stays null and the page index 0, so the view shows an
        // empty string.
        arguments?.let {
            bookContent = it.getString(ARG_BOOK_CONTENT)
            pageIndex = it.getInt(ARG_PAGE_INDEX)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_content, container, false)
        val textViewContent = view.findViewById<TextView>(R.id.textViewContent)

        // 计算页面内容的开始和结束位置
        val startIndex = pageIndex * PAGE_SIZE
        // With 2500 characters, page 2 spans 2000 to min(3000, 2500) = 2500, so the last page is
        // shorter than PAGE_SIZE.
        val endIndex = min((pageIndex + 1) * PAGE_SIZE, bookContent?.length ?: 0)

        // 根据起始和结束位置获取页面内容
        val pageContent = bookContent?.substring(startIndex, endIndex) ?: ""

        textViewContent.text = pageContent
        return view
    }
}
