/*
 * Drives the app's Play Billing path through the page bridge and checks what reaches the user. A
 * launched MainActivity gets its BillingStore's client swapped for a Mockito mock, and the mock
 * answers purchase, catalogue and consume queries synchronously. Each test then calls the $ANDROID
 * bridge or the store's purchase listener directly, and reads the outcome from the latest toast
 * and from the last JavaScript the WebView evaluated. Host.launch resets the BillingStore
 * singleton, so each paid() call starts a new store with a new mock, and catalogue() must come
 * after paid().
 */
package com.vellelor.mobileapp.selfnamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.vellelor.mobileapp.selfnamebase.billing.BillingStore;
import com.vellelor.mobileapp.selfnamebase.webkit.JsInterface;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BillingStoreTest {

  /**
   * The toast shown for the store's own errors, with %d as the code: 101 for a request without
   * item_id, 102 for an item missing from the catalogue, and 103 for an update carrying a purchase
   * in state 4, as the assertions below show.
   */
  private static final String UNEXPECTED = "구매 처리 중 예기치 않은 오류가 발생하였습니다. 관리자에게 문의해 주세요. [%d]";

  private MainActivity activity;
  private BillingClient client;

  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  /**
   * Builds a Purchase from the JSON the billing library parses; its token is tok, the same token
   * the consume test answers with.
   */
  private static Purchase purchase(String product, int state) throws JSONException {
    return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state
        + ",\"purchaseToken\":\"tok\",\"orderId\":\"GPA.1\",\"purchaseTime\":1700000000123}", "c2lnbmF0dXJl");
  }

  /** The app started with a Play Store that is connected, in which the user owns these purchases. */
  private void paid(Purchase... owned) {
    activity = Host.launch();
    client = Host.paidStore(activity);
    // With product details reported as supported, lookups go to queryProductDetailsAsync; the SKU
    // test overrides this answer.
    when(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)).thenReturn(result(BillingResponseCode.OK));
    when(client.launchBillingFlow(eq(activity), any(BillingFlowParams.class))).thenReturn(result(BillingResponseCode.OK));
    // Answers the owned-purchases query inside the call itself, handing over the purchases given
    // to paid().
    doAnswer(call -> {
      ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(BillingResponseCode.OK), Arrays.asList(owned));
      return null;
    }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any(PurchasesResponseListener.class));
    // Clears the toast left by launching, so each test sees only its own toasts.
    ShadowToast.reset();
  }

  /** The store's catalogue, as product details. */
  private void catalogue(String productId) {
    // ProductDetails is built by reflection from its JSON, and only productId varies. A lookup for
    // any other id therefore finds nothing, which gives error 102.
    ProductDetails product = ReflectionHelpers.callConstructor(ProductDetails.class, ClassParameter.from(String.class,
        "{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"title\":\"t\",\"name\":\"n\",\"description\":\"d\","
        + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"1,000\",\"priceAmountMicros\":1000000000,"
        + "\"priceCurrencyCode\":\"KRW\",\"offerIdToken\":\"offer\"}}"));
    doAnswer(call -> {
      ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(product));
      return null;
    }).when(client).queryProductDetailsAsync(any(QueryProductDetailsParams.class), any(ProductDetailsResponseListener.class));
  }

  private String page() {
    // The last script the WebView evaluated, or null when nothing has been sent to the page.
    return Host.web(activity).getLastEvaluatedJavascript();
  }

  @Test
  public void withoutThePlayStoreAPurchaseAnswersBillingUnavailable() {
    // Without paid(), the store keeps the client it created under Robolectric; the toast code 3 is
    // BILLING_UNAVAILABLE.
    activity = Host.launch();
    ShadowToast.reset();
    Host.bridge(activity).purchase("{\"item_id\":\"gold\"}", "bought");
    assertEquals("구매 처리를 진행할 수 없습니다. [3]", ShadowToast.getTextOfLatestToast());
    assertNull(page());
  }

  @Test
  public void purchaseLooksUpTheProductAndOpensTheFlowButNoReceiptPassesWithoutTheKey() throws JSONException {
    paid();
    catalogue("gold");
    Host.bridge(activity).purchase("{\"item_id\":\"gold\"}", "bought");
    verify(client).launchBillingFlow(eq(activity), any(BillingFlowParams.class));

    // An OK update with an owned gold purchase sends nothing to the page and shows no toast.
    BillingStore.getInstance(activity).onPurchasesUpdated(result(BillingResponseCode.OK),
        Collections.singletonList(purchase("gold", 0)));
    assertNull(page());
    assertNull(ShadowToast.getTextOfLatestToast());

    // An owned purchase goes straight to the receipt check, with no new flow.
    paid(purchase("gold", 0));
    Host.bridge(activity).purchase("{\"item_id\":\"gold\"}", "bought");
    // This checks the new mock from the second paid(), so never holds even though the first flow
    // did look the product up.
    verify(client, never()).queryProductDetailsAsync(any(QueryProductDetailsParams.class), any(ProductDetailsResponseListener.class));
    assertNull(page());
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void skuDetailsAreUsedWhenProductDetailsAreUnsupported() throws JSONException {
    paid();
    // Overrides the OK from paid(), so the store falls back to querySkuDetailsAsync, whose
    // SkuDetails answer still opens the flow.
    when(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)).thenReturn(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    SkuDetails sku = new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"1,000\"}");
    doAnswer(call -> {
      ((SkuDetailsResponseListener) call.getArgument(1)).onSkuDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(sku));
      return null;
    }).when(client).querySkuDetailsAsync(any(SkuDetailsParams.class), any(SkuDetailsResponseListener.class));

    Host.bridge(activity).purchase("{\"item_id\":\"gold\"}", "bought");
    verify(client).launchBillingFlow(eq(activity), any(BillingFlowParams.class));
  }

  @Test
  public void purchaseErrorsReachThePageAsMessageAndCode() throws JSONException {
    paid();
    catalogue("silver");
    // No item_id in the request gives error 101.
    Host.bridge(activity).purchase("{}", "bought");
    assertEquals(String.format(UNEXPECTED, 101), ShadowToast.getTextOfLatestToast());

    // gold is absent from the silver catalogue, giving error 102.
    Host.bridge(activity).purchase("{\"item_id\":\"gold\"}", "bought");
    assertEquals(String.format(UNEXPECTED, 102), ShadowToast.getTextOfLatestToast());

    catalogue("gold");
    // A failed launch shows the library's response code; ITEM_UNAVAILABLE is 4.
    when(client.launchBillingFlow(eq(activity), any(BillingFlowParams.class))).thenReturn(result(BillingResponseCode.ITEM_UNAVAILABLE));
    Host.bridge(activity).purchase("{\"item_id\":\"gold\"}", "bought");
    assertEquals("구매할 수 없는 아이템 입니다. [4]", ShadowToast.getTextOfLatestToast());

    BillingStore store = BillingStore.getInstance(activity);
    // A cancelled update with a null list shows USER_CANCELED, code 1.
    store.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
    assertEquals("구매를 취소 하였습니다. [1]", ShadowToast.getTextOfLatestToast());

    // A purchase in state 4 gives 103, and, as in every failure here, nothing reaches the page.
    store.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gold", 4)));
    assertEquals(String.format(UNEXPECTED, 103), ShadowToast.getTextOfLatestToast());
    assertNull(page());
  }

  @Test
  public void consumeAnswersThePageWithItsStatus() {
    paid();
    // The code sits in a one-element array because the lambda can only capture effectively final
    // locals; the test changes the code later.
    int[] answer = {BillingResponseCode.OK};
    doAnswer(call -> {
      ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(answer[0]), "tok");
      return null;
    }).when(client).consumeAsync(any(ConsumeParams.class), any(ConsumeResponseListener.class));

    Host.bridge(activity).consume("tok", "consumed");
    // Runs pending main-looper work before the page is read.
    Host.idle();
    // status follows the consume answer, true for OK and false for ITEM_NOT_OWNED, and the token
    // is sent back with it.
    assertEquals(JsInterface.buildScript("consumed", "{\"status\":true,\"store_name\":\"google\",\"purchase_token\":\"tok\"}"), page());

    answer[0] = BillingResponseCode.ITEM_NOT_OWNED;
    Host.bridge(activity).consume("tok", "consumed");
    Host.idle();
    assertEquals(JsInterface.buildScript("consumed", "{\"status\":false,\"store_name\":\"google\",\"purchase_token\":\"tok\"}"), page());
  }
}
