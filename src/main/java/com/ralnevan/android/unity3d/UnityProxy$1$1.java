package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;

// Platform listener that forwards Ralnevan SDK callbacks to UnityProxy

class UnityProxy$1$1 implements Ralnevan.PlatformListener
{
    /*
     * Call in case of user invoked login.
     */
    public void onLoginComplete(String userid)
                                      {
									    	// Unity hears of the login before the flag is set;
									    	// registerTick still waits for the splash to complete.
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
									    	
									    	// Unity is told that login is required before the SDK
									    	// login dialog is opened.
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
                                      
    /**
     * Hides the splash, then records completion. Unlike the activity's listener, this one does not
     * log.
     */
    public void onSplashComplete()
                                      {
											//Hide splash screen
											Ralnevan.hideSplashScreen();
											
											mSplashCompleted = true;
											
											checkOnComplete();
									    }
									    
    /**
     * This runs on every completion, so once both flags are true, a second login completion calls
     * registerTick again.
     */
    private void checkOnComplete() {
        if (mLoginCompleted && mSplashCompleted) {
            Ralnevan.registerTick();
        }
    }
    
    final UnityProxy$1 parent;

    UnityProxy$1$1(UnityProxy$1 parent)
    {
		super();
		this.parent = parent;
		// Both flags start false, so registerTick cannot run until each callback has fired at
		// least once.
		mLoginCompleted = false;
		mSplashCompleted = false;
    }
    
    boolean mLoginCompleted;
    boolean mSplashCompleted;
}
