/*
 * Lets a user recover a password by entering an account name and an email. Once both fields are
 * non-empty, a Bmob query looks for users whose account and email both match. On a match, the
 * password text is stored in msg and shown in a dialog whose single button returns to
 * LoginActivity. The msg field carries text from the asynchronous query callback to showdialog, so
 * it must be set before showdialog runs. The back arrow and the dialog button both start
 * LoginActivity and finish this screen.
 */
package edu.solnonia.jianshu.Activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.R

class FindpwdActivity : AppCompatActivity() {

    /**
     * Message for the next dialog; it stays empty until a query finds a matching user.
     */
    var msg: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_findpwd)

        findViewById<ImageView>(R.id.image_findpwd_backtoLogin).setOnClickListener{
            val intent = Intent(this,LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        inits()
    }

    /**
     * Used as the dialog's only button. It closes the dialog, opens LoginActivity and finishes
     * this activity, so pressing back does not return here.
     */
    private val backToLogin = DialogInterface.OnClickListener { dialog, which ->
        dialog.cancel()
        val intent = Intent(this,LoginActivity::class.java)
        startActivity(intent)
        finish() }

    /**
     * The view parameter is not read; the dialog text always comes from msg.
     */
    fun showdialog(view: View){
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
        builder.setNegativeButton("确认",backToLogin)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    fun inits(){
        findViewById<Button>(R.id.bt_find_nextstep).setOnClickListener{
            // Set to true when any returned user matches, so the not-found toast appears only when
            // none do. The callback that sets it runs after this click listener has returned.
            var flag = false
            val editText_account = findViewById<EditText>(R.id.et_find_account)
            val editText_mail = findViewById<EditText>(R.id.et_find_mail)
            val account = editText_account.text.toString()
            val mail = editText_mail.text.toString()
            //校验
            if (account.count() == 0 || mail.count() == 0){
                Toast.makeText(this,"账号或邮箱不能为空！",Toast.LENGTH_SHORT).show()
                Log.d("zy",account)
            }
            else {
                val bmobQuery = BmobQuery<User_bmob>() //只查询账号和邮箱都相符的用户
                bmobQuery.addWhereEqualTo("account", account)
                bmobQuery.addWhereEqualTo("email", mail)
                // findObjects runs asynchronously; done receives either the matching users or an
                // error, not both.
                bmobQuery.findObjects(object : FindListener<User_bmob>() {
                    override fun done(list: List<User_bmob>?, e: BmobException?) {
                        if (e == null) {
                            for (user in list!!) {
                                // Both fields are checked again locally. Each user that matches
                                // overwrites msg and opens its own dialog.
                                if (account == user.account && mail == user.email) {
                                    flag = true
                                    msg = "您的密码为: " + user.password
                                    findViewById<Button>(R.id.bt_find_nextstep).let { button -> showdialog(button) }
                                }
                            }
                            // Reached when the list holds no matching user, for example when the
                            // account is right but the email is wrong.
                            if (!flag) {
                                Toast.makeText(
                                        this@FindpwdActivity,
                                        "账号不存在，请重新输入！",
                                        Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(this@FindpwdActivity, "查询失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }
}
