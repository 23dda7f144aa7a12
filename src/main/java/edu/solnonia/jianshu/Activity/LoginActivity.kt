/*
 * Login screen that checks an account and password against User_bmob records in Bmob. onCreate
 * initializes Bmob and then wires three controls: the forgot-password and register links each open
 * their screen and finish this one, and the login button runs handleLogin. handleLogin rejects
 * empty input, queries for a record whose account and password both match, then checks the
 * returned records again. On a match it stores that record's objectId as "user_id" in the private
 * "userinf" preferences and opens MainActivity. Every failure is shown as a toast.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.bmob.v3.Bmob
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener

import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.R

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Must run before handleLogin issues any BmobQuery.
        Bmob.initialize(this, "YOUR_BMOB_APP_ID");
        setClickListeners()
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.forget_password).setOnClickListener {
            Intent(this, FindpwdActivity::class.java).also {
                startActivity(it)
                // Finishing means Back from that screen does not land on login again.
                finish()
            }
        }

        findViewById<Button>(R.id.bt_register).setOnClickListener {
            Intent(this, RegisterActivity::class.java).also {
                startActivity(it)
                finish()
            }
        }

        findViewById<Button>(R.id.bt_login).setOnClickListener {
            handleLogin()
        }
    }

    private fun handleLogin() {
        // 获取输入的账号和密码
        val userAccount = findViewById<EditText>(R.id.et_blackOutName).text.toString()
        val userPassword = findViewById<EditText>(R.id.et_UserPassword).text.toString()
        // Only emptiness is checked, so input made only of spaces still goes to the query.
        if (userAccount.isNotEmpty() && userPassword.isNotEmpty()) {
            // 在 Bmob 中查询用户数据
            BmobQuery<User_bmob>().apply {
                // 只查出账号和密码都相符的用户
                addWhereEqualTo("account", userAccount)
                // Both conditions apply together, so the server returns only records matching
                // both.
                addWhereEqualTo("password", userPassword)
                // 执行查询操作
                findObjects(object : FindListener<User_bmob>() {
                    override fun done(objects: List<User_bmob>?, e: BmobException?) {
                        if (e == null) {
                            var loginSuccess = false
                            // The loop stops at the first matching record, so when several records
                            // share an account, only the first one's objectId is saved.
                            for (user in objects!!) {
                                // 验证账号和密码
                                if (userAccount == user.account && userPassword == user.password) {
                                    loginSuccess = true
                                    // Saved before MainActivity starts, so later screens can read
                                    // user_id.
                                    saveUserInfo(user.objectId)
                                    break
                                }
                            }

                            if (loginSuccess) {
                                Intent(this@LoginActivity, MainActivity::class.java).also {
                                    startActivity(it)
                                }
                                Toast.makeText(this@LoginActivity, "登陆成功!", Toast.LENGTH_SHORT).show()
                                finish() // 关闭当前活动
                            } else {
                                // Reached when the query succeeds but no record matches, including
                                // when it returns no records.
                                Toast.makeText(this@LoginActivity, "账号或密码不正确", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@LoginActivity, "登录时发生错误: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        } else {
            Toast.makeText(this, "账号或密码不能为空白", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Overwrites any earlier user_id. apply() commits the change in the background and does not
     * report whether the write failed.
     */
    fun saveUserInfo(userId:String){
        val sp=getSharedPreferences("userinf", MODE_PRIVATE)
        val editor=sp.edit()
        editor.putString("user_id", userId)
        editor.apply()
    }
}
