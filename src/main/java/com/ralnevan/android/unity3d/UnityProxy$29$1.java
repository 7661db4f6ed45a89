package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$29$1
    implements Service.OnDialogComplete
{

    /**
     * This uses the common Service dialog callback, and the message marks dismissal of the user
     * profile as onSuccess.
     */
    public void onDismiss()
    {
        UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openUserProfile.onDismiss()::onSuccess");
    }

    final UnityProxy$29 parent;

    UnityProxy$29$1(UnityProxy$29 parent)
    {
        this.parent = parent;
    }
}
