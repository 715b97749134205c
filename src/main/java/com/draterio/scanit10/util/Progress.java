/*
 * Keeps at most one indeterminate, non-cancelable progress dialog in a static field; show replaces
 * any current one, and dismiss closes it and forgets it.
 */
package com.draterio.scanit10.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog that shows while the app works.
 */
public final class Progress {

    private static ProgressDialog dialog;

    private Progress() {
    }

    public static void show(Context context, int messageId) {
        dismiss();
        dialog = ProgressDialog.show(context, null, context.getString(messageId), true, false);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
