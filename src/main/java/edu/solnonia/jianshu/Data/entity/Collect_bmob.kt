/*
 * Bmob record linking one user id to one collected article id.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject

class Collect_bmob :BmobObject(){
    var userid=""
    var articleid=""
}
