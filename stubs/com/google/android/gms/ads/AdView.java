// Stand-in for the ad service's banner view. Nothing is fetched: once loaded it shows a plain
// placeholder, and it keeps the state that the activity's life cycle gives it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing is fetched, so the unit is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Loads the banner for the request. */
    public void loadAd(AdRequest request) {
        loaded = request != null;
        invalidate();
    }

    /** Nothing is refreshed here. */
    public void resume() {
    }

    /** Nothing is refreshed here. */
    public void pause() {
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) {
            return;
        }
        paint.setColor(Color.rgb(255, 224, 130));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
