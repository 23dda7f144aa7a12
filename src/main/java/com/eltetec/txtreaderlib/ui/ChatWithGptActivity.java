/*
 * Runs a per-book chat screen: it loads this user's stored conversation for the book from Bmob,
 * shows it in a RecyclerView, and sends each new question to a chat-completion endpoint through
 * Retrofit. Each request is built in a fixed order: a system prompt that mentions the previous
 * question, then up to ten stored messages in chat order, then the new question. Each reply is
 * shown, saved, and passed to a second request that produces follow-up questions. Those questions
 * fill three tappable TextViews and are saved per book and user. The fields currentCall, isStop,
 * cite and lastUserQuestion carry state between the send, stop and regenerate paths.
 */
package com.eltetec.txtreaderlib.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.eltetec.txtreaderlib.R;
import com.eltetec.txtreaderlib.adapter.MessageAdapter;
import com.eltetec.txtreaderlib.bean.ChatMessage_bmob;
import com.eltetec.txtreaderlib.bean.ChatRequest;
import com.eltetec.txtreaderlib.bean.ChatResponse;
import com.eltetec.txtreaderlib.bean.GenerateQue_bmob;
import com.eltetec.txtreaderlib.bean.Message;
import com.eltetec.txtreaderlib.interfaces.ChatGPTService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Also acts as the adapter's regenerate listener; setupViews registers this activity on the
 * adapter.
 */
public class ChatWithGptActivity extends AppCompatActivity implements MessageAdapter.OnRegenerateClickListener {

