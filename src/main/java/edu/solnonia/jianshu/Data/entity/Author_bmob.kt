/*
 * Bmob author record: name, introduction and picture file, all read-only here.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject
import cn.bmob.v3.datatype.BmobFile

class Author_bmob : BmobObject() {
    val author_name :String=""
    val author_introduce: String=""
    val picture= BmobFile()
}
