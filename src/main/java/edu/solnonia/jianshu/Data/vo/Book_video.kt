/*
 * Pairs a name with two BmobFile values; all three are read-only.
 */
package edu.solnonia.jianshu.Data.vo

import cn.bmob.v3.datatype.BmobFile

class Book_video(val name:String,val view1:BmobFile,val view2:BmobFile)
