package com.cysatix.obdcarcontrol.terminal;

import android.view.KeyEvent;

import java.io.IOException;

/**
 * Callers must handle IOException thrown while a key is processed.
 */
public interface ITerminalKeyListener {

    /**
     * Handle a key down event from the terminal widget.
     *
     * @throws java.io.IOException
     */
    public void handleKeyDown(int keyCode, KeyEvent event) throws IOException;

}
