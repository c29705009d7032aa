/*
 * Connects an Android activity to the Google Play in-app billing service (API version 3) through
 * an AIDL binding, and offers purchase, consume, restore, purchase-details and product-details
 * requests whose outcomes are reported through native notify callbacks. Each of the five request
 * methods checks that the service is bound, rejects a request of the same kind already in flight,
 * records a token and runs the service calls in an AsyncTask. The matching handle method then
 * clears the token, logs and notifies. Purchases finish only after the host activity forwards its
 * onActivityResult call here. A per-product cache of purchase data and signatures, refreshed from
 * getPurchases, is shared by consume, restore and the two detail queries.
 */
package com.dravaren.sparkpromo.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.kernel.Security;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

//-------------------------------------------------------------------------------------------------
public class GooglePlayStore implements IStoreEventListener
{
  /**
   * Product types set through setProductType. Only PRODUCT_TYPE_SUBSCRIPTION switches buying and
   * querying to the 'subs' item type. getProductType reports PRODUCT_TYPE_UNDEFINED for a product
   * that was never registered, while a product explicitly registered with that type is left out of
   * getProductDetails queries.
   */
  private final int PRODUCT_TYPE_NON_CONSUMABLE = 0;
  private final int PRODUCT_TYPE_CONSUMABLE     = 1;
  private final int PRODUCT_TYPE_SUBSCRIPTION   = 2;
  private final int PRODUCT_TYPE_UNDEFINED      = 3;  
  private final String SIGNATURE_ALGORITHM      = "SHA1withRSA";  
  /**
   * Blowfish cipher name and key used by encryptText and decryptText; the key is assigned once in
   * the constructor.
   */
  private final String CRYPT_ALGORITM           = "Blowfish";
  private final String CRYPT_KEY;
  
  private final String  TAG               = "GooglePlayStore";
  /**
   * Billing API version passed to every service call; IAP_TYPE and SUBS_TYPE are the item type
   * strings the service takes for one-time products and subscriptions.
   */
  private final int     IAP_API           = 3;
  private final String  IAP_TYPE          = "inapp";
  private final String  SUBS_TYPE         = "subs";
  /**
   * Request code for the buy intent; onActivityResult uses it to pick purchase results out of the
   * other activity results the host forwards.
   */
  private final int     IAP_PURCHASE_REQUEST_CODE = 4201;
  
  /**
   * Response codes as found in RESPONSE_CODE bundle entries and as returned by isBillingSupported
   * and consumePurchase. resultToString turns them into names for logs.
   */
  private final int   RESULT_OK                     = 0;
  private final int   RESULT_USER_CANCELED          = 1;
  private final int   RESULT_BILLING_UNAVAILABLE    = 3;
  private final int   RESULT_ITEM_UNAVAILABLE       = 4;
  private final int   RESULT_DEVELOPER_ERROR        = 5;
  private final int   RESULT_ERROR                  = 6;
  private final int   RESULT_ITEM_ALREADY_OWNED     = 7;
  private final int   RESULT_ITEM_NOT_OWNED         = 8;
  
  private final Activity          m_Activity;
  
  /**
   * Set when the service connects and cleared on disconnect; every request method checks it for
   * null before starting any work.
   */
  private IInAppBillingService    m_Service               = null;
  private ServiceConnection       m_ServiceConnection     = null;
  /**
   * True only if bindService succeeded, so destroy unbinds only a connection that was actually
   * made.
   */
  private boolean                 m_IsBound               = false;
  /**
   * Tells the first successful connection apart from later reconnections; it affects only the log
   * message.
   */
  private boolean                 m_IsFirstRun            = true;
  /**
   * Product id of the purchase in flight, or null when none is running. It is also the token that
   * purchase hands back and that the purchase callbacks receive. m_ConsumeToken plays the same
   * role for consume.
   */
  private String                  m_PurchaseToken         = null;
  private String                  m_ConsumeToken          = null;
  /**
   * Tokens of the restore, purchase-details and product-details requests in flight. Each is a
   * fresh Object compared by identity, and null means that kind of request is idle.
   */
  private Object                  m_RestoreToken          = null;
  private Object                  m_PurchaseDetailsToken  = null;
  private Object                  m_QueryToken            = null;
  /**
   * Last known purchase for each product id, filled by addPurchaseInfo and pruned by
   * updatePurchaseInfo and successful consumes. Code locks the map itself because background tasks
   * use it outside the instance lock.
   */
  private Map<String, PurchaseInfo> m_PurchaseInfo        = new HashMap<String, PurchaseInfo>();
  /**
   * Product type registered per product id; read by getProductType and
   * selectProductsWithGivenTypes.
   */
  private Map<String, Integer>    m_ProductTypes = new HashMap<String, Integer>();
  
  //-----------------------------------------------------------------------------------------------  
  private class PurchaseInfo
  {
    /**
     * One owned purchase. productId and purchaseToken are parsed out of purchaseData, the raw JSON
     * string, which is kept unchanged together with purchaseSignature and passed on as is.
     */
    public String productId;
    public String purchaseToken;
    public String purchaseData;
    public String purchaseSignature;
  }
  
