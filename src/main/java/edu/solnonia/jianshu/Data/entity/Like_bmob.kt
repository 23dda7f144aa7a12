/*
 * Bmob record linking one user id to one liked article id.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject

class Like_bmob :BmobObject(){
    var userid=""
    var articleid=""
}
