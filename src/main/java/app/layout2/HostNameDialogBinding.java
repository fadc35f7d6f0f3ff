/*
 * Binds the host_name_dialog layout, whose root view is itself the only EditText, so the root and
 * hostNameInput are the same object. Callers use one of the inflate overloads or bind an already
 * inflated view, then read the typed host name through hostNameInput.
 */
package app.layout2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltetix.ezcastpro.R;

public final class HostNameDialogBinding {
  @NonNull
  private final EditText root;

  @NonNull
  public final EditText hostNameInput;

  private HostNameDialogBinding(@NonNull EditText rootView, @NonNull EditText hostNameInput) {
    this.root = rootView;
    this.hostNameInput = hostNameInput;
  }

  @NonNull
  public EditText getRoot() {
    return root;
  }

  @NonNull
  public static HostNameDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HostNameDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so parent only supplies layout params; attaching, when
    // asked for, is done separately by addView.
    View root = inflater.inflate(R.layout.host_name_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HostNameDialogBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    EditText hostNameInput = (EditText) rootView;

    return new HostNameDialogBinding((EditText) rootView, hostNameInput);
  }
}
