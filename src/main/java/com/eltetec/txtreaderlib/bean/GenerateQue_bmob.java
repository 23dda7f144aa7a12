/*
 * Holds three suggested questions as a Bmob row, tagged with a user id and a book. The questions
 * have both getters and setters, while userid and relatedBook are set before saving but never read
 * back here.
 */
package com.eltetec.txtreaderlib.bean;

import cn.bmob.v3.BmobObject;

/**
 * The suggested questions last generated for one book and user.
 */
public class GenerateQue_bmob extends BmobObject {
    /**
     * Each question is independent and stays null until its setter is called.
     */
    private String ques1;
    private String ques2;
    private String ques3;
    private String userid;
    private String relatedBook;

    public String getQues1() {
        return ques1;
    }

    public void setQues1(String ques1) {
        this.ques1 = ques1;
    }

    public String getQues2() {
        return ques2;
    }

    public void setQues2(String ques2) {
        this.ques2 = ques2;
    }

    public String getQues3() {
        return ques3;
    }

    public void setQues3(String ques3) {
        this.ques3 = ques3;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setRelatedBook(String relatedBook) {
        this.relatedBook = relatedBook;
    }
}
