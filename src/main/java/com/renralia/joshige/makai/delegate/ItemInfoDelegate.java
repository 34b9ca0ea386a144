/*
 * Callback that receives loaded item information, used when a confirmed purchase is reported.
 */
package com.renralia.joshige.makai.delegate;

import com.renralia.joshige.makai.util.ItemInfo;

public interface ItemInfoDelegate {
    void onLoaded(ItemInfo itemInfo);
}
