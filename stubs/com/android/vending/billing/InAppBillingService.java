// Stand-in for the Play Store's in-app billing service (not served): answers unpaid from the
// catalogue and purchases a test sets; register it for the bind intent
// (action com.android.vending.billing.InAppBillingService.BIND, package com.android.vending).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_Context;
	// type ("inapp" / "subs") -> product id -> details JSON
	private final Map<String, Map<String, String>> m_Catalogue = new HashMap<String, Map<String, String>>();
	// purchase token -> { type, product id, purchase data, signature }
	private final Map<String, String[]> m_Purchases = new LinkedHashMap<String, String[]>();
	private int m_NextToken = 1;

	public InAppBillingService(Context context)
	{
		m_Context = context;
	}

	/** Puts a product of the given type ("inapp" or "subs") in the catalogue. */
	public synchronized void addProduct(String type, String productId)
	{
		if(!m_Catalogue.containsKey(type))
		{
			m_Catalogue.put(type, new LinkedHashMap<String, String>());
		}
		// Details hold only id, type and a price of "0", where the Play Store's JSON also carries
		// title, description and a formatted price.
		m_Catalogue.get(type).put(productId, json("productId", productId, "type", type, "price", "0"));
	}

	/** Makes a catalogue product owned; answers the result the purchase screen would return. */
	public synchronized Intent setPurchase(String productId)
	{
		String type = typeOf(productId);
		if(type == null)
		{
			throw new IllegalArgumentException(productId + " is not in the catalogue");
		}
		String token = "token-" + m_NextToken++;
		String data = json("packageName", m_Context.getPackageName(), "productId", productId,
			"purchaseState", 0, "purchaseToken", token);
		// A made-up string, not the Play Store's RSA signature over the purchase data, so checks
		// against a real public key fail.
		String signature = "signature-" + token;
		m_Purchases.put(token, new String[] { type, productId, data, signature });
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
			.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Always OK whatever the version or type, where the Play Store answers an error code for
		// ones it does not support.
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		Map<String, String> products = m_Catalogue.get(type);
		for(String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if(products != null && products.containsKey(productId))
			{
				details.add(products.get(productId));
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if(isOwned(sku))
		{
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		Map<String, String> products = m_Catalogue.get(type);
		if(products == null || !products.containsKey(sku))
		{
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
			.putExtra("productId", sku).putExtra("type", type);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, (type + "/" + sku).hashCode(), screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// continuationToken is ignored and every matching purchase comes in one answer, with no
		// continuation token as the Play Store may give.
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for(String[] purchase : m_Purchases.values())
		{
			if(purchase[0].equals(type))
			{
				skus.add(purchase[1]);
				data.add(purchase[2]);
				signatures.add(purchase[3]);
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return m_Purchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private boolean isOwned(String productId)
	{
		for(String[] purchase : m_Purchases.values())
		{
			if(purchase[1].equals(productId))
			{
				return true;
			}
		}
		return false;
	}

	private String typeOf(String productId)
	{
		for(Map.Entry<String, Map<String, String>> entry : m_Catalogue.entrySet())
		{
			if(entry.getValue().containsKey(productId))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	private static Bundle response(int code)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}

	private static String json(Object... pairs)
	{
		try
		{
			JSONObject object = new JSONObject();
			for(int i = 0; i < pairs.length; i += 2)
			{
				object.put((String) pairs[i], pairs[i + 1]);
			}
			return object.toString();
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
