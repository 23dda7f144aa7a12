/*
 * Bmob book detail record with an author name and four Int counters, each starting at 0.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject
import cn.bmob.v3.datatype.BmobFile

class Book_info_bmob:BmobObject() {
    var name: String=""
    var picture= BmobFile()
    var introduce: String=""
    var author_name :String=""
    var tuijian:Int=0
    var yiban:Int=0
    var buxing:Int=0
    var countOfReaders:Int=0
}
