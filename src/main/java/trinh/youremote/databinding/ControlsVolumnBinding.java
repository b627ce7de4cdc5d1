/*
 * Binds the controls_volumn layout, a LinearLayout root holding four TextViews and a SeekBar, to
 * typed public fields. inflate builds the tree and hands it to bind. bind finds each child by id
 * and returns a complete binding, or throws naming the first id it could not find.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class ControlsVolumnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView, not a Button, so callers get TextView methods only; the lookup below
   * uses the same type.
   */
  @NonNull
  public final TextView buttonDown;

  @NonNull
  public final TextView buttonUp;

  @NonNull
  public final SeekBar seekBarVolumn;

  @NonNull
  public final TextView textViewStatus;

  @NonNull
  public final TextView title;

  private ControlsVolumnBinding(@NonNull LinearLayout rootView, @NonNull TextView buttonDown,
      @NonNull TextView buttonUp, @NonNull SeekBar seekBarVolumn, @NonNull TextView textViewStatus,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonDown = buttonDown;
    this.buttonUp = buttonUp;
    this.seekBarVolumn = seekBarVolumn;
    this.textViewStatus = textViewStatus;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlsVolumnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlsVolumnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the explicit addView below attaches the root when
    // requested.
    View root = inflater.inflate(R.layout.controls_volumn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlsVolumnBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Order is button_down, button_up, seekBar_volumn, textViewStatus, title. For a layout lacking
    // both button_up and title, the break happens at button_up and the message names it alone.
    missingId: {
      id = R.id.button_down;
      TextView buttonDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonDown == null) {
        break missingId;
      }

      id = R.id.button_up;
      TextView buttonUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonUp == null) {
        break missingId;
      }

      id = R.id.seekBar_volumn;
      SeekBar seekBarVolumn = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVolumn == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All five children are non-null by this point; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ControlsVolumnBinding((LinearLayout) rootView, buttonDown, buttonUp, seekBarVolumn,
          textViewStatus, title);
    }
    // Resolves the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
