package app.widget;

import android.widget.ImageView;

import com.teltetix.amlib.view.GifImageView;

/** The join status pair: the animated picture and the still one beside it. */
public class ConnectStatusAnimator {
    private final GifImageView animatedView;
    private final ImageView stillView;

    public ConnectStatusAnimator(GifImageView animatedView, ImageView stillView) {
        this.animatedView = animatedView;
        this.stillView = stillView;
    }

    public void setIcons(int animatedRes, int stillRes) {
        animatedView.setGifImageResource(animatedRes);
        stillView.setImageResource(stillRes);
    }
}
