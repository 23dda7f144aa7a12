package edu.solnonia.jianshu.Data.vo

/**
 * 书评
 * 书评编号
 * 书名
 * 点赞数
 * 收藏数
 * 用户编号
 * 书评文化*/
class Perception (var perceptionid: String,var bookname:String,var countOfLike:Int,var countOfCollect:Int,var userid:String,var perception:String)
