/*
 * Loads the emoji catalogue from a raw resource named "emoji" that holds a JSON object of eight
 * section strings. getEmojis parses each section into an Emoji list through getEmojisFrom and keys
 * it by Emoji.Section. getRawEmojis returns the smiles and activity sections joined as one string
 * with their separators stripped. Both methods read the whole resource on each call and swallow
 * failures, returning an empty map or null.
 */
package com.elvaren.view.editimageview;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EmojiReader {

    /**
     * JSON keys of the sections; each must be present as a string for getEmojis to succeed.
     */
    public static final String SECTION_SMILES = "smiles";
    public static final String SECTION_ANIMALS = "animals";
    public static final String SECTION_FOOD = "food";
    public static final String SECTION_ACTIVITY = "activity";
    public static final String SECTION_TRAVEL = "travel";
    public static final String SECTION_OBJECTS = "objects";
    public static final String SECTION_SYMBOLS = "symbols";
    public static final String SECTION_FLAGS = "flags";

    public static HashMap<Emoji.Section, List<Emoji>> getEmojis(Context context) {
        HashMap<Emoji.Section, List<Emoji>> emojis = new HashMap<>();

        Resources resources = context.getResources();
        // The resource is looked up by name at runtime; if none exists, getIdentifier returns 0
        // and openRawResource throws here, outside the try, so the exception reaches the caller
        // rather than the catch below.
        InputStream inputStream = resources.openRawResource(resources.getIdentifier("emoji", "raw", context.getPackageName()));
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        StringBuilder builder = new StringBuilder();

        // The reader is closed by try-with-resources; lines are appended without separators, which
        // JSON parsing tolerates.
        try (reader) {
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }


            // A missing key or malformed JSON throws, and the catch then returns an empty map,
            // never a partly filled one.
            JSONObject jsonEmojis = new JSONObject(builder.toString());
            emojis.put(Emoji.Section.SMILES, getEmojisFrom(jsonEmojis.getString(SECTION_SMILES)));
            emojis.put(Emoji.Section.ANIMALS, getEmojisFrom(jsonEmojis.getString(SECTION_ANIMALS)));
            emojis.put(Emoji.Section.FOOD, getEmojisFrom(jsonEmojis.getString(SECTION_FOOD)));
            emojis.put(Emoji.Section.ACTIVITY, getEmojisFrom(jsonEmojis.getString(SECTION_ACTIVITY)));
            emojis.put(Emoji.Section.TRAVEL, getEmojisFrom(jsonEmojis.getString(SECTION_TRAVEL)));
            emojis.put(Emoji.Section.OBJECTS, getEmojisFrom(jsonEmojis.getString(SECTION_OBJECTS)));
            emojis.put(Emoji.Section.SYMBOLS, getEmojisFrom(jsonEmojis.getString(SECTION_SYMBOLS)));
            emojis.put(Emoji.Section.FLAGS, getEmojisFrom(jsonEmojis.getString(SECTION_FLAGS)));
        } catch (Exception e) {
            return new HashMap<>();
        }

        return emojis;
    }

    public static String getRawEmojis(Context context) {
        HashMap<Emoji.Section, List<Emoji>> emojis = new HashMap<>();

        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(resources.getIdentifier("emoji", "raw", context.getPackageName()));
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        StringBuilder builder = new StringBuilder();

        try (reader) {
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }


            JSONObject jsonEmojis = new JSONObject(builder.toString());
            // Only the smiles and activity sections are included, joined in that order.
            String code = jsonEmojis.getString(SECTION_SMILES) + jsonEmojis.getString(SECTION_ACTIVITY);

            // Removing spaces, then splitting on dots and rejoining, drops both separators: "a b .
            // c" becomes "ab.c" and then "abc".
            code = code.replace(" ", "");
            String[] parts = code.split("\\.");
            code = "";
            for (String part : parts) {
                code += part;
            }
            return code;
        } catch (Exception e) {
            // Any read or parse failure gives null here, whereas getEmojis gives an empty map.
            return null;
        }

    }


    /**
     * Groups are separated by " . ", and the glyphs within a group by single spaces.
     */
    private static List<Emoji> getEmojisFrom(String emojis) {
        List<Emoji> returnedEmojis = new ArrayList<>();

        String[] categoryParts = emojis.split(" \\. ");

        for(String part : categoryParts) {
            String[] emojisParts = part.split(" ");

            // A group of exactly six tokens becomes one emoji with hasSkinTone set and all six
            // tokens as its icons; any other count, even one, gives one emoji per token, so "A . B
            // C" yields three emojis: A, B and C.
            if(emojisParts.length == 6) {
                Emoji emoji = new Emoji();
                emoji.hasSkinTone = true;
                emoji.icons = emojisParts;
                returnedEmojis.add(emoji);
            } else {
                for(int i = 0; i < emojisParts.length; i++) {
                    Emoji emoji = new Emoji();
                    emoji.icons[0] = emojisParts[i];
                    returnedEmojis.add(emoji);
                }
            }
        }

        return returnedEmojis;
    }

}
