/*
 * Maps the device's country to a country page on a trends website and builds links to it. A single
 * instance, created when the class loads, holds a table from three-letter ISO 3166 country codes
 * to URL path segments. getTrendsLocale reads the country of the configuration's locale and looks
 * it up, returning null when it is not listed. hasLocalTrends reports whether that lookup
 * succeeds, and getTrendsLocalLink appends the segment and a slash to the world link.
 */
package com.elvaren.util;

import android.content.Context;

import java.util.HashMap;

public class TrendsUtils {
    /**
     * Created eagerly in a static initializer, so the table is built once per process and shared
     * by every caller.
     */
    private static TrendsUtils ourInstance = new TrendsUtils();

    /**
     * Public and mutable: a change made through any caller of getInstance is seen by all the
     * others.
     */
    public HashMap<String, String> trendsLocales;

    public static TrendsUtils getInstance() {
        return ourInstance;
    }

    private TrendsUtils() {
        trendsLocales = new HashMap<>();
        trendsLocales.put("USA", "united-states");
        trendsLocales.put("RUS", "russia");
        trendsLocales.put("MYS", "malaysia");
        trendsLocales.put("TUR", "turkey");
        trendsLocales.put("IDN", "indonesia");
        trendsLocales.put("UKR", "ukraine");
        // Two codes can share a segment: KAZ points to the same page as RUS.
        trendsLocales.put("KAZ", "russia");
        trendsLocales.put("BLR", "belarus");
        trendsLocales.put("BRA", "brazil");
        trendsLocales.put("PHL", "philippines");
        trendsLocales.put("KOR", "korea");
        trendsLocales.put("IND", "india");
        trendsLocales.put("MEX", "mexico");
        trendsLocales.put("JPN", "japan");
        trendsLocales.put("DEU", "germany");
        trendsLocales.put("GBR", "united-kingdom");
        trendsLocales.put("DZA", "algeria");
        trendsLocales.put("ARG", "argentina");
        trendsLocales.put("AUS", "australia");
        trendsLocales.put("AUT", "austria");
        trendsLocales.put("BHR", "bahrain");
        trendsLocales.put("BEL", "belgium");
        trendsLocales.put("CAN", "canada");
        trendsLocales.put("CHL", "chile");
        trendsLocales.put("COL", "colombia");
        trendsLocales.put("DNK", "denmark");
        trendsLocales.put("DOM", "dominican-republic");
        trendsLocales.put("ECU", "ecuador");
        trendsLocales.put("EGY", "egypt");
        trendsLocales.put("FRA", "france");
        trendsLocales.put("GHA", "ghana");
        trendsLocales.put("GRC", "greece");
        trendsLocales.put("GTM", "guatemala");
        trendsLocales.put("IRL", "ireland");
        trendsLocales.put("ISR", "israel");
        trendsLocales.put("ITA", "italy");
        trendsLocales.put("JOR", "jordan");
        trendsLocales.put("KEN", "kenya");
        trendsLocales.put("KWT", "kuwait");
        trendsLocales.put("LVA", "latvia");
        trendsLocales.put("LBN", "lebanon");
        trendsLocales.put("NLD", "netherlands");
        trendsLocales.put("NZL", "new-zealand");
        trendsLocales.put("NGA", "nigeria");
        trendsLocales.put("NOR", "norway");
        trendsLocales.put("OMN", "oman");
        trendsLocales.put("PAK", "pakistan");
        trendsLocales.put("PAN", "panama");
        trendsLocales.put("PER", "peru");
        trendsLocales.put("POL", "poland");
        trendsLocales.put("PRT", "portugal");
        trendsLocales.put("PRI", "puerto-rico");
        trendsLocales.put("QAT", "qatar");
        trendsLocales.put("SAU", "saudi-arabia");
        trendsLocales.put("SGP", "singapore");
        trendsLocales.put("ZAF", "south-africa");
        trendsLocales.put("ESP", "spain");
        trendsLocales.put("SWE", "sweden");
        trendsLocales.put("CHE", "switzerland");
        trendsLocales.put("THA", "thailand");
        trendsLocales.put("ARE", "united-arab-emirates");
        trendsLocales.put("VEN", "venezuela");
        trendsLocales.put("VNM", "vietnam");
    }

    public String getTrendsLocale(Context context) {
        // getISO3Country gives the three-letter form, for example USA for a US locale, which
        // matches the table keys. Locale throws MissingResourceException when a country has no
        // three-letter code.
        String locale = context.getResources().getConfiguration().locale.getISO3Country();
        return trendsLocales.get(locale);
    }

    public String getTrendsLocalLink(Context context) {
        // Call hasLocalTrends first, since a missing entry is concatenated as the text null. For a
        // USA locale the result is the world link followed by united-states/.
        return getTrendsWorldLink() + getTrendsLocale(context) + "/";
    }

    public boolean hasLocalTrends(Context context) {
        // The locale is read anew on each call, so the answer can change after a configuration
        // change.
        return getTrendsLocale(context) != null;
    }

    /**
     * Ends with "/" so a segment can be appended directly. A setting (system property
     * elvaren.trends) can point it at another site.
     */
    public String getTrendsWorldLink() {
        return System.getProperty("elvaren.trends", "http://trends24.in/");
    }
}
