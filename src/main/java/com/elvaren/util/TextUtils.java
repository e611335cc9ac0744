/*
 * Marks up mentions for HTML display: each run from an '@' up to the next space, or to the end of
 * the text, is wrapped in a colored font tag.
 */
package com.elvaren.util;

public class TextUtils {
    public static String getHashText(String text){
        String result = "";
        int index = 0;
        boolean isTag = false;
        while (index <= text.length()) {
            if (index == text.length()) {
                if (isTag) {
                    result = result + "</font>";
                }
                break;
            }
            if (text.charAt(index) == '@') {
                result = result + "<font color='#526cfd'>";
                isTag = true;
            }
            // The space itself is appended after the closing tag, so "hi @bob x" becomes "hi <font
            // …>@bob</font> x".
            if (text.charAt(index) == ' ' && isTag) {
                result = result + "</font>";
                isTag = false;
            }
            result = result + text.charAt(index);
            index++;
        }
        return result;
    }
}
