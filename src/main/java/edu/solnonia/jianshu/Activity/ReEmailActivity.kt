/*
 * Lets the logged-in user change the email on their Bmob user record, using the same edit layout
 * as ReAddressActivity. OK requires a non-empty account and then queries the record whose objectId
 * is the stored user id. For a record whose account equals the typed one, the new email is checked
 * against a regex before the update. Only a successful update shows a toast, opens
 * ReMyinfoActivity and finishes this screen. A rejected account or email shows a toast, and a
 * failed update is only logged.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.UpdateListener

import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.R

class ReEmailActivity : AppCompatActivity(){ 

        /**
         * Taken from the "user_id" key of the "userinf" preferences and used as the objectId
         * filter.
         */
        lateinit var userId: String
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_editinfo)

            val sp: SharedPreferences = getSharedPreferences("userinf", Context.MODE_PRIVATE) //拿到user_id
            this.userId = sp.getString("user_id","").toString()

            //布局内容修改
            findViewById<TextView>(R.id.t_title).text = "修改邮箱"

            // Before the @ it allows only letters, digits, underscore or hyphen. The domain must
            // have at least two such parts joined by dots. A dot before the @ fails, and so does a
            // domain with no dot.
            val emailPattern = Regex("^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$")

            val curEmail = intent.getStringExtra("extra_email")
            // Shown only as a hint, so the field itself starts empty.
            findViewById<EditText>(R.id.et_item).hint = curEmail

            findViewById<ImageView>(R.id.back2my).setOnClickListener {
                finish()
            }

            findViewById<TextView>(R.id.btnOk).setOnClickListener {
                var flag = false
                val account = findViewById<EditText>(R.id.et_account).text.toString()
                val newEmail = findViewById<EditText>(R.id.et_item).text.toString()
                //修改成功后跳转到个人信息页
                val intent = Intent(this, ReMyinfoActivity::class.java)

                // Only the account is checked here. An empty email is left to the regex, which
                // rejects it once the query returns.
                if (account.isEmpty()) {
                    Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show()
                    Log.d("zy",account)
                } else {
                    val bmobQuery = BmobQuery<User_bmob>().apply {
                        addWhereEqualTo("objectId", userId)
                    }

                    bmobQuery.findObjects(object : FindListener<User_bmob>() {
                        override fun done(list: MutableList<User_bmob>?, e: BmobException?) {
                            // There is no else branch, so a query error or a null list produces no
                            // message.
                            if (e == null && list != null) {
                                for (user in list) {
                                    // The typed account must equal the account of the record found
                                    // by id. Otherwise the own-account toast shows and flag stays
                                    // false.
                                    if (account == user.account) {
                                        flag = true
                                        Log.d("myLog", "find sucessflly")
                                        // Validation happens after the record is fetched, so an
                                        // invalid email is reported only once the query has
                                        // returned.
                                        if (emailPattern.matches(newEmail)) {
                                            user.setemail(newEmail)
                                            // Asynchronous. The success path runs only in this
                                            // callback, after the outer loop and the flag check
                                            // have already finished.
                                            user.update(user.objectId, object : UpdateListener() {
                                                override fun done(e: BmobException?) {
                                                    // On failure nothing is shown to the user, and only
                                                    // the log line is written.
                                                    if (e == null) {
                                                        //刷新界面
                                                        Toast.makeText(this@ReEmailActivity, "邮箱修改成功！", Toast.LENGTH_SHORT)
                                                            .show()
                                                        // Opens the profile page as a new activity and then
                                                        // closes this one, so pressing back from the profile
                                                        // page does not return here.
                                                        startActivity(intent)
                                                        finish()

                                                    } else {
                                                        //失败
                                                        Log.d("myLog", "can't modify name")
                                                    }
                                                }
                                            })
                                        } else {
                                            Toast.makeText(this@ReEmailActivity, "邮箱输入不合法！", Toast.LENGTH_SHORT)
                                                .show()
                                        }

                                    } else {
                                        //提示输入自己的账号
                                        Toast.makeText(this@ReEmailActivity, "请输入自己的账号！", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                                // flag tracks only account matches, so a matched account with an
                                // invalid email skips this toast and shows only the invalid-email
                                // one.
                                if (!flag) {
                                    Toast.makeText(this@ReEmailActivity, "账号不存在，请重新输入！", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                    })
                }

            }

        

        }
    }
