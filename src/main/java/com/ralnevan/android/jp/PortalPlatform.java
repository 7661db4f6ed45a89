/*
 * Prepares in-app billing, allows purchase requests only once a billing-support check has
 * answered, and opens the portal app through the ralnevan-jp URL scheme. When no installed app
 * handles that scheme, it offers a download page instead. Construction and start build the billing
 * service and observer, register the observer and start a support check; stop unregisters and
 * releases them, and a later start rebuilds them. Checks run at most once per 10 s, and the answer
 * arrives through onBillingSupported, the only place where checked becomes true. As a result
 * requestPurchase sees three states: supported, unsupported, or still unanswered. The dialog flows
 * report their end through complete.onDismiss.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanCore;
import com.ralnevan.android.PlatformManager;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.iab.BillingObserver;
import com.ralnevan.android.iab.BillingObserverRegistry;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Initializes the in-app billing service and handles purchase requests
 * and the launch of the portal app.
 */
public final class PortalPlatform implements PlatformManager.Platform {

	/**
	 * True between initBilling and stop; start rebuilds billing only when this is false.
	 */
	private boolean started;
	/**
	 * Both flags are reset to false whenever a check actually runs; checked turns true only when
	 * onBillingSupported answers.
	 */
	private boolean checked;
	private boolean billingSupported;
	private Handler handler;
	private RalnevanBillingService billingService;
	private BillingObserver billingListener;
	/**
	 * Zero lets the first check always run, because any current time minus 10000 exceeds it.
	 */
	private long lastCheckTime = 0;

	public PortalPlatform(Activity activity) {
		MLog.verbose("JPPlatform", "constructor of JPPlatform called");
		this.initBilling(activity);
	}

	private void initBilling(Activity activity) {
		// new Handler() binds to the calling thread's Looper, so initBilling must run on a thread
		// that has one, such as the UI thread.
		handler = new Handler();
		this.billingListener = new BillingObserver(activity, handler);
		this.billingService = new RalnevanBillingService();
		this.billingService.setActivity(activity);
		BillingObserverRegistry.register(this.billingListener);
		this.started = true;

		this.checkBillingSupported();
	}

	@Override
	public void start() {
		if (!this.started) {
			this.initBilling(ActivityProvider.getInstance().getActivity());
		}
	}

	@Override
	public void stop() {
		// Clearing started lets a later start call initBilling again with the current Activity.
		this.started = false;
		BillingObserverRegistry.unregister();
		billingService.release();
	}

	/**
	 * Checks billing support again, at most once every 10 seconds.
	 */
	private void checkBillingSupported() {
		long now=System.currentTimeMillis();
		// For example, a check at now=100000 stores that time. A call at 105000 fails 100000 <
		// 95000 and is skipped, while a call at 111000 passes 100000 < 101000 and runs.
		if(lastCheckTime<(now-10000)){
			lastCheckTime = now;
			MLog.debug("JPPlatform", "kicking checkBillingSupported.");
			// Clearing both flags makes requestPurchase show the try-again alert until this check
			// is answered.
			checked = false;
			billingSupported = false;
			// A request is sent only for GOOGLE_ANDROID_MARKET; for other markets nothing is
			// asked, so checked stays false after this point.
			if (PlatformManager.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
				boolean billingSupportedHere = this.billingService.checkBillingSupported();
				if (!billingSupportedHere) {
					MLog.error("JPPlatform", "Cannot start checkBillingSupported.");
				}
			}
		}else{
			MLog.debug("JPPlatform", "skip checkBillingSupported at this time.");
		}
	}

	@Override
	public void onBillingSupported(boolean response) {
		this.billingSupported = response;
		if (this.billingSupported) {
			MLog.info("JPPlatform", "Google in-app billing is supported.");
		} else {
			MLog.warning("JPPlatform", "Google in-app billing is not supported in this terminal.");
		}
		this.checked = true;
	}

	@Override
	public void openPortalApp(final Service.OnDialogComplete complete) throws SDKException {
		
		if (RalnevanCore.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
			this.showMessage("この機能はSandbox上では確認できません", complete);
			return;
		}

		String url = RalnevanCore.getInstance().getServerUrl() + '/';
		String downloadMessage = "モバゲーアプリをダウンロードしますか？";
		String launchMessage = "モバゲーアプリを開きます。";
		
		this.launchPortalApp(url, downloadMessage, launchMessage, complete);
	}

	@Override
	public void openUserProfile(final String url, final Service.OnDialogComplete complete) throws SDKException {
		
		if (RalnevanCore.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
			this.showMessage("この機能はSandbox上では確認できません", complete);
			return;
		}
		
		// The profile URL is encoded as the u value, and the whole URL is encoded again later as a
		// single query value.
		String fullUrl = RalnevanCore.getInstance().getServerUrl() + "/_u?u=" + Uri.encode(url); 
		String downloadMessage = "プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？";
		String launchMessage = "モバゲーアプリでプロフィールページを開きます。";
		
		this.launchPortalApp(fullUrl, downloadMessage, launchMessage, complete);
	}

