/*
 * Builds AlertDialogs on the activity held by ActivityProvider and forwards each button tap to a
 * small listener interface. getInstance checks initialization first, so a caller gets an
 * SDKException before Ralnevan.initialize has run.
 */
package com.ralnevan.android;

import android.app.AlertDialog;

import com.ralnevan.android.lang.SDKException;

/**
 * Confirm and alert dialogs on the SDK's activity.
 */
public final class DialogManager {
	private static final DialogManager instance = new DialogManager();

	public interface ConfirmListener {
		void onOk();

		void onCancel();
	}

	public interface AlertListener {
		void onOk();
	}

	public static DialogManager getInstance() throws SDKException {
		// Called only for its check: it throws SDKException while no RalnevanCore exists.
		RalnevanCore.getInstance();
		return instance;
	}

	public void showConfirmDialog(String title, String message, String positive, String negative,
			final ConfirmListener listener) {
		// With setCancelable(false), back and outside taps do not close the dialog, so it ends
		// through a button and its listener callback.
		new AlertDialog.Builder(ActivityProvider.getInstance().getCurrentActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positive, (dialog, which) -> listener.onOk())
				.setNegativeButton(negative, (dialog, which) -> listener.onCancel())
				.setCancelable(false).show();
	}

	public void showAlertDialog(String title, String message, String ok, final AlertListener listener) {
		new AlertDialog.Builder(ActivityProvider.getInstance().getCurrentActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, (dialog, which) -> listener.onOk())
				.setCancelable(false).show();
	}
}
