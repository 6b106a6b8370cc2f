/*
 * Adapts the SDK's billing operations to a GAA PurchaseClient. Each store callback is wrapped in a
 * Play Services Task and awaited on a single-thread background executor. initialize must run
 * first: it builds the client with this object as purchase listener and signs the user in.
 * launchPurchase saves the activity, listener, product id and refund flag in fields and starts the
 * store flow. The store then calls onPurchasesUpdated, which reads those fields, converts each
 * PurchaseData with toBillingResult, logs it, and either notifies the listener or consumes the
 * purchase. Purchase, consume and unconsumed-list results reach listeners on the UI thread, and
 * each step is written to the platform billing log.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.auth.SignInResult;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.QueryPurchasesListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneStoreBillingProvider
  extends MocaaBillingProvider
  implements PurchasesUpdatedListener
{
  /**
   * Log tag shared by every MocaaLog and Log call in this class.
   */
  private static final String TAG;
  /**
   * Activity from the latest call. It is overwritten by initialize, consumedItem, unconsumedItems
   * and launchPurchase, and onPurchasesUpdated uses it to post the purchase result.
   */
  private Activity activity = null;
  /**
   * Listener of the purchase in progress. Only launchPurchase sets it and onPurchasesUpdated reads
   * it; while it is null, notifyBillingResult drops the result.
   */
  private MocaaListener.BillingListener billingListener = null;
  /**
   * Base64 key handed to the PurchaseClient builder in initialize.
   */
  private final String publicKey;
  /**
   * Set by launchPurchase; when true, onPurchasesUpdated consumes the purchase instead of
   * reporting it. purchaseItem always passes false.
   */
  private boolean isRefund = false;
  /**
   * Requested product id, used in onPurchasesUpdated's error messages and logs until a
   * PurchaseData supplies the real id.
   */
  private String productId = "";
  /**
   * Null until initialize builds it; every other store call reads this field, so they depend on
   * initialize having run.
   */
  private PurchaseClient purchaseClient = null;
  
  static
  {
    TAG = "n";
  }
  
  /**
   * Only stores the key; the client is created later, in initialize.
   */
  public OneStoreBillingProvider(String publicKey)
  {
    this.publicKey = publicKey;
  }
  
  /**
   * Consumes the owned purchase for the result's product on a background thread, since Tasks.await
   * blocks and must not run on the main thread. The finally block reports to the listener on
   * success and failure alike.
   */
  @Override
  public void consumedItem(final Activity paramActivity, final MocaaBillingResult paramMocaaBillingResult, final MocaaListener.BillingListener paramBillingListener)
  {
    this.activity = paramActivity;
    Executors.newSingleThreadScheduledExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        String str1 = paramMocaaBillingResult.getProductId();
        String str2 = paramMocaaBillingResult.getTransactionId();
        String str3 = paramMocaaBillingResult.getDeveloperPayload();
        String str4 = paramMocaaBillingResult.getPurchaseType();
        // The given result is reported unless consuming fails
        MocaaBillingResult localMocaaBillingResult = paramMocaaBillingResult;
        try
        {
          try
          {
            MocaaSDKImp localMocaaSDKImp = MocaaSDK.getSdk();
            localMocaaSDKImp.getConfig();
            // Reuses the connection when the client is ready, otherwise waits for setup; any
            // non-success response becomes code 103117.
            IapResult localIapResult = Tasks.await(OneStoreBillingProvider.this.initStore(OneStoreBillingProvider.this.purchaseClient));
            CodedException.throwIfNot(localIapResult.isSuccess(), 103117, "Failed to init store : " + localIapResult.getResponseCode() + ", message : " + localIapResult.getMessage());
            CodedException.throwIfNot(paramMocaaBillingResult != null, 103106, "No MocaaBillingResult");
            // Only purchases of this product come back; an empty or null list means nothing to
            // consume and raises 103106.
            List<PurchaseData> localList = Tasks.await(OneStoreBillingProvider.this.queryPurchases(OneStoreBillingProvider.this.purchaseClient, str1));
            CodedException.throwIfNot((localList != null) && (!localList.isEmpty()), 103106, "Not owned : " + str1 + ", transactionId : " + str2);
            // When several purchases match, the first in store order is consumed.
            PurchaseData localPurchaseData = localList.get(0);
            // Only an exception thrown by consumeAsync aborts here; the Boolean the task resolves
            // to is not read.
            Tasks.await(OneStoreBillingProvider.this.consumePurchase(OneStoreBillingProvider.this.purchaseClient, localPurchaseData));
            try
            {
              // pgs_player_id is filled only when isAoPC reports true; otherwise an empty string
              // is logged.
              boolean bool = MocaaUtils.isAoPC(paramActivity);
              localJSONObject2.put("store_type", OneStoreBillingProvider.this.getStoreType());
              localJSONObject2.put("product_id", str1);
              localJSONObject2.put("transaction_id", str2);
              localJSONObject2.put("order_id", localPurchaseData.getOrderId());
              localJSONObject2.put("pgs_player_id", bool ? localMocaaSDKImp.getPlayerId() : "");
              localJSONObject2.put("is_pc", bool);
              localJSONObject2.put("purchase_type", str4);
              OneStoreBillingProvider.this.writeBillingLog("CONSUME", localJSONObject2);
            }
            catch (Exception localException1) {}
          }
          catch (CodedException localCodedException)
          {
            // Coded failures keep their code both in the error log and in the reported result.
            MocaaLog.logError(OneStoreBillingProvider.TAG, localCodedException.toString());
            try
            {
              localJSONObject1.put("product_id", str1);
              localJSONObject1.put("transaction_id", str2);
              localJSONObject1.put("purchase_type", str4);
              OneStoreBillingProvider.this.writeBillingError("CONSUME", localCodedException.getCode(), localCodedException.getMessage(), localJSONObject1);
            }
            catch (Exception localException2) {}
            // Replaces the caller's result so the listener sees the failure, keeping product,
            // transaction and payload.
            localMocaaBillingResult = MocaaBillingResult.resultFromError(str1, str2, str3, localCodedException.getCode(), localCodedException.getMessage());
          }
          catch (Exception localException)
          {
            // Uncoded failures are logged with code 6 but reported to the listener as 103101.
            MocaaLog.logException(OneStoreBillingProvider.TAG, localException.toString());
            try
            {
              localJSONObject1.put("product_id", str1);
              localJSONObject1.put("transaction_id", str2);
              localJSONObject1.put("purchase_type", str4);
              OneStoreBillingProvider.this.writeBillingError("CONSUME", 6, localException.getMessage(), localJSONObject1);
            }
            catch (Exception localException3) {}
            localMocaaBillingResult = MocaaBillingResult.resultFromError(str1, str2, str3, 103101, localException.getMessage());
          }
        }
        finally
        {
          // Posts exactly once per call, provided the activity and listener are non-null.
          OneStoreBillingProvider.this.notifyBillingResult(paramActivity, paramBillingListener, localMocaaBillingResult);
        }
      }
    });
  }
  
  /**
   * Consumes every owned in-app purchase, whatever its product, and logs the collected order ids
   * under FORCECONSUME.
   */
  @Override
  public void forceConsumeAllItems(final Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener)
  {
    Executors.newSingleThreadExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        JSONObject logParams = new JSONObject();
        try
        {
          IapResult iapResult = Tasks.await(OneStoreBillingProvider.this.initStore(OneStoreBillingProvider.this.purchaseClient));
          CodedException.throwIfNot(iapResult.isSuccess(), 103117, "Failed to init store : " + iapResult.getResponseCode() + ", message : " + iapResult.getMessage());
          List<PurchaseData> purchases = Tasks.await(OneStoreBillingProvider.this.queryPurchases(OneStoreBillingProvider.this.purchaseClient, ""));
          JSONArray consumeList = new JSONArray();
          // A failure on one purchase is swallowed so the loop still tries the rest; that order id
          // is then left out of consume_list.
          Iterator<PurchaseData> iterator = purchases.iterator();
          while (iterator.hasNext())
          {
            PurchaseData purchaseData = iterator.next();
            try
            {
              Tasks.await(OneStoreBillingProvider.this.consumePurchase(OneStoreBillingProvider.this.purchaseClient, purchaseData));
              consumeList.put(purchaseData.getOrderId());
            }
            catch (Exception ex) {}
          }
          logParams.put("consume_list", consumeList);
          OneStoreBillingProvider.this.writeBillingLog("FORCECONSUME", logParams);
        }
        catch (CodedException e)
        {
          // Coded failures keep their code in the log; other exceptions are logged as 103401.
          MocaaLog.logException(OneStoreBillingProvider.TAG, e.toString());
          OneStoreBillingProvider.this.writeBillingError("FORCECONSUME", e.getCode(), e.getMessage(), null);
        }
        catch (Exception e)
        {
          MocaaLog.logException(OneStoreBillingProvider.TAG, e.toString());
          OneStoreBillingProvider.this.writeBillingError("FORCECONSUME", 103401, e.getMessage(), null);
        }
        finally
        {
          // The listener receives code 1 in every case, even after a logged failure. The call is
          // posted to the UI thread and is skipped when the listener is null.
          if (listener != null) {
            activity.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                listener.onResult(MocaaResult.resultFromErrorCode(1));
              }
            });
          }
        }
      }
    });
  }
  
  /**
   * Creates the PurchaseClient with this object as purchase listener. On a background thread it
   * then connects and signs in, and reports the outcome to storeListener.
   */
  @Override
  public void initialize(final Activity activity, final MocaaListener.StoreListener storeListener)
  {
    this.activity = activity;
    // Every other store method reads purchaseClient, so this assignment must happen before any of
    // them run.
    this.purchaseClient = PurchaseClient.newBuilder(activity).setBase64PublicKey(this.publicKey).setListener(this).build();
    Executors.newSingleThreadScheduledExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        // Stays 103017 unless both steps succeed. On failure, the thrown exception is passed along
        // as error; it carries the store's own response code or the sign-in code.
        int resultCode = 103017;
        Exception error = null;
        try
        {
          IapResult iapResult = Tasks.await(OneStoreBillingProvider.this.initStore(OneStoreBillingProvider.this.purchaseClient));
          CodedException.throwIfNot(iapResult.isSuccess(), iapResult.getResponseCode(), iapResult.getMessage());
          // Sign-in starts only after the store connects. silentSignIn can fall back to the
          // interactive flow, so this wait may span user interaction.
          SignInResult signInResult = Tasks.await(OneStoreBillingProvider.this.silentSignIn(activity));
          CodedException.throwIfNot(signInResult.isSuccessful(), signInResult.getCode(), signInResult.getMessage());
          resultCode = 1;
        }
        catch (Exception exception)
        {
          error = exception;
          MocaaLog.logException(OneStoreBillingProvider.TAG, exception.toString());
        }
        finally
        {
          if (storeListener != null) {
            // Called on the worker thread, not posted to the UI thread like the billing results.
            storeListener.onResult(MocaaResult.resultFromError(resultCode, error));
          }
        }
      }
    });
  }
  
  /**
   * Closes the store connection. Any exception is ignored, including the one from a null client
   * when initialize never ran.
   */
  @Override
  public void onDestroy(Activity activity)
  {
    try
    {
      this.purchaseClient.endConnection();
    }
    catch (Exception e) {}
  }
  
  /**
   * Store callback for the flow started by launchPurchase. On a worker thread it checks the
   * response, then for each purchase builds a result, logs PURCHASE, and either notifies the
   * listener or, for a refund, consumes it.
   */
  public void onPurchasesUpdated(final IapResult paramIapResult, final List<PurchaseData> paramList)
  {
    Executors.newSingleThreadExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        // Fields are copied into locals once, so writes by a later launchPurchase do not affect
        // this run.
        Activity localActivity = OneStoreBillingProvider.this.activity;
        MocaaListener.BillingListener localBillingListener = OneStoreBillingProvider.this.billingListener;
        boolean bool = OneStoreBillingProvider.this.isRefund;
        String str1 = OneStoreBillingProvider.this.productId;
        // Filled from each purchase. Until then, errors carry the requested product id, an empty
        // transaction and payload, and purchase type normal.
        String str2 = "";
        String str3 = "";
        String str4 = "normal";
        try
        {
          int i = paramIapResult.getResponseCode();
          // Response code 1 maps to 100302 with "User cancel"; any other non-zero code maps to
          // 103102. For example, code 3 gives "Failed to purchase updated : <product>, code : 3".
          boolean cancelled = i == 1;
          int k = cancelled ? 100302 : 103102;
          String str5;
          if (cancelled) {
            str5 = "User cancel";
          } else {
            str5 = "Failed to purchase updated : " + str1 + ", code : " + i;
          }
          CodedException.throwIfNot(i == 0, k, str5);
          // A success with no purchase data is still a failure, code 103111.
          CodedException.throwIfNot((paramList != null) && (!paramList.isEmpty()), 103111, "No purchase data : " + str1 + ", code : " + i);
          Iterator<PurchaseData> localIterator = paramList.iterator();
          while (localIterator.hasNext())
          {
            PurchaseData localPurchaseData = localIterator.next();
            // toBillingResult awaits a product-detail query, so this loop must stay off the main
            // thread.
            MocaaBillingResult localMocaaBillingResult = OneStoreBillingProvider.this.toBillingResult(localPurchaseData);
            str1 = StringUtil.nullToEmpty(localMocaaBillingResult.getProductId());
            str2 = StringUtil.nullToEmpty(localMocaaBillingResult.getTransactionId());
            str3 = StringUtil.nullToEmpty(localMocaaBillingResult.getDeveloperPayload());
            str4 = StringUtil.nullToEmpty(localMocaaBillingResult.getPurchaseType());
            try
            {
              MocaaSDKImp localMocaaSDKImp = MocaaSDK.getSdk();
              // The CURRENCY_CODE and PRICE keys read below are the ones toBillingResult stored in
              // this object.
              JSONObject localPurchaseJSON = localMocaaBillingResult.getPurchaseData();
              String str6 = StringUtil.nullToEmpty(localPurchaseData.getDeveloperPayload());
              // Parsed from the purchase's raw developer payload, with null treated as empty.
              String str7 = MocaaUtils.parseTransactionId(str6);
              JSONObject localJSONObject = new JSONObject();
              localJSONObject.put("game_account_no", localMocaaSDKImp.getGameAccountNo());
              localJSONObject.put("transaction_id", str2);
              localJSONObject.put("store_type", StringUtil.nullToEmpty(OneStoreBillingProvider.this.getStoreType()));
              localJSONObject.put("store_product_id", str1);
              localJSONObject.put("order_id", StringUtil.nullToEmpty(localPurchaseData.getOrderId()));
              localJSONObject.put("currency_code", StringUtil.nullToEmpty(localPurchaseJSON.optString("CURRENCY_CODE")));
              localJSONObject.put("price", StringUtil.nullToEmpty(localPurchaseJSON.optString("PRICE")));
              localJSONObject.put("quantity", localMocaaBillingResult.getQuantity());
              localJSONObject.put("is_refund", bool);
              localJSONObject.put("saved_transaction_id", str7);
              localJSONObject.put("purchase_type", str4);
              OneStoreBillingProvider.this.writeBillingLog("PURCHASE", localJSONObject);
            }
            catch (Exception localException) {}
            // With the refund flag set, the first purchase goes to consumedItem, which reports to
            // the listener itself. The method then returns without visiting later purchases.
            if (bool)
            {
              OneStoreBillingProvider.this.consumedItem(localActivity, localMocaaBillingResult, localBillingListener);
              return;
            }
            // Otherwise each purchase is reported separately, so the listener may be called
            // several times for one flow.
            OneStoreBillingProvider.this.notifyBillingResult(localActivity, localBillingListener, localMocaaBillingResult);
          }
        }
        catch (CodedException localCodedException)
        {
          try
          {
            // Logged with whatever product, transaction and type were known when the failure
            // occurred.
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put("product_id", str1);
            localJSONObject.put("transaction_id", str2);
            localJSONObject.put("purchase_type", str4);
            OneStoreBillingProvider.this.writeBillingError("PURCHASE", localCodedException.getCode(), localCodedException.getMessage(), localJSONObject);
          }
          catch (Exception localException2) {}
          MocaaLog.logException(OneStoreBillingProvider.TAG, localCodedException.toString());
          // Coded failures reach the listener with their own code; unexpected exceptions below use
          // 103101 in both the log and the result.
          OneStoreBillingProvider.this.notifyBillingResult(localActivity, localBillingListener, MocaaBillingResult.resultFromError(str1, str2, str3, localCodedException.getCode(), localCodedException.getMessage()));
        }
        catch (Exception localException1)
        {
          try
          {
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put("product_id", str1);
            localJSONObject.put("transaction_id", str2);
            localJSONObject.put("purchase_type", str4);
            OneStoreBillingProvider.this.writeBillingError("PURCHASE", 103101, localException1.getMessage(), localJSONObject);
          }
          catch (Exception localException3) {}
          MocaaLog.logException(OneStoreBillingProvider.TAG, localException1.toString());
          OneStoreBillingProvider.this.notifyBillingResult(localActivity, localBillingListener, MocaaBillingResult.resultFromError(str1, str2, str3, 103101, localException1.getMessage()));
        }
      }
    });
  }
  
  /**
   * Starts a normal purchase: the refund flag is false, so a completed purchase is reported rather
   * than consumed.
   */
  @Override
  public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.BillingListener listener)
  {
    launchPurchase(activity, productId, transactionId, developerPayload, false, listener);
  }
  
  @Override
  public void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.ApiListener listener)
  {
    listener.onResult(MocaaApiResult.resultFromErrorCode(1));
  }
  
  /**
   * Lists owned, not yet consumed in-app purchases as billing results plus matching log objects,
   * delivered on the UI thread.
   */
  @Override
  public void unconsumedItems(final Activity paramActivity, String paramString, final MocaaListener.UnconsumeDetailListener paramUnconsumeDetailListener)
  {
    this.activity = paramActivity;
    // Error codes are offsets from this base
    final int errorBase = StringUtil.nullToEmpty(paramString).equals("init") ? 103000 : 103300;
    // With mode "init", a failed connection reports 103017, a null list 103006 and an unexpected
    // error 103001. Any other mode, null included, gives 103317, 103306 and 103301.
    Executors.newSingleThreadScheduledExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          IapResult localIapResult = Tasks.await(OneStoreBillingProvider.this.initStore(OneStoreBillingProvider.this.purchaseClient));
          CodedException.throwIfNot(localIapResult.isSuccess(), errorBase + 17, "Failed to init store : " + localIapResult.getResponseCode() + ", message : " + localIapResult.getMessage());
          List<PurchaseData> localList = Tasks.await(OneStoreBillingProvider.this.queryPurchases(OneStoreBillingProvider.this.purchaseClient, ""));
          CodedException.throwIfNot(localList != null, errorBase + 6, "Purchases is null");
          final List<JSONObject> localArrayList = new ArrayList<>();
          // Each purchase maps to a result and, as a side effect, appends a log object. If
          // building that object throws, only the log entry is skipped, so the two lists can
          // differ in length and are not index-aligned.
          List<MocaaBillingResult> localResultList = new FluentList<>(localList).map(new FluentList.Mapper<PurchaseData, MocaaBillingResult>()
          {
            @Override
            public MocaaBillingResult execute(PurchaseData paramAnonymousPurchaseData)
            {
              MocaaBillingResult localMocaaBillingResult = OneStoreBillingProvider.this.toBillingResult(paramAnonymousPurchaseData);
              try
              {
                String str = StringUtil.nullToEmpty(paramAnonymousPurchaseData.getDeveloperPayload());
                String savedTransactionId = MocaaUtils.parseTransactionId(str);
                // Game account number and saved transaction id come from the payload that
                // makeStoreDeveloperPayload built at purchase time.
                int i = MocaaUtils.parseGameAccountNo(str);
                JSONObject localJSONObject = new JSONObject();
                localJSONObject.put("store_type", OneStoreBillingProvider.this.getStoreType());
                localJSONObject.put("product_id", localMocaaBillingResult.getProductId());
                localJSONObject.put("order_id", paramAnonymousPurchaseData.getOrderId());
                localJSONObject.put("transaction_id", localMocaaBillingResult.getTransactionId());
                localJSONObject.put("purchase_type", localMocaaBillingResult.getPurchaseType());
                localJSONObject.put("game_account_no", i);
                localJSONObject.put("saved_transaction_id", savedTransactionId);
                localArrayList.add(localJSONObject);
              }
              catch (Exception localException) {}
              return localMocaaBillingResult;
            }
          }).getList();
          // Success is code 1; the failure paths below deliver empty lists.
          OneStoreBillingProvider.this.notifyUnconsumedResult(paramActivity, paramUnconsumeDetailListener, MocaaResult.resultFromErrorCode(1), localResultList, localArrayList);
        }
        catch (CodedException localCodedException)
        {
          MocaaLog.logError(OneStoreBillingProvider.TAG, localCodedException.toString());
          OneStoreBillingProvider.this.notifyUnconsumedResult(paramActivity, paramUnconsumeDetailListener, MocaaResult.resultFromError(localCodedException.getCode(), localCodedException.getMessage()), new ArrayList<MocaaBillingResult>(), new ArrayList<JSONObject>());
        }
        catch (Exception localException)
        {
          MocaaLog.logException(OneStoreBillingProvider.TAG, localException.toString());
          OneStoreBillingProvider.this.notifyUnconsumedResult(paramActivity, paramUnconsumeDetailListener, MocaaResult.resultFromErrorCode(errorBase + 1), new ArrayList<MocaaBillingResult>(), new ArrayList<JSONObject>());
        }
      }
    });
  }
  
  /**
   * Wraps connection setup in a Task. A ready client resolves at once with a built success result
   * (code 0). Otherwise the task resolves with whatever onSetupFinished delivers, success or not,
   * and fails only if startConnection throws.
   */
  private Task<IapResult> initStore(PurchaseClient purchaseClient)
  {
    final TaskCompletionSource<IapResult> source = new TaskCompletionSource<>();
    try
    {
      if (purchaseClient.isReady()) {
        source.setResult(IapResult.newBuilder().setResponseCode(0).setMessage("success").build());
      } else {
        purchaseClient.startConnection(new PurchaseClientStateListener()
        {
          // Only logs; it does not complete the task, which still waits for onSetupFinished.
          public void onServiceDisconnected()
          {
            MocaaLog.logWarn(OneStoreBillingProvider.TAG, "Onestore service is disconnected");
          }
          
          public void onSetupFinished(IapResult iapResult)
          {
            source.setResult(iapResult);
          }
        });
      }
    }
    catch (Exception e)
    {
      source.setException(e);
    }
    return source.getTask();
  }
  
  /**
   * The task is completed inside SignInAuthListener or SignInResultListener, not here, unless
   * silentSignIn itself throws.
   */
  private Task<SignInResult> silentSignIn(Activity activity)
  {
    TaskCompletionSource<SignInResult> source = new TaskCompletionSource<>();
    GaaSignInClient signInClient = GaaSignInClient.getClient(activity);
    try
    {
      // Falls back to the interactive sign-in flow when silent sign-in fails
      signInClient.silentSignIn(new SignInAuthListener(this, source, activity, signInClient));
    }
    catch (Exception e)
    {
      source.setException(e);
    }
    return source.getTask();
  }
  
  /**
   * Validates and starts a store purchase flow; validation failures are logged and reported
   * directly. A started flow is not reported here: the store calls onPurchasesUpdated, which reads
   * the fields set below, so only one pending purchase is tracked at a time.
   */
  private void launchPurchase(final Activity paramActivity, final String paramString1, final String paramString2, final String paramString3, boolean paramBoolean, final MocaaListener.BillingListener paramBillingListener)
  {
    this.activity = paramActivity;
    this.billingListener = paramBillingListener;
    this.productId = paramString1;
    this.isRefund = paramBoolean;
    Executors.newSingleThreadScheduledExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        JSONObject localJSONObject = new JSONObject();
        try
        {
          MocaaSDKImp localMocaaSDKImp = MocaaSDK.getSdk();
          // These two keys are the context of any error log written in the catch blocks.
          localJSONObject.put("product_id", paramString1 == null ? "" : paramString1);
          localJSONObject.put("transaction_id", paramString2 != null ? paramString2 : "");
          IapResult localIapResult = Tasks.await(OneStoreBillingProvider.this.initStore(OneStoreBillingProvider.this.purchaseClient));
          CodedException.throwIfNot(localIapResult.isSuccess(), 103117, localIapResult.getMessage());
          // Checks run in order: connection, product id, transaction id, then ownership, so the
          // first failing check sets the code. An already owned product fails with 7 before any
          // flow starts.
          CodedException.throwIfNot(!TextUtils.isEmpty(paramString1), 103108, "Empty product id");
          CodedException.throwIfNot(!TextUtils.isEmpty(paramString2), 103106, "Invalid transaction id");
          CodedException.throwIfNot(Tasks.await(OneStoreBillingProvider.this.queryPurchases(OneStoreBillingProvider.this.purchaseClient, paramString1)).isEmpty(), 7, "Already owned : " + paramString1);
          // The developer payload packs the transaction id, game account number and caller
          // payload; toBillingResult and unconsumedItems parse them back out. Quantity is fixed at
          // 1 and the type is in-app.
          PurchaseFlowParams localPurchaseFlowParams = PurchaseFlowParams.newBuilder().setProductId(paramString1).setProductType("inapp").setDeveloperPayload(MocaaUtils.makeStoreDeveloperPayload(paramString2, localMocaaSDKImp.getGameAccountNo(), paramString3)).setQuantity(1).build();
          OneStoreBillingProvider.this.purchaseClient.launchPurchaseFlow(paramActivity, localPurchaseFlowParams);
        }
        catch (CodedException localCodedException)
        {
          MocaaLog.logError(OneStoreBillingProvider.TAG, localCodedException.toString());
          OneStoreBillingProvider.this.writeBillingError("PURCHASE", localCodedException.getCode(), localCodedException.getMessage(), localJSONObject);
          OneStoreBillingProvider.this.notifyBillingResult(paramActivity, paramBillingListener, MocaaBillingResult.resultFromError(paramString1, paramString2, paramString3, localCodedException.getCode(), localCodedException.getMessage()));
        }
        catch (Exception localException)
        {
          MocaaLog.logException(OneStoreBillingProvider.TAG, localException.toString());
          // As in consumedItem, uncoded failures are logged as 6 and reported as 103101.
          OneStoreBillingProvider.this.writeBillingError("PURCHASE", 6, localException.getMessage(), localJSONObject);
          OneStoreBillingProvider.this.notifyBillingResult(paramActivity, paramBillingListener, MocaaBillingResult.resultFromError(paramString1, paramString2, paramString3, 103101, localException.getMessage()));
        }
      }
    });
  }
  
  /**
   * Builds a success result from a purchase, enriched with store price data. It blocks on
   * queryProductDetails, so callers must be off the main thread. If the lookup or any parse
   * throws, currency, price and amount keep their empty or zero defaults, and quantity stays 1
   * because it is read last.
   */
  private MocaaBillingResult toBillingResult(PurchaseData paramPurchaseData)
  {
    String currencyCode = "";
    String productIdValue = paramPurchaseData.getProductId();
    String developerPayload = paramPurchaseData.getDeveloperPayload();
    String transactionId = MocaaUtils.parseTransactionId(developerPayload);
    String clientPayload = MocaaUtils.parseClientDeveloperPayload(developerPayload);
    int gameAccountNo = MocaaUtils.parseGameAccountNo(developerPayload);
    int quantity = 1;
    long priceAmount = 0L;
    String price = "";
    try
    {
      List<ProductDetail> localList = Tasks.await(queryProductDetails(this.purchaseClient, Collections.singletonList(productIdValue)));
      CodedException.throwIfNot(!localList.isEmpty(), 103106, "Cannot find product detail : " + productIdValue);
      ProductDetail localProductDetail = localList.get(0);
      currencyCode = localProductDetail.getPriceCurrencyCode();
      // Keeps digits and dots only, so "$1,234.50" becomes "1234.50".
      price = localProductDetail.getPrice().replaceAll("[^.0-9]", "");
      // Stripped the same way and parsed as a long; a leftover dot makes parseLong throw, which
      // lands in the catch below.
      priceAmount = Long.parseLong(localProductDetail.getPriceAmountMicros().replaceAll("[^.0-9]", ""));
      quantity = paramPurchaseData.getQuantity();
    }
    catch (Exception localException)
    {
      Log.e(TAG, localException.toString());
    }
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // These keys form the purchase data that onPurchasesUpdated later reads for currency and
      // price.
      localJSONObject.put("INAPP_PURCHASE_DATA", paramPurchaseData.getOriginalJson());
      localJSONObject.put("INAPP_DATA_SIGNATURE", paramPurchaseData.getSignature());
      localJSONObject.put("CURRENCY_CODE", currencyCode);
      localJSONObject.put("PRICE", price);
      localJSONObject.put("QUANTITY", quantity);
      localJSONObject.put("SAVED_TRANSACTION_ID", transactionId);
      localJSONObject.put("STORE_TYPE", getStoreType());
    }
    catch (Exception localException) {}
    MocaaBillingResult localMocaaBillingResult = MocaaBillingResult.resultSuccessFromPurchaseData(productIdValue, transactionId, clientPayload, localJSONObject);
    localMocaaBillingResult.setPriceAmount(priceAmount);
    localMocaaBillingResult.setQuantity(quantity);
    // Every result built here has purchase type normal, whatever the purchase.
    localMocaaBillingResult.setPurchaseType("normal");
    localMocaaBillingResult.setGameAccountNo(gameAccountNo);
    return localMocaaBillingResult;
  }
  
  /**
   * Resolves with details for the given in-app ids, or with an empty list and no store call when
   * no ids are given. A store error fails the task with a CodedException carrying the store
   * response code.
   */
  private Task<List<ProductDetail>> queryProductDetails(PurchaseClient purchaseClient, List<String> productIds)
  {
    final TaskCompletionSource<List<ProductDetail>> source = new TaskCompletionSource<>();
    try
    {
      if (productIds.isEmpty())
      {
        source.setResult(Collections.<ProductDetail>emptyList());
        return source.getTask();
      }
      purchaseClient.queryProductDetailsAsync(ProductDetailsParams.newBuilder().setProductType("inapp").setProductIdList(productIds).build(), new ProductDetailsListener()
      {
        public void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails)
        {
          if (iapResult.isSuccess()) {
            source.setResult(productDetails);
          } else {
            source.setException(new CodedException(iapResult.getResponseCode(), iapResult.getMessage()));
          }
        }
      });
    }
    catch (Exception e)
    {
      source.setException(e);
    }
    return source.getTask();
  }
  
  /**
   * Resolves with owned in-app purchases matching the product id. A store error fails the task
   * with 103102, naming the requested id and the store response code.
   */
  private Task<List<PurchaseData>> queryPurchases(PurchaseClient purchaseClient, final String productId)
  {
    final TaskCompletionSource<List<PurchaseData>> source = new TaskCompletionSource<>();
    try
    {
      purchaseClient.queryPurchasesAsync("inapp", new QueryPurchasesListener()
      {
        public void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases)
        {
          if (!iapResult.isSuccess())
          {
            source.setException(new CodedException(103102, "Failed to query purchases : " + productId + ", code : " + iapResult.getResponseCode()));
            return;
          }
          // An empty product id matches every purchase
          source.setResult(new FluentList<>(purchases).filter(new FluentList.Predicate<PurchaseData>()
          {
            @Override
            public boolean execute(PurchaseData purchaseData)
            {
              return (TextUtils.isEmpty(productId)) || (productId.equals(purchaseData.getProductId()));
            }
          }).getList());
        }
      });
    }
    catch (Exception e)
    {
      source.setException(e);
    }
    return source.getTask();
  }
  
  /**
   * Resolves to whether the store accepted the consume. A store rejection yields false instead of
   * failing, so the task fails only when consumeAsync throws.
   */
  private Task<Boolean> consumePurchase(PurchaseClient purchaseClient, PurchaseData purchaseData)
  {
    final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
    try
    {
      purchaseClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseData(purchaseData).build(), new ConsumeListener()
      {
        public void onConsumeResponse(IapResult iapResult, PurchaseData consumedPurchaseData)
        {
          source.setResult(iapResult.isSuccess());
        }
      });
    }
    catch (Exception e)
    {
      source.setException(e);
    }
    return source.getTask();
  }
  
  /**
   * Copies params through a JSON string round trip so adding store_type leaves the caller's object
   * unchanged; null params give a log holding only store_type. All failures are ignored.
   */
  private void writeBillingLog(String logType, JSONObject params)
  {
    try
    {
      MocaaSDKImp sdk = MocaaSDK.getSdk();
      JSONObject logData;
      if (params != null) {
        logData = new JSONObject(params.toString());
      } else {
        logData = new JSONObject();
      }
      logData.put("store_type", getStoreType());
      sdk.writePlatformInfoLog("BILLING", logType, logData);
    }
    catch (Exception e) {}
  }
  
  /**
   * Writes an ERROR entry whose status is cancel when MocaaError.isKindOf matches kind 16 for the
   * code, and fail otherwise; failures are ignored.
   */
  private void writeBillingError(String logType, int errorCode, String errorMessage, JSONObject params)
  {
    try
    {
      MocaaSDKImp sdk = MocaaSDK.getSdk();
      String storeType = getStoreType();
      String status = MocaaError.isKindOf(errorCode, 16) ? "cancel" : "fail";
      sdk.writePlatformLog("BILLING", logType, "ERROR", storeType, errorCode, errorMessage, status, params);
    }
    catch (Exception e) {}
  }
  
  /**
   * Posts to the UI thread because every caller runs on a worker thread; with a null activity or
   * listener the result is dropped.
   */
  private void notifyBillingResult(Activity activity, final MocaaListener.BillingListener listener, final MocaaBillingResult billingResult)
  {
    if ((activity == null) || (listener == null)) {
      return;
    }
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onResult(billingResult);
      }
    });
  }
  
  /**
   * Same UI-thread hand-off as notifyBillingResult, for the unconsumed list and its log objects.
   */
  private void notifyUnconsumedResult(Activity activity, final MocaaListener.UnconsumeDetailListener listener, final MocaaResult result, final List<MocaaBillingResult> billingResultList, final List<JSONObject> logParamsList)
  {
    if ((activity == null) || (listener == null)) {
      return;
    }
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onResult(result, billingResultList, logParamsList);
      }
    });
  }
  
  /**
   * Tags every billing log entry and the store_type fields written in this class.
   */
  @Override
  public String getStoreType()
  {
    return "onestore";
  }
}
