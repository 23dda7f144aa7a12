/*
 * Covers the account screens end to end through AppTestBase: sign-up, login, password recovery,
 * the profile page and its four field editors. Each test starts from an empty store, adds rows
 * with user(), and checks the toast, the next started intent and the saved Bmob rows. Every
 * account from user() has password pw1, an email of the account name at example.com, and the
 * profile values sig, 男 and Beijing.
 */
package edu.solnonia.jianshu

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import edu.solnonia.jianshu.Activity.AccountManagerActivity
import edu.solnonia.jianshu.Activity.FindpwdActivity
import edu.solnonia.jianshu.Activity.LoginActivity
import edu.solnonia.jianshu.Activity.MainActivity
import edu.solnonia.jianshu.Activity.MyActivity
import edu.solnonia.jianshu.Activity.MyPostActivity
import edu.solnonia.jianshu.Activity.ReAddressActivity
import edu.solnonia.jianshu.Activity.ReEmailActivity
import edu.solnonia.jianshu.Activity.ReMyinfoActivity
import edu.solnonia.jianshu.Activity.ReSexActivity
import edu.solnonia.jianshu.Activity.ReSignatureActivity
import edu.solnonia.jianshu.Activity.RegisterActivity
import edu.solnonia.jianshu.Data.entity.User_bmob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTestBase() {

    /**
     * Fills every text field; the nickname is fixed, and sex is chosen by tapping a radio button.
     */
    private fun RegisterActivity.fill(account: String, pwd: String, again: String, email: String) {
        type(R.id.et_reg_account, account); type(R.id.et_reg_pwd, pwd); type(R.id.et_reg_agapwd, again)
        type(R.id.et_reg_email, email); type(R.id.et_reg_name, "Amy")
    }

    @Test
    fun register() {
        val register = open<RegisterActivity>()
        register.fill("amy", "pw1", "pw1", "amy@example.com")
        // Picking the woman button is what makes the saved sex 女, checked in the last assertion.
        register.tap(R.id.rg_reg_woman)
        register.tap(R.id.bt_reg_register)

        assertEquals("注册成功！", toast())
        assertEquals(LoginActivity::class.java.name, register.started()!!.component!!.className)
        val saved = rows<User_bmob>("account" to "amy").single()
        assertEquals(listOf("pw1", "amy@example.com", "Amy", "女"), listOf(saved.password, saved.email, saved.nickName, saved.sex))
    }

    @Test
    fun registerChecks() {
        // An existing amy makes the check button report the account as taken, while bob passes.
        user("amy")
        val register = open<RegisterActivity>()
        register.type(R.id.et_reg_account, "amy")
        register.tap(R.id.button_check)
        assertEquals("账号已注册！", toast())
        register.type(R.id.et_reg_account, "bob")
        register.tap(R.id.button_check)
        assertEquals("可以注册", toast())

        // Each case types all four fields again, so nothing is carried over from the case before.
        // The last case is valid except that the account is taken.
        for ((fields, message) in listOf(
            listOf("", "pw1", "pw1", "b@example.com") to "账号或密码不能为空白！",
            listOf("bob", "pw1", "pw1", "") to "邮箱不能为空白！",
            listOf("bob", "pw1", "pw2", "b@example.com") to "两次密码输入不一致！",
            listOf("amy", "pw1", "pw1", "b@example.com") to "账号已注册！")) {
            register.fill(fields[0], fields[1], fields[2], fields[3])
            register.tap(R.id.bt_reg_register)
            assertEquals(message, toast())
        }
        // Only the amy row from user() remains, so none of the rejected attempts saved anything.
        assertEquals(1, rows<User_bmob>().size)
    }

    @Test
    fun login() {
        (1..10).forEach { user("user$it") } // amy comes after a query's first page
        // Ten other accounts are saved first, so amy is not one of the first rows a query returns.
        val amy = user("amy")
        val login = open<LoginActivity>()
        login.type(R.id.et_blackOutName, "amy")
        login.type(R.id.et_UserPassword, "pw1")
        login.tap(R.id.bt_login)

        assertEquals("登陆成功!", toast())
        assertEquals(MainActivity::class.java.name, login.started()!!.component!!.className)
        // Login stores the row's objectId under user_id in "userinf", the same key signIn writes
        // and the profile screens read.
        assertEquals(amy.objectId, app.getSharedPreferences("userinf", Context.MODE_PRIVATE).getString("user_id", null))
    }

    @Test
    fun loginChecks() {
        user("amy")
        val login = open<LoginActivity>()
        // Empty fields are rejected before any query.
        login.tap(R.id.bt_login)
        assertEquals("账号或密码不能为空白", toast())
        login.type(R.id.et_blackOutName, "amy")
        login.type(R.id.et_UserPassword, "wrong")
        login.tap(R.id.bt_login)
        assertEquals("账号或密码不正确", toast())
        // A wrong password starts no screen.
        assertEquals(null, login.started())
    }

    @Test
    fun findPassword() {
        (1..10).forEach { user("user$it") } // amy comes after a query's first page
        user("amy")
        val find = open<FindpwdActivity>()
        find.tap(R.id.bt_find_nextstep)
        assertEquals("账号或邮箱不能为空！", toast())
        // An unknown account with a real email is reported as a missing account.
        find.type(R.id.et_find_account, "nobody")
        find.type(R.id.et_find_mail, "amy@example.com")
        find.tap(R.id.bt_find_nextstep)
        assertEquals("账号不存在，请重新输入！", toast())

        // Only the account changes; the email typed before stays, so the pair now matches and the
        // dialog shows the stored password.
        find.type(R.id.et_find_account, "amy")
        find.tap(R.id.bt_find_nextstep)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("您的密码为: pw1", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun offlineAccountScreens() {
        signIn(user("amy"))
        // Sign-in comes before going offline because it only writes preferences; after this, every
        // Bmob request fails and each toast ends with the exception message.
        offline()
        val login = open<LoginActivity>()
        login.type(R.id.et_blackOutName, "amy")
        login.type(R.id.et_UserPassword, "pw1")
        login.tap(R.id.bt_login)
        assertEquals("登录时发生错误: The network is not available", toast())

        val register = open<RegisterActivity>()
        register.fill("bob", "pw1", "pw1", "bob@example.com")
        register.tap(R.id.button_check)
        assertEquals("检查失败: The network is not available", toast())
        // With the network down, registering reports the same check failure as the check button.
        register.tap(R.id.bt_reg_register)
        assertEquals("检查失败: The network is not available", toast())

        val find = open<FindpwdActivity>()
        find.type(R.id.et_find_account, "amy")
        find.type(R.id.et_find_mail, "amy@example.com")
        find.tap(R.id.bt_find_nextstep)
        assertEquals("查询失败: The network is not available", toast())

        // With the network down, tapping OK in these editors starts no screen.
        for (editor in listOf(ReSexActivity::class.java, ReSignatureActivity::class.java, ReAddressActivity::class.java)) {
            val edit = open(editor)
            edit.type(R.id.et_account, "amy")
            edit.type(R.id.et_item, "1")
            edit.tap(R.id.btnOk)
            assertEquals(null, edit.started())
        }
    }

    @Test
    fun profile() {
        signIn(user("amy"))
        val my = open<MyActivity>()
        // The name shown is the nickname that user() sets, not the account.
        assertEquals("Nick amy", my.text(R.id.tUserName))
        assertEquals("sig", my.text(R.id.tUserSignature))
        // started() takes the next started intent, so each assertion sees only the intent from its
        // own tap.
        for ((row, screen) in listOf(R.id.re_myinfo to ReMyinfoActivity::class.java, R.id.myPost to MyPostActivity::class.java,
                R.id.account_manager to AccountManagerActivity::class.java, R.id.tuichu to LoginActivity::class.java)) {
            my.tap(row)
            assertEquals(screen.name, my.started()!!.component!!.className)
        }
        // After the last row, which opens LoginActivity, the profile screen is finishing.
        assertTrue(my.isFinishing)
    }

    @Test
    fun editProfile() {
        signIn(user("amy"))
        // Each Edit is destructured into its five fields through its data-class component
        // functions.
        for ((row, editor, extra, old, new) in listOf(
                Edit(R.id.re_signature, ReSignatureActivity::class.java, "extra_signature", "sig", "new sig"),
                Edit(R.id.re_sex, ReSexActivity::class.java, "extra_sex", "男", "1"),
                Edit(R.id.re_email, ReEmailActivity::class.java, "extra_email", "amy@example.com", "amy@mail.cn"),
                Edit(R.id.re_address, ReAddressActivity::class.java, "extra_address", "Beijing", "Shanghai"))) {
            // A new info screen for each edit, so each row is read after the previous save.
            val info = open<ReMyinfoActivity>()
            info.tap(row)
            val intent = info.started()!!
            assertEquals(editor.name, intent.component!!.className)
            assertEquals(old, intent.getStringExtra(extra))

            val edit = open(editor, intent)
            // The editor's hint begins with the value the info screen passed in.
            assertTrue(edit.findViewById<android.widget.EditText>(R.id.et_item).hint.startsWith(old))
            edit.type(R.id.et_account, "amy")
            edit.type(R.id.et_item, new)
            edit.tap(R.id.btnOk)
            // A successful save leads back to the info screen.
            assertEquals(ReMyinfoActivity::class.java.name, edit.started()!!.component!!.className)
        }
        val info = open<ReMyinfoActivity>()
        // Reopening after all four edits shows every new value, sex included as 女.
        assertEquals(listOf("new sig", "女", "amy@mail.cn", "Shanghai"),
            listOf(R.id.tv_signature, R.id.tv_sex, R.id.tv_email, R.id.tv_address).map { info.text(it) })
    }

    /**
     * One profile row: its view id, editor class, intent extra key, the value before the edit and
     * the value typed.
     */
    private data class Edit(val row: Int, val editor: Class<out android.app.Activity>, val extra: String, val old: String, val new: String)

    @Test
    fun editorChecks() {
        signIn(user("amy"))
        /**
         * The rows mix classes and strings, so the list is a List<Any> and each field is cast
         * below.
         */
        for ((editor, account, value, message) in listOf(
                listOf(ReSignatureActivity::class.java, "", "x", "账号不能为空！"),
                listOf(ReAddressActivity::class.java, "bob", "x", "账号不存在，请重新输入！"),
                listOf(ReEmailActivity::class.java, "amy", "not-an-email", "邮箱输入不合法！"),
                listOf(ReSexActivity::class.java, "amy", "5", "请输入‘男’、‘女、’未知‘"))) {
            @Suppress("UNCHECKED_CAST")
            val edit = open(editor as Class<android.app.Activity>)
            edit.type(R.id.et_account, account as String)
            edit.type(R.id.et_item, value as String)
            edit.tap(R.id.btnOk)
            assertEquals(message, toast())
            assertEquals(null, edit.started())
        }
        /**
         * Every rejected edit leaves amy's stored values as user() set them.
         */
        val amy = rows<User_bmob>().single()
        assertEquals(listOf("sig", "男", "amy@example.com", "Beijing"), listOf(amy.signature, amy.sex, amy.email, amy.address))
    }

    @Test
    fun accountManager() {
        // Needs no user or sign-in; it only checks that the first child of the content layout
        // shows the title.
        val manager = open<AccountManagerActivity>()
        val layout = manager.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals("账号管理", (layout.getChildAt(0) as android.widget.TextView).text)
    }
}
