/*
 * Bmob book record: category number, name, picture file and introduction text.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject
import cn.bmob.v3.datatype.BmobFile

class Book_bmob : BmobObject() {
    var category_id :Int=0
    var name: String=""
    var picture= BmobFile()
    var introduce: String=""
}
