package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;

// Registers the UnityProxy platform listener

class UnityProxy$1
    implements Runnable
{

    /**
     * Every run creates a new listener and adds it.
     */
    public void run()
    {
        Ralnevan.addPlatformListener(new UnityProxy$1$1(this));
    }
}
