/*
 * Edits a bank card number and shows its digits in groups of four separated by spaces, while
 * getTextWithoutSpace gives callers the bare digits. The watcher records the old length and space
 * count before each change and the new text during it. After the change it strips the spaces,
 * inserts new ones, writes the text back and corrects the cursor. Its reformatPending flag keeps
 * the setText call inside afterTextChanged from starting a second reformat.
 */
package com.quavivio.app.newbusiness.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class BankCardNumEditText extends EditText {

    public BankCardNumEditText(Context context) {
        super(context);
        this.addTextChangedListener(new CardNumberWatcher());
    }

    public BankCardNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextChangedListener(new CardNumberWatcher());
    }

    /**
     * 获取没有空格的银行卡账号
     */
    public String getTextWithoutSpace() {
        final String text = super.getText().toString();
        // Removes every space, not only the grouping ones. Empty text gives "".
        return TextUtils.isEmpty(text) ? "" : text.replace(" ", "");
    }

    class CardNumberWatcher implements TextWatcher {
        int previousLength = 0;
        int currentLength = 0;
        boolean reformatPending = false;
        int cursorPosition = 0;
        private char[] formattedChars;
        private StringBuffer textBuffer = new StringBuffer();
        int spaceCount = 0;

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            currentLength = text.length();
            textBuffer.append(text.toString());
            if (currentLength != previousLength && currentLength > 3 && !reformatPending) {
                reformatPending = true;
            } else {
                reformatPending = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Resets the buffer and counts the spaces in the old text. afterTextChanged uses that
            // count to judge how far the cursor must move.
            previousLength = s.length();
            if (textBuffer.length() > 0) {
                textBuffer.delete(0, textBuffer.length());
            }
            spaceCount = 0;
            for (int i=0; i<s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    spaceCount++;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (reformatPending) {
                cursorPosition = BankCardNumEditText.this.getSelectionEnd();

                // Remove all spaces first
                int index = 0;
                while (index < textBuffer.length()) {
                    if (' ' == textBuffer.charAt(index)) {
                        textBuffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                int insertedSpaces = 0;
                for (int i=0; i<textBuffer.length(); i++) {
                    // The indices refer to the buffer as it grows, so each insert shifts the later
                    // digits. Example: "1234567890" becomes "1234 567890" at i=4 and then "1234
                    // 5678 90" at i=9. No space is placed after the fifth group.
                    if (i == 4 || i == 9 || i == 14 || i == 19) {
                        textBuffer.insert(i, ' ');
                        insertedSpaces++;
                    }
                }

                // Move the cursor past spaces added by this reformat
                if (insertedSpaces > spaceCount) {
                    // Example: typing a fifth digit into "1234" (no spaces) gives "1234 5", with
                    // one space inserted, so the cursor moves from 5 to 6.
                    cursorPosition = cursorPosition + (insertedSpaces - spaceCount);
                }
                int newlength = textBuffer.length();
                this.formattedChars = new char[newlength];
                textBuffer.getChars(0, newlength, this.formattedChars, 0);

                String str = textBuffer.toString();
                if (cursorPosition > str.length()) {
                    cursorPosition = str.length();
                } else if (cursorPosition < 0) {
                    cursorPosition = 0;
                }
                BankCardNumEditText.this.setText(str);
                Selection.setSelection(BankCardNumEditText.this.getText(), cursorPosition);
                // Cleared only after setText, so the nested watcher calls made by setText see the
                // flag as set and skip reformatting.
                reformatPending = false;
            }
        }
    }
}
