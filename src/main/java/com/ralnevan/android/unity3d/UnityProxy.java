/*
 * Bridges a Unity game and the SDK in both directions. Calls from the game go through the static
 * open and add methods, which wrap the work in a small Runnable class and post it to the current
 * activity. SDK results come back as UnitySendMessage calls to one named object, with a method
 * name and a string payload. Login events take that route through LoginListener, which
 * AddPlatformListener registers, and which relays each event through the LoginProxy methods.
 * Document and profile dialogs report their dismissal through callback objects created with the
 * Runnable that opened them.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.jp.Service;
import com.unity3d.player.UnityPlayer;

/**
 * The calls a Unity game makes, and the SDK's events sent to the Unity object RalnevanCallback.
 * Each call runs its Runnable on the activity's UI thread.
 */
public final class UnityProxy {
    /**
     * Must match the name of the game object in the Unity scene, because UnitySendMessage delivers
     * by object name, and every message in this class uses it.
     */
    private static final String CALLBACK_OBJECT = "RalnevanCallback";

    /**
     * The activity is looked up on each call rather than cached, so the Runnable goes to whichever
     * activity is current at that moment.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = ActivityProvider.getInstance().getCurrentActivity();
        activity.runOnUiThread(runnable);
    }

    /**
     * Each call builds a new LoginListener whose login and splash flags both start false.
     */
    public static void addPlatformListener() {
        runOnUiThread(new AddPlatformListener());
    }

    public static void openAgreement() {
        runOnUiThread(new OpenAgreement());
    }

    public static void openContact() {
        runOnUiThread(new OpenContact());
    }

    public static void openLegal() {
        runOnUiThread(new OpenLegal());
    }

    public static void openUserProfile(String userId) {
        runOnUiThread(new OpenUserProfile(userId));
    }

    /**
     * Unlike the open methods, the LoginProxy methods call UnitySendMessage directly on the
     * caller's thread; events that carry no data send an empty string as the payload.
     */
    public static void LoginProxyLoginComplete(String userId) {
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginComplete", userId);
    }

    public static void LoginProxyLoginRequired() {
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginRequired", "");
    }

    public static void LoginProxyLoginCancel() {
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginCancel", "");
    }

    public static void LoginProxyLoginError(Error error) {
        String json;
        // Any exception, including a NullPointerException from a null error, is caught here, so
        // Unity still gets OnLoginError, but with an empty payload that the game must handle.
        try {
            json = error.toJson().toString();
        } catch (Exception e) {
            json = "";
        }
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginError", json);
    }

    /**
     * Hands a remote notification's payload, as C2DMBaseReceiver's notification puts it, to Unity.
     */
    public static void handleIntent(Intent intent) {
        // A null intent, or one without the payload extra, sends nothing to Unity.
        String payload = intent == null ? null : intent.getStringExtra(C2DMBaseReceiver.EXTRA_PAYLOAD);
        if (payload != null) {
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnRemoteNotification", payload);
        }
    }

    // Registers the UnityProxy platform listener
    static final class AddPlatformListener
        implements Runnable
    {

        public void run()
        {
            Ralnevan.addPlatformListener(new LoginListener(this));
        }
    }

    // Platform listener that forwards Ralnevan SDK callbacks to UnityProxy
    static final class LoginListener implements Ralnevan.PlatformListener
    {
        /*
         * Call in case of user invoked login.
         */
        public void onLoginComplete(String userid)
        {
            // Unity is told first; only then is the flag set and the tick check run.
            UnityProxy.LoginProxyLoginComplete(userid);
            mLoginCompleted = true;

            checkOnComplete();
        }

        /*
         * Call in case of login required.
         */
        public void onLoginRequired()
        {
            UnityProxy.LoginProxyLoginRequired();

            // After Unity hears that login is required, the SDK's own login dialog is shown; its
            // result comes back through onLoginComplete, onLoginCancel or onLoginError.
            Ralnevan.showLoginDialog();
        }

        /*
         * Call in case of login canceled.
         */
        public void onLoginCancel()
        {
            UnityProxy.LoginProxyLoginCancel();
        }

