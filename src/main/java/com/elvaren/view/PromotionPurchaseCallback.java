package com.elvaren.view;

import com.android.billingclient.api.Purchase;
import com.elvaren.activity.BillingActivity;
import com.elvaren.activity.MainActivity;
import com.elvaren.request.CampaignRequest;

/**
 * Hands a promotion purchase on to CampaignRequest with the promoted post's owner and mediaId. A
 * failed or cancelled purchase needs nothing more here.
 */
public class PromotionPurchaseCallback implements BillingActivity.PurchaseCallback {
    private final MainActivity main;
    private final long userId;
    private final String mediaId;

    public PromotionPurchaseCallback(MainActivity main, long userId, String mediaId) {
        this.main = main;
        this.userId = userId;
        this.mediaId = mediaId;
    }

    @Override
    public void onPurchased(Purchase purchase) {
        new CampaignRequest().perform(main, purchase, userId, mediaId);
    }

    @Override
    public void onError() {
    }
}
