/*
 * Binds the accountlocal_header layout, a LinearLayout root with an add-playlist button, a logout
 * button and a text view, to typed fields. inflate builds the view tree and passes its root to
 * bind. bind resolves each child by id and either returns a fully populated instance or throws, so
 * no field is ever null after construction.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class AccountlocalHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAddplaylist;

  @NonNull
  public final Button buttonLogout;

  @NonNull
  public final TextView textView;

  private AccountlocalHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonAddplaylist, @NonNull Button buttonLogout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.buttonAddplaylist = buttonAddplaylist;
    this.buttonLogout = buttonLogout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountlocalHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountlocalHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attachment, when requested, happens after
    // inflation through addView.
    View root = inflater.inflate(R.layout.accountlocal_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountlocalHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this block with id still holding the id that was not found.
    // The three lookups run in order, so the first absent one is the one reported.
    missingId: {
      id = R.id.button_addplaylist;
      Button buttonAddplaylist = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddplaylist == null) {
        break missingId;
      }

      id = R.id.button_logout;
      Button buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new AccountlocalHeaderBinding((LinearLayout) rootView, buttonAddplaylist, buttonLogout,
          textView);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
