/*
 * Binds the fragment_device_search layout to typed fields, so callers reach its views without
 * their own lookups. inflate builds the view tree and passes the root to bind. bind resolves nine
 * required views in a fixed order and throws, naming the first one it cannot find. Only when all
 * nine are found does it call the private constructor. getRoot returns the ConstraintLayout root
 * for use as the fragment's view.
 */
package app.layout2;

import androidx.viewbinding.ViewBindings;

import com.teltetix.ezcastpro.R;

/**
 * Instances come only from inflate or bind, so every public field refers to a view that was
 * actually found.
 */
public final class FragmentDeviceSearchBinding {
  @androidx.annotation.NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout rootView;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout bottomLayout;

  @androidx.annotation.NonNull
  public final androidx.recyclerview.widget.RecyclerView deviceList;

  @androidx.annotation.NonNull
  public final android.widget.TextView emptyView;

  @androidx.annotation.NonNull
  public final android.widget.ImageView preferenceIcon;

  @androidx.annotation.NonNull
  public final android.widget.ImageView searchCloseIcon;

  @androidx.annotation.NonNull
  public final android.widget.ProgressBar searchProgress;

  /**
   * Arguments are positional, and several share a type: two ImageViews and two TextViews. Java
   * accepts a swapped pair without error, so bind must pass them in exactly this order.
   */
  private FragmentDeviceSearchBinding(@androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout rootView,
      @androidx.annotation.NonNull android.widget.RelativeLayout bottomLayout,
      @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout container,
      @androidx.annotation.NonNull android.widget.ImageView preferenceIcon,
      @androidx.annotation.NonNull android.widget.ImageView searchCloseIcon,
      @androidx.annotation.NonNull android.widget.ProgressBar searchProgress,
      @androidx.annotation.NonNull androidx.recyclerview.widget.RecyclerView deviceList,
      @androidx.annotation.NonNull android.widget.LinearLayout toolbar,
      @androidx.annotation.NonNull android.widget.TextView tvDirectLink,
      @androidx.annotation.NonNull android.widget.TextView emptyView) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.preferenceIcon = preferenceIcon;
    this.searchCloseIcon = searchCloseIcon;
    this.searchProgress = searchProgress;
    this.deviceList = deviceList;
    this.emptyView = emptyView;
  }

  @androidx.annotation.NonNull
  public androidx.constraintlayout.widget.ConstraintLayout getRoot() {
    return rootView;
  }

  @androidx.annotation.NonNull
  public static FragmentDeviceSearchBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent's layout parameters still apply, and then attaches
    // by hand. parent may be null only when attachToParent is false, because addView is called on
    // it otherwise.
    android.view.View root = inflater.inflate(R.layout.fragment_device_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @androidx.annotation.NonNull
  public static FragmentDeviceSearchBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
    // id always holds the resource id being looked up, so after a break it names the view that was
    // missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw that follows it. A
    // successful run returns from inside the block and never reaches the throw.
    missingId: {
      id = R.id.bottom;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself. A view with this id but of another class throws ClassCastException at this
      // assignment, not the missing-view error.
      android.widget.RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView, R.id.bottom);
      if (bottomLayout == null) {
        break missingId;
      }

      id = com.karumi.dexter.R.id.container;
      androidx.constraintlayout.widget.ConstraintLayout container = ViewBindings.findChildViewById(rootView, com.karumi.dexter.R.id.container);
      if (container == null) {
        break missingId;
      }

      id = R.id.iv_preference;
      android.widget.ImageView preferenceIcon = ViewBindings.findChildViewById(rootView, R.id.iv_preference);
      if (preferenceIcon == null) {
        break missingId;
      }

      id = R.id.iv_search_close;
      android.widget.ImageView searchCloseIcon = ViewBindings.findChildViewById(rootView, R.id.iv_search_close);
      if (searchCloseIcon == null) {
        break missingId;
      }

      id = R.id.pb_searching_device;
      android.widget.ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, R.id.pb_searching_device);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.rv_device_list;
      androidx.recyclerview.widget.RecyclerView deviceList = ViewBindings.findChildViewById(rootView, R.id.rv_device_list);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      android.widget.LinearLayout toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_direct_link;
      android.widget.TextView tvDirectLink = ViewBindings.findChildViewById(rootView, R.id.tv_direct_link);
      if (tvDirectLink == null) {
        break missingId;
      }

      id = R.id.tv_empty_view;
      android.widget.TextView emptyView = ViewBindings.findChildViewById(rootView, R.id.tv_empty_view);
      if (emptyView == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new FragmentDeviceSearchBinding((androidx.constraintlayout.widget.ConstraintLayout) rootView,
          bottomLayout, container, preferenceIcon, searchCloseIcon, searchProgress, deviceList,
          toolbar, tvDirectLink, emptyView);
    }
    // Turns the integer id into its package-qualified resource name, so the message names the view
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
