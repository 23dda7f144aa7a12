/*
 * Holds one chat message as a Bmob row, with the book and user it belongs to and the cited
 * passage. Content, isuser and cite have getters; the book and user id are only set through the
 * constructor.
 */
package com.eltetec.txtreaderlib.bean;

import cn.bmob.v3.BmobObject;

/**
 * One stored chat message; isuser is 1 for the user and 0 for the assistant.
 */
public class ChatMessage_bmob extends BmobObject {
    private String content;
    private int isuser;
    private String relatedBook;
    private String userid;
    private String cite;

    public ChatMessage_bmob() {
    }

    public ChatMessage_bmob(String content, int isuser, String relatedBook, String userid, String cite) {
        this.content = content;
        this.isuser = isuser;
        this.relatedBook = relatedBook;
        this.userid = userid;
        this.cite = cite;
    }

    public String getContent() {
        return content;
    }

    public int getIsuser() {
        return isuser;
    }

    public String getCite() {
        return cite;
    }
}
