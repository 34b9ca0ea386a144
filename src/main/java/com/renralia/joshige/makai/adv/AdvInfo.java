/*
 * Holds the price and currency code reported with an event. The no-argument form gives zero and an
 * empty code, which ReportAdjust treats as no revenue. The purchase form prefers the store price
 * from ItemInfo and falls back to a price table in app resources, matched by product id, in JPY.
 */
package com.renralia.joshige.makai.adv;

import com.renralia.joshige.makai.util.ItemInfo;
import com.renralia.joshige.makai.util.ResGetter;

public class AdvInfo
{
	private int price;
	private String currencyCode;

	public AdvInfo()
	{
		price = 0;
		currencyCode = "";
	}
	
	public AdvInfo( final String productId, final ItemInfo itemInfo ) throws Exception
	{ 
		price = itemInfo.getItemPrice( productId );
		currencyCode = itemInfo.getPriceCurrencyCode( productId );
		
		// If either store value is missing, both are replaced; the fallback price is 0 when no
		// product_id_N matches.
		if ( price == 0 || currencyCode.equals("") ){
			price = getAppItemData( productId );	
	        currencyCode = "JPY";
		}
	}
	
	public int getPrice()
	{
		return price;
	}
	
	public String getCurrencyCode()
	{
		return currencyCode;
	}
	
	public int getAppItemData( final String productId )
	{
		int itemPrice = 0;
		
		// Resources are numbered from 1 to product_quantity inclusive; if product_id_2 equals the
		// id, product_price_2 is returned.
		for (int i=1; i <= ResGetter.getInteger( "product_quantity" ); i++) {
			if (productId.equals(ResGetter.getStr("product_id_" + String.valueOf(i)))) {
				itemPrice = getItemPrice(i);
				break;
			}
		}
		return itemPrice;
	}
	
	private int getItemPrice(int productNumber) 
	{
		return ResGetter.getInteger( "product_price_" + String.valueOf(productNumber) );
	}
}
