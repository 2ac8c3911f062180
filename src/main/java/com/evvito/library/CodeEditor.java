package com.evvito.library;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.evvito.chatbot.Bot;
import com.evvito.chatbot.Utils;

import java.util.ArrayList;

/**
 * Source editor used by ScriptActivity. Every text change is an undo step, and the whole text is
 * recoloured with Utils.codeHighlight after each change. type uses the same numbers as
 * Utils.codeHighlight's language: 1 JS, 2 CoffeeScript, 3 Lua, 4 LacoScript, 5 Visual Basic.
 */
public class CodeEditor extends EditText {

    /**
     * "." counts as a number character, so all of 1.5 is coloured as one number.
     */
    public static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "."};

    private static final String[] JS = {"function", "return", "var", "let", "const", "if", "else", "switch", "for", "while", "do", "break", "continue", "case", "in", "with", "true", "false", "new", "null", "undefined", "typeof", "delete", "try", "catch", "finally", "prototype", "this", "super", "default"};
    private static final String[] COFFEE = {"if", "else", "then", "unless", "and", "or", "is", "isnt", "not", "yes", "no", "on", "off", "true", "false", "null", "undefined", "for", "in", "of", "own", "by", "when", "while", "until", "loop", "do", "break", "continue", "return", "switch", "try", "catch", "finally", "throw", "class", "extends", "super", "new", "this", "delete", "typeof", "instanceof"};
    private static final String[] LUA = {"and", "break", "do", "else", "elseif", "end", "false", "for", "function", "goto", "if", "in", "local", "nil", "not", "or", "repeat", "return", "then", "true", "until", "while"};
    private static final String[] LACO = {"답장", "같다", "다르다", "그리고", "또는", "참", "거짓", "없음", "is", "isnt", "and", "or", "reply"};
    private static final String[] VB = {"Dim", "As", "If", "Then", "Else", "ElseIf", "End", "Sub", "Function", "Return", "For", "Each", "To", "Step", "Next", "While", "Wend", "Do", "Loop", "Until", "Select", "Case", "With", "Set", "Const", "New", "Nothing", "True", "False", "And", "Or", "Not", "Mod", "Is", "Exit", "Call", "ByVal", "ByRef", "Private", "Public", "Me", "Null"};

    private final int type;
    private final String[] keywords;
    /**
     * Each entry is a full snapshot of the text. The lists are only emptied by clearHistory.
     */
    private final ArrayList<String> undoList = new ArrayList<>();
    private final ArrayList<String> redoList = new ArrayList<>();
    /**
     * True while undo or redo sets the text, so that change is not recorded as a new step.
     */
    private boolean applying = false;
    private String lastSearchedWord = null;

    public CodeEditor(Context context, int type) {
        super(context);
        this.type = type;
        keywords = keywords(type);

        setTypeface(Typeface.MONOSPACE);
        setGravity(Gravity.TOP | Gravity.START);
        setBackground(null);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Must come after setInputType, which resets horizontal scrolling for multi-line text.
        // "wordwrap" is labelled 가로 스크롤 사용 in the settings: on means long lines scroll sideways.
        setHorizontallyScrolling(Bot.loadSettings("wordwrap"));

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The snapshot is taken before the change so undo restores the earlier text, and
                // any new edit ends the redo chain.
                if (applying) return;
                undoList.add(s.toString());
                redoList.clear();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    Utils.codeHighlight(s, keywords, NUMBERS, true, CodeEditor.this.type);
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The words Utils.codeHighlight colours as keywords for the language type.
     */
    public static String[] keywords(int type) {
        switch (type) {
            case 2:
                return COFFEE;
            case 3:
                return LUA;
            case 4:
                // Type 4 gets the JS words followed by the LACO words, as a new array on each
                // call.
                String[] words = new String[JS.length + LACO.length];
                System.arraycopy(JS, 0, words, 0, JS.length);
                System.arraycopy(LACO, 0, words, JS.length, LACO.length);
                return words;
            case 5:
                return VB;
            // Any other type, 1 and -1 included, gets the JS words.
            default:
                return JS;
        }
    }

    public void clearHistory() {
        undoList.clear();
        redoList.clear();
    }

    /**
     * Returns false when there is nothing left to undo.
     */
    public boolean undo() {
        if (undoList.isEmpty()) return false;
        // The current text goes to redo first, so redo can bring it back.
        redoList.add(getText().toString());
        applyText(undoList.remove(undoList.size() - 1));
        return true;
    }

    /**
     * Returns false when there is nothing left to redo.
     */
    public boolean redo() {
        if (redoList.isEmpty()) return false;
        undoList.add(getText().toString());
        applyText(redoList.remove(redoList.size() - 1));
        return true;
    }

    /**
     * Replaces the text without recording a step, and puts the cursor at the end of the part that
     * differs from the current text.
     */
    private void applyText(String text) {
        String old = getText().toString();
        int prefix = 0;
        // For example, old "var ()count = 1" and new "var (count = 1" give prefix 5 and suffix 9,
        // so the cursor lands at 14 - 9 = 5, after "(".
        int max = Math.min(old.length(), text.length());
        while (prefix < max && old.charAt(prefix) == text.charAt(prefix)) prefix++;
        // The suffix is capped at max - prefix so the two matched ends never overlap, as with "aa"
        // becoming "aaa".
        int suffix = 0;
        while (suffix < max - prefix && old.charAt(old.length() - 1 - suffix) == text.charAt(text.length() - 1 - suffix)) suffix++;

        applying = true;
        try {
            setText(text);
        } finally {
            // Reset in finally so that a failing setText cannot leave later edits unrecorded.
            applying = false;
        }
        setSelection(text.length() - suffix);
    }

    /**
     * Inserts word at the cursor, replacing the selection if there is one.
     */
    public void insertWord(String word) {
        // A missing selection reads as -1, which is clamped to 0. The selection may run backwards,
        // so from is the smaller end.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        int from = Math.min(start, end);
        getText().replace(from, Math.max(start, end), word);
        setSelection(from + word.length());
    }

    /**
     * Selects the next match after the cursor, starting again from the top when none is left
     * below. Returns false when the word does not occur at all.
     */
    public boolean searchWord(String word) {
        // Recorded even when the word is null or empty.
        lastSearchedWord = word;
        if (word == null || word.length() == 0) return false;
        String text = getText().toString();
        // The search starts at the selection end, so searching again after a match moves to the
        // next one.
        int index = text.indexOf(word, Math.max(getSelectionEnd(), 0));
        if (index < 0) index = text.indexOf(word);
        if (index < 0) return false;
        requestFocus();
        setSelection(index, index + word.length());
        return true;
    }

    /**
     * Null until searchWord has been called.
     */
    public String getLastSearchedWord() {
        return lastSearchedWord;
    }
}
