// Stand-in for the GDT banner SDK, which no registry serves. It shows no real ad: after loadAD()
// it answers on the main thread, an ad (a text naming the position id) for a non-empty position id,
// no ad for an empty one; a click and its first attach to a window reach the listener.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class BannerView extends TextView {
    public static final int NO_AD = 5004;
    private final String posId;
    private AbstractBannerADListener listener;
    private boolean exposed;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.posId = posId;
        setText("GDT banner " + posId);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
    }

    /**
     * This does nothing here, whereas the GDT SDK's banner uses the value as its auto-refresh
     * interval in seconds.
     */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    listener.onNoAD(new AdError(NO_AD, "no ad for an empty position id"));
                } else {
                    listener.onADReceiv();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!exposed) {
            exposed = true;
            listener.onADExposure();
        }
    }
}
