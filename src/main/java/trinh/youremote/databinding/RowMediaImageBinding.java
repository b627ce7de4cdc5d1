/*
 * Binds the row_media_image layout: an AbsoluteLayout root holding two image views, image and
 * videoType. inflate creates the view and optionally adds it to a parent, then bind resolves both
 * children by id and returns the holder, or throws when one is absent.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class RowMediaImageBinding implements ViewBinding {
    @NonNull
    private final AbsoluteLayout rootView;

    @NonNull
    public final ImageView image;

    @NonNull
    public final ImageView videoType;

    private RowMediaImageBinding(@NonNull AbsoluteLayout rootView, @NonNull ImageView image,
            @NonNull ImageView videoType) {
        this.rootView = rootView;
        this.image = image;
        this.videoType = videoType;
    }

    @Override
    @NonNull
    public AbsoluteLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowMediaImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, leaving the caller to place the returned
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowMediaImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is deferred to addView below, so a true attachToParent with a null parent
        // fails there with a NullPointerException.
        View root = inflater.inflate(R.layout.row_media_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowMediaImageBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing child view.
        int id;
        missingId: {
            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.video_type;
            // Reached only after image was found; a missing video_type leaves id set to
            // R.id.video_type for the error message.
            ImageView videoType = ViewBindings.findChildViewById(rootView, id);
            if (videoType == null) {
                break missingId;
            }

            // The root must be an AbsoluteLayout or this cast throws.
            return new RowMediaImageBinding((AbsoluteLayout) rootView, image, videoType);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
