package edu.solnonia.jianshu.Adapter

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var selectedBook: String // 全局变量存储所选的书籍
