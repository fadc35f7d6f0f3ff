/*
 * Binds the fragment_start_up layout to typed fields. inflate builds the tree and passes it to
 * bind, which looks up four required views under a RelativeLayout root. bind throws, naming the
 * first view it cannot find, and otherwise builds the object that exposes them, with the root
 * available through getRoot.
 */
package app.layout2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.teltetix.ezcastpro.R;

public final class FragmentStartUpBinding {
  @NonNull
  private final android.widget.RelativeLayout rootView;

  @NonNull
  public final android.widget.RelativeLayout announceBoardPlace;

  @NonNull
  public final android.widget.ImageView progressImage;

  @NonNull
  public final android.widget.TextView skipText;

  @NonNull
  public final com.teltetix.ezdisplay.view.NonLeakingWebView webView;

  /**
   * The first two parameters are both RelativeLayouts, root and then announceBoardPlace. Java
   * accepts them swapped without error, so the call order in bind matters.
   */
  private FragmentStartUpBinding(@NonNull android.widget.RelativeLayout rootView,
      @NonNull android.widget.RelativeLayout announceBoardPlace,
      @NonNull android.widget.ImageView progressImage, @NonNull android.widget.TextView skipText,
      @NonNull com.teltetix.ezdisplay.view.NonLeakingWebView webView) {
    this.rootView = rootView;
    this.announceBoardPlace = announceBoardPlace;
    this.progressImage = progressImage;
    this.skipText = skipText;
    this.webView = webView;
  }

  @NonNull
  public android.widget.RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStartUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent's layout parameters apply, then attaches by hand.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_start_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStartUpBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, and a break reports it. For example, if skip_textview is
    // missing while announce_board_place and progress_imageview are present, the message names
    // skip_textview and webview is never looked up.
    missingId: {
      id = R.id.announce_board_place;
      android.widget.RelativeLayout announceBoardPlace = ViewBindings.findChildViewById(rootView, R.id.announce_board_place);
      if (announceBoardPlace == null) {
        break missingId;
      }

      id = R.id.progress_imageview;
      android.widget.ImageView progressImage = ViewBindings.findChildViewById(rootView, R.id.progress_imageview);
      if (progressImage == null) {
        break missingId;
      }

      id = R.id.skip_textview;
      android.widget.TextView skipText = ViewBindings.findChildViewById(rootView, R.id.skip_textview);
      if (skipText == null) {
        break missingId;
      }

      id = R.id.webview;
      // Typed as NonLeakingWebView, so a plain WebView declared under this id throws
      // ClassCastException at this assignment.
      com.teltetix.ezdisplay.view.NonLeakingWebView webView = ViewBindings.findChildViewById(rootView, R.id.webview);
      if (webView == null) {
        break missingId;
      }

      // Requires the inflated root to be a RelativeLayout; another root type fails this cast.
      return new FragmentStartUpBinding((android.widget.RelativeLayout) rootView,
          announceBoardPlace, progressImage, skipText, webView);
    }
    // The resource name of the missing id goes into the message, and no partly bound object is
    // ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
