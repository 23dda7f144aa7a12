package com.eltetec.txtreaderlib.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A chat completions request body: model, messages, max_tokens and temperature.
 */
public class ChatRequest {
    private String model;
    private final List<Message> messages;
    @SerializedName("max_tokens")
    private int maxTokens;
    private double temperature;

    public ChatRequest(List<Message> messages) {
        this.messages = messages;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /** One message of the conversation; role is "system", "user" or "assistant". */
    public static class Message {
        public String role;
        public String content;

        public Message(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }
}
