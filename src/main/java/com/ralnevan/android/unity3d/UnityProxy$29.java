package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;

class UnityProxy$29
    implements Runnable
{

    /**
     * Opens the user's profile. UnityProxy$29$1 reports its dismissal to Unity.
     */
    public void run()
    {
        Service.openUserProfile(userId, new UnityProxy$29$1(this));
    }

    private final String userId;

    UnityProxy$29(String userId)
    {
        this.userId = userId;
    }
}