  //-----------------------------------------------------------------------------------------------
  public GooglePlayStore(final Activity activity) 
  {
    m_Activity = activity;
    
    // The key for encryptText and decryptText comes from Security.getUniqueDeviceId, called with
    // the activity and a fixed string.
    CRYPT_KEY = Security.getUniqueDeviceId(activity, "{BAC0DEB9-4FAF-49E1-BDC6-FB99B9361EF4}");
    
    // Android delivers these callbacks on the main thread. A connection counts as ready only after
    // isBillingSupported accepts API version 3 for in-app items.
    m_ServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) 
      {
        m_Service = IInAppBillingService.Stub.asInterface(service);
        
        try {
          int resultCode = m_Service.isBillingSupported(IAP_API, m_Activity.getPackageName(), IAP_TYPE);
          if(resultCode == RESULT_OK) {
            handleServiceReady();
          }
          
          else {
            // A non-zero code from isBillingSupported, for example RESULT_BILLING_UNAVAILABLE, is
            // passed through unchanged to the native side.
            handleServiceNotSupported(resultCode, "Billing verion or type is not supported.");
          }
        }
        
        catch(RemoteException e) {
          // A failing remote call gives no code of its own, so RESULT_ERROR is reported instead.
          handleServiceNotSupported(RESULT_ERROR, "Failed to invoke 'isBillingSupported'.");
        }
      }
      
