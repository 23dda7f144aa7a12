/*
 * Read-only pair of a book name and its picture URL.
 */
package edu.solnonia.jianshu.Data.vo

class Book_Shelf(val bkname:String, val picurl:String)
