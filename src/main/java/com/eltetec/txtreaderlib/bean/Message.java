package com.eltetec.txtreaderlib.bean;

/**
 * One message on the chat screen; isUser is 1 for the user and 0 for the assistant.
 */
public class Message {
    private final String text;
    private final int isUser;
    private final String cite;

    public Message(String text, int isUser, String cite) {
        this.text = text;
        this.isUser = isUser;
        this.cite = cite;
    }

    public String getText() {
        return text;
    }

    public int getIsUser() {
        return isUser;
    }

    public String getCite() {
        return cite;
    }
}