      @Override
      public void onServiceDisconnected(ComponentName name) 
      {
        // Listeners are told first and m_Service is cleared afterwards, so requests made from then
        // on fail with 'Billing service is not ready.'. If the system reconnects,
        // onServiceConnected runs again and reports readiness anew.
        handleServiceNotReady();
        m_Service = null;
      }
    };
    
    // Setting the package makes the intent explicit, which bindService requires on newer Android
    // versions; BIND_AUTO_CREATE starts the service if needed.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    m_IsBound = m_Activity.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE);
    if (!m_IsBound) {
      // A failed bind is reported at once, so the native side can receive
      // notifyServiceNotSupported before the constructor returns.
      handleServiceNotSupported(RESULT_BILLING_UNAVAILABLE, "Failed to bind to IAP service.");
    }    
  }
 
  //-----------------------------------------------------------------------------------------------
  public void destroy()
  {
    // unbindService throws for a connection that was never registered, hence the check.
    if(m_IsBound) {
      m_Activity.unbindService(m_ServiceConnection);
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The host activity must forward its results here. Without that, a started purchase never
    // finishes and m_PurchaseToken stays set, which blocks every further purchase.
    if(requestCode == IAP_PURCHASE_REQUEST_CODE) {
      handlePurchaseResult(resultCode, data);
    }    
  }
  
  //-----------------------------------------------------------------------------------------------
  private void handleServiceReady()
  {
    // Runs on every successful connection, including reconnects after onServiceDisconnected.
    if(m_IsFirstRun) {
      Log.d(TAG, "Service ready.");
    }
      
    else {
      Log.d(TAG, "Service connected restored.");
    }
      
    m_IsFirstRun = false;
      
    notifyServiceReady();
  }

  //-----------------------------------------------------------------------------------------------
  private void handleServiceNotReady()
  {
    Log.d(TAG, "Service connection lost.");
    
    notifyServiceNotReady();
  }
  
  //-----------------------------------------------------------------------------------------------
  private void handleServiceNotSupported(int resultCode, final String reason)
  {
    // Used both when binding fails and when the bound service rejects the API version or item
    // type; the code and reason are passed through.
    Log.d(TAG, "Service not ready.");
    
    notifyServiceNotSupported(resultCode, reason);
  }
  
  //-----------------------------------------------------------------------------------------------
  public synchronized void setProductType(final String productId, int productType) {
    // A later call for the same id replaces the earlier type. The type registered before purchase
    // or getProductDetails decides which item type those calls use.
    m_ProductTypes.put(productId, productType);
  }
  
  //-----------------------------------------------------------------------------------------------
  private Integer getProductType(final String productId) {
    // An unregistered product yields PRODUCT_TYPE_UNDEFINED, which purchase treats as an 'inapp'
    // item.
    Integer productType = m_ProductTypes.get(productId);
    if(productType == null) {
      productType = PRODUCT_TYPE_UNDEFINED; 
    }
    
    return productType;
  }
  
  //-----------------------------------------------------------------------------------------------
  private ArrayList<String> selectProductsWithGivenTypes(final String[] productsId, 
  final Integer[] productTypes)
  {
    // Returns the given ids whose registered type is in productTypes, grouped in productTypes
    // order, followed by every unregistered id. Example: for ids {a, b, c} with a consumable, b a
    // subscription and c unregistered, types {0, 1} give [a, c] and type {2} gives [b, c], so c is
    // queried under both item types.
    ArrayList<String> result = new ArrayList<String>();
    
    for(Integer productType : productTypes) {
      for(String productId : productsId) {
        Integer type = m_ProductTypes.get(productId);
        if(type != null && type == productType) {
          result.add(productId);
        }
      }
    }
    
    // Unregistered ids are appended on every call, whatever types were asked for.
    for(String productId : productsId) {
      if(!m_ProductTypes.containsKey(productId)) {
        result.add(productId);
      }
    }
    
    return result;
  }
  
  //-----------------------------------------------------------------------------------------------
  public synchronized Object purchase(final String productId)
  {    
    // Rejected requests still report through a callback. It goes through runOnUiThread, which runs
    // it at once if the caller is already on the UI thread, and the product id serves as the
    // token.
    if(m_Service == null) {
      final String sku = productId;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          handlePurchaseFailed(sku, sku, RESULT_ERROR, "Billing service is not ready.");
        }
      });
      
      return productId;
    }
    
    // Only one purchase may run at a time, and a product cannot be bought while it is being
    // consumed; consuming a different product does not block.
    boolean isPurchaseInProgress = (m_PurchaseToken != null) ? true : false;
    boolean isConsumptionInProgress = (m_ConsumeToken != null && m_ConsumeToken.equals(productId)) ? true : false;
    
    if(isPurchaseInProgress || isConsumptionInProgress) {
      final boolean purchaseInProgress = isPurchaseInProgress;
      final String sku = productId;
      // notifyPurchaseFailed is called directly rather than handlePurchaseFailed, because the
      // handler would clear m_PurchaseToken and so release the purchase already running.
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          if(purchaseInProgress) {
            notifyPurchaseFailed(sku, sku, RESULT_ERROR, "Purchase already in progress.");  
          }
          
          else {
            notifyPurchaseFailed(sku, sku, RESULT_ERROR, "Consumption of this product is already in progress.");
          }
        }
      });
      
      return productId;
    }

    // Set before the task starts, so a second call made while the task is still queued is already
    // rejected.
    m_PurchaseToken = productId;    
    final String sku = productId;
    
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params)
      {
        try {
          Integer productType = getProductType(sku);
          // Only products registered as subscriptions are bought with the 'subs' type; all others
          // use 'inapp'.
          String iapType = productType == PRODUCT_TYPE_SUBSCRIPTION ? SUBS_TYPE : IAP_TYPE;
          Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_API, m_Activity.getPackageName(), sku, iapType, null);
          int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
          
          if(responseCode == RESULT_OK) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Opens the purchase screen. The outcome comes back later through onActivityResult
            // with IAP_PURCHASE_REQUEST_CODE, and m_PurchaseToken stays set until
            // handlePurchaseResult runs.
            m_Activity.startIntentSenderForResult(pendingIntent.getIntentSender(), IAP_PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
          }
          
          else if(responseCode == RESULT_ITEM_ALREADY_OWNED) {
            // An already owned product is reported as restored rather than failed, which also
            // clears m_PurchaseToken.
            handlePurchaseRestored(m_PurchaseToken, sku);
          }
          
          else {
            handlePurchaseFailed(m_PurchaseToken, sku, responseCode, "Failed to get buy intent.");
          }
        }
        
        catch (IntentSender.SendIntentException e) {
          handlePurchaseFailed(m_PurchaseToken, sku, RESULT_ERROR, e.getMessage());
        }
        
        catch (RemoteException e) {
          handlePurchaseFailed(m_PurchaseToken, sku, RESULT_ERROR, e.getMessage());
        }
        
        return null;
      }
    };
    
    task.execute();
    
    // Returns the product id as the token. Outcomes from the background task are reported on the
    // AsyncTask worker thread, while a completed purchase screen reports through onActivityResult
    // on the UI thread.
    return m_PurchaseToken;
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handlePurchaseResult(int resultCode, Intent data)
  {
    if(resultCode == Activity.RESULT_OK)  {
      // A missing RESPONSE_CODE extra defaults to resultCode, which is Activity.RESULT_OK (-1).
      // Because -1 differs from RESULT_OK (0), such a result is reported as a failure with code
      // -1, which is logged as 'Unknown result code -1.'.
      int responseCode = data.getIntExtra("RESPONSE_CODE", resultCode);
      if(responseCode == RESULT_OK) {
        
        // On success this raw JSON and its signature are passed on unchanged.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        try {
          JSONObject jo = new JSONObject(purchaseData);
          String sku = jo.getString("productId");
          int state = jo.getInt("purchaseState");
          
          // The product in the returned purchase must be the one requested; otherwise the result
          // is rejected even when its purchaseState is 0.
          if(!m_PurchaseToken.equals(sku)) {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, 
              "Store response does not match to the request made.");
          }
          
          else if(state == 0) {
            // purchaseState 0 is a completed purchase. States 1 and 2 are reported as cancelled
            // and refunded, both as RESULT_ERROR failures, and any other value is reported as
            // unknown.
            handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchaseData, dataSignature);
          }
          
          else if(1 == state) {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Purchase was cancelled");  
          }
          
          else if(2 == state) {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Purchase was refunded.");
          }
          
          else {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Unknown product state.");
          }
        }
        
        catch(JSONException e) {
          handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR,
            "Failed to parse purchase data.");
        }
        
        catch(Exception e) {
          // Any other exception also becomes a failure, using its message or, when that is null,
          // its class name, so m_PurchaseToken is still cleared.
          handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR,
            e.getMessage() == null ? e.getClass().getName() + " exception was thrown." : e.getMessage());
        }
      }
      
      else {
        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, responseCode, 
          "Failed to purchase product.");
      }
    }
    
    else if(resultCode == Activity.RESULT_CANCELED) {
      // The user backing out of the purchase screen is reported as a cancellation, not as a
      // failure.
      handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
    }
  
    else {
      handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Unknown activity response.");
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handlePurchaseSucceeded(Object token, final String productId, 
  final String purchaseData, final String signature)
  {
    Log.i(TAG, String.format("%s: Purchase succeded.", productId));
    
    // Each purchase outcome handler clears m_PurchaseToken before notifying, which is what lets
    // the next purchase start.
    m_PurchaseToken = null;
    
    notifyPurchaseSucceeded(token, productId, purchaseData, signature);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handlePurchaseRestored(Object token, final String productId)
  {
    Log.i(TAG, String.format("%s: Purchase restored.", productId));
    
    m_PurchaseToken = null;
    
    notifyPurchaseRestored(token, productId);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handlePurchaseCancelled(Object token, final String productId)
  {
    Log.i(TAG, String.format("%s: Purchase cancelled.", productId));
    
    m_PurchaseToken = null;
    
    notifyPurchaseCancelled(token, productId);
  }
  
  //-----------------------------------------------------------------------------------------------  
  private synchronized void handlePurchaseFailed(Object token, final String productId, 
    int responseCode, final String reason)
  {
    Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(responseCode), reason));
    
    m_PurchaseToken = null;
    
    notifyPurchaseFailed(token, productId, responseCode, reason);
  }

  //-----------------------------------------------------------------------------------------------
  public synchronized Object consume(final String productId)
  {
    // Works like purchase: the product id is the token, and a missing service is reported through
    // the failure handler.
    if(m_Service == null) {
      final String sku = productId;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          handleConsumeFailed(sku, sku, RESULT_ERROR, "Billing service is not ready.");
        }
      });
      
      return productId;
    }
    
    // Only one consume may run at a time, and a product that is being purchased cannot be
    // consumed.
    boolean isConsumptionInProgress = (m_ConsumeToken != null) ? true : false;
    boolean isPurchaseInProgress = (m_PurchaseToken != null && m_PurchaseToken.equals(productId)) ? true : false;
    
    if(isConsumptionInProgress || isPurchaseInProgress) {
      final boolean consumptionInProgress = isConsumptionInProgress;
      final String sku = productId;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          if(consumptionInProgress) {
            // Calls notify directly so that m_ConsumeToken of the consume already running is not
            // cleared.
            notifyConsumeFailed(sku, sku, RESULT_ERROR, "Consumption already in progress.");
          }
          
          else {
            notifyConsumeFailed(sku, sku, RESULT_ERROR, "Purchase of this product is already in progress.");
          }
        }
      });
      
      return productId;
    }
    
    // Set before the task starts, so overlapping calls are rejected while the task is queued.
    m_ConsumeToken = productId;
    
    final String sku = productId;
    
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) 
      {
        try {
          // The cached purchase is tried first; the cache is refreshed from the service only when
          // the product is missing from it.
          PurchaseInfo purchaseInfo = getPurchaseInfo(sku);
          if(purchaseInfo == null) {
            updatePurchaseInfo();
            purchaseInfo = getPurchaseInfo(sku);
          }
          
          if(purchaseInfo != null && purchaseInfo.purchaseToken != null) {
            // Consuming needs the purchaseToken taken from the purchase JSON, not the product id.
            int result = m_Service.consumePurchase(IAP_API, m_Activity.getPackageName(), purchaseInfo.purchaseToken);
            
            // RESULT_ITEM_NOT_OWNED can come from a stale cached token, so the cache is refreshed
            // and the consume is retried once, but only when the token changed. Example: cached
            // token t1 fails and the refresh finds t2 for the same product, so t2 is consumed. If
            // the refresh yields t1 again or nothing, the first result stands.
            if(result == RESULT_ITEM_NOT_OWNED) {
              updatePurchaseInfo();
              PurchaseInfo updatedPurchaseInfo = getPurchaseInfo(sku);
              if(updatedPurchaseInfo != null && updatedPurchaseInfo.purchaseToken != null && !updatedPurchaseInfo.purchaseToken.equals(purchaseInfo.purchaseToken)) {
                result = m_Service.consumePurchase(IAP_API, m_Activity.getPackageName(), updatedPurchaseInfo.purchaseToken);
              }
            }
            
            if(result == RESULT_OK) {
              // On success handleConsumeSucceeded drops the cache entry, so a later consume of
              // that product refreshes from the service.
              handleConsumeSucceeded(m_ConsumeToken, sku);
            }
          
            else if(result == RESULT_ITEM_NOT_OWNED) {
              handleConsumeFailed(m_ConsumeToken, sku, result, "Product was not purchased therefore cannot be consumed.");  
            }
            
            else {
              handleConsumeFailed(m_ConsumeToken, sku, result, "Unexpected consume result.");
            }
          }
          
          else if(purchaseInfo != null && purchaseInfo.purchaseToken == null) {
            handleConsumeFailed(m_ConsumeToken, sku, RESULT_ERROR, "Product information does not contain purchase token.");
          }
          
          else {
            // Covers a product that is still absent after the refresh, including the case where
            // the refresh itself failed.
            handleConsumeFailed(m_ConsumeToken, sku, RESULT_ERROR, "Product information is not available.");
          }
        }
        
        catch (RemoteException e) {
          handleConsumeFailed(m_ConsumeToken, sku, RESULT_ERROR, e.getMessage());
        }
        
        return null;
      }
      
    };
    
    task.execute();
    
    // Returns the product id as the token; every outcome of the task is reported on the worker
    // thread.
    return m_ConsumeToken;
  }

  //-----------------------------------------------------------------------------------------------
  private synchronized void handleConsumeSucceeded(Object token, final String productId)
  {
    Log.i(TAG, String.format("Consume succeeded: %s", productId));
    
    m_ConsumeToken = null;
      
    // A consumed product is no longer owned, so its cached purchase is discarded.
    removePurchaseInfo(productId);
    
    notifyConsumeSucceeded(token, productId);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handleConsumeFailed(Object token, final String productId,
    int responseCode, final String reason)
  {
    Log.e(TAG, String.format("%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(responseCode), reason));
    
    m_ConsumeToken = null;
    
    notifyConsumeFailed(token, productId, responseCode, reason);
  }
  
  //-----------------------------------------------------------------------------------------------
  public synchronized Object restoreProducts()
  {
    // A new token identifies this call. When the request is rejected, this token is reported and
    // m_RestoreToken is left as it was.
    final Object restoreToken = new Object();
    
    if(m_Service == null) {
      final Object token = restoreToken;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          handleRestoreFailed(token, RESULT_ERROR, "Billing service is not ready.");
        }
      });
      
      return restoreToken;
    }
    
    if(m_RestoreToken != null) {
      final Object token = restoreToken;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          // Notifies directly, because handleRestoreFailed would clear m_RestoreToken of the
          // restore already running.
          notifyRestoreFailed(token, RESULT_ERROR, "Restore already in progress.");
        }
      });
      
      return restoreToken;
    }
    
    m_RestoreToken = restoreToken;
    
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) 
      {
        try {
          String iapType = IAP_TYPE;
          String continuationToken = null;
          // Pages through 'inapp' purchases and then 'subs' purchases, following
          // INAPP_CONTINUATION_TOKEN within each type. Example: two in-app pages, the first
          // carrying a continuation token, plus one subscription page make three getPurchases
          // calls before the loop breaks.
          for(;;) {
            Bundle ownedItems = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), iapType, continuationToken);
            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if(responseCode == RESULT_OK) {
              // The three lists are parallel: entry i of each list describes the same purchase.
              ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
              ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
              ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            
              for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                
                // Each owned purchase is cached, so a restore also fills the data later used by
                // consume and the detail queries. Unlike updatePurchaseInfo, it removes no stale
                // entries.
                addPurchaseInfo(purchaseData, signature);
                
                // notifyRestoreProduct fires once per owned purchase before the final outcome. A
                // failure on a later page ends the restore after earlier products were already
                // reported.
                handleRestoreProduct(m_RestoreToken, sku);
              }
          
              continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
              // An empty continuation token is treated the same as a missing one.
              if(continuationToken != null && !continuationToken.isEmpty()) {
                continue;
              }
              
              else if(!iapType.equals(IAP_TYPE)) {
                break;
              }
              
              else {
                iapType = SUBS_TYPE;
              }
            }
            
            else {
              // Any non-OK page ends the whole restore with that page's code.
              handleRestoreFailed(m_RestoreToken, responseCode, "Failed to get purchases.");
              return null;
            }
          }
          
          handleRestoreSucceeded(m_RestoreToken);
        }
        
        catch (RemoteException e) {
           handleRestoreFailed(m_RestoreToken, RESULT_ERROR, e.getMessage());
        }
        
        return null;
      }
    };
    
    task.execute();
    
    return m_RestoreToken;
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handleRestoreProduct(Object token, final String productId)
  {
    Log.i(TAG, String.format("Product restored: %s", productId));
    
    notifyRestoreProduct(token, productId);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handleRestoreSucceeded(Object token)
  {
    Log.i(TAG, String.format("Restore succeded."));
    
    m_RestoreToken = null;
      
    notifyRestoreSucceeded(token);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handleRestoreFailed(Object token, int responseCode, final String reason)
  {
    Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(responseCode), reason));
    m_RestoreToken = null;
    
    notifyRestoreFailed(token, responseCode, reason);
  }
  
  //-----------------------------------------------------------------------------------------------
  public synchronized Object getPurchaseDetails(final String productId)
  {
    // A new token per call, matched by identity against m_PurchaseDetailsToken in the callbacks.
    final Object purchaseDetailsToken = new Object();
    
    if(m_Service == null) {
      final Object token = purchaseDetailsToken;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          handlePurchaseDetailsFailed(token, productId, RESULT_ERROR, "Billing service is not ready.");
        }
      });
      
      return purchaseDetailsToken;
    }
    
    if(m_PurchaseDetailsToken != null) {
      final Object token = purchaseDetailsToken;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          // Notifies directly so that the query already running keeps its token.
          notifyPurchaseDetailsFailed(token, productId, RESULT_ERROR, "Query already in progress.");
        }
      });
      
      return purchaseDetailsToken;
    }
    
    m_PurchaseDetailsToken = purchaseDetailsToken;
    
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) 
      {
        try {
          // The cache is always refreshed first, so the details reflect current ownership; a
          // failed refresh fails the request with its code even if the product is still cached.
          int responseCode = updatePurchaseInfo();
          PurchaseInfo info = getPurchaseInfo(productId);
          // Success needs RESULT_OK from the refresh and a cached entry with both data and
          // signature. A product that is not owned therefore fails with code RESULT_OK, because
          // responseCode was OK.
          if(responseCode == RESULT_OK && info != null && info.purchaseData != null && info.purchaseSignature != null) {
            handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, productId, info.purchaseData, info.purchaseSignature);
          }
          else {
            handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productId, responseCode,
              "Failed to query purchase details.");
          }
        }
        
        catch(Exception e) {
          // This task catches every exception, not only RemoteException, and turns it into a
          // failure with RESULT_ERROR.
          handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productId, RESULT_ERROR,
            e.getMessage());
        }
        
        return null;
      }
    };
    
    task.execute();
    
    return m_PurchaseDetailsToken;
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handlePurchaseDetailsSucceeded(Object token, final String productId,
    final String purchaseData, final String purchaseSignature)
  {
    Log.i(TAG, String.format("Purchase details query succeded."));
    m_PurchaseDetailsToken = null;
    notifyPurchaseDetailsSucceeded(token, productId, purchaseData, purchaseSignature);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handlePurchaseDetailsFailed(Object token, final String productId,
    int responseCode, final String reason)
  {
    Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(responseCode), reason));
    m_PurchaseDetailsToken = null;
    notifyPurchaseDetailsFailed(token, productId, responseCode, reason);
  }

  //-----------------------------------------------------------------------------------------------
  public synchronized Object getProductDetails(final String[] productIds)
  {
    // A new token per call; as in the other requests, a rejected call reports its own token and
    // leaves m_QueryToken alone.
    final Object queryToken = new Object();
    
    if(m_Service == null) {
      final Object token = queryToken;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          handleQueryFailed(token, RESULT_ERROR, "Billing service is not ready.");
        }
      });
      
      return queryToken;
    }
    
    if(m_QueryToken != null) {
      final Object token = queryToken;
      m_Activity.runOnUiThread(new Runnable() {
        public void run() {
          // Notifies directly so that m_QueryToken of the query already running is not cleared.
          notifyQueryFailed(token, RESULT_ERROR, "Query already in progress.");
        }
      });
      
      return queryToken;
    }
    
    m_QueryToken = queryToken;
    
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) 
      {
        try {
          ArrayList<String> result = new ArrayList<String>();
          ArrayList<String> detailsList = new ArrayList<String>();
          Map<String, ArrayList<String>> query = new HashMap<String, ArrayList<String>>();
          
          // Consumable and non-consumable products are both queried as 'inapp';
          // selectProductsWithGivenTypes also puts unregistered ids into both lists.
          ArrayList<String> iapSkus = selectProductsWithGivenTypes(productIds, new Integer[] { PRODUCT_TYPE_NON_CONSUMABLE, PRODUCT_TYPE_CONSUMABLE } );
          query.put(IAP_TYPE, iapSkus);
          
          ArrayList<String> subscriptionSkus = selectProductsWithGivenTypes(productIds, new Integer[] { PRODUCT_TYPE_SUBSCRIPTION });
          query.put(SUBS_TYPE, subscriptionSkus);
          
          // HashMap iteration order decides which item type is queried first. An empty list is
          // skipped, and a failing type aborts the whole query even if the other type already
          // succeeded.
          for(Map.Entry<String, ArrayList<String>> entry : query.entrySet()) {
            ArrayList<String> skus = entry.getValue();
            if(skus.size() > 0) {
              Bundle querySkus = new Bundle();
              querySkus.putStringArrayList("ITEM_ID_LIST", skus);
              Bundle skuDetails = m_Service.getSkuDetails(IAP_API, m_Activity.getPackageName(), entry.getKey(), querySkus);
              int responseCode = skuDetails.getInt("RESPONSE_CODE");
              if(responseCode == RESULT_OK) {
                detailsList.addAll(skuDetails.getStringArrayList("DETAILS_LIST"));
              }
              else {
                handleQueryFailed(m_QueryToken, responseCode, "Failed to query product details.");
                return null;
              }
            }
          }
              
          // The refresh result is not checked, so details are merged with whatever the cache holds
          // when the refresh fails.
          updatePurchaseInfo();
          /* Add purchase info where possible. */
          Map<String, JSONObject> parsedDetailsList = new HashMap<String, JSONObject>();
          // Each details JSON whose product has a cached purchase gets purchaseData and
          // purchaseSignature fields added. All other details, and any string that does not parse,
          // are returned unchanged.
          for(String details : detailsList) {
            try {
              JSONObject parsed = new JSONObject(details);
              String productId = parsed.getString("productId");
              PurchaseInfo info = getPurchaseInfo(productId);
              if(info != null) {
                parsed.put("purchaseData", info.purchaseData);
                parsed.put("purchaseSignature", info.purchaseSignature);
                // Merged entries are keyed by product id, so a product returned under both item
                // types appears once in merged form, while unmerged duplicates stay in the result.
                parsedDetailsList.put(productId, parsed);
              }
              else {
                result.add(details);
              }
            }
            catch(JSONException e) {
              result.add(details);
            }
          }
          
          // Result order: unmerged details in the order the service returned them, then merged
          // ones in HashMap order.
          for(String key : parsedDetailsList.keySet()) {
            result.add(parsedDetailsList.get(key).toString());
          }
          
          String[] resultArray = new String[result.size()];
          String[] resultItems = result.toArray(resultArray);
              
          handleQuerySucceeded(m_QueryToken, resultItems);
        }
        
        catch (RemoteException e) {
          handleQueryFailed(m_QueryToken, RESULT_ERROR, e.getMessage());
        }
        
        return null;
      }
    };
    
    task.execute();
    
    return m_QueryToken;
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handleQuerySucceeded(Object token, String[] details) {
    Log.i(TAG, String.format("Query succeded."));
    m_QueryToken = null;
    notifyQuerySucceeded(token, details);
  }
  
  //-----------------------------------------------------------------------------------------------
  private synchronized void handleQueryFailed(Object token, int responseCode, final String reason)
  {
    Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(responseCode), reason));
    m_QueryToken = null;
    notifyQueryFailed(token, responseCode, reason);
  }
  
  //-----------------------------------------------------------------------------------------------
  private String resultToString(int resultCode)
  {
    String resultName;

    switch(resultCode)
    {
      case RESULT_OK:                   resultName = "RESULT_OK";                   break;
      case RESULT_USER_CANCELED:        resultName = "RESULT_USER_CANCELED";        break;
      case RESULT_BILLING_UNAVAILABLE:  resultName = "RESULT_BILLING_UNAVAILABLE";  break; 
      case RESULT_ITEM_UNAVAILABLE:     resultName = "RESULT_ITEM_UNAVAILABLE";     break; 
      case RESULT_DEVELOPER_ERROR :     resultName = "RESULT_DEVELOPER_ERROR";      break; 
      case RESULT_ERROR:                resultName = "RESULT_ERROR";                break; 
      case RESULT_ITEM_ALREADY_OWNED:   resultName = "RESULT_ITEM_ALREADY_OWNED";   break; 
      case RESULT_ITEM_NOT_OWNED:       resultName = "RESULT_ITEM_NOT_OWNED";       break; 
      default:
        // Any code outside the known set, such as 2 or -1, is printed as 'Unknown result code 2.'
        // and so on.
        resultName = String.format("Unknown result code %d.", resultCode);
    }
    
    return resultName;
  }
  
  //-----------------------------------------------------------------------------------------------
  private String encryptText(String text) throws GeneralSecurityException {
    // Builds a Blowfish key from the default-charset bytes of CRYPT_KEY and encrypts the
    // default-charset bytes of text. It uses the provider's default mode and padding for that
    // cipher name and returns Base64 without line breaks.
    SecretKey secret_key = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITM);   
    Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);            
    cipher.init( Cipher.ENCRYPT_MODE, secret_key );  
    
    byte[] encryptedData = cipher.doFinal(text.getBytes());    
    return  Base64.encodeToString( encryptedData, Base64.NO_WRAP);
  }

  //-----------------------------------------------------------------------------------------------
  private String decryptText(String encryptedText) throws GeneralSecurityException {  
    // Reverses encryptText: it decodes Base64 without line breaks, decrypts with the same key and
    // cipher settings and builds a string with the default charset. A wrong key or damaged
    // ciphertext raises GeneralSecurityException.
    SecretKey secret_key = new SecretKeySpec(CRYPT_KEY.getBytes(), CRYPT_ALGORITM);
    Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM); 
    cipher.init(Cipher.DECRYPT_MODE, secret_key );   
    return new String(cipher.doFinal( Base64.decode(encryptedText, Base64.NO_WRAP)));
  }
  
  //-----------------------------------------------------------------------------------------------
  private int updatePurchaseInfo()
  {
    // Snapshots the cached product ids. Each id the service still reports is struck off below, and
    // whatever remains afterwards is removed as no longer owned.
    Set<String> keys = new HashSet<String>();
    synchronized(m_PurchaseInfo) {
      for(String key: m_PurchaseInfo.keySet()) {
        keys.add(key);
      }
    }
    
    int responseCode = RESULT_ERROR;
    String continuationToken = null;
    String iapType = IAP_TYPE;
    // Same paging as restoreProducts: 'inapp' pages first, then 'subs', each followed through
    // continuation tokens.
    for(;;) {
      Bundle ownedItems;
      try {
        ownedItems = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), iapType, continuationToken);
      }
      catch (RemoteException e) {
        // A failed remote call, or a non-OK page below, returns at once before the pruning step,
        // so a failed refresh removes nothing from the cache.
        return RESULT_ERROR;
      }
      responseCode = ownedItems.getInt("RESPONSE_CODE");
      if(responseCode == RESULT_OK) {
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      
        for (int i = 0; i < purchaseDataList.size(); ++i) {
          String purchaseData = purchaseDataList.get(i);
          String signature = signatureList.get(i);
          
          // A purchase whose JSON fails to parse returns null and is not struck off, so an older
          // cache entry for that product is removed in the pruning step.
          String productId = addPurchaseInfo(purchaseData, signature);
          if(productId != null) {
          keys.remove(productId);
          }
        }
    
        continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        if(continuationToken != null && !continuationToken.isEmpty()) {
          continue;
        }
        else if(!iapType.equals(IAP_TYPE)) {
          break;
        }
        else {
          iapType = SUBS_TYPE;
        }
      }
      else {
        return responseCode;
      }
    }
    
    /* Remove obsolete data. */
    for(String key : keys) {
      // Example: the cache holds a and b but the service now reports only a, so b is removed and
      // RESULT_OK is returned.
      removePurchaseInfo(key);
    }
    
    return responseCode;
  }
  
  //-----------------------------------------------------------------------------------------------
  private String addPurchaseInfo(final String purchaseData, final String purchaseSignature)
  {
    // Parses productId and purchaseToken from the purchase JSON, stores the entry under the
    // product id in place of any earlier one, and returns that id. If parsing fails, the exception
    // is swallowed, nothing is stored and null is returned.
    String addedProductId = null;
    try {
      PurchaseInfo purchaseInfo = new PurchaseInfo();
      JSONObject parsed = new JSONObject(purchaseData);
      purchaseInfo.productId = parsed.getString("productId");
      purchaseInfo.purchaseToken = parsed.getString("purchaseToken");
      purchaseInfo.purchaseData = purchaseData;
      purchaseInfo.purchaseSignature = purchaseSignature;
      
      // Only the map update is locked; parsing happens outside the lock.
      synchronized(m_PurchaseInfo) {
        if(m_PurchaseInfo.containsKey(purchaseInfo.productId)) {
          m_PurchaseInfo.remove(purchaseInfo.productId);
        }
      
        m_PurchaseInfo.put(purchaseInfo.productId, purchaseInfo);
      }
      
      addedProductId = purchaseInfo.productId;
    }
    
    catch(Exception e) {}
    
    return addedProductId;
  }
  
  //-----------------------------------------------------------------------------------------------
  private void removePurchaseInfo(final String productId)
  {
    // Locks the map itself, because this runs both from worker threads and under the instance lock
    // in handleConsumeSucceeded.
    synchronized(m_PurchaseInfo) {
      if(m_PurchaseInfo.containsKey(productId)) {
        m_PurchaseInfo.remove(productId);
      }
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  private PurchaseInfo getPurchaseInfo(final String productId)
  {
    // Returns null for a product with no cached purchase.
    PurchaseInfo info = null;    
    synchronized(m_PurchaseInfo) {    
      if(m_PurchaseInfo.containsKey(productId)) {
        info = m_PurchaseInfo.get(productId);
      }
    }
    
    return info;
  }
  
  //-----------------------------------------------------------------------------------------------
  private native void notifyServiceReady();
  /**
   * The notify methods, notifyServiceReady included, are native. Each handle method calls one
   * after logging and clearing its request token, and the token argument lets the native side
   * match a callback to the call that returned it.
   */
  private native void notifyServiceNotReady();
  private native void notifyServiceNotSupported(int resultCode, final String reason);
  private native void notifyPurchaseSucceeded(Object token, final String productId, final String purchaseData, final String signature);
  private native void notifyPurchaseRestored(Object token, final String productId);
  private native void notifyPurchaseCancelled(Object token, final String productId);
  private native void notifyPurchaseFailed(Object token, final String productId, int responseCode, final String reason);
  private native void notifyConsumeSucceeded(Object token, final String productId);
  private native void notifyConsumeFailed(Object token, final String productId, int responseCode, final String reason);
  private native void notifyRestoreProduct(Object token, final String productId);
  private native void notifyRestoreSucceeded(Object token);
  private native void notifyRestoreFailed(Object token, int responseCode, final String reason);  
  private native void notifyPurchaseDetailsSucceeded(Object token, final String productId, final String purchaseData, final String signature);
  private native void notifyPurchaseDetailsFailed(Object token, final String productId, int responseCode, final String reason);
  private native void notifyQuerySucceeded(Object token, String[] details);
  private native void notifyQueryFailed(Object token, int responseCode, final String reason);
}
//-------------------------------------------------------------------------------------------------
