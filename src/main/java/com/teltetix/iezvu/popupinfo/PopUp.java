/*
 * Shows a sequence of image pages in a dialog fragment, using a custom pager with a page
 * indicator, and tells a listener when the guide finishes or the back key is pressed. The setters
 * for full screen, swipe mode and finish-button mode only take effect if called before the
 * fragment is shown, because onCreate, onCreateView and the adapter read those fields at those
 * points. The static check and saveSkipMessage share one preferences file per key holding a single
 * flag, so a caller can keep showing the guide until it is skipped for good.
 */
package com.teltetix.iezvu.popupinfo;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.devicelist.CustomViewPager;
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator;

public class PopUp extends DialogFragment {
    /**
     * Set in onCreateView; the back-key handler and showNextPage read its current item.
     */
    private CustomViewPager viewPager;
    private int[] imageResources;
    private boolean swipeMode = true;
    /**
     * Zero hides the finish button; any other value shows it on the last page.
     */
    private int finishButtonMode = 0;
    private boolean fullScreen = false;
    /**
     * Called without a null check from the back-key handler and from page taps, so it must be set
     * before the dialog is shown.
     */
    private PopUpListener listener;

    public static boolean shouldShowMessage(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        // The flag defaults to false, so a key that has never been saved returns true.
        return !pref.getBoolean("skipMessage", false);
    }

    public void setFullScreen(boolean fullScreen){
        this.fullScreen = fullScreen;
    }

    public void setFinishButtonMode(final int mode){
        this.finishButtonMode = mode;
    }

    /**
     * Writes the flag into a preferences file named by the key; apply() persists it in the
     * background, and later shouldShowMessage calls with the same key return false.
     */
    public void saveSkipMessage(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("skipMessage", true);
        e.apply();
    }

    public void setListener(PopUpListener listener) {
        this.listener = listener;
    }

    public void setSwipeMode(boolean swipeMode) {
        this.swipeMode = swipeMode;
    }

    public PopUp(int[] imageResources) {
        this.imageResources = imageResources;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, so changing fullScreen after
        // onCreate has no effect.
        if (fullScreen) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_dialog, container, false);
        viewPager = (CustomViewPager) view.findViewById(R.id.guide_view_pager);
        GuidePagerAdapter adapter = new GuidePagerAdapter(getActivity(), imageResources);
        viewPager.setAdapter(adapter);
        // In non-swipe mode, pages advance only through the taps the adapter handles.
        viewPager.setSwipeMode(swipeMode);
        ViewPagerIndicator indicatorLine = (ViewPagerIndicator) view.findViewById(R.id.indicator_line);
        indicatorLine.setViewPager(viewPager);
        // Taps outside don't close the dialog, and the back key is consumed below, so the listener
        // decides when the guide ends.
        getDialog().setCanceledOnTouchOutside(false);
        // Requested before the view is returned, since window features can't be requested once the
        // dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key's down and up events both return true, so back never cancels the
                // dialog; only the down event reaches the listener, giving one call per press with
                // the page index, for example 2 on the third page.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        listener.onBackPressed(viewPager.getCurrentItem());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface PopUpListener {
        void onFinish();

        void onBackPressed(int position);
    }

    private void showNextPage() {
        // The adapter never calls this on the last page, where it calls onFinish instead.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Builds one page per image resource and returns the inflated view itself as the page key,
     * which isViewFromObject relies on.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        private Context context;
        private int[] imageResources;

        public GuidePagerAdapter(Context context, int[] imageResources) {
            this.context = context;
            this.imageResources = imageResources;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_pager_item, null);

            // In non-swipe mode, a tap on the last page (position length - 1, e.g. 2 of 3 images)
            // finishes and any other tap moves one page on.
            if (!swipeMode) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageResources.length - 1 == position) {
                            listener.onFinish();
                        } else {
                            showNextPage();
                        }
                    }
                });
            }

            // The last page is the only one whose button visibility is changed, and only when
            // finishButtonMode is nonzero.
            if (imageResources.length - 1 == position && finishButtonMode != 0) {
                ImageButton finishButton = (ImageButton) layout.findViewById(R.id.finish_button);
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onFinish();
                    }
                });
            }

            ImageView iv = (ImageView) layout.findViewById(com.karumi.dexter.R.id.image);
            iv.setImageResource(imageResources[position]);

            // The adapter must add the page to the container itself; destroyItem removes the same
            // view object.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

}
