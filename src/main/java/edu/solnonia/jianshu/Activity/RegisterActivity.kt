/*
 * Registration screen that creates a new user record on Bmob. onCreate initializes the Bmob SDK,
 * then wires three controls: a back arrow to LoginActivity, a check button that only reports
 * whether an account is taken, and a register button. Registering validates the fields locally,
 * queries for an existing record with the same account, and saves a new User_bmob only when none
 * exists, then returns to LoginActivity. Both network steps are asynchronous, and every result,
 * including failures, is reported by a toast.
 */
package edu.solnonia.jianshu.Activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.bmob.v3.Bmob
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.SaveListener
import edu.solnonia.jianshu.Data.entity.User_bmob
import edu.solnonia.jianshu.R

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 初始化 Bmob SDK
        Bmob.initialize(this, "YOUR_BMOB_APP_ID")
        // Runs after setContentView because findViewById needs the inflated layout, and after SDK
        // initialization so no button can start a query before Bmob is set up.
        initViews()
    }

    private fun initViews() {
        // 返回登录页按钮点击事件
        findViewById<ImageView>(R.id.image_backtoLogin).setOnClickListener {
            // finish() keeps the registration screen off the back stack once the user returns to
            // login.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // 检查是否可以注册按钮点击事件
        findViewById<Button>(R.id.button_check).setOnClickListener {
            checkAccountAvailability()
        }

        // 注册按钮点击事件
        findViewById<Button>(R.id.bt_reg_register).setOnClickListener {
            registerUser()
        }
    }

    private fun checkAccountAvailability() {
        // Trimmed, so " abc " and "abc" are looked up as the same account.
        val account = findViewById<EditText>(R.id.et_reg_account).text.toString().trim()
        if (account.isEmpty()) {
            Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        val query = BmobQuery<User_bmob>()
        // Exact match on the account field; any returned record means the name is taken.
        query.addWhereEqualTo("account", account)
        query.findObjects(object : FindListener<User_bmob>() {
            override fun done(users: MutableList<User_bmob>?, e: BmobException?) {
                if (e == null) {
                    // Relies on the list being non-null whenever no exception is reported.
                    if (users!!.isNotEmpty()) {
                        Toast.makeText(this@RegisterActivity, "账号已注册！", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@RegisterActivity, "可以注册", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@RegisterActivity, "检查失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun registerUser() {
        val account = findViewById<EditText>(R.id.et_reg_account).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_reg_pwd).text.toString().trim()
        val confirmPassword = findViewById<EditText>(R.id.et_reg_agapwd).text.toString().trim()
        val email = findViewById<EditText>(R.id.et_reg_email).text.toString().trim()
        // Nickname and phone are not validated and may be saved empty.
        val nickName = findViewById<EditText>(R.id.et_reg_name).text.toString().trim()
        val phone = findViewById<EditText>(R.id.et_reg_phone).text.toString().trim()

        // The man button is tested first; if neither button is checked the gender is "未知".
        val gender = when {
            findViewById<RadioButton>(R.id.rg_reg_man).isChecked -> "男"
            findViewById<RadioButton>(R.id.rg_reg_woman).isChecked -> "女"
            else -> "未知"
        }

        // Checks run in a fixed order and the first failure returns: blank account or passwords,
        // then blank email, then mismatched passwords.
        if (account.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, "账号或密码不能为空白！", Toast.LENGTH_SHORT).show()
            return
        }
        if (email.isEmpty()) {
            Toast.makeText(this, "邮箱不能为空白！", Toast.LENGTH_SHORT).show()
            return
        }
        // Compared after trimming, so two passwords differing only by surrounding spaces count as
        // equal.
        if (password != confirmPassword) {
            Toast.makeText(this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show()
            return
        }

        // Repeats the availability lookup so registration does not depend on the check button
        // having been pressed.
        val query = BmobQuery<User_bmob>()
        query.addWhereEqualTo("account", account)
        query.findObjects(object : FindListener<User_bmob>() {
            override fun done(users: MutableList<User_bmob>?, e: BmobException?) {
                if (e == null) {
                    if (users!!.isNotEmpty()) {
                        Toast.makeText(this@RegisterActivity, "账号已注册！", Toast.LENGTH_SHORT).show()
                    } else {
                        // Reached only when the query succeeded and returned no record with this
                        // account.
                        saveUser(account, password, email, nickName, phone, gender)
                    }
                } else {
                    Toast.makeText(this@RegisterActivity, "检查失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Receives values already trimmed and validated by registerUser and copies each into a new
     * record, gender included.
     */
    private fun saveUser(account: String, password: String, email: String, nickName: String, phone: String, gender: String) {
        val user = User_bmob().apply {
            setaccount(account)
            setpassword(password)
            setemail(email)
            setnickName(nickName)
            setphone(phone)
            setsex(gender)
        }
        // The returned objectId is not used; on success the user is sent back to LoginActivity and
        // this screen finishes.
        user.save(object : SaveListener<String>() {
            override fun done(objectId: String?, e: BmobException?) {
                if (e == null) {
                    Toast.makeText(this@RegisterActivity, "注册成功！", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                    finish()
                } else {
                    // On failure the screen stays open with its fields filled, so the user can
                    // retry.
                    Toast.makeText(this@RegisterActivity, "注册失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
