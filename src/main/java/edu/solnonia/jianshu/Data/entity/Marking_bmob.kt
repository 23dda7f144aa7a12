/*
 * Bmob record of a user's grade and evaluation of a book named by string.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject

class Marking_bmob:BmobObject() {
    var bookname=""
    var grade=0
    var evaluation=""
    var countOfLike=0
    var countOfCollect=0
    var userid=""
}
