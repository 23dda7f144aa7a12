package edu.solnonia.jianshu.Data.vo

/**
 * score is kept as text while countOfReaders is Int; every field is reassignable.
 */
class Book_rank (var name:String,var picUrl:String,var score:String,var countOfReaders:Int,var author:String,var intro:String){

}
