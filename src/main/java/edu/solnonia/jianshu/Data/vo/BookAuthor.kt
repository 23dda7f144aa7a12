/*
 * Read-only pairing of a book name, author name and book URL.
 */
package edu.solnonia.jianshu.Data.vo

class BookAuthor(val book_name:String, val author_name:String, val bookurl:String)
