/*
 * Binds the controls_bar layout, a LinearLayout root holding five image buttons, an inner
 * LinearLayout, a SeekBar and a TextView, to typed public fields. inflate creates the view tree
 * and passes its root to bind. bind walks the eight ids in a fixed order and either builds an
 * instance with every field set or throws naming the first id it could not find. Callers that
 * already have the inflated view can call bind directly and skip inflation.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class ControlsBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonNext;

  @NonNull
  public final ImageButton buttonPause;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton buttonPrev;

  @NonNull
  public final ImageButton buttonVolumn;

  /**
   * An inner LinearLayout, distinct from rootView even though both have the same type.
   */
  @NonNull
  public final LinearLayout layoutControls;

  @NonNull
  public final SeekBar seekBarPlay;

  @NonNull
  public final TextView textViewShowtime;

  private ControlsBarBinding(@NonNull LinearLayout rootView, @NonNull ImageButton buttonNext,
      @NonNull ImageButton buttonPause, @NonNull ImageButton buttonPlay,
      @NonNull ImageButton buttonPrev, @NonNull ImageButton buttonVolumn,
      @NonNull LinearLayout layoutControls, @NonNull SeekBar seekBarPlay,
      @NonNull TextView textViewShowtime) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonPause = buttonPause;
    this.buttonPlay = buttonPlay;
    this.buttonPrev = buttonPrev;
    this.buttonVolumn = buttonVolumn;
    this.layoutControls = layoutControls;
    this.seekBarPlay = seekBarPlay;
    this.textViewShowtime = textViewShowtime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlsBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlsBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets parent provide layout params for the root. The addView
    // below attaches it only when attachToParent is true, so the same binding comes back in both
    // cases.
    View root = inflater.inflate(R.layout.controls_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlsBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Eight lookups, each followed by a break on null. With seekBar_play absent, the five buttons
    // and layout_controls resolve, the seek bar check breaks, and textView_showtime is never
    // searched.
    missingId: {
      id = R.id.button_next;
      ImageButton buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_pause;
      ImageButton buttonPause = ViewBindings.findChildViewById(rootView, id);
      if (buttonPause == null) {
        break missingId;
      }

      id = R.id.button_play;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_prev;
      ImageButton buttonPrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrev == null) {
        break missingId;
      }

      id = R.id.button_volumn;
      ImageButton buttonVolumn = ViewBindings.findChildViewById(rootView, id);
      if (buttonVolumn == null) {
        break missingId;
      }

      id = R.id.layout_controls;
      LinearLayout layoutControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutControls == null) {
        break missingId;
      }

      id = R.id.seekBar_play;
      SeekBar seekBarPlay = ViewBindings.findChildViewById(rootView, id);
      if (seekBarPlay == null) {
        break missingId;
      }

      id = R.id.textView_showtime;
      TextView textViewShowtime = ViewBindings.findChildViewById(rootView, id);
      if (textViewShowtime == null) {
        break missingId;
      }

      // Reached only when all eight children were found; the cast throws ClassCastException for a
      // root that is not a LinearLayout.
      return new ControlsBarBinding((LinearLayout) rootView, buttonNext, buttonPause, buttonPlay,
          buttonPrev, buttonVolumn, layoutControls, seekBarPlay, textViewShowtime);
    }
    // The id left by the failed step becomes a resource name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
