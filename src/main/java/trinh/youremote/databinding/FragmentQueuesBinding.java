/*
 * Binds fragment_queues: it looks up the controls bar, the count text, the toolbar and the video
 * list under the inflated LinearLayout root and exposes them as fields. If one is absent, it fails
 * with the resource name of the first missing view.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

/**
 * Views of fragment_queues; the controls_bar include is exposed as its own ControlsBarBinding.
 */
public final class FragmentQueuesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ControlsBarBinding layoutControls;

  @NonNull
  public final TextView textViewCount;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ListView videoList;

  private FragmentQueuesBinding(@NonNull LinearLayout rootView, @NonNull ControlsBarBinding layoutControls, @NonNull TextView textViewCount, @NonNull Toolbar toolbar, @NonNull ListView videoList) {
    this.rootView = rootView;
    this.layoutControls = layoutControls;
    this.textViewCount = textViewCount;
    this.toolbar = toolbar;
    this.videoList = videoList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQueuesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQueuesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the root is what gets bound; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_queues, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQueuesBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break out of this block reaches the throw with id naming the
    // missing view.
    missingId: {
      id = R.id.layout_controls;
      // null means no view with that id exists under rootView.
      View layoutControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutControls == null) {
        break missingId;
      }
      // The include is bound as a whole; checks on its own views are left to
      // ControlsBarBinding.bind.
      ControlsBarBinding binding_layoutControls = ControlsBarBinding.bind(layoutControls);

      id = R.id.textViewCount;
      TextView textViewCount = ViewBindings.findChildViewById(rootView, id);
      if (textViewCount == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.video_list;
      ListView videoList = ViewBindings.findChildViewById(rootView, id);
      if (videoList == null) {
        break missingId;
      }

      // Reached only when all four views were found; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FragmentQueuesBinding((LinearLayout) rootView, binding_layoutControls, textViewCount, toolbar, videoList);
    }
    // getResourceName gives the full name, in the form package:id/entry, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
