package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.jp.Service;

class UnityProxy$26
    implements Runnable
{

    /**
     * Opens the contact document. UnityProxy$26$1 reports its dismissal to Unity.
     */
    public void run()
    {
        Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.CONTACT, new UnityProxy$26$1(this));
    }
}
