/*
 * Final guide screen with two pages stacked in one layout and switched by toggling their
 * visibility. The first page's visibility is the only page state. The next button and a tap on the
 * second page move forward, and back moves the other way. Moving past either end resets the whole
 * flow through the navigator.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class GuideCompleteFragment extends Fragment implements BackPressHandler {
    private SetupWizardController navigator;
    /**
     * Both page views are set in bindViews and read by the page methods, so those methods must not
     * run before the view exists.
     */
    private View firstPageView;
    private View secondPageView;

    public void setNavigator(SetupWizardController navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back never passes through to the host. It either returns to the first page or, from
        // there, resets the flow, and the press is reported as handled.
        showPreviousPage();
        return true;
    }

    private int getLayoutId() {
        return R.layout.layout_guide_complete;
    }

    // Goes back from the second page to the first; on the first page the flow ends.
    private void showPreviousPage() {
        if (firstPageView.getVisibility() != View.VISIBLE) {
            firstPageView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden page's space in the layout.
            secondPageView.setVisibility(View.INVISIBLE);
        } else {
            navigator.resetFlow();
        }
    }

    // Advances from the first page to the second; on the second page the flow ends.
    private void showNextPage() {
        if (firstPageView.getVisibility() == View.VISIBLE) {
            firstPageView.setVisibility(View.INVISIBLE);
            secondPageView.setVisibility(View.VISIBLE);
        } else {
            navigator.resetFlow();
        }
    }

    private void bindViews(View view) {
        firstPageView = view.findViewById(R.id.layout_guide_complete_01);
        secondPageView = view.findViewById(R.id.layout_guide_complete_02);

        // A tap on the second page calls showNextPage, which resets the flow whenever the first
        // page is not visible.
        secondPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextPage();
            }
        });

        view.findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });
    }
}
