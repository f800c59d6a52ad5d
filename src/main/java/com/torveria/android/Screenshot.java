/*
 * Captures the held activity's window as JPEG bytes by drawing its decor view into a bitmap sized
 * to the default display and compressing it, returning null when nothing could be captured.
 */
package com.torveria.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class Screenshot {

    private Activity activity;

    public Screenshot(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null both when the decor view is absent and when any capture step throws; failures
     * are logged, not rethrown.
     */
    protected byte[] screenShot() throws IOException {
        byte[] screen = null;
        View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            Log.e("PUSHLINK", "Screen shot not captured. Use PushLink.setCurrentActivity inside onResume");
        } else {
            try {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                // ARGB_8888 uses four bytes per pixel, so a 1080x1920 display allocates about 8.3
                // MB before compression.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                rootView.draw(canvas);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 70 of 100 trades some fidelity for a smaller array.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                screen = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
                Log.e("PUSHLINK", "Screen shot not captured.", e);
            }
        }
        return screen;
    }
}
