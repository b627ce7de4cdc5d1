/*
 * Binds the dialog_open layout, a LinearLayout root holding two image buttons and four buttons, to
 * typed public fields. Both inflate overloads lead into bind, which finds each child by id in a
 * fixed order. It returns a binding only when all six are present and otherwise throws naming the
 * first absent id. The one-argument inflate gives the root no parent, so the root gets no layout
 * params from one.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class DialogOpenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * addButton and playButton are ImageButtons while the other four are Buttons; each field's type
   * matches the type its lookup in bind is assigned to.
   */
  @NonNull
  public final ImageButton addButton;

  @NonNull
  public final Button buttonAddToPlaylist;

  @NonNull
  public final Button buttonInsertToQueues;

  @NonNull
  public final Button buttonPlayLocal;

  @NonNull
  public final Button buttonSubscribe;

  @NonNull
  public final ImageButton playButton;

  private DialogOpenBinding(@NonNull LinearLayout rootView, @NonNull ImageButton addButton,
      @NonNull Button buttonAddToPlaylist, @NonNull Button buttonInsertToQueues,
      @NonNull Button buttonPlayLocal, @NonNull Button buttonSubscribe,
      @NonNull ImageButton playButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.buttonAddToPlaylist = buttonAddToPlaylist;
    this.buttonInsertToQueues = buttonInsertToQueues;
    this.buttonPlayLocal = buttonPlayLocal;
    this.buttonSubscribe = buttonSubscribe;
    this.playButton = playButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOpenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent shapes the root's layout params but the root is not attached to it here; addView
    // below does that only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_open, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOpenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Lookups run add_button, button_add_to_playlist, button_insert_to_queues, button_play_local,
    // button_subscribe, play_button. If play_button alone is absent, five succeed and id holds
    // R.id.play_button at the break.
    missingId: {
      id = R.id.add_button;
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.button_add_to_playlist;
      Button buttonAddToPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddToPlaylist == null) {
        break missingId;
      }

      id = R.id.button_insert_to_queues;
      Button buttonInsertToQueues = ViewBindings.findChildViewById(rootView, id);
      if (buttonInsertToQueues == null) {
        break missingId;
      }

      id = R.id.button_play_local;
      Button buttonPlayLocal = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlayLocal == null) {
        break missingId;
      }

      id = R.id.button_subscribe;
      Button buttonSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubscribe == null) {
        break missingId;
      }

      id = R.id.play_button;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      // Reached only with all six children found; a root that is not a LinearLayout throws
      // ClassCastException in the cast.
      return new DialogOpenBinding((LinearLayout) rootView, addButton, buttonAddToPlaylist,
          buttonInsertToQueues, buttonPlayLocal, buttonSubscribe, playButton);
    }
    // Turns the id from the failed step into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
