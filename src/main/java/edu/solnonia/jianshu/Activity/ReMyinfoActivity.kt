/*
 * Loads the signed-in user's row from Bmob by the id kept in the "userinf" preferences and fills
 * four info rows. showRow writes each value and wires its row to open that field's editor with the
 * value under the editor's own extra key. Until the query answers, the rows are blank and have no
 * listeners.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.R

/**
 * Shows the signed-in user's info. Each row opens its editor with the current value as the hint,
 * and the editor comes back here once the change is saved.
 */
class ReMyinfoActivity : AppCompatActivity() {
    lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remyinfo)

        // A missing id becomes an empty string, which matches no row, so the screen stays blank.
        userId = getSharedPreferences("userinf", Context.MODE_PRIVATE).getString("user_id", "").toString()

        findViewById<ImageView>(R.id.remyinfo_back).setOnClickListener {
            finish()
        }

        val query = BmobQuery<User_bmob>()
        query.addWhereEqualTo("objectId", userId)
        query.findObjects(object : FindListener<User_bmob>() {
            override fun done(users: List<User_bmob>?, e: BmobException?) {
                // On an error or an empty result nothing is shown and no row becomes clickable.
                if (e == null && !users.isNullOrEmpty()) {
                    val user = users[0]
                    showRow(R.id.re_signature, R.id.tv_signature, user.signature, ReSignatureActivity::class.java, "extra_signature")
                    showRow(R.id.re_sex, R.id.tv_sex, user.sex, ReSexActivity::class.java, "extra_sex")
                    showRow(R.id.re_email, R.id.tv_email, user.email, ReEmailActivity::class.java, "extra_email")
                    showRow(R.id.re_address, R.id.tv_address, user.address, ReAddressActivity::class.java, "extra_address")
                }
            }
        })
    }

    /**
     * The value is captured when the row is bound, so the editor's hint is the value as loaded,
     * not any later change.
     */
    private fun showRow(rowId: Int, valueId: Int, value: String, editor: Class<*>, extra: String) {
        findViewById<TextView>(valueId).text = value
        findViewById<RelativeLayout>(rowId).setOnClickListener {
            startActivity(Intent(this, editor).putExtra(extra, value))
        }
    }
}
