package edu.solnonia.jianshu.Data.vo

/**
 * score is kept as text while courtOfReaders is Int; every field is reassignable.
 */
class Book_rank (var name:String,var picUrl:String,var score:String,var courtOfReaders:Int,var author:String,var intro:String){

}
