/*
 * Lets the signed-in user change the gender stored on their own Bmob user record. onCreate reads
 * the user's objectId from the "userinf" preferences, shows the current gender passed in the
 * launching intent as a hint, and wires the back arrow and the confirm button. On confirm, the
 * typed account must be non-empty. The record is then fetched by objectId, and only if its account
 * equals the typed one is the entered number mapped to a gender string and saved. After the save
 * ReMyinfoActivity is started and this screen closes, and every outcome is reported by a toast.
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

class ReSexActivity : AppCompatActivity(){
    /**
     * objectId of the signed-in user, set in onCreate before any click can read it; it takes the
     * getString default when the key is absent.
     */
    lateinit var userId:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editinfo)

        val userInf = this.getSharedPreferences("userinf", Context.MODE_PRIVATE)
        userId = userInf.getString("user_id","").toString()

        findViewById<TextView>(R.id.t_title).text="修改性别"

        // 获取intent中的当前性别作为提示
        val curSex=intent.getStringExtra("extra_sex")+" （0代表男，1代表女）";
        findViewById<EditText>(R.id.et_item).hint=curSex
        // 给返回箭头设置点击事件
        findViewById<ImageView>(R.id.back2my).setOnClickListener(){
                finish()
            }

        // 性别标志
        val sexChoice = arrayOf("男","女","未知")

        // 确定按钮点击事件
        findViewById<TextView>(R.id.btnOk).setOnClickListener(){
            // Set inside the asynchronous query callback and read at the end of that same
            // callback, so the check at the bottom sees its final value.
            var flag = false
            val account=findViewById<EditText>(R.id.et_account).text.toString()
            val newSex=findViewById<EditText>(R.id.et_item).text.toString()
            // Built before the query so the update callback can start ReMyinfoActivity; inside
            // this listener it shadows the activity's own intent.
            val intent=Intent(this,ReMyinfoActivity::class.java)
            if (account.length==0){
                Toast.makeText(this,"账号不能为空！",Toast.LENGTH_SHORT).show()
            }else{
                val query=BmobQuery<User_bmob>()
                // Filtering on objectId limits the result to the stored user's record, so a typed
                // account can only match that record.
                query.addWhereEqualTo("objectId",userId)
                query.findObjects(object:FindListener<User_bmob>(){
                    override fun done(list: MutableList<User_bmob>?, e: BmobException?) {
                        if (e==null) {
                            // Relies on the list being non-null whenever no exception is reported.
                            for (user in list!!) {
                                if (account == user.account) {
                                    flag=true
                                    //如果输入的数据符合要求
                                    val zeroToTwo = (0..sexChoice.size-1).contains(newSex.toIntOrNull() ?: -1)
                                    if(zeroToTwo){
                                        // toInt() cannot throw here because zeroToTwo only passes
                                        // text that parsed as a number.
                                        if (newSex.toInt()==0){
                                            user.setsex("男")
                                        }else if(newSex.toInt()==1){
                                            user.setsex("女")
                                        }else{
                                            user.setsex("未知")
                                        }
                                        // Writes the changed record back by its objectId;
                                        // navigation happens only after the server confirms, and a
                                        // failure is only logged.
                                        user.update(user.objectId,object : UpdateListener(){
                                            override fun done(e: BmobException?) {
                                                if (e==null){
                                                    Toast.makeText(this@ReSexActivity,"性别修改成功！",Toast.LENGTH_SHORT).show()
                                                    startActivity(intent)
                                                    finish()
                                                }else{
                                                    Log.d("myLog", "can't modify name")
                                                }
                                            }

                                        })
                                    }else{
                                        Toast.makeText(this@ReSexActivity,"请输入‘男’、‘女、’未知‘",Toast.LENGTH_SHORT).show()
                                    }
                                }else{
                                    // Shown once for each fetched record whose account differs
                                    // from the typed one.
                                    Toast.makeText(this@ReSexActivity,"请输入自己的账号！",Toast.LENGTH_SHORT).show()
                                }
                            }
                            // Covers an empty result as well, for example when no record has the
                            // stored objectId.
                            if (!flag){
                                Toast.makeText(this@ReSexActivity,"账号不存在，请重新输入！",Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
            }
        }
    }
}
