package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.jp.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$27$1
    implements Service.OnDialogComplete
{

    /**
     * Sends the shared openDocument dismissal message, which does not include the document type.
     */
    public void onDismiss()
    {
        UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
    }

    final UnityProxy$27 parent;

    UnityProxy$27$1(UnityProxy$27 parent)
    {
        this.parent = parent;
    }
}
