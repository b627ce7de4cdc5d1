/*
 * Binds the activity_main layout, whose root is a FrameLayout, exposing two buttons and a
 * RelativeLayout content area as typed fields. Both inflate overloads funnel into bind. bind looks
 * the three children up by id and throws naming the first absent one, so callers get either a
 * complete binding or an exception.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonScan;

  @NonNull
  public final Button buttonServer;

  @NonNull
  public final RelativeLayout fullscreenContent;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button buttonScan,
      @NonNull Button buttonServer, @NonNull RelativeLayout fullscreenContent) {
    this.rootView = rootView;
    this.buttonScan = buttonScan;
    this.buttonServer = buttonServer;
    this.fullscreenContent = fullscreenContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root its layout params from parent without
    // adding it; the explicit addView below covers the attach case.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Checks run in the order scan, server, content. For example, a layout missing only
    // fullscreen_content passes the first two checks and breaks out with id set to
    // R.id.fullscreen_content.
    missingId: {
      id = R.id.button_scan;
      Button buttonScan = ViewBindings.findChildViewById(rootView, id);
      if (buttonScan == null) {
        break missingId;
      }

      id = R.id.button_server;
      Button buttonServer = ViewBindings.findChildViewById(rootView, id);
      if (buttonServer == null) {
        break missingId;
      }

      id = R.id.fullscreen_content;
      RelativeLayout fullscreenContent = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContent == null) {
        break missingId;
      }

      // The root cast requires a FrameLayout root; any other type throws ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, buttonScan, buttonServer,
          fullscreenContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
