/*
 * Bmob comment: its text, the id of the perception it answers, and the commenter's id.
 */
package edu.solnonia.jianshu.Data.entity

import cn.bmob.v3.BmobObject

class Comment_bmob:BmobObject(){
    var perceptionid=""
    var text=""
    var comment_personid=""
}
