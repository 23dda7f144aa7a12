/*
 * Bmob record of a user's perception of a book by name, with three counters from 0.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject

class Perception_bmob :BmobObject() {
    var b_name :String=""
    var perception :String=""
    var countOfLike:Int=0
    var countOfCollect:Int=0
    var countOfComment:Int=0
    var userid :String=""
}
