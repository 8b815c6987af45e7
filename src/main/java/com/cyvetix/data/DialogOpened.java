package com.cyvetix.data;

import android.app.Dialog;

/**
 * Class to store al opened dialogs and it's visibility state
 */

public class DialogOpened {

    public Dialog dialog;
    public boolean wasVisible;
}
