// Stand-in for the Toasty library (styled toasts), which is not served here. A plain stand-in
// written for this project from its callers, not the library's code: each call returns a plain
// Toast carrying the message; the caller shows it.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    public static Toast error(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
