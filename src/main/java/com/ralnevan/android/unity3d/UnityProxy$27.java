package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.jp.Service;

class UnityProxy$27
    implements Runnable
{

    /**
     * Opens the legal document. UnityProxy$27$1 reports its dismissal to Unity.
     */
    public void run()
    {
        Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.LEGAL, new UnityProxy$27$1(this));
    }
}
