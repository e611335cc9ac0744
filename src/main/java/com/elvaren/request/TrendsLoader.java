package com.elvaren.request;

import android.text.Html;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.elvaren.activity.MainActivity;
import com.elvaren.util.TrendsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the trend names from the trend pages that TrendsUtils names: the world's, and the device
 * country's. A page lists its trends as the items of its first ordered list. The callback runs on
 * the UI thread.
 */
public class TrendsLoader {
    public interface Callback {
        void onSuccess(List<String> trends);
        void onError();
    }

    private static final Pattern LIST = Pattern.compile("<ol[^>]*>(.*?)</ol>", Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile("<li[^>]*>(.*?)</li>", Pattern.DOTALL);

    public void loadWorldTrends(MainActivity main, Callback callback) {
        load(main, TrendsUtils.getInstance().getTrendsWorldLink(), callback);
    }

    /**
     * A country that TrendsUtils has no page for answers onError, without a request.
     */
    public void loadLocalTrends(final MainActivity main, final Callback callback) {
        if (!TrendsUtils.getInstance().hasLocalTrends(main)) {
            main.runOnUiThread(callback::onError);
            return;
        }
        load(main, TrendsUtils.getInstance().getTrendsLocalLink(main), callback);
    }

    private void load(final MainActivity main, String url, final Callback callback) {
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String page) {
                final List<String> trends = e != null || response.code() != 200 ? null : parse(page);
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trends == null || trends.isEmpty()) callback.onError();
                        else callback.onSuccess(trends);
                    }
                });
            }
        });
    }

    /**
     * The text of each item of the page's first ordered list, markup and entities resolved.
     */
    private static List<String> parse(String page) {
        List<String> trends = new ArrayList<>();
        Matcher list = LIST.matcher(page);
        if (!list.find()) return trends;
        Matcher item = ITEM.matcher(list.group(1));
        while (item.find()) {
            String trend = Html.fromHtml(item.group(1)).toString().trim();
            if (!trend.isEmpty()) trends.add(trend);
        }
        return trends;
    }
}
