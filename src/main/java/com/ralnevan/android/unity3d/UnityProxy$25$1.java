package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.jp.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$25$1
    implements Service.OnDialogComplete
{

    /**
     * Sends to the Unity object RalnevanCallback. The message is the same for every document type.
     */
    public void onDismiss()
    {
        UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
    }

    final UnityProxy$25 parent;

    UnityProxy$25$1(UnityProxy$25 parent)
    {
        this.parent = parent;
    }
}