	private void launchPortalApp(String url, 
			final String downloadMessage, final String launchMessage, 
			final Service.OnDialogComplete complete) throws SDKException {
		String encodedUrl = "";
		
		try {
			// If encoding fails, the method returns without any dialog and without calling
			// complete.
			encodedUrl = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		
		String portalUrl = "ralnevan-jp:///dashboard?url=" + encodedUrl;
		// アプリが存在するか確認する
		final Intent intent = new Intent (Intent.ACTION_VIEW , Uri.parse(portalUrl));
		final List<ResolveInfo> list = ActivityProvider.getInstance().getActivity().getPackageManager().queryIntentActivities(intent, 0);
		// An empty list means no installed app handles the ralnevan-jp scheme.
		if (list.isEmpty()) {
			// アプリがないので、ダウンロードを促す
			this.showDownloadDialog(downloadMessage, complete);
		} else {
			// On OK the app is launched. If that still throws ActivityNotFoundException, the
			// download offer is shown instead, and if that dialog fails, complete is dismissed
			// directly.
			DialogManager.getInstance().showConfirmDialog("", launchMessage, "OK", "キャンセル", new DialogManager.ConfirmListener() {

				@Override
				public void onOk() {
					MLog.info("JPPlatform", "start: launching portal app...");
					try {
						ActivityProvider.getInstance().getActivity().startActivity(intent);
						complete.onDismiss();
					} catch (ActivityNotFoundException e) {
						try {
							PortalPlatform.this.showDownloadDialog(downloadMessage, complete);
						} catch (SDKException e1) {
							e1.printStackTrace();
							complete.onDismiss();
						}
					}
				}
				@Override
				public void onCancel() {
					MLog.info("JPPlatform", "canceled: downloading portal app.");
					complete.onDismiss();
				}
			});
		}
	}

    /**
     * On OK, complete.onDismiss runs before the download URL is built, so the caller is released
     * even when building the URL fails and the method returns early.
     */
    void showDownloadDialog(String downloadMessage, final Service.OnDialogComplete complete) throws SDKException {
		DialogManager.getInstance().showConfirmDialog("", downloadMessage, "OK", "キャンセル", new DialogManager.ConfirmListener() {

			@Override
			public void onOk() {
				// ダウンロードへ
				MLog.info("JPPlatform", "starting to download portal app.");
				complete.onDismiss();

				String url;
				try {
					// The market value is amkt only for GOOGLE_ANDROID_MARKET and is the other
					// code for every other market.
					String market = (PlatformManager.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) ? "amkt" : "dena";

					String clientId = PlatformManager.getInstance().getGameId();
					String username = PlatformManager.getInstance().getUserId();
					url = RalnevanCore.getInstance().getServerUrl() + "/_ralnevan_portal_dl?_from=nativesdk&via_game_id=" + clientId + "&user_id=" + username + "&market=" + market;
				} catch (SDKException e1) {
					e1.printStackTrace();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ActivityProvider.getInstance().getActivity().startActivity(intent);

			}

			@Override
			public void onCancel() {
				MLog.info("JPPlatform", "canceled: downloading portal app.");
				complete.onDismiss();
			}
		});
    }

	/**
	 * If the alert cannot be shown, the error is logged and complete is never called.
	 */
	private void showMessage(String message, final Service.OnDialogComplete complete) throws SDKException {
		try {
			DialogManager.getInstance().showAlertDialog("", message, "OK", new DialogManager.AlertListener() {

				@Override
				public void onOk() {
					complete.onDismiss();
				}
			});
		} catch (SDKException e) {
			MLog.errorWithThrowable("JPPlatform", "showing confirm dialog error:", e);
		}
	}

	@Override
	public void requestPurchase(final String productId, final String productName, final String cryptedOption, final Service.OnDialogComplete complete) {
		//iab can be supported
		if (checked && billingSupported) {
			PurchaseController.getInstance().requestPurchase(this.billingService, productId, productName, cryptedOption, complete);

			//not-checked or not-supported
		} else {
			// When the check answered but billing is unsupported, a new check is started, subject
			// to the 10 s limit. If it runs, it resets checked, so the next request shows the
			// try-again alert until the new answer arrives.
			if (checked) {
				//need not-supported confirm
				//now checking billing support
				this.checkBillingSupported();
				//show not-supported message
				try {
					String title = "";
					String message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
					DialogManager.getInstance().showAlertDialog(title, message, "OK", new DialogManager.AlertListener() {

						@Override
						public void onOk() {
							MLog.info("JPPlatform", "confirmed:この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
							// complete may be null on these fallback paths, so it is dismissed
							// only when present.
							if(complete!=null){
								MLog.warning("JPPlatform", "BillingService is not supported in this console.");
								complete.onDismiss();
							}
						}
					});
				} catch (SDKException e) {
					MLog.errorWithThrowable("JPPlatform", "showing confirm dialog error:", e);
					if(complete!=null) {
						complete.onDismiss();
					}
				}

			} else {
				//billing is unchecked
				// A check that could not start, or that never answered, is kicked again here, subject
				// to the 10 s limit.
				this.checkBillingSupported();
				//show try-again message
				try {
					String title = "";
					String message = "購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。";
					DialogManager.getInstance().showAlertDialog(title, message, "OK", new DialogManager.AlertListener() {

						@Override
						public void onOk() {
							MLog.info("JPPlatform", "confirmed:購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
							if(complete!=null){
								MLog.warning("JPPlatform", "checkBillingSupported is running.");
								complete.onDismiss();
							}
						}
					});
				} catch (SDKException e) {
					MLog.errorWithThrowable("JPPlatform", "showing confirm dialog error:", e);
					if(complete!=null) {
						complete.onDismiss();
					}
				}
			}
		}
	}
}
