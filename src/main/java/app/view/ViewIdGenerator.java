/*
 * Provides unique view IDs by delegating to the platform's View.generateViewId.
 */
package app.view;

import android.annotation.SuppressLint;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
    private static final AtomicInteger nextViewId=new AtomicInteger(1);
    /**
     * Silences the lint API-level check, since View.generateViewId needs API level 17 or newer.
     */
    @SuppressLint("NewApi")
    public static int generateViewId()
    {
        return View.generateViewId();
    }
}
