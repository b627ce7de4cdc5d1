/*
 * Wraps the inflated account_header layout, a LinearLayout root holding four buttons and a text
 * view, in one object whose public final fields give typed access to those children. Callers
 * create it through inflate, which inflates the layout and hands the root to bind, or they call
 * bind directly on a view already inflated elsewhere. bind looks each child up by id and stops
 * with an exception if any is absent, so an instance never holds a null field.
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

public final class AccountHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonFavorite;

  @NonNull
  public final Button buttonLogout;

  @NonNull
  public final Button buttonMyLikes;

  @NonNull
  public final Button buttonMyVideos;

  @NonNull
  public final TextView textView;

  private AccountHeaderBinding(@NonNull LinearLayout rootView, @NonNull Button buttonFavorite,
      @NonNull Button buttonLogout, @NonNull Button buttonMyLikes, @NonNull Button buttonMyVideos,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.buttonFavorite = buttonFavorite;
    this.buttonLogout = buttonLogout;
    this.buttonMyLikes = buttonMyLikes;
    this.buttonMyVideos = buttonMyVideos;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets parent supply layout params for the root;
    // attaching is then done by hand only when asked, so the returned binding is the same either
    // way.
    View root = inflater.inflate(R.layout.account_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // The labeled block lets any failed lookup break to the shared exception code below, and only
    // a full run reaches the return. Lookups run in a fixed order, so if both button_favorite and
    // button_logout are absent, the exception names button_favorite.
    missingId: {
      id = R.id.button_favorite;
      Button buttonFavorite = ViewBindings.findChildViewById(rootView, id);
      if (buttonFavorite == null) {
        break missingId;
      }

      id = R.id.button_logout;
      Button buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.button_my_likes;
      Button buttonMyLikes = ViewBindings.findChildViewById(rootView, id);
      if (buttonMyLikes == null) {
        break missingId;
      }

      id = R.id.button_my_videos;
      Button buttonMyVideos = ViewBindings.findChildViewById(rootView, id);
      if (buttonMyVideos == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; a root of another type makes it throw
      // ClassCastException.
      return new AccountHeaderBinding((LinearLayout) rootView, buttonFavorite, buttonLogout,
          buttonMyLikes, buttonMyVideos, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
