/*
 * Holds a book's name, introduction and picture URL, all reassignable strings.
 */
package edu.solnonia.jianshu.Data.vo

class Book (var name:String,var introduce:String,var picUrl: String)
