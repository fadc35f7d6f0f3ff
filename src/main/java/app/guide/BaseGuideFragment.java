package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.iezvu.activity.DeviceActivity;

/**
 * Base for guide screens. Subclasses supply the layout and wire its views, and the navigator is
 * given at construction; a screen the system recreated takes its host's when its view is made.
 */
public abstract class BaseGuideFragment extends Fragment {
    protected SetupWizardController navigator;

    public BaseGuideFragment(SetupWizardController navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        if (navigator == null) {
            navigator = ((DeviceActivity) getActivity()).getDeviceHelper();
        }
        bindViews(rootView);
        return rootView;
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews(View rootView);
}