    private RecyclerView recyclerView;
    private EditText editTextMessage;
    private ImageView buttonSend,chat_return;
    private MessageAdapter messageAdapter;
    /**
     * Set only when the user presses stop, so onFailure can tell a cancel it caused from a real
     * network failure; onFailure resets it.
     */
    private Boolean isStop=false;
    private TextView questionView1,questionView2,questionView3,textView_Cite,chatbot_title;
    /**
     * Stay empty when the intent or preferences lack them, and the Bmob queries then filter on
     * empty strings.
     */
    private String bookName = "",userid="",cite="";
    /**
     * Holds the question text as it was sent, including any cite wrapping, so "more" requests and
     * regenerate can reuse it.
     */
    private String lastUserQuestion = ""; // 保存上一条用户问题
    /**
     * Non-null while a chat request is in flight; the send button checks it to decide between
     * sending and stopping.
     */
    private Call<ChatResponse> currentCall = null; // 保存当前的网络请求
    /**
     * The same list is passed to the adapter, so every add or remove here is followed by a notify
     * call on messageAdapter.
     */
    private ArrayList<Message> messageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatwithgpt);
        // Bmob must be initialized before init, initGenerateUserQuestions and loadLastUserMessage
        // start their queries below.
        Bmob.initialize(this, "YOUR_BMOB_APP_ID");

        // 解析传递的参数
        if (getIntent() != null) {
            if (getIntent().hasExtra("book_name")) {
                bookName = getIntent().getStringExtra("book_name");
            }
            if (getIntent().hasExtra("cite")) {
                cite = getIntent().getStringExtra("cite");
            }
        }
        // The user id from the login preferences scopes every query and save in this screen.
        SharedPreferences sp = getSharedPreferences("userinf", MODE_PRIVATE);
        String savedUserId = sp.getString("user_id", "");
        if (savedUserId != null) {
            userid = savedUserId;
        }

        // setupViews must run first: it creates the adapter over messageList and sets the title
        // from bookName, which the intent parsing above has already filled. The three loaders then
        // query Bmob, and their results arrive in no fixed order.
        setupViews();
        init();
        initGenerateUserQuestions();
        loadLastUserMessage();
        // 点击发送按钮或问题
        setupListeners();
    }
    private void setupListeners() {
        // One button serves as both send and stop: while a request is pending it cancels it,
        // otherwise it sends the typed text.
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否有正在执行的网络请求
                if (currentCall != null) {
                    // 如果有，取消当前请求并停止对话
                    isStop = true;  // 设置停止标志
                    // Cancelling makes Retrofit call onFailure; because isStop is set first, that
                    // callback only restores the idle UI and adds no timeout message.
                    currentCall.cancel();  // 取消网络请求
                } else {
                    // get message
                    String messageText = editTextMessage.getText().toString();
                    // 如果没有网络请求，发送用户输入的消息
                    sendAndStoreMessage(messageText);
                }
            }
        });

        // A suggested question is sent exactly like typed text, using the label's current text.
        View.OnClickListener questionClickListener = v -> {
            // 获取按钮中的文本
            String questionText = ((TextView) v).getText().toString();
            sendAndStoreMessage(questionText);
        };

        // 为不同的 TextView 按钮设置单击事件监听器
        questionView1.setOnClickListener(questionClickListener);
        questionView2.setOnClickListener(questionClickListener);
        questionView3.setOnClickListener(questionClickListener);

        chat_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Hides the suggestions while a request runs; displayQuestions shows them again once new
     * follow-ups arrive.
     */
    private void clearQuestionsVisibility() {
        questionView1.setVisibility(View.GONE);
        questionView2.setVisibility(View.GONE);
        questionView3.setVisibility(View.GONE);
    }

    /**
     * Adds the question to the screen, starts the request, then saves the question to Bmob as a
     * user message (isuser 1). The bubble keeps the current cite, so a quoted passage shows with
     * the question.
     */
    private void sendAndStoreMessage(String messageText) {
        clearQuestionsVisibility();
        // The hint is set before the field is cleared, so the text watcher, which runs on
        // setText(""), sees the pending hint when it decides whether the button stays enabled.
        editTextMessage.setHint("请求中...");
        // add new message
        messageList.add(new Message(messageText, 1,cite));
        // Only the new row is announced, so earlier bubbles are not rebound.
        messageAdapter.notifyItemInserted(messageList.size() - 1);
        editTextMessage.setText("");

        // Send the message to ChatGPT
        sendMessageToChatGPT(messageText);

        // Store the user message
        storeMessage(messageText, 1);
        // 获取 InputMethodManager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through whichever view has focus; with no focused view it stays
        // as it is.
        View view = this.getCurrentFocus();  // 获取当前获得焦点的 View
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  // 隐藏软键盘
        }
    }
    /**
     * Saves one message row for this book and user, with isuser 1 for user and 0 for assistant.
     * The callback is empty, so the on-screen list never waits on the save.
     */
    private void storeMessage(String content, int isuser) {
        ChatMessage_bmob chatMessage_bmob = new ChatMessage_bmob(content, isuser, bookName, userid,cite);
        chatMessage_bmob.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
            }
        });
    }

    /**
     * Binds the views and wires the adapter and layout manager. It must run before any code that
     * notifies messageAdapter or touches the question views.
     */
    private void setupViews() {
        // 初始化并实例化所需的 UI 组件
        recyclerView = findViewById(R.id.chatRecyclerView);
        editTextMessage = findViewById(R.id.inputEditText);
        buttonSend = findViewById(R.id.sendButton);
        chatbot_title = findViewById(R.id.chatbot_title);
        questionView1 = findViewById(R.id.question1);
        questionView2 = findViewById(R.id.question2);
        questionView3 = findViewById(R.id.question3);
        textView_Cite = findViewById(R.id.textView_Cite);
        chat_return = findViewById(R.id.chat_return);

        messageAdapter = new MessageAdapter(messageList, this);
        messageAdapter.setOnRegenerateClickListener(ChatWithGptActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(messageAdapter);
        chatbot_title.setText(bookName);

        // Controls whether the send button is enabled on each edit. While a request is pending the
        // button stays enabled so it can act as stop; otherwise it is enabled only for text that
        // is not blank.
        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要操作
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 检查hint文本
                CharSequence currentHint = editTextMessage.getHint();
                // 判断是否有文字输入或hint是否为特定值
                if (currentHint == "请求中...") {
                    buttonSend.setEnabled(true);
                } else {
                    // Whitespace-only input such as "  " trims to length 0 and leaves the button
                    // disabled.
                    buttonSend.setEnabled(s.toString().trim().length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 不需要操作
            }
        });
        // Starts disabled because the field is empty and no edit has fired the watcher yet.
        buttonSend.setEnabled(false);
    }

    /**
     * Seeds lastUserQuestion from the newest stored user message for this book, so the first
     * system prompt can mention it.
     */
    private void loadLastUserMessage() {
        BmobQuery<ChatMessage_bmob> query = new BmobQuery<>();
        query.addWhereEqualTo("relatedBook", bookName);
        query.addWhereEqualTo("userid", userid);
        query.addWhereEqualTo("isuser", 1); // 确保获取的是用户发送的消息
        query.order("-createdAt"); // 按创建时间降序排列
        query.setLimit(1); // 只需要最近的一条消息

        query.findObjects(new FindListener<ChatMessage_bmob>() {
            @Override
            public void done(List<ChatMessage_bmob> messages, BmobException e) {
                if (e == null && messages != null && !messages.isEmpty()) {
                    ChatMessage_bmob lastMessage = messages.get(0);
                    lastUserQuestion = lastMessage.getContent();
                    // A stored cite gets the same wrapping sendMessageToChatGPT applies, so the
                    // seeded question matches what was sent then.
                    if(!"".equals(lastMessage.getCite()) && lastMessage.getCite()!=null) {
                        lastUserQuestion = "请你根据《"+bookName+"》书中的这段内容："+lastMessage.getCite()+",回答我这个提问："+lastUserQuestion;
                    }
                } else {
                    Log.e("ChatActivity", "No recent user message found, or error fetching data: " + (e != null ? e.getMessage() : "No details"));
                }
            }
        });
    }


    /**
     * Prepares the cite banner, then fills messageList with this book's stored conversation. If
     * nothing is stored, it shows and saves a welcome message instead.
     */
    private void init() {
        if(cite!=""){
            // From here on cite holds the prefixed text, for example "abc" becomes "引用：abc". Both
            // the user bubble and the question wrapping in sendMessageToChatGPT use this prefixed
            // form.
            cite = "引用："+cite;
            textView_Cite.setVisibility(View.VISIBLE);
            textView_Cite.setText(cite);
        }
        // 查询数据库
        BmobQuery<ChatMessage_bmob> bookQuery = new BmobQuery<>();
        bookQuery.addWhereEqualTo("relatedBook", bookName);
        bookQuery.addWhereEqualTo("userid", userid);

        bookQuery.findObjects(new FindListener<ChatMessage_bmob>() {
            @Override
            public void done(List<ChatMessage_bmob> objects, BmobException e) {
                // On a query error nothing is added and the list stays empty apart from anything
                // appended meanwhile.
                if (e == null && objects != null) {
                    if (!objects.isEmpty()) { //如果存在聊天记录，填充到消息列表
                        for (ChatMessage_bmob storedMessage : objects) {
                            // A row with null content is shown as a fixed error text with no cite,
                            // so the adapter never gets a null message.
                            if (storedMessage.getContent() == null) {
                                messageList.add(new Message("出现未知错误!", storedMessage.getIsuser(), ""));
                            } else {
                                messageList.add(new Message(storedMessage.getContent(), storedMessage.getIsuser(), storedMessage.getCite()));
                            }
                        }
                    } else { //如果不存在聊天记录，则插入欢迎消息
                        // The welcome text is saved as an assistant row (isuser 0), so the next
                        // visit loads it as history and does not create it again.
                        String welcomeMessage = "你好！我是你的阅读助手。我可以帮助你解答关于书籍的各种问题，比如内容概述、作者信息、主要主题和角色分析等。请随时向我提问，现在，你有什么关于《" + bookName + "》的问题吗？";
                        messageList.add(new Message(welcomeMessage, 0, ""));
                        // 插入到数据库
                        ChatMessage_bmob chatMessage_bmob = new ChatMessage_bmob(welcomeMessage, 0, bookName, userid,"");
                        chatMessage_bmob.save(new SaveListener<String>() {
                            @Override
                            public void done(String objectId, BmobException e) {
                            }
                        });
                    }
                    // One full refresh after the batch add, because several rows may have been
                    // appended.
                    messageAdapter.notifyDataSetChanged();
                }else {
                    Log.e("BookInfo", "Error loading book info: " + (e != null ? e.getMessage() : ""));
                }
            }
        });
    }

    /**
     * Chooses which suggestions to show at start: the saved follow-ups if this user has already
     * asked about the book, otherwise three fixed starter questions.
     */
    private void initGenerateUserQuestions() {
        // 查询数据库
        BmobQuery<ChatMessage_bmob> bookQuery = new BmobQuery<>();
        bookQuery.addWhereEqualTo("relatedBook", bookName);
        bookQuery.addWhereEqualTo("userid", userid);
        bookQuery.addWhereEqualTo("isuser", 1);

        bookQuery.findObjects(new FindListener<ChatMessage_bmob>() {
            @Override
            public void done(List<ChatMessage_bmob> objects, BmobException e) {
                if (e == null && objects != null) {
                    if (!objects.isEmpty()) { //如果用户提过问，加载已生成的问题
                        // A nested query runs only after the first one confirms at least one
                        // stored user question.
                        BmobQuery<GenerateQue_bmob> questionsQuery = new BmobQuery<>();
                        questionsQuery.addWhereEqualTo("relatedBook", bookName);
                        questionsQuery.addWhereEqualTo("userid", userid);

                        questionsQuery.findObjects(new FindListener<GenerateQue_bmob>() {
                            @Override
                            public void done(List<GenerateQue_bmob> objects, BmobException e) {
                                if (e == null) {
                                        // Each view is shown only when its stored question is
                                        // non-null. With several saved records, the last one
                                        // returned sets each view.
                                        for (GenerateQue_bmob savedQuestions : objects) {
                                            if(savedQuestions.getQues1()!=null){
                                                questionView1.setVisibility(View.VISIBLE);
                                                questionView1.setText(savedQuestions.getQues1());
                                            }
                                            if(savedQuestions.getQues2()!=null){
                                                questionView2.setVisibility(View.VISIBLE);
                                                questionView2.setText(savedQuestions.getQues2());
                                            }
                                            if(savedQuestions.getQues3()!=null){
                                                questionView3.setVisibility(View.VISIBLE);
                                                questionView3.setText(savedQuestions.getQues3());
                                            }
                                        }
                                }
                            }
                        });
                    } else { //如果用户还没提过问，则显示默认问题
                        // The three starters match topics listed in the welcome message.
                        questionView1.setVisibility(View.VISIBLE);
                        questionView1.setText("请告诉我有关这本书的内容概述。");
                        questionView2.setVisibility(View.VISIBLE);
                        questionView2.setText("请告诉有关这本书作者的信息。");
                        questionView3.setVisibility(View.VISIBLE);
                        questionView3.setText("请告诉我这本书的主题是什么。");
                    }
                    messageAdapter.notifyDataSetChanged();
                }else {
                    Log.e("BookInfo", "Error loading book info: " + (e != null ? e.getMessage() : ""));
                }
            }
        });
    }

    /**
     * Fetches the ten newest messages, newest first, and hands them to onLoaded once the query
     * answers. After reversing, they are in chat order for the request. isuser 0 maps to
     * assistant; any other value maps to user.
     */
    private void loadMessagesFromDatabase(String bookName, String userid, Consumer<List<ChatRequest.Message>> onLoaded) {
        // The list is captured by the callback and handed to onLoaded in every case; on error or
        // no rows it is empty, and the request then holds only the system prompt and the new
        // question.
        List<ChatRequest.Message> list = new ArrayList<>();
        BmobQuery<ChatMessage_bmob> bookQuery = new BmobQuery<>();
        bookQuery.addWhereEqualTo("relatedBook", bookName);
        bookQuery.addWhereEqualTo("userid", userid);
        bookQuery.order("-createdAt");
        bookQuery.setLimit(10);

        bookQuery.findObjects(new FindListener<ChatMessage_bmob>() {
            @Override
            public void done(List<ChatMessage_bmob> objects, BmobException e) {
                if (e == null && objects != null && !objects.isEmpty()) {
                    for (ChatMessage_bmob chatMessage : objects) {
                        String role = (chatMessage.getIsuser() == 0) ? "assistant" : "user";
                        ChatRequest.Message message = new ChatRequest.Message(role, chatMessage.getContent());
                        list.add(message);
                    }
                    Collections.reverse(list);  // 反转列表以保持聊天顺序正确
                } else {
                    Log.e("BookInfo", "Error loading book info: " + (e != null ? e.getMessage() : "No error details."));
                }
                // Called after both branches so the waiting request is always enqueued, even when
                // history could not be loaded.
                onLoaded.accept(list);
            }
        });
    }


    /**
     * Builds and sends one chat request. It wraps the question with the cite if there is one,
     * builds the system prompt from lastUserQuestion, and enqueues the call only after history has
     * loaded. On success it shows and saves the reply and asks for follow-up questions.
     */
    private void sendMessageToChatGPT(String message) {
        moveToNewest();
        buttonSend.setImageResource(R.drawable.ic_loading);
        // 根据引用内容进行提问
        if(cite!="") {
            textView_Cite.setVisibility(View.GONE);
            // For example, with bookName "B", cite "引用：x" and question "q", the text sent is the
            // fixed prefix with 《B》, then "引用：x", then ",回答我这个提问：q".
            message = "请你根据《"+bookName+"》书中的这段内容："+cite+",回答我这个提问："+message;
        }
        // A new client and Retrofit instance are built on every send, so a changed chat_base_url
        // takes effect on the next request. A 60-second read timeout leads to onFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(chatBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ChatGPTService service = retrofit.create(ChatGPTService.class);
        List<ChatRequest.Message> messages = new ArrayList<>();
        // 系统消息
        String baseSystemMessage = "你是一个专业的阅读助手。请确保你的回答准确而精炼。如果有任何偏离《" + bookName + "》的问题，你应该尽力引导对话回到书籍讨论上来。";
        // The exact text of the fixed "more" suggestion asks the model to extend its answer to the
        // previous question. Any other question only mentions the previous one as context, and the
        // generic text is used when no previous question exists.
        if (message.equals("请告诉我更多内容。") && !lastUserQuestion.isEmpty()) {
            // 用户要求更多内容时，结合上一个问题
            baseSystemMessage += "用户之前问了关于《"+bookName+"》的'" + lastUserQuestion + "'。关于这个问题，请你对你原先的回答进行补充说明？";
        } else if (!lastUserQuestion.isEmpty()) {
            // 有一个有效的上一次问题
            baseSystemMessage += "用户提出的上一个问题是：" + lastUserQuestion + "，你可以有个了解，准备应对用户提出的新问题。";
        } else {
            // 没有上一次问题记录
            baseSystemMessage += "你可以帮助用户解答关于《" + bookName + "》的各种问题，比如内容概述、作者信息、主要主题和角色分析等。";
        }
        // The system prompt goes in first; history and the new question are appended later in the
        // loader callback, before enqueue.
        messages.add(new ChatRequest.Message("system", baseSystemMessage));

        ChatRequest chatRequest = new ChatRequest(messages);
        // 设置模型和最大令牌数
        chatRequest.setModel("gpt-4-turbo");
        // Replies are capped at 500 tokens, room for the 250 characters asked for, at temperature 0.5.
        chatRequest.setMaxTokens(500); // 设置最大令牌数
        chatRequest.setTemperature(0.5); // 设置创造力水平
        // A final copy is needed for the callbacks and keeps the wrapped text for
        // lastUserQuestion.
        final String finalMessage = message;

        // 异步处理网络请求
        currentCall = service.postMessage(chatRequest);
        // Keeps a local handle so the loader lambda enqueues this exact call even if currentCall
        // is reassigned before history arrives.
        Call<ChatResponse> pending = currentCall;
        Callback<ChatResponse> callback = new Callback<ChatResponse>() {
            @Override
            public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                // Set on any HTTP response, so the next request and regenerate refer to this
                // question.
                lastUserQuestion = finalMessage;
                if (response.isSuccessful() && response.body() != null) {
                    ChatResponse chatResponse = response.body();
                    if (chatResponse.choices != null && !chatResponse.choices.isEmpty()) {
                        // 成功获取响应，更新消息列表并通知适配器
                        String gptResponse = chatResponse.choices.get(0).message.content;
                        runOnUiThread(() -> {
                            // Clearing cite after a good reply stops later questions from being
                            // wrapped with the same passage.
                            cite = "";
                            editTextMessage.setHint("与阅读小助手交谈...");
                            messageList.add(new Message(gptResponse, 0, ""));
                            // 代表ai的回复消息
                            messageAdapter.notifyDataSetChanged();
                            moveToNewest();
                            buttonSend.setImageResource(R.drawable.ic_send);
                            // Follow-up generation starts only after a non-empty reply, and uses
                            // the reply as its input.
                            generateUserQuestions(gptResponse);
                            // 存储ai的数据
                            storeMessage(gptResponse, 0);
                        });
                    } else {
                        runOnUiThread(() -> {
                            editTextMessage.setHint("与阅读小助手交谈...");
                            buttonSend.setImageResource(R.drawable.ic_send);
                        });
                    }
                    // Clearing currentCall turns the button back into send for the next click.
                    currentCall = null; // 重置调用引用
                } else {
                    // 处理请求失败的情况
                    buttonSend.setImageResource(R.drawable.ic_send);
                    // On an HTTP error no message is added to the list; only the icon and
                    // currentCall are reset, and the error body is logged.
                    currentCall = null; // 重置调用引用
                    try {
                        String errorMessage = "Error: " + (response.errorBody() != null ? response.errorBody().string() : "Unknown error");
                        Log.e("ChatGPT", errorMessage);
                    } catch (IOException e) {
                        Log.e("ChatGPT", "Error reading error body", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ChatResponse> call, Throwable t) {
                // 处理网络请求失败
                if (isStop) {
                    // Stop path: restores the idle hint and icon and clears isStop so the next
                    // real failure is reported.
                    buttonSend.setImageResource(R.drawable.ic_send);
                    editTextMessage.setHint("与阅读小助手交谈...");
                    isStop = false;
                    currentCall = null; // 重置调用引用
                } else {
                    // Regenerate on the timeout message asks this question again.
                    lastUserQuestion = finalMessage;
                    buttonSend.setImageResource(R.drawable.ic_send);
                    // The timeout text is added and saved as an assistant row, so
                    // onRegenerateClick's query for the newest assistant message finds it and
                    // deletes it before asking again.
                    messageList.add(new Message("机器人响应超时，请重新生成回答！", 0,""));
                    messageAdapter.notifyDataSetChanged();
                    moveToNewest();
                    currentCall = null; // 重置调用引用
                    storeMessage("机器人响应超时，请重新生成回答！", 0);
                    Log.e("ChatGPT", "Failure: " + t.getMessage());
                }
            }
        };
        // The request goes out once the earlier messages have been added after the system message.
        loadMessagesFromDatabase(bookName, userid, history -> {
            // History comes after the system prompt and before the new question, keeping the roles
            // in conversation order.
            messages.addAll(history);
            // 添加当前用户消息
            messages.add(new ChatRequest.Message("user", finalMessage + "。你的回答不应超过250个字。"));
            // Sending is deferred to this point; currentCall is already set, so the stop button
            // works while history loads.
            pending.enqueue(callback);
        });
    }

    /**
     * The chat service's base URL, read at each call: the setting chat_base_url, by default the
     * public service.
     */
    private String chatBaseUrl() {
        // Retrofit's baseUrl rejects a URL whose path does not end in "/", so a custom setting
        // must end with a slash.
        return getSharedPreferences("settings", MODE_PRIVATE).getString("chat_base_url", "https://api.openai-ch.top/");
    }

    /**
     * Scrolls the outer NestedScrollView so the newest bubble is fully visible. Two posts are
     * needed: the first runs after the list has laid out and jumps the RecyclerView to the last
     * item, and the second runs after that jump has laid out its children.
     */
    private void moveToNewest() {
        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        recyclerView.post(() -> {
            if (messageList.size() > 0) {
                recyclerView.scrollToPosition(messageList.size() - 1);
                recyclerView.post(() -> {
                    int lastVisibleItemBottom = recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom();
                    int scrollViewHeight = scrollView.getHeight();
                    // Distance from the visible bottom to the last child's bottom plus padding.
                    // For example, bottom 1200, padding 16, scrollY 300 and height 800 give 1216
                    // minus 1100, a scroll of 116 down; a negative value scrolls up.
                    int scrollTo = lastVisibleItemBottom + recyclerView.getPaddingBottom() - (scrollView.getScrollY() + scrollViewHeight);
                    scrollView.smoothScrollBy(0, scrollTo);
                });
            }
        });
    }

    /**
     * Looks up the newest stored assistant message for this book and user, the reply at position,
     * and deletes it. After the delete succeeds, the row at position is removed and
     * lastUserQuestion is sent again.
     * That text already carries any cite wrapping from the earlier send.
     */
    @Override
    public void onRegenerateClick(int position) {
        // Suggestions are hidden while the replacement reply is produced.
        clearQuestionsVisibility();
        // 删除最后一条回答
        BmobQuery<ChatMessage_bmob> query = new BmobQuery<>();
        query.addWhereEqualTo("relatedBook", bookName);
        query.addWhereEqualTo("userid", userid);
        query.addWhereEqualTo("isuser", 0);
        query.order("-createdAt");
        query.setLimit(1); // 查出最新的一条消息

        query.findObjects(new FindListener<ChatMessage_bmob>() {
            @Override
            public void done(List<ChatMessage_bmob> replies, BmobException e) {
                if (e == null && replies != null && !replies.isEmpty()) {
                    for (ChatMessage_bmob msg : replies) {
                        ChatMessage_bmob chatMessage = new ChatMessage_bmob();
                        // Bmob deletes by objectId, so a fresh object with only the id set is
                        // enough to delete the row.
                        chatMessage.setObjectId(msg.getObjectId());  // 从查询结果设置objectId
                        chatMessage.delete(new UpdateListener() {
                            @Override
                            public void done(BmobException e) {
                                if (e == null) {
                                    // 成功删除消息
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the bubble at position is removed; the user
                                            // question above it stays and no new user row is added
                                            // or saved, because sendMessageToChatGPT is called
                                            // directly.
                                            messageList.remove(position);
                                            messageAdapter.notifyItemRemoved(position);
                                            // Rebinds the rows after the removed one so their
                                            // positions match the adapter's new indices.
                                            messageAdapter.notifyItemRangeChanged(position, messageList.size());
                                            // 重新生成回答
                                            sendMessageToChatGPT(lastUserQuestion);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Asks the model for follow-up questions based on the reply just received, then shows and
     * saves them. This call is not stored in currentCall, so the stop button cannot cancel it, and
     * failures are only logged.
     */
    private void generateUserQuestions(String assistantReply) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(chatBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ChatGPTService service = retrofit.create(ChatGPTService.class);
        List<ChatRequest.Message> messages = new ArrayList<>();
        // 系统消息
        String systemMessage = "请你模拟用户的口吻，基于《" + bookName + "》的内容，请根据上一条聊天机器人的回复，生成两个读者可能的简短提问，每个提问不多于20个字，每个问题占一行,以序号开头，示例如下：1.勒庞是否提出了群体心理中的自我意识丧失和传染性特征？2.《乌合之众》是否强调了群体行为易受领导者情感诉求的影响？";
        // The system prompt asks for two short numbered questions, one per line, which is the
        // format extractQuestions parses.
        messages.add(new ChatRequest.Message("system", systemMessage));
        // 添加当前用户消息
        messages.add(new ChatRequest.Message("user", assistantReply));
        // The only user message is the assistant's reply text; no history is sent.
        ChatRequest chatRequest = new ChatRequest(messages);
        // 设置模型和最大令牌数
        chatRequest.setModel("gpt-3.5-turbo");
        // A small token cap and higher temperature suit two short, varied questions.
        chatRequest.setMaxTokens(60); // 设置最大令牌数
        chatRequest.setTemperature(0.9); // 设置创造力水平

        // 异步处理网络请求
        service.postMessage(chatRequest).enqueue(new Callback<ChatResponse>() {
            @Override
            public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                // Parsing and saving happen here; only the display step is posted to the UI
                // thread.
                if (response.isSuccessful() && response.body() != null) {
                    ChatResponse chatResponse = response.body();
                    // 解析提问
                    List<String> questions = extractQuestions(chatResponse);
                    // 显示问题
                    runOnUiThread(() -> {
                        displayQuestions(questions);
                    });
                } else {
                    // 处理请求失败的情况
                    try {
                        String errorMessage = "Error: " + (response.errorBody() != null ? response.errorBody().string() : "Unknown error");
                        Log.e("ChatGPT", errorMessage);
                    } catch (IOException e) {
                        Log.e("ChatGPT", "Error reading error body", e);
                    }
                }
            }
            @Override
            public void onFailure(Call<ChatResponse> call, Throwable t) {
                Log.e("ChatGPT", "Failure: " + t.getMessage());
            }
        });
    }

    /**
     * ques1 is always the fixed "more" prompt. Only lines shaped like "2.作者是谁？" or "2. 作者是谁？"
     * count: a number and a dot, with the prefix and any spaces after it stripped to "作者是谁？". The
     * first kept line goes to ques2, the second to ques3. Further lines are returned but not stored.
     */
    private List<String> extractQuestions(ChatResponse chatResponse) {
        // Builds the per-book, per-user suggestion record and saves it as an upsert. The parsed
        // questions are returned at once, without waiting for the save.
        GenerateQue_bmob generateQue_bmob = new GenerateQue_bmob();
        generateQue_bmob.setQues1("请告诉我更多内容。");
        generateQue_bmob.setUserid(userid);
        generateQue_bmob.setRelatedBook(bookName);

        List<String> questions = new ArrayList<>();
        if (chatResponse.getChoices() != null && !chatResponse.getChoices().isEmpty()) {
            String responseText = chatResponse.choices.get(0).message.content;
            if (responseText != null && !responseText.trim().isEmpty()) {
                Log.d("ChatGPT Response:", responseText);
                // Splits on both Unix and Windows line ends after trimming the whole reply.
                String[] split = responseText.trim().split("\\r?\\n");
                // Slot 2 is the first free slot because ques1 is already fixed above.
                int questionSlot = 2;
                for (String line : split) {
                    // Lines that are not numbered, such as an intro line "问题如下：", are skipped and
                    // do not use up a slot.
                    if (line.matches("^\\d+\\..*")) {
                        line = line.replaceFirst("^\\d+\\.\\s*", ""); // 移除行首的数字和句点
                        // A line holding only "3." becomes empty after stripping and is dropped
                        // without moving to the next slot.
                        if (!line.trim().isEmpty()) {
                            questions.add(line);
                            // 根据questionSlot决定填充到哪个问题
                            if (questionSlot == 2) {
                                generateQue_bmob.setQues2(line);
                            } else if (questionSlot == 3) {
                                generateQue_bmob.setQues3(line);
                            }
                            questionSlot += 1;
                        }
                    }
                }
            }
        }

        // Check and save to the database
        BmobQuery<GenerateQue_bmob> query = new BmobQuery<>();
        // Looks up an existing record for this book and user to decide between update and insert.
        query.addWhereEqualTo("relatedBook", bookName);
        query.addWhereEqualTo("userid", userid);

        query.findObjects(new FindListener<GenerateQue_bmob>() {
            @Override
            public void done(List<GenerateQue_bmob> objects, BmobException e) {
                // When a record exists, the first match is overwritten with the fields set above;
                // otherwise a new record is created.
                if (e == null && !objects.isEmpty()) {
                    // Record exists, so update it
                    generateQue_bmob.update(objects.get(0).getObjectId(), new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                        }
                    });
                } else {
                    // Record does not exist, so insert a new one
                    generateQue_bmob.save(new SaveListener<String>() {
                        @Override
                        public void done(String objectId, BmobException e) {
                            if (e == null) {
                                Log.d("Save Successful", "Object saved with objectId: " + objectId);
                            } else {
                                Log.e("Save Failed", "Error saving object: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        });
        // The caller uses this list to fill the views; ques1 is not in it because displayQuestions
        // sets the "more" text itself.
        return questions;
    }

    /**
     * The first view always gets the fixed "more" question. Views with no matching question keep
     * the GONE state set when the question was sent.
     */
    private void displayQuestions(List<String> questions) {
        questionView1.setText("请告诉我更多内容。");
        questionView1.setVisibility(View.VISIBLE);

        // For example, one parsed question fills only questionView2, and questionView3 stays
        // hidden.
        if(questions.size() > 0){
            questionView2.setText(questions.get(0));
            questionView2.setVisibility(View.VISIBLE);
        }
        if(questions.size() > 1){
            questionView3.setText(questions.get(1));
            questionView3.setVisibility(View.VISIBLE);
        }
    }


}
