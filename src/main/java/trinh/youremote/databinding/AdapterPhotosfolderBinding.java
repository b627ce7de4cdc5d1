/*
 * Binds the adapter_photosfolder layout, a RelativeLayout root holding an image view, a nested
 * RelativeLayout and two text views, to typed fields. inflate produces the tree and hands it to
 * bind, which resolves each child by id. The result is either a binding with every field set or an
 * exception naming the first id not found.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class AdapterPhotosfolderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivImage;

  /**
   * A RelativeLayout child, distinct from the root RelativeLayout.
   */
  @NonNull
  public final RelativeLayout rlSelect;

  @NonNull
  public final TextView tvFolder;

  @NonNull
  public final TextView tvFolder2;

  private AdapterPhotosfolderBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivImage,
      @NonNull RelativeLayout rlSelect, @NonNull TextView tvFolder, @NonNull TextView tvFolder2) {
    this.rootView = rootView;
    this.ivImage = ivImage;
    this.rlSelect = rlSelect;
    this.tvFolder = tvFolder;
    this.tvFolder2 = tvFolder2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterPhotosfolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterPhotosfolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only shapes the root's layout params; adding the root to
    // parent happens separately below when attachToParent is set.
    View root = inflater.inflate(R.layout.adapter_photosfolder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterPhotosfolderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Lookup order is iv_image, rl_select, tv_folder, tv_folder2. If only tv_folder2 is absent,
    // three lookups succeed and the break leaves id at R.id.tv_folder2 for the message.
    missingId: {
      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.rl_select;
      RelativeLayout rlSelect = ViewBindings.findChildViewById(rootView, id);
      if (rlSelect == null) {
        break missingId;
      }

      id = R.id.tv_folder;
      TextView tvFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvFolder == null) {
        break missingId;
      }

      id = R.id.tv_folder2;
      TextView tvFolder2 = ViewBindings.findChildViewById(rootView, id);
      if (tvFolder2 == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout.
      return new AdapterPhotosfolderBinding((RelativeLayout) rootView, ivImage, rlSelect, tvFolder,
          tvFolder2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
