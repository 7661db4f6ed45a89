package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.jp.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$26$1
    implements Service.OnDialogComplete
{

    /**
     * This is the same message the other openDocument dialogs send, so Unity cannot tell which
     * document closed.
     */
    public void onDismiss()
    {
        UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
    }

    final UnityProxy$26 parent;

    UnityProxy$26$1(UnityProxy$26 parent)
    {
        this.parent = parent;
    }
}
