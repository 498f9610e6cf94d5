/*
 * Connects a web page's purchase requests to Google Play Billing for one-time in-app products and
 * sends each outcome back through the hosting context's JsInterface.Callback. A purchase first
 * lists owned purchases. A matching item in the PURCHASED state is verified and returned at once.
 * Otherwise the code looks up the product's details, using SKU details when product details are
 * not supported, and opens the purchase screen, and onPurchasesUpdated then finishes along the
 * same path. The single instance holds the pending request JSON in data and the script callback
 * name in callback, so a new request overwrites an older one's values. Every billing call runs
 * through runOnConnected, and errors go to handleError.
 */
package com.vellelor.mobileapp.selfnamebase.billing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.vellelor.mobileapp.selfnamebase.R;
import com.vellelor.mobileapp.selfnamebase.webkit.JsInterface;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object implements all five listener interfaces, so every asynchronous billing result comes
 * back here and can read the shared data and callback fields.
 */
public class BillingStore
        implements PurchasesUpdatedListener, PurchasesResponseListener, ConsumeResponseListener,
        ProductDetailsResponseListener, SkuDetailsResponseListener {
    /**
     * Private codes 101 to 105 are placed into built BillingResults so handleError can tell this
     * class's lookup failures apart from library codes, and they all map to one message.
     */
    private static final int BILLING_ERROR__UNEXPECTED_1 = 101;
    private static final int BILLING_ERROR__UNEXPECTED_2 = 102;
    private static final int BILLING_ERROR__UNEXPECTED_3 = 103;
    private static final int BILLING_ERROR__UNEXPECTED_4 = 104;
    private static final int BILLING_ERROR__UNEXPECTED_5 = 105;
    /**
     * It is cast to Activity when the purchase screen is launched and to JsInterface.Callback for
     * every reply, so it must be both.
     */
    final private Context context;
    /**
     * Name of the page's callback, set by purchaseAsync or consumeAsync and cleared after a
     * success reply, so one request gets at most one success answer.
     */
    private String callback;
    /**
     * Request JSON from purchaseAsync, which needs an "item_id" for matching, and
     * handlePurchaseDone adds purchase fields to it before sending it back.
     */
    private JSONObject data;

    private BillingClient client;

    /**
     * Marked volatile so the double-checked locking in getInstance never sees a half-built
     * instance.
     */
    private static volatile BillingStore instance;

    private BillingStore(Context context) {
        this.context = context;
        // Registering this as the listener sends the results of launched purchase flows to
        // onPurchasesUpdated.
        this.client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // Starts connecting early with no follow-up work, and a failed setup still reaches the
        // page through handleError.
        if (!client.isReady()) {
            startConnection(null);
        }
    }

    /**
     * Runs the work now if the client is ready, or after a successful setup; if setup fails, the
     * work is dropped and only the error is reported.
     */
    private void runOnConnected(Runnable runnable) {
        if (client.isReady()) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    private void startConnection(Runnable runnable) {
        client.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Reported as a built SERVICE_DISCONNECTED result, with no reconnect here;
                        // the next runOnConnected call reconnects because isReady is then false.
                        handleError(BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).build());
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult setupResult) {
                        if (setupResult.getResponseCode() == BillingResponseCode.OK) {
                            if (runnable != null) runnable.run();
                        } else {
                            handleError(setupResult);
                        }
                    }
                });
    }

    /**
     * Clears the singleton, so the next getInstance builds a fresh client; the client is ended and
     * nulled only when it was ready.
     */
    public void endConnection() {
        if (client != null && client.isReady()) {
            client.endConnection();
            client = null;
        }
        instance = null;
        data = null;
        callback = null;
    }

    /**
     * The context from the first call is kept, and contexts passed later are ignored until
     * endConnection clears the instance.
     */
    public static BillingStore getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingStore.class) {
                if (instance == null) {
                    instance = new BillingStore(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = getPurchase(purchases);
            if (purchase != null) {
                handlePurchaseDone(purchase);
            } else {
                handleError(BillingResult.newBuilder().setResponseCode(BILLING_ERROR__UNEXPECTED_3).build());
            }
        } else {
            handleError(billingResult);
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            try {
                Purchase purchase = getPurchase(list);
                if (purchase != null) {
                    handlePurchaseDone(purchase);
                } else {
                    if (data != null && data.has("item_id")) {
                        queryProductDetailsAsync(data.getString("item_id"));
                    } else {
                        handleError(BillingResult.newBuilder().setResponseCode(BILLING_ERROR__UNEXPECTED_1).build());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            handleError(billingResult);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (callback != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("status", billingResult.getResponseCode() == BillingResponseCode.OK);
                data.put("store_name", context.getString(R.string.store_name));
                data.put("purchase_token", purchaseToken);
                ((JsInterface.Callback) context).onJsResponse(JsInterface.buildScript(callback, data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback = null;
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            ProductDetails product = getProductDetails(list);
            if (product != null) {
                launchBillingFlow(product);
            } else {
                handleError(BillingResult.newBuilder().setResponseCode(BILLING_ERROR__UNEXPECTED_2).build());
            }
        } else {
            handleError(billingResult);
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            SkuDetails skuDetails = getSkuDetails(list);
            if (skuDetails != null) {
                launchBillingFlow(skuDetails);
            } else {
                handleError(BillingResult.newBuilder().setResponseCode(BILLING_ERROR__UNEXPECTED_2).build());
            }
        } else {
            handleError(billingResult);
        }
    }

    /**
     * The data string must be a JSON object. A parse failure inside the runnable is only printed
     * and leaves the previous data and callback in place.
     */
    public void purchaseAsync(String data, String callback) {
        runOnConnected(() -> {
            try {
                this.data = new JSONObject(data);
                this.callback = callback;
                // For example, with data {"item_id":"x"} the owned INAPP purchases are listed and
                // checked for "x" in onQueryPurchasesResponse.
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Overwrites callback, so a purchase still in progress would send its later success reply to
     * this consume callback.
     */
    public void consumeAsync(String purchaseToken, String callback) {
        runOnConnected(() -> {
            this.callback = callback;
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            client.consumeAsync(consumeParams, this);
        });
    }

    private void queryProductDetailsAsync(String item_id) {
        runOnConnected(() -> {
            // Only OK and FEATURE_NOT_SUPPORTED lead to a query; any other code sends no query and
            // gives the page no reply.
            int responseCode = client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode();
            if (responseCode == BillingResponseCode.OK) {
                ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(item_id)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                client.queryProductDetailsAsync(queryProductDetailsParams, this);
            } else if (responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED){
                Log.e("FTNC-LOG", "PRODUCT DETAILS FEATURE NOT SUPPORTED");
                // Results of this single-item SKU query arrive in onSkuDetailsResponse.
                client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(new ArrayList<>(Collections.singletonList(item_id)))
                        .setType(BillingClient.ProductType.INAPP)
                        .build(), this);
            }
        });
    }

    private void launchBillingFlow(ProductDetails productDetails) {
        runOnConnected(() -> {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .build();

            // Returns once the screen is shown, and the purchase outcome arrives later in
            // onPurchasesUpdated; a non-OK launch result such as ITEM_ALREADY_OWNED goes to
            // handleError.
            BillingResult result = client.launchBillingFlow((Activity) context, flowParams);
            if (result.getResponseCode() != BillingResponseCode.OK) {
                handleError(result);
            }
        });
    }

    private void launchBillingFlow(SkuDetails skuDetails) {
        runOnConnected(() -> {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // Same launch and error handling as the product-details version, built from
            // SkuDetails.
            BillingResult result = client.launchBillingFlow((Activity) context, flowParams);
            if (result.getResponseCode() != BillingResponseCode.OK) {
                handleError(result);
            }
        });
    }

    /**
     * Returns the first purchase that lists item_id among its products and is PURCHASED, so
     * pending purchases are skipped; returns null when data, item_id or the list is missing.
     */
    private @Nullable Purchase getPurchase(List<Purchase> purchases) {
        if (data != null && data.has("item_id") && purchases != null) {
            try {
                String item_id = data.getString("item_id");
                for (Purchase purchase : purchases) {
                    for (String product : purchase.getProducts()) {
                        // compareTo returning 0 means an exact, case-sensitive match of the
                        // product id.
                        if (product.compareTo(item_id) == 0 && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            return purchase;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Finds the details whose product id equals item_id, or returns null when data has no item_id
     * or nothing matches.
     */
    private @Nullable ProductDetails getProductDetails(List<ProductDetails> productDetailsList) {
        if (data != null && data.has("item_id")) {
            try {
                String productId = data.getString("item_id");
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getProductId().equals(productId)) {
                        return productDetails;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same matching as getProductDetails, on the SKU id, and it also returns null for a null list.
     */
    private @Nullable SkuDetails getSkuDetails(List<SkuDetails> skuDetailsList) {
        if (data != null && data.has("item_id") && skuDetailsList != null) {
            try {
                String productId = data.getString("item_id");
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals(productId)) {
                        return skuDetails;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends the verified purchase back by adding store_name, order_id, purchase_date and
     * purchase_token to the request JSON. A purchase that fails verification sends nothing to the
     * page.
     */
    private void handlePurchaseDone(Purchase purchase) {
        if (data != null) {
            if (receiptVerification(purchase)) {
                try {
                    data.put("store_name", context.getString(R.string.store_name));
                    data.put("order_id", purchase.getOrderId());
                    // Converts milliseconds to whole seconds by integer division, for example 5500
                    // becomes 5.
                    data.put("purchase_date", purchase.getPurchaseTime() / 1000);
                    data.put("purchase_token", purchase.getPurchaseToken());
                    if (callback != null) {
                        ((JsInterface.Callback) context).onJsResponse(JsInterface.buildScript(callback, data.toString()));
                        callback = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cleared whether or not verification passed, so getPurchase and the detail lookups
            // return null until the next purchaseAsync.
            data = null;
        }
    }

    /**
     * Picks a fixed message for known codes and the library's debug message for any other, then
     * sends "message [code]" to onJsError, for example a text followed by "[101]". callback and
     * data are left as they are.
     */
    private void handleError(BillingResult result) {
        String message;
        switch (result.getResponseCode()) {
            case BillingResponseCode.USER_CANCELED:
                message = "구매를 취소 하였습니다.";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                message = "구글 인앱 결제 시스템과 연결이 해제 되었습니다.";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
                message = "구매 처리를 진행할 수 없습니다.";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                message = "네트워크 연결이 끊겼습니다.";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                message = "구매할 수 없는 아이템 입니다.";
                break;
            case BillingResponseCode.ERROR:
                message = "구매 처리 중 오류가 발생하였습니다.";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                message = "이전에 구매하지 않았거나 이미 소모한 구매입니다.";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "이전에 구매하였으나 소모되지 않은 구매입니다.";
                break;
            case BILLING_ERROR__UNEXPECTED_1:
            case BILLING_ERROR__UNEXPECTED_2:
            case BILLING_ERROR__UNEXPECTED_3:
            case BILLING_ERROR__UNEXPECTED_4:
            case BILLING_ERROR__UNEXPECTED_5:
                message = "구매 처리 중 예기치 않은 오류가 발생하였습니다. 관리자에게 문의해 주세요.";
                break;
            default:
                message = result.getDebugMessage();
                break;
        }
        ((JsInterface.Callback) context).onJsError(String.format(Locale.KOREAN, "%s [%d]", message, result.getResponseCode()));
    }

    /**
     * Reads a Base64 X.509 RSA public key from manifest meta-data named with the package name plus
     * ".GOOGLE_PUBLIC_KEY" and checks the purchase signature against it. Any exception, such as
     * missing meta-data or a bad key, leaves the result false.
     */
    private boolean receiptVerification(Purchase purchase) {
        boolean result = false;

        try {
            String pkg = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            byte[] decodedKey = Base64.decode(applicationInfo.metaData.getString(pkg + ".GOOGLE_PUBLIC_KEY"), Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signed content is the purchase's original JSON text, encoded with the platform
            // default charset.
            signature.update(purchase.getOriginalJson().getBytes());

            // The signature is Base64 text, decoded before the check, and verify returns false on
            // a mismatch.
            result = signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