        /*
         * Call in case of login error.
         */
        public void onLoginError(com.ralnevan.android.Error error)
        {
            UnityProxy.LoginProxyLoginError(error);
        }

        public void onSplashComplete()
        {
            //Hide splash screen
            Ralnevan.hideSplashScreen();

            // The splash and the login may finish in either order, and only the second of the two
            // starts the tick.
            mSplashCompleted = true;

            checkOnComplete();
        }

        /**
         * Example: the splash ends first, giving (login false, splash true), so no tick; then
         * login completes, giving (true, true), so registerTick runs. The flags are never cleared,
         * so any later call of either method makes another registerTick call.
         */
        private void checkOnComplete() {
            if (mLoginCompleted && mSplashCompleted) {
                Ralnevan.registerTick();
            }
        }

        final AddPlatformListener parent;

        LoginListener(AddPlatformListener parent)
        {
            super();
            this.parent = parent;
            mLoginCompleted = false;
            mSplashCompleted = false;
        }

        /**
         * These flags belong to each listener instance, so two registered listeners keep separate
         * state.
         */
        boolean mLoginCompleted;
        boolean mSplashCompleted;
    }

    static final class OpenAgreement
        implements Runnable
    {

        /**
         * Opens the agreement document. AgreementClosed reports its dismissal to Unity.
         */
        public void run()
        {
            // The agreement uses the jp Service's document dialog, while the user profile uses the
            // common Service.
            Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.AGREEMENT, new AgreementClosed(this));
        }
    }

    static final class AgreementClosed
        implements Service.OnDialogComplete
    {

        /**
         * Sends to the Unity object RalnevanCallback. The message is the same for every document type.
         */
        public void onDismiss()
        {
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnDialogComplete", "openDocument.onDismiss()");
        }

        final OpenAgreement parent;

        AgreementClosed(OpenAgreement parent)
        {
            this.parent = parent;
        }
    }

    static final class OpenContact
        implements Runnable
    {

        /**
         * Opens the contact document. ContactClosed reports its dismissal to Unity.
         */
        public void run()
        {
            // Dismissal sends the same OnDialogComplete payload as the agreement and legal
            // documents, so Unity cannot tell from the message which document was closed.
            Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.CONTACT, new ContactClosed(this));
        }
    }

    static final class ContactClosed
        implements Service.OnDialogComplete
    {

        public void onDismiss()
        {
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnDialogComplete", "openDocument.onDismiss()");
        }

        final OpenContact parent;

        ContactClosed(OpenContact parent)
        {
            this.parent = parent;
        }
    }

    static final class OpenLegal
        implements Runnable
    {

        /**
         * Opens the legal document. LegalClosed reports its dismissal to Unity.
         */
        public void run()
        {
            Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.LEGAL, new LegalClosed(this));
        }
    }

    static final class LegalClosed
        implements Service.OnDialogComplete
    {

        public void onDismiss()
        {
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnDialogComplete", "openDocument.onDismiss()");
        }

        final OpenLegal parent;

        LegalClosed(OpenLegal parent)
        {
            this.parent = parent;
        }
    }

    static final class OpenUserProfile
        implements Runnable
    {

        /**
         * Opens the user's profile. UserProfileClosed reports its dismissal to Unity.
         */
        public void run()
        {
            // The id is passed on exactly as Unity gave it, with no check here.
            com.ralnevan.android.social.common.Service.openUserProfile(userId, new UserProfileClosed(this));
        }

        private final String userId;

        OpenUserProfile(String userId)
        {
            this.userId = userId;
        }
    }

    static final class UserProfileClosed
        implements com.ralnevan.android.social.common.Service.OnDialogComplete
    {

        public void onDismiss()
        {
            // This payload text differs from the one the document dialogs send, which is what lets
            // Unity tell a closed profile from a closed document.
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnDialogComplete", "openUserProfile.onDismiss()::onSuccess");
        }

        final OpenUserProfile parent;

        UserProfileClosed(OpenUserProfile parent)
        {
            this.parent = parent;
        }
    }
}
