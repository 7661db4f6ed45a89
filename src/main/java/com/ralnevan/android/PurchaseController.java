/*
 * Sends in-app billing purchase data to a server and keeps local bookkeeping around it.
 * requestPurchase records a completion callback by purchase key and hands a JSON request to
 * BillingService; purchaseStateChanged later fires the matching callbacks and enqueues the signed
 * data. The queue runs one PurchaseTask after another. Each task writes the data to a private
 * SharedPreferences file and posts it as JSON. From the server's status it then removes or keeps
 * the queue head and the stored record, and shows dialogs for errors. Records left in the file are
 * offered for resending by resendOrphanedReceipts.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.PurchaseDataParser;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseController {

  static String TAG = "PurchaseController";

  private static PurchaseController instance = null;
  /**
   * Name of the private SharedPreferences file. Each entry maps signed purchase data (the key) to
   * its signature (the value) for purchases the server has not yet confirmed.
   */
  private static String orphanedPrefsName = "RalnevanNativeSdkOrphanedData";

  private static final String ERROR_TITLE_NETWORK = "ネットワークエラー";
  private static final String ERROR_TITLE_PURCHASE = "購入エラー";

  /**
   * Creates the single instance lazily on first call; pendingCallbacks and purchaseQueue live on
   * it, so all callers share one callback map and one queue.
   */
  public static PurchaseController getInstance() {
    if (instance == null) {
      instance = new PurchaseController();
    }
    return instance;
  }

  private PurchaseController() {
  }

  /**
   * Keyed by purchase key. An entry lives from requestPurchase until a purchase with that key is
   * reported, and a put on a duplicate key replaces the earlier callback.
   */
  private Map<String, Service.OnDialogComplete> pendingCallbacks = new HashMap<String, Service.OnDialogComplete>();

  public final void requestPurchase(BillingService billingService, 
                              String purchaseKey, 
                              String productId, 
                              String unitPrice, 
                              Service.OnDialogComplete callBack) {
    // For key "k1" and price "100" this yields {"key":"k1","unitPrice":"100"} (field order may
    // vary), which BillingService receives as the request payload.
    final String requestJson = buildRequestJson(purchaseKey, unitPrice);
    MLog.debug(TAG, "OnPurchaseComplete callback registering:" + purchaseKey);
    // Registered before the billing request is sent, so a purchase reported back through
    // purchaseStateChanged can find its callback.
    pendingCallbacks.put(purchaseKey, callBack);
    MLog.debug(TAG, "requestPurchase:" + requestJson);
    billingService.requestPurchase(productId, requestJson); 
  }

  /**
   * One entry read back from the orphaned-data file; orderId holds the preference key and
   * receiptData its string value.
   */
  public static final class OrphanedData {
    public String orderId = null;
    public String receiptData = null;
    
    /**
     * True only when both fields are non-null; the resend path skips anything else.
     */
    public final boolean isComplete() {
      if (orderId == null || receiptData == null) {
        return false;
      } else {
        return true;
      }
    }
  }
  
  /**
   * Runs only for the Google market code; for other markets it returns at once without reading the
   * file.
   */
  public final void resendOrphanedReceipts() {
    Ralnevan.MarketCode marketCode = RalnevanEnvironment.getInstance().getMarketCode();
    if (marketCode != Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
      return;
    }
    SharedPreferences orphanedPrefs = 
        ActivityProvider.getInstance().getCurrentActivity().getSharedPreferences(orphanedPrefsName, Context.MODE_PRIVATE);
    Map<String, ?> keys = orphanedPrefs.getAll();
    final ArrayList<OrphanedData> orphanedList = new ArrayList<OrphanedData>();
    for (String key:keys.keySet()) {
      OrphanedData orphaned = new OrphanedData();
      orphaned.orderId = key;
      // A null value makes the entry incomplete, so it is logged and left out of the list.
      orphaned.receiptData = orphanedPrefs.getString(orphaned.orderId, null);
      if (orphaned.isComplete()) {
        orphanedList.add(orphaned);
      } else {
        boolean isInvalidData = orphaned.orderId == null && orphaned.receiptData == null;
        if (isInvalidData) {
          MLog.info(TAG, "Stored orphanedData is blank");
        } else {
          MLog.error(TAG, "Stored orphanedData is broken:" + orphaned);
        }
      }
    }
    
    // The confirmation dialog appears only when at least one complete entry exists; nothing is
    // sent until the user presses the send button.
    if (!orphanedList.isEmpty()) {
      DialogManager.ConfirmListener listener = new DialogManager.ConfirmListener() {
        @Override
        public final void onOk() {
          MLog.info(TAG, "Resend orphaned receipt.");
          if (orphanedList == null) {
            MLog.warning(TAG, "orphaned receipt list is empty.");
          }
          for (OrphanedData orphaned : orphanedList) {
            if (orphaned == null || !orphaned.isComplete()) {
              MLog.debug(TAG, "skip null/invalid orphaned data.");
              continue;
            }
            MLog.debug(TAG, "orphaned:" + orphaned.orderId + ":" + orphaned.receiptData);
            // The stored key is the signed data and the value is the signature, matching how
            // sendPurchaseRequest saved them; the request id is empty. Entries stay in the file
            // until a server reply clears them.
            enqueuePurchase("", orphaned.orderId, orphaned.receiptData);
          }
        }
        
        @Override
        public final void onCancel() {
          MLog.info(TAG, "Resending orphaned receipt is canceled.");
        }
      };
      
      try {
        DialogManager.getInstance().showConfirmDialog("送信確認", 
            "処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？",
            "送信", 
            "キャンセル", 
            listener);
      } catch (SDKException e) {
        // If the dialog cannot be shown, the entries are neither sent nor removed, so a later call
        // offers them again.
        MLog.errorWithThrowable(TAG, "show resending dialog failed.", e);
      }
    }
  }
  
  /**
   * Writes or overwrites one record synchronously with commit; a failed commit is only logged.
   * PurchaseTask calls it from its background thread before each post, so a record exists even
   * when the post never gets a reply.
   */
  public static void saveOrphanedData(String orderId, String receiptData, Context context) {
    SharedPreferences orphanedPrefs = 
        context.getSharedPreferences(orphanedPrefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = orphanedPrefs.edit();
    MLog.info(TAG, "Writing orphanedData:" + orderId + ":" + receiptData);
    editor.putString(orderId, receiptData);
    if (!editor.commit()) {
      MLog.error(TAG, "Writing orphanedData failed:" + orderId + ":" + receiptData);
    }
  }

  /**
   * Removes the record keyed by the signed data, reading the file through the current activity's
   * preferences.
   */
  private static void clearOrphanedData(String orderId) {
    SharedPreferences orphanedPrefs = ActivityProvider.getInstance().getCurrentActivity()
        .getSharedPreferences(orphanedPrefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = orphanedPrefs.edit();
    MLog.info(TAG, "Clearing orphanedData:" + orderId);
    editor.remove(orderId);
    if (!editor.commit()) {
      MLog.error(TAG, "Clearing orphanedData failed:" + orderId);
    }
  }
  
  /**
   * Matches each parsed purchase to its pending callback by purchaseKey and calls onDismiss on it.
   * Purchases without an orderId are skipped, and their callback stays registered. Because the
   * callback is removed as it is fetched, it fires at most once even if the same key appears
   * again.
   */
  private void notifyPurchaseCompletion(ArrayList<PurchaseDataParser.Purchase> purchaseList) {
    MLog.debug(TAG, "notifyPurchaseCompletion:");
    if (purchaseList == null) {
      MLog.warning(TAG, "There is no purchase data.");
    } else {
      for (PurchaseDataParser.Purchase purchase : purchaseList) {
        if (purchase.orderId != null) {
          MLog.debug(TAG, "complete:" + purchase.orderId);
        } else {
          MLog.error(TAG, "There is no orderId:" + purchase.toString());
          continue;
        }          

        String purchaseKey = purchase.purchaseKey;
        if (pendingCallbacks == null) {
          MLog.warning(TAG, "OnPurchaseComplete map is not initialized:" + purchaseKey);
        } else {
          Service.OnDialogComplete callback = pendingCallbacks.remove(purchaseKey);
          if (callback == null) {
            MLog.warning(TAG, "OnPurchaseComplete callback is not registered:" + purchaseKey);
          } else {
            MLog.debug(TAG, "Call OnPurchaseComplete callback:" + purchaseKey);
            callback.onDismiss();
          }
        }
      }
    }
  }

  /**
   * When Ralnevan isn't ready the data is only logged and is neither queued nor stored.
   */
  public final void purchaseStateChanged(String signedPurchaseData, String signature) {
    MLog.info(TAG, "purchaseStateChanged called back with data: " + signedPurchaseData);

    if (!Ralnevan.isReady()) {
      MLog.info(TAG, "Ralnevan system is not ready.");
    } else {
      MLog.debug(TAG, "send onPurchaseComplete callback");
      
      // notify purchase completion.
      ArrayList<PurchaseDataParser.Purchase> purchaseData = PurchaseDataParser.parse(signedPurchaseData);
      // Callbacks fire as soon as the data parses, before the server has accepted it; the server
      // round trip runs later through the queue.
      notifyPurchaseCompletion(purchaseData);
      
      // enqueue purchase data.
      enqueuePurchase("", signedPurchaseData, signature);
    }
  }
  
  /**
   * A JSONException is only logged, so the returned string may lack one of the two fields.
   */
  private static String buildRequestJson(String purchaseKey, String unitPrice) {
    JSONObject json = new JSONObject();
    try {
      json.put("key", purchaseKey);
      json.put("unitPrice", unitPrice);
    } catch (JSONException e) {
      MLog.errorWithThrowable(TAG, "json serialize error:", e);
    }
    return json.toString();
  }
  

  /**
   * One queued unit of work; its three fields become the AsyncTask arguments in the order
   * requestId, signedData, signature.
   */
  public final class PendingPurchase {

    public String requestId = null;
    public String signedData = null;
    public String signature = null;
  }

  /**
   * The head is the entry whose task is running or is waiting on a user dialog; finishTask removes
   * it, and only on success.
   */
  private Queue<PendingPurchase> purchaseQueue = new LinkedList<PendingPurchase>();

  /**
   * Enqueue purchase data.
   * 
   * @param requestId
   *          request id
   * @param signedData
   *          signed purchase data
   * @param signature
   *          signature of the signed data
   */
  private synchronized void enqueuePurchase(String requestId, String signedData, String signature) {
    PendingPurchase pp = new PendingPurchase();
    pp.requestId = requestId;
    pp.signedData = signedData;
    pp.signature = signature;
    
    // A task starts only when the queue was empty before this add. Otherwise the running task's
    // finishTask starts the next one, so entries are sent one after another.
    boolean isEmpty = purchaseQueue.isEmpty();
    purchaseQueue.add(pp);
    
    if (isEmpty) {
      startNextPurchase();
    }
  }

  /**
   * Execute AsyncTask (PurchaseTask) using first element in purchaseQueue.
   */
  private void startNextPurchase() {
    // peek, not poll: the entry stays at the head while its task runs, so a retry can resend it
    // and enqueuePurchase sees a non-empty queue.
    PendingPurchase pp = purchaseQueue.peek();
    if (pp != null) {
      new PurchaseTask().execute(pp.requestId, pp.signedData, pp.signature);
    }
  }

  /**
   * Runs one queue entry. onPreExecute shows a spinner, and doInBackground posts the data and
   * returns the response body or null. onPostExecute then reads the JSON status and decides
   * whether the head is dropped, kept or retried.
   */
  public final class PurchaseTask extends AsyncTask<String, Integer, String> {
    private int retryCount = 0;
    /**
     * Set in doInBackground and read by the result handlers on the UI thread; it is also the key
     * of the orphaned record.
     */
    private String purchaseData = null;
    private String signature = null;
    private ProgressDialog progressDialog;

    private void dismissProgressDialog() {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
    
    @Override
    protected final void onPreExecute() {
      // Without a current activity no spinner is created, and dismissProgressDialog later does
      // nothing.
      Activity activity = ActivityProvider.getInstance().getCurrentActivity();
      MLog.info(TAG, "sending purchase data...");
      if (activity == null) {
        return;
      }
      // Dismisses any spinner this task already holds before creating a new one.
      dismissProgressDialog();
      Activity currentActivity = ActivityProvider.getInstance().getCurrentActivity();
      if (currentActivity != null) {
        progressDialog = new ProgressDialog(currentActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("購入データを\n送信中です...");
        // Not cancelable, so the user cannot dismiss it while the post is in flight; onPostExecute
        // and onCancelled remove it.
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
    }

    @Override
    protected final String doInBackground(String... requests) {
      return sendPurchaseRequest(requests);
    }
    
    /**
     * Returns the response body only for HTTP 200. On an exception, a null response or any other
     * status it returns null, which onPostExecute treats as a network error.
     */
    private String sendPurchaseRequest(String... requests) {
      String json = null;

      retryCount = 0;
      // Only the second and third arguments are used: index 1 is the signed data and index 2 the
      // signature. The request id at index 0 is not read.
      purchaseData = requests[1];
      signature = requests[2];
      MLog.info(TAG, "purchase data:" + purchaseData);

      // Saved before the post, so the data survives a crash or a failed post and
      // resendOrphanedReceipts can offer it again. onPostExecute clears it only for certain
      // statuses.
      saveOrphanedData(purchaseData, signature, ActivityProvider.getInstance().getCurrentActivity());
      HttpResponse resp = null;
      String requestBody = buildRequestBody(purchaseData, signature);
      MLog.debug(TAG, "Http request body is " + requestBody);
      try {
        resp = postToServer(requestBody);
      } catch (ClientProtocolException e) {
        MLog.errorWithThrowable(TAG, "doSendRequest error", e);
        return json;
      } catch (IOException e) {
        MLog.errorWithThrowable(TAG, "doSendRequest error", e);
        return json;
      }

      if (resp != null && resp.getStatusLine().getStatusCode() == 200) { 
        MLog.debug(TAG, "sendPurchseRequest networking is ok.");
        HttpEntity respHttp = resp.getEntity();
        try {
          json = EntityUtils.toString(respHttp, HTTP.UTF_8);
        } catch (Exception e) {
          MLog.errorWithThrowable(TAG, "internal error", e);
          return json;
        }
        MLog.debug(TAG, "Http response is " + json);
      } else if (resp != null) {
        // A non-200 response logs the status line and every header, one name:value per line, and
        // json stays null.
        StringBuffer sb = new StringBuffer();
        for (Header header : resp.getAllHeaders()) {
          sb.append(header.getName() + ":" + header.getValue() + "\n");
        }
        MLog.error(TAG, "sendPurchseRequest network error:\n" + resp.getStatusLine() + "\n" + sb);
      }

      return json;
    }

    /**
     * Builds the body the server receives, for example
     * {"method":"google_checkout","app_id":...,"user_id":...,"signed_data":<data>,"signature":<sig>}.
     * appId and userId are read from RalnevanEnvironment at send time.
     */
    private String buildRequestBody(String iabJson, String paySignature) {
      RalnevanEnvironment ralnevanSdk = RalnevanEnvironment.getInstance();
      String appId = ralnevanSdk.getAppId();
      String userId = ralnevanSdk.getUserId();

      JSONObject json = new JSONObject();
      try {
        json.put("method", "google_checkout");
        json.put("app_id", appId);
        json.put("user_id", userId);
        json.put("signed_data", iabJson);
        json.put("signature", paySignature);
      } catch (JSONException e) {
        MLog.errorWithThrowable(TAG, "json serialize error:", e);
      }
      return json.toString();
    }

    /**
     * Creates a new client and connection manager on every call, with HTTP registered on port 80
     * and HTTPS on 443.
     */
    private HttpResponse postToServer(String data) throws ClientProtocolException, IOException {
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
      schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

      BasicHttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

      Uri.Builder builder = new Uri.Builder();
      // Only the path is built here; host, port and scheme come from the IAB API URL through the
      // HttpHost passed to execute.
      builder.path("/_api_currency_purchase");

      ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params,
          schemeRegistry);
      DefaultHttpClient httpClient = new DefaultHttpClient(connManager, params);

      HttpPost post = new HttpPost(builder.build().toString());
      post.setHeader("Content-Type", "application/json");
      
      String iabApiBaseUrl = null;
      
      try {
        iabApiBaseUrl = RalnevanCore.getInstance().getIabApiUrl();
      } catch (SDKException e) {
        MLog.errorWithThrowable(TAG, "SDK is not initialize yet", e);
        // Returning null makes sendPurchaseRequest return null, so this case also ends as a
        // network error in onPostExecute.
        return null;
      }
      
      MLog.debug(TAG, "IAB API URL is " + iabApiBaseUrl);
      Uri apiUrl = Uri.parse(iabApiBaseUrl);
      // Uri.getPort returns -1 when the URL names no port, and HttpHost then falls back to the
      // scheme's default, so the registered port 80 or 443 is used.
      HttpHost target = new HttpHost(apiUrl.getHost(), apiUrl.getPort(), apiUrl.getScheme());
      addBasicAuth(target, httpClient);

      StringEntity entityBody = new StringEntity(data, HTTP.UTF_8);
      entityBody.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
      post.setEntity(entityBody);
      MLog.debug(TAG, "HTTP Post is " + post);

      return httpClient.execute(target, post);
    }

    /**
     * Reads the basicAuth array from the connection settings and installs the first candidate
     * whose host equals the target host name, scoped to that host, port and realm.
     */
    private void addBasicAuth(HttpHost target, DefaultHttpClient client) {
      JSONObject basicAuthInfo = Ralnevan.getConnectionSettings();

      if (basicAuthInfo != null) {
        try {
          JSONArray authCandidates = basicAuthInfo.getJSONArray("basicAuth");
          for (int i = 0; i < authCandidates.length(); i++) {
            JSONObject credential = authCandidates.getJSONObject(i);
            MLog.verbose(TAG, "Auth Candidate:" + credential.optString("host"));
            // getString throws if host, realm, id or password is missing. That ends the whole loop
            // in the catch, so later candidates are not checked.
            String host = credential.getString("host");
            String realm =  credential.getString("realm");
            String id = credential.getString("id");
            String password = credential.getString("password");
            if (host.equals(target.getHostName())) {
              CredentialsProvider provider = client.getCredentialsProvider();
              AuthScope authScope = new AuthScope(target.getHostName(), target.getPort(), 
                                                                       realm);
              Credentials credentials = new UsernamePasswordCredentials(id, password);
              provider.setCredentials(authScope, credentials);
              break;
            }
          }
        } catch (JSONException e) {
          // malformed auth settings are ignored
        }
      }
    }

    @Override
    protected final void onCancelled() {
      MLog.verbose(TAG, "PurchaseTask cancelled.");
      dismissProgressDialog();
    }

    @Override
    protected final void onProgressUpdate(Integer... value) {
      MLog.verbose(TAG, "PurchaseTask progress:" + value[0]);
    }

    /**
     * On success the head is polled out of the queue; on failure it stays, so a retry sends it
     * again. callNext starts a task for whatever is now at the head, which after a failure is the
     * same entry.
     */
    private void finishTask(boolean isSuccess, boolean callNext) {
      if (isSuccess) {
        purchaseQueue.poll();
        MLog.info(TAG, "purchase task queue size is " + purchaseQueue.size());
        MLog.info(TAG, "remove completed task from queue.");
      } else {
        MLog.info(TAG, "remain uncompleted task to queue.");
      }
      if (callNext) {
        startNextPurchase();
        MLog.info(TAG, "kick next purchase task.");
      } else {
        MLog.info(TAG, "don't kick next purchase task.");
      }
    }

    private void handleSuccess() {
      MLog.info(TAG, "Purchase finished successfully.");
      finishTask(true, true);
    }

    /**
     * Called for a null or non-JSON response. The orphaned record is never cleared on this path,
     * so the data can be resent later.
     */
    private void handleNetworkError() {
      MLog.error(TAG, "network error:" + purchaseData);

      final Activity activity = ActivityProvider.getInstance().getCurrentActivity();
      // With no activity the head stays queued and no task is started.
      if (activity == null) {
        finishTask(false, false);
        return;
      }
      
      DialogInterface.OnClickListener retryHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          MLog.debug(TAG, "network error:retry.");
          // Retry runs the same head entry again, since nothing was polled.
          finishTask(false, true);
        }
      };

      DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          MLog.debug(TAG, "network error:cancel.");
          try {
            final AlertDialog cdialog = new AlertDialog.Builder(activity).create();
            DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                cdialog.dismiss();
                // After cancel, the head stays queued and no next task is started.
                finishTask(false, false);
              }
            };
            cdialog.setTitle(ERROR_TITLE_NETWORK);
            String message = "購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。";
            cdialog.setMessage(message);
            cdialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", okHandler);
            cdialog.setCancelable(false);
            cdialog.show();
          } catch (WindowManager.BadTokenException e) {
            String errorMessage = "cannot show AlertDialog: is your activity running?\n"
                + "購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。";
            MLog.warningWithThrowable(TAG, errorMessage, e);
          }
        }
      };

      String message = "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。";
      try {
        new AlertDialog.Builder(activity)
                       .setTitle(ERROR_TITLE_NETWORK)
                       .setMessage(message)
                       .setPositiveButton("再試行", retryHandler)
                       .setNegativeButton("キャンセル", cancelHandler)
                       .setCancelable(false).show();
      } catch (WindowManager.BadTokenException e) {
        String errorMessage = "cannot show AlertDialog: is your activity running?\n" 
            + message;
        // When the dialog cannot be shown no handler runs, so finishTask is not called and the
        // head stays in the queue.
        MLog.warningWithThrowable(TAG, errorMessage, e);
      }
    }

    /**
     * Used for statuses other than 0 and 200. When the user presses OK, or at once if no activity
     * exists, the head is dropped and the next entry starts. The caller decides whether the
     * orphaned record is cleared.
     */
    private void showPurchaseError(int errorCode) {
      MLog.error(TAG, "purchase error:" + errorCode + ":" + purchaseData);
      PurchaseDataParser.parse(purchaseData);

      Activity activity = ActivityProvider.getInstance().getCurrentActivity();
      if (activity == null) {
        finishTask(true, true);
        return; 
      }

      String message = "購入情報が正しくないか、\n"
          + "既に購入済みです。\n(" + errorCode + ")";
      
      try {
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            MLog.warning(TAG, "invalid purchase data or already processed");
            finishTask(true, true);
          }
        };
        new AlertDialog.Builder(activity)
                       .setTitle(ERROR_TITLE_PURCHASE)
                       .setMessage(message)
                       .setPositiveButton("OK", okHandler)
                       .setCancelable(false).show();
      } catch (WindowManager.BadTokenException e) {
        String errorMessage = "cannot show AlertDialog: is your activity running?\n" 
            + message;
        MLog.warningWithThrowable(TAG, errorMessage, e);
      }
    }
   
    @Override
    protected final void onPostExecute(final String json) {
      dismissProgressDialog();
      // A null body means the post threw, lacked a configured URL, or returned a non-200 status.
      if (json == null) {
        handleNetworkError();
        return;
      }

      JSONObject serverResponse = null;
      int responseCode = 0;
      try {
        serverResponse = new JSONObject(json);
      } catch (JSONException e) {
        MLog.error(TAG, "Http response is not right json:" + json);
        handleNetworkError();
        return;
      }

      // status codes of the purchase API
      responseCode = serverResponse.optInt("status", 500);
      // A missing or non-numeric status reads as 500 and falls to the default branch. Status 0
      // (processed) and 200 (already processed) drop the head and clear the record, and 103 shows
      // the error and clears the record. 100 and any other value show the error but keep the
      // record for a later resend.
      switch (responseCode) {
      case 0:
        MLog.info(TAG, "This purchase data was processed successfully.");
        handleSuccess();
        // handleSuccess has already started the next task, but this clears the key held in this
        // task's own purchaseData field, not the new head's.
        clearOrphanedData(purchaseData);
        break;
      case 200:
        MLog.warning(TAG, "This purchase data was already processed.");
        handleSuccess();
        clearOrphanedData(purchaseData);
        break;
      case 100:
        MLog.error(TAG, "This purchase request was failed:" + purchaseData);
        showPurchaseError(responseCode);
        break;
      case 103:
        MLog.error(TAG, "This purchase signature was invalid:" + purchaseData);
        showPurchaseError(responseCode);
        clearOrphanedData(purchaseData);
        MLog.error(TAG, "Illegal data was removed.");
        break;
      default:
        MLog.error(TAG, "Unknown purchase api response:" + serverResponse.toString());
        showPurchaseError(responseCode);
      break;
      }
    }
  }

}
