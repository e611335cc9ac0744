/*
 * Registers a paid promotion with the server after a billing purchase completes. perform shows a
 * progress dialog and POSTs a form with the user id, media id, purchase token and first product id
 * to the campaign endpoint. The result is moved to the UI thread, where onLoaded either consumes
 * the purchase and shows a success dialog, or hides the progress dialog and shows an error toast.
 * The progress dialog is hidden on both paths.
 */
package com.elvaren.request;

import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareUrlConstants;
import com.elvaren.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CampaignRequest {
    /**
     * Name of the boolean field the server response must carry for the request to count as
     * accepted.
     */
    private static final String SUCCESS = "success";

    public void perform(final MainActivity main, final Purchase purchase, long userId, String mediaId) {
        main.showProgressDialog();

        AsyncHttpRequest request = new AsyncHttpPost(ShareUrlConstants.CAMPAIGN);

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        // Concatenating with "" turns the long into its decimal text for the form field.
        data.add(new BasicNameValuePair("userId", "" + userId));
        data.add(new BasicNameValuePair("mediaId", mediaId));
        data.add(new BasicNameValuePair("purchaseToken", purchase.getPurchaseToken()));
        // Only the first product of the purchase is sent; an empty product list would make get(0)
        // throw before any request is made.
        data.add(new BasicNameValuePair("productId", purchase.getProducts().get(0)));


        UrlEncodedFormBody urlEncodedFormBody = new UrlEncodedFormBody(data);

        request.setBody(urlEncodedFormBody);

        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(final Exception e, AsyncHttpResponse asyncHttpResponse, final JSONObject jsonObject) {
                // Brings the result onto the UI thread, where the dialogs and toasts in onLoaded
                // are created.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(e, jsonObject, main, purchase);
                    }
                });
            }
        });
    }

    private void onLoaded(Exception e, JSONObject jsonObject, final MainActivity main, Purchase purchase) {
        try {
            // A transport error or a false success flag jumps to the catch block. A missing
            // "success" key throws JSONException, which that same block handles, so every failure
            // gets one toast path.
            if (e != null || !jsonObject.getBoolean(SUCCESS)) {
                throw new Exception();
            }

            // Consumption happens only after the server reports success, so a rejected or failed
            // request leaves the purchase unconsumed.
            // The success dialog appears from the consume listener, after consumption has
            // finished.
            main.consumePurchase(purchase, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    // The progress dialog stays up while consumption runs and is hidden only once
                    // the billing response arrives.
                    main.hideProgressDialog();

                    MessageDialog messageDialog = new MessageDialog(main, R.string.promotion_created_title, R.string.promotion_created);
                    messageDialog.show();
                }
            });

        } catch (Exception ex) {
            // Reached for every failure before consumption starts, so no purchase is consumed on
            // this path.
            main.hideProgressDialog();

            Toast.makeText(main, main.getString(R.string.promotion_not_created), Toast.LENGTH_LONG).show();
        }
    }
}
