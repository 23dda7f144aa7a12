/*
 * Bmob shelf entry tying a user id to a book name and a picture URL string.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject

class BookShelf : BmobObject() {
    var b_name :String=""
    var userid :String=""
    var picurl: String = ""

    /**
     * Same effect as assigning the property directly.
     */
    fun setb_name(bookname:String){
        b_name=bookname
    }
    fun setuserid(uid:String){
        userid=uid
    }
    fun setpicurl(picurl:String){
        this.picurl=picurl
    }
}
