/*
 * Bmob user record holding account, password, profile text fields and an optional face file. Each
 * String field has a hand-written lower-case getter and setter pair. These sit beside the JVM
 * accessors Kotlin generates for the same var, such as getAccount, and read or write the same
 * backing field.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject
import cn.bmob.v3.datatype.BmobFile

//bmob表的类
class User_bmob : BmobObject() {
    var account :String=""
    var signature :String=""
    var nickName :String=""
    var password :String=""
    var email :String=""
    var sex :String=""
    var phone :String=""
    var address :String=""
    /**
     * Stays null until setface is called, so callers of getface must handle a missing face.
     */
    var face: BmobFile? =null                     //添加头像

    /**
     * Differs from the generated setAccount only in letter case.
     */
    fun setaccount( account:String){
        this.account=account
    }
    fun getaccount():String{
        return account
    }

    fun setsignature(signature:String){
        this.signature=signature
    }
    fun getsignature():String{
        return signature
    }

    fun setnickName(nickName:String){
        this.nickName=nickName
    }
    fun getnickName():String{
        return nickName
    }

    fun setpassword( password:String) {
        this.password = password
    }
    fun getpassword():String {
        return password
    }

    fun setemail(email:String) {
        this.email = email
    }
    fun getemail():String {
        return email
    }

    fun setsex(sex:String){
        this.sex=sex
    }
    fun getsex():String{
        return sex
    }

    fun setphone(phone:String) {
        this.phone = phone
    }
    fun getphone():String {
        return phone
    }

    fun setaddress(address:String) {
        this.address = address
    }
    fun getaddress():String {
        return address
    }

    fun setface(face: BmobFile){
        this.face=face
    }

    fun getface(): BmobFile? {
        return face
    }
}
