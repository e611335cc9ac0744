/*
 * Plain holder for one emoji: EmojiAdapter shows icons[0], and when hasSkinTone is set its popup
 * shows icons 1 to 5.
 */
package com.elvaren.view.editimageview;

public class Emoji {
    public enum Section {
        SMILES,
        ANIMALS,
        FOOD,
        ACTIVITY,
        TRAVEL,
        OBJECTS,
        SYMBOLS,
        FLAGS
    }

    public boolean hasSkinTone = false;
    public String[] icons = new String[6];

}
