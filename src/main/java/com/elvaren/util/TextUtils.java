package com.elvaren.util;

public class TextUtils {
    public static String getHashText(String text){
        String result = "";
        int startTag = 0;
        boolean isTag = false;
        while (startTag <= text.length()) {
            if (startTag == text.length()) {
                if (isTag) {
                    result = result + "</font>";
                }
                break;
            }
            if (text.charAt(startTag) == '@') {
                result = result + "<font color='#526cfd'>";
                isTag = true;
            }
            if (text.charAt(startTag) == ' ' && isTag) {
                result = result + "</font>";
                isTag = false;
            }
            result = result + text.charAt(startTag);
            startTag++;
        }
        return result;
    }
}
