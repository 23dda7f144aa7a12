package edu.solnonia.jianshu.Data.vo

/**
 * 书评
 * 书评编号
 * 点赞数
 * 收藏数
 * 用户编号
 * 书评评分
 * 书评文化*/
class Marking (var markingid:String,var countOfLike:Int,var countOfCollect:Int,var userid:String,var grade:Int,var evaluation:String)
