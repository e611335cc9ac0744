/*
 * Public-field data record for a campaign product: its id, its cost as text, and string-to-string
 * maps for name and discount.
 */
package com.elvaren.dto;

import java.util.HashMap;

public class CampaignProduct {
    public String productId;
    public String cost;
    public HashMap<String,String> name;
    public HashMap<String,String> discount;
}
