/*
 * Gives the shared channel screen the live layout and menu; subclasses read and set _canBack.
 */
package com.belrebex.catcheye;

import com.jalroria.security.R;

/**
 * Base of the live screen.
 */
public abstract class LiveActivity extends ChannelActivity
{
    /**
     * Whether a disconnect leaves the screen; cleared while the search screen is open.
     */
    protected boolean _canBack = true;

    public LiveActivity()
    {
        super( R.layout.live, R.menu.live );
    }
}
