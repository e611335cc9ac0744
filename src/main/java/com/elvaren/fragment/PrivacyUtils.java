/*
 * Decides whether the user opted out of data sale, using IAB consent strings stored in the default
 * shared preferences. It first looks for section id 7 in the GPP section id list and reads a
 * two-bit field from that section's Base64 payload. When the GPP data or that section is absent,
 * it falls back to the older US Privacy string. Any exception gives false.
 */
package com.elvaren.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

public final class PrivacyUtils {

    public static boolean isDoNotSellSelected(Context ctx) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String gppString = prefs.getString("IABGPP_HDR_GppString", "");
            String gppSid = prefs.getString("IABGPP_GppSID", "");

            if (!gppString.isEmpty() && !gppSid.isEmpty()) {
                // The position of "7" in the comma-separated id list picks a section of the
                // tilde-split GPP string, offset by one because index 0 is the header. For
                // example, ids "2,7" give index 1, so the payload read is gppSections[2].
                String[] gppSids = gppSid.split(",");
                int targetSectionIndex = -1;
                for (int i = 0; i < gppSids.length; i++) {
                    if ("7".equals(gppSids[i].trim())) {
                        targetSectionIndex = i;
                        break;
                    }
                }

                if (targetSectionIndex != -1) {
                    String[] gppSections = gppString.split("~");
                    if (gppSections.length > targetSectionIndex + 1) {
                        String usSection = gppSections[targetSectionIndex + 1];

                        byte[] bytes = Base64.decode(usSection, Base64.URL_SAFE | Base64.NO_WRAP);

                        // Two-bit field starting at bit 18; a value of 1 means opted out
                        int offset = 18;
                        // Bits are read most significant first, and bits 18 and 19 combine as high
                        // then low. That makes val 0 to 3, and only 1 counts as opted out.
                        int val = (getBit(bytes, offset) << 1) | getBit(bytes, offset + 1);
                        return val == 1;
                    }
                }
            }

            return legacyCheck(prefs);
        } catch (Exception e) {
            return false;
        }
    }

    private static int getBit(byte[] b, int pos) {
        // For position 18, byteIdx is 2 and bitIdx is 7 - 2 = 5, the sixth bit from the top of the
        // third byte.
        int byteIdx = pos / 8;
        int bitIdx = 7 - (pos % 8);
        return (b[byteIdx] >> bitIdx) & 1;
    }

    private static boolean legacyCheck(SharedPreferences prefs) {
        String usPrivacyString = prefs.getString("IABUSPrivacy_String", "");

        if (usPrivacyString != null && usPrivacyString.length() >= 3) {

            // Only 'Y' in the third character means opted out; any other character, or a string
            // shorter than three characters, means not.
            char optOutFlag = usPrivacyString.charAt(2);
            return optOutFlag == 'Y';
        }

        return false;
    }
}
