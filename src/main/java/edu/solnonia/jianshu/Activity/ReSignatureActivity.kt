/*
 * Lets the signed-in user replace the personal signature on their own Bmob user record. The user's
 * objectId comes from the "userinf" preferences, and the current signature arrives as an intent
 * extra and is shown as a hint. On confirm, a non-empty account is required. The record is then
 * fetched by objectId, and only if its account matches the typed one is the signature set and
 * updated, after which ReMyinfoActivity opens and this screen finishes. Unlike a silent failure,
 * both query and update errors surface the server message in a toast.
 */
package edu.solnonia.jianshu.Activity

import android.content.Context
import android.content.Intent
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

class ReSignatureActivity : AppCompatActivity(){
    /**
     * objectId of the signed-in user, read once in onCreate and used by the confirm handler's
     * query.
     */
    lateinit var userId:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userInf = this.getSharedPreferences("userinf", Context.MODE_PRIVATE)
        userId = userInf.getString("user_id","").toString()

        setContentView(R.layout.activity_editinfo)
        findViewById<TextView>(R.id.t_title).text="修改个性签名"
        // 获取当前的签名
        val curSignature=intent.getStringExtra("extra_signature")
        // If the extra is missing the hint is null and the field shows no hint.
        findViewById<EditText>(R.id.et_item).hint=curSignature
        // 给返回箭头设置点击事件
        findViewById<ImageView>(R.id.back2my).setOnClickListener(){
            finish()
        }
        // 确定按钮点击事件
        findViewById<TextView>(R.id.btnOk).setOnClickListener(){
            // Records whether any fetched record matched the typed account; written and read only
            // inside the query callback.
            var flag = false

            val account=findViewById<EditText>(R.id.et_account).text.toString()
            // Saved exactly as typed, with no trim or length check, so an empty box stores an
            // empty signature.
            val newSignature=findViewById<EditText>(R.id.et_item).text.toString()
            val intent=Intent(this,ReMyinfoActivity::class.java)
            if (account.length==0){
                Toast.makeText(this,"账号不能为空！",Toast.LENGTH_SHORT).show()
            }else{
                val query= BmobQuery<User_bmob>()
                // Restricts the lookup to the signed-in user's record, so the account check below
                // confirms ownership.
                query.addWhereEqualTo("objectId",userId)
                query.findObjects(object:FindListener<User_bmob>(){
                    override fun done(list: MutableList<User_bmob>?, e: BmobException?) {
                        if (e==null) {
                            for (user in list!!){
                                if(account==user.account){
                                    flag=true
                                    Log.d("myLog","find sucessflly")
                                    // The new value is set locally first and only reaches the
                                    // server through the update call.
                                    user.setsignature(newSignature)
                                    user.update(user.objectId,object :UpdateListener(){
                                        override fun done(e: BmobException?) {
                                            if (e==null){
                                                Toast.makeText(this@ReSignatureActivity,"个性签名修改成功！",Toast.LENGTH_SHORT).show()
                                                startActivity(intent)
                                                finish()
                                            }else{
                                                Log.d("myLog", "can't modify name")
                                                // Shows the server's error text so the user sees why
                                                // the update failed.
                                                Toast.makeText(this@ReSignatureActivity,"修改失败: ${e.message}",Toast.LENGTH_SHORT).show()
                                            }
                                        }

                                    })
                                }else{
                                    // Shown for each fetched record whose account differs from the
                                    // typed one.
                                    Toast.makeText(this@ReSignatureActivity,"请输入自己的账号！",Toast.LENGTH_SHORT).show()
                                }
                            }
                        }else{
                            Log.d("myLog","error")
                            Toast.makeText(this@ReSignatureActivity,"查询失败: ${e.message}",Toast.LENGTH_SHORT).show()
                        }
                        // Guarded by e==null so a failed query shows only its error toast, not
                        // this one as well.
                        if (e==null && !flag){
                            Toast.makeText(this@ReSignatureActivity,"账号不存在，请重新输入！",Toast.LENGTH_SHORT).show()
                        }
                    }

                })
            }


        }
    }
}
