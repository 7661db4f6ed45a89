package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.jp.Service;

class UnityProxy$25
    implements Runnable
{

    /**
     * Opens the agreement document. UnityProxy$25$1 reports its dismissal to Unity.
     */
    public void run()
    {
        Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.AGREEMENT, new UnityProxy$25$1(this));
    }
}
