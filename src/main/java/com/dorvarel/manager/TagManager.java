/*
 * Maps store-feature keys to Tag objects that carry a localized label and an icon resource.
 * setUpTagMap rebuilds the static map from string and drawable resources. getTags calls it every
 * time before turning a list of keys into Tags, folding card-brand keys into one credit-card
 * entry. getTag reads the map as last built.
 */
package com.dorvarel.manager;

import android.content.Context;

import com.elvovia.base.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.data.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagManager {

    /**
     * Starts null, so getTag needs setUpTagMap or getTags to have run first.
     */
    private static Map<String, Tag> tagMap;

    public static void setUpTagMap() {
        if (null != tagMap) {
            tagMap.clear();
        }
        // A fresh map replaces the old one; when no context is available it stays empty and every
        // lookup misses.
        tagMap = new HashMap<>();

        Context context = MainApplication.getContext().getApplicationContext();
        if (null != context) {
            String name;
            name = context.getString(R.string.store_service_wifi);
            putTag("wifi", name, R.drawable.ic_store_wifi);

            name = context.getString(R.string.store_service_carpark);
            putTag("parking", name, R.drawable.ic_store_car_park);

            name = context.getString(R.string.store_service_alcohol);
            putTag("alcohol", name, R.drawable.ic_store_wine);

            name = context.getString(R.string.store_service_outdoorView);
            putTag("outdoor", name, R.drawable.ic_store_view);

            name = context.getString(R.string.store_service_seaView);
            putTag("seaview", name, R.drawable.ic_store_sea_view);

            name = context.getString(R.string.store_service_baby);
            putTag("kid", name, R.drawable.ic_store_baby);

            name = context.getString(R.string.store_service_cakeCutting);
            putTag("cake_cutting", name, R.drawable.ic_store_cake_cutting);

            name = context.getString(R.string.store_service_wineBottle);
            putTag("wine_bottle", name, R.drawable.ic_store_wine_bottle);

            name = context.getString(R.string.store_service_delivery);
            putTag("delivery", name, R.drawable.ic_store_delivery);

            name = context.getString(R.string.store_service_charge);
            putTag("service_charge", name, R.drawable.ic_store_service_charge);

            name = context.getString(R.string.store_service_paymentCash);
            putTag("cash", name, R.drawable.ic_payment_cash);

            name = context.getString(R.string.store_service_paymentCreditCard);
            putTag("creditcard", name, R.drawable.ic_payment_credit_card);

            name = context.getString(R.string.store_service_paymentOctopus);
            putTag("octopus", name, R.drawable.ic_payment_octopus);
        }
    }

    /**
     * A later call with the same key overwrites the earlier Tag.
     */
    private static void putTag(String tag, String name, int resId) {
        Tag t = new Tag();
        t.setName(name);
        t.setTag(tag);
        t.setDrawableId(resId);
        tagMap.put(tag, t);
    }

    public static Tag getTag(String tag) {
        // Returns null for any key that is not built in.
        return tagMap.get(tag);
    }

    public static List<Tag> getTags(List<String> tags) {
        // Rebuilding on each call means the labels come from the resources as they resolve at that
        // moment.
        setUpTagMap();

        List<Tag> result = new ArrayList<>();
        if (null != tags) {
            // combine all credit card to one type
            boolean addedCreditCard = false;
            // The output keeps the input order and skips unknown keys. For ["wifi", "visa", "jcb",
            // "foo"] the result is [wifi, creditcard], since jcb is skipped once visa has added
            // the card tag.
            for (String name : tags) {
                Tag tag = tagMap.get(name);
                if (null != tag) {
                    result.add(tag);
                } else if (!addedCreditCard && ("visa".equals(name) || "master".equals(name)
                        || "ae".equals(name) || "jcb".equals(name) || "unionpay".equals(name))) {
                    // Card brands have no entry of their own, so the first one found maps to the
                    // shared creditcard Tag.
                    tag = tagMap.get("creditcard");
                    if (null != tag) {
                        result.add(tag);
                        addedCreditCard = true;
                    }
                }
            }
        }
        return result;
    }
}
