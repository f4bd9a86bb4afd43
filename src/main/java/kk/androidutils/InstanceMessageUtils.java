/*
 * Two helpers for telling the user something. One shows a short toast, and the other shows a
 * titled alert dialog. Both need a Context, and the dialog variant needs one that can host a
 * window.
 */
package kk.androidutils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class InstanceMessageUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a dialog with a single button that closes it.
     */
    public static void showMessage(Context context, String title, String message, String buttonText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }
}
