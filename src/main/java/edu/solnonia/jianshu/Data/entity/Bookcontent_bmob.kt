/*
 * Bmob record pairing a book name with its content file, both read-only.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject
import cn.bmob.v3.datatype.BmobFile

class Bookcontent_bmob :BmobObject(){
    val bookpath=BmobFile()
    val bookname :String=""
}
