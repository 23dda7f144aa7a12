/*
 * Lets the user write a review of one book and saves it as a Marking_bmob row. onCreate reads the
 * grade and book name from the launching intent and the user id from the "userinf" preferences. It
 * then highlights the matching grade icon and opens the keyboard on the text box. Submit saves
 * book name, user id, text and grade together. Cancel and a confirmed save both open
 * BookInformationActivity with the book name under "Book_name" and finish this page.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener
import edu.solnonia.jianshu.Data.entity.Marking_bmob
import edu.solnonia.jianshu.R

class SendMarkingActivity : AppCompatActivity() {
    /**
     * Grade from the intent; 1, 2 and 3 each pick one icon, while 0 (the default when the extra is
     * missing) highlights nothing but is still saved as is.
     */
    private var evaluation_grade:Int=0
    lateinit var bookname:String
    lateinit var userId:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sendmarking)

        findViewById<EditText>(R.id.sendmarking_content).requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<EditText>(R.id.sendmarking_content),InputMethodManager.SHOW_IMPLICIT)
        // The window resizes to fit above the keyboard instead of letting the keyboard cover the
        // lower part of the form.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        evaluation_grade=intent.getIntExtra("evaluation_grade",0)
        // A missing extra becomes an empty name, so the title shows empty brackets and the review
        // is saved with an empty bookname.
        bookname=intent.getStringExtra("bookname") ?: ""
        // If the key is absent, the "" default is used as the user id.
        userId = getSharedPreferences("userinf", Context.MODE_PRIVATE).getString("user_id", "").toString()

        findViewById<TextView>(R.id.sendmarking_title).text="点评《$bookname》"

        judgeComment()

        setClickListeners()
    }

    /**
     * Swaps in the highlighted image for the chosen grade; for example, grade 2 switches
     * sendmarking_yiban to normal2. The other two icons keep their layout images.
     */
    private fun judgeComment() {
        when (evaluation_grade) {
            1 -> findViewById<ImageView>(R.id.sendmarking_henhao).setImageResource(R.drawable.recommend2)
            2 -> findViewById<ImageView>(R.id.sendmarking_yiban).setImageResource(R.drawable.normal2)
            3 -> findViewById<ImageView>(R.id.sendmarking_buxing).setImageResource(R.drawable.bad2)
        }
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.sendmarking_cancel).setOnClickListener {
            // Cancel starts a new BookInformationActivity rather than returning to an earlier one,
            // and passes the name under "Book_name", not the "bookname" key this page reads.
            val intent = Intent(this,BookInformationActivity::class.java)
            intent.putExtra("Book_name",bookname)
            startActivity(intent)
            finish()
        }
        findViewById<TextView>(R.id.sendmarking_submit).setOnClickListener {
            val sendmarking = Marking_bmob()
            sendmarking.bookname=bookname
            sendmarking.userid=userId
            // The text is read at the moment of the tap, and whatever it holds, including nothing,
            // is what gets saved.
            sendmarking.evaluation=findViewById<EditText>(R.id.sendmarking_content).text.toString()
            sendmarking.grade=evaluation_grade
            sendmarking.save(object: SaveListener<String?>() {
                override fun done(s: String?, e: BmobException?) {
                    // The page is left only after the server confirms the save; a failed save is
                    // reported and the text stays for another try.
                    if(e==null){
                        Toast.makeText(this@SendMarkingActivity,"点评成功！",Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@SendMarkingActivity,BookInformationActivity::class.java)
                        intent.putExtra("Book_name",bookname)
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this@SendMarkingActivity,"点评失败"+e.message,Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
}
