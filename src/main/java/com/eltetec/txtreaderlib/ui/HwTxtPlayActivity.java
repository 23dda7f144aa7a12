/*
 * Reads a whole text file into memory, counts its pages, and shows one page at a time by replacing
 * a BookPageFragment in txt_page. loadTxtFile is the way in: it puts the path under EXTRA_PATH,
 * which onCreate reads. The prev and next buttons move pageIndex through showPage, the only place
 * it changes. The chat button hands the book name, and the text selected in the page view if there
 * is any, to ChatWithGptActivity.
 */
package com.eltetec.txtreaderlib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltetec.txtreaderlib.R;

import edu.solnonia.jianshu.Fragment.BookPageFragment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows a text file page by page through BookPageFragment, and opens the reading assistant for the
 * book, citing the text selected on the page.
 */
public class HwTxtPlayActivity extends AppCompatActivity {
    /**
     * The one key shared by loadTxtFile, which writes the path, and onCreate, which reads it.
     */
    private static final String EXTRA_PATH = "txt_path";

    /**
     * Starts empty, so a failed read leaves a book of one empty page instead of a null.
     */
    private String content = "";
    private String bookName;
    /**
     * Zero-based, and always within 0 to pageCount - 1 because showPage checks it before storing
     * it.
     */
    private int pageIndex;
    /**
     * Ceiling division of the text length by the page size. For example, with a page size of 1000,
     * 2500 characters give (2500 + 999) / 1000 = 3 pages.
     */
    private int pageCount;

    public static void loadTxtFile(Context context, String path) {
        Intent intent = new Intent(context, HwTxtPlayActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txtplay);
        // Opening the activity without the path extra gives a null path, and new File(null) throws
        // a NullPointerException, so callers go through loadTxtFile.
        File file = new File(getIntent().getStringExtra(EXTRA_PATH));
        // Removes only a trailing lowercase ".txt"; "Book.TXT" keeps its extension in the title.
        bookName = file.getName().replaceFirst("\\.txt$", "");
        try {
            // Reads the whole file at once; byte sequences that are not valid UTF-8 turn into
            // replacement characters.
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("HwTxtPlay", "Can't read " + file, e);
        }
        // An empty book still has its one, empty, page
        pageCount = Math.max(1, (content.length() + BookPageFragment.PAGE_SIZE - 1) / BookPageFragment.PAGE_SIZE);

        ((TextView) findViewById(R.id.txt_bookname)).setText(bookName);
        findViewById(R.id.txt_back).setOnClickListener(v -> finish());
        // Stepping past either end is ignored by showPage, so no bounds check is needed here.
        findViewById(R.id.txt_prev).setOnClickListener(v -> showPage(pageIndex - 1));
        findViewById(R.id.txt_next).setOnClickListener(v -> showPage(pageIndex + 1));
        findViewById(R.id.txt_chat).setOnClickListener(v -> openChat());
        showPage(0);
    }

    /** Pages outside the book are ignored, so the first and last pages stay put. */
    private void showPage(int index) {
        if (index < 0 || index >= pageCount) {
            return;
        }
        pageIndex = index;
        // The fragment gets the whole text plus the index, not a slice of it. commitNow applies
        // the replacement before showPage returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.txt_page, BookPageFragment.Companion.newInstance(content, index))
                .commitNow();
    }

    private void openChat() {
        Intent intent = new Intent(this, ChatWithGptActivity.class);
        intent.putExtra("book_name", bookName);
        TextView page = findViewById(R.id.textViewContent);
        // Selection ends can come in either order when the selection is dragged backwards, and
        // both are -1 when there is none. For example, start 10 and end 4 give the cite from
        // characters 4 to 9, while equal ends, a bare cursor, give no cite.
        int start = Math.min(page.getSelectionStart(), page.getSelectionEnd());
        int end = Math.max(page.getSelectionStart(), page.getSelectionEnd());
        if (start >= 0 && start < end) {
            intent.putExtra("cite", page.getText().subSequence(start, end).toString());
        }
        startActivity(intent);
    }
}
