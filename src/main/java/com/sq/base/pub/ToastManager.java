package com.sq.base.pub;

import android.widget.Toast;

/** The one toast ToastRunnable shows (a new one replaces it) and whether it is tinted black. */
public class ToastManager {
    public static Toast toast;
    public static boolean useTint;
}
