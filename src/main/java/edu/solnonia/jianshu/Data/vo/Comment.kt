/*
 * Carries only a comment identifier as a read-only string.
 */
package edu.solnonia.jianshu.Data.vo

class Comment (val commentid: String)
