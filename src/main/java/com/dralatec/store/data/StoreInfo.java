/*
 * Rebuilds the in-memory catalogue of currencies, goods, upgrades and non-consumables from the
 * economy JSON in the key/value table, and answers lookups by item id. initializeFromDB parses
 * everything into local collections and assigns them to the static fields only after the whole
 * JSON has been read, so a failed read leaves the previous catalogue in place. Until a read
 * succeeds, the lists are empty and every getVirtualItem call throws.
 */
package com.dralatec.store.data;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's economy, read from the JSON stored under {@link KeyValDatabase#keyMetaStoreInfo()}:
 * {"currencies": [id, ...], "goods": [{"itemId": id, "equippable": true, "upgrades": [id, ...]}, ...],
 *  "nonConsumables": [id, ...]}. "equippable" and "upgrades" may be left out.
 */
public class StoreInfo {

    /**
     * Reads the stored economy. The items known so far stay when it is missing or bad.
     * @return true if the stored economy was read.
     */
    public static synchronized boolean initializeFromDB() {
        String economy = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyMetaStoreInfo());
        if (economy == null) {
            StoreUtils.LogDebug(TAG, "No economy is stored yet.");
            return false;
        }

        List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();
        List<VirtualGood> goods = new ArrayList<VirtualGood>();
        List<NonConsumableItem> nonConsumables = new ArrayList<NonConsumableItem>();
        HashMap<String, VirtualItem> items = new HashMap<String, VirtualItem>();
        HashSet<String> goodsWithUpgrades = new HashSet<String>();
        try {
            JSONObject json = new JSONObject(economy);
            // A missing "currencies", "goods" or "nonConsumables" array throws JSONException and
            // rejects the whole economy, even when the other arrays are valid.
            JSONArray currenciesJSON = json.getJSONArray("currencies");
            for (int i = 0; i < currenciesJSON.length(); i++) {
                currencies.add(new VirtualCurrency(currenciesJSON.getString(i)));
            }
            JSONArray goodsJSON = json.getJSONArray("goods");
            for (int i = 0; i < goodsJSON.length(); i++) {
                JSONObject goodJSON = goodsJSON.getJSONObject(i);
                String itemId = goodJSON.getString("itemId");
                // optBoolean gives false when "equippable" is absent, so such goods become plain
                // VirtualGood objects.
                VirtualGood good = goodJSON.optBoolean("equippable")
                        ? new EquippableVG(itemId) : new VirtualGood(itemId);
                goods.add(good);
                JSONArray upgradesJSON = goodJSON.optJSONArray("upgrades");
                // A present but empty "upgrades" array leaves the good out of mGoodsWithUpgrades,
                // so hasUpgrades stays false for it.
                if (upgradesJSON != null && upgradesJSON.length() > 0) {
                    goodsWithUpgrades.add(itemId);
                    for (int j = 0; j < upgradesJSON.length(); j++) {
                        // Upgrades follow their good in the goods list:
                        // [{"itemId":"sword","upgrades":["sword_1","sword_2"]},{"itemId":"shield","equippable":true}]
                        // gives [sword, sword_1, sword_2, shield], with hasUpgrades("sword") true.
                        goods.add(new UpgradeVG(upgradesJSON.getString(j), good));
                    }
                }
            }
            JSONArray nonConsumablesJSON = json.getJSONArray("nonConsumables");
            for (int i = 0; i < nonConsumablesJSON.length(); i++) {
                nonConsumables.add(new NonConsumableItem(nonConsumablesJSON.getString(i)));
            }
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't read the stored economy: " + e.getMessage());
            return false;
        }

        // Currencies go in first, then goods, then non-consumables, so when two items share an id
        // the later one wins in getVirtualItem while both stay in their lists.
        for (VirtualItem item : currencies) items.put(item.getItemId(), item);
        for (VirtualItem item : goods) items.put(item.getItemId(), item);
        for (VirtualItem item : nonConsumables) items.put(item.getItemId(), item);
        // The fields get new objects, so a list a getter returned earlier keeps the old catalogue.
        mCurrencies = currencies;
        mGoods = goods;
        mNonConsumableItems = nonConsumables;
        mVirtualItems = items;
        mGoodsWithUpgrades = goodsWithUpgrades;
        return true;
    }

    /**
     * Returns the stored list itself, not a copy, so a change one caller makes is seen by every
     * other caller.
     */
    public static List<VirtualCurrency> getCurrencies() {
        return mCurrencies;
    }

    public static List<VirtualGood> getGoods() {
        return mGoods;
    }

    public static List<NonConsumableItem> getNonConsumableItems() {
        return mNonConsumableItems;
    }

    public static boolean hasUpgrades(String goodItemId) {
        return mGoodsWithUpgrades.contains(goodItemId);
    }

    /**
     * Throws for any id that isn't in the last economy read, which includes every id before the
     * first successful read.
     */
    public static VirtualItem getVirtualItem(String itemId) throws VirtualItemNotFoundException {
        VirtualItem item = mVirtualItems.get(itemId);
        if (item == null) {
            throw new VirtualItemNotFoundException(itemId);
        }
        return item;
    }

    private static List<VirtualCurrency> mCurrencies = new ArrayList<VirtualCurrency>();
    private static List<VirtualGood> mGoods = new ArrayList<VirtualGood>();
    private static List<NonConsumableItem> mNonConsumableItems = new ArrayList<NonConsumableItem>();
    private static HashMap<String, VirtualItem> mVirtualItems = new HashMap<String, VirtualItem>();
    private static HashSet<String> mGoodsWithUpgrades = new HashSet<String>();

    private static final String TAG = "DRALATEC StoreInfo";
}
