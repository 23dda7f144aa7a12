package com.eltetec.txtreaderlib.bean;

import java.util.List;

/**
 * A chat completions response; the reply is choices[0].message.content.
 */
public class ChatResponse {
    public List<Choice> choices;

    public List<Choice> getChoices() {
        return choices;
    }

    public static class Choice {
        public ChatRequest.Message message;
    }
}
