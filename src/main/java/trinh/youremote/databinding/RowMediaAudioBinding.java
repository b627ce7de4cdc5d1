/*
 * Holds the AbsoluteLayout root of row_media_audio together with its description and title text
 * views and its image view. Both inflate methods funnel into bind, which fetches the three
 * children by id and builds the holder only when none is missing.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class RowMediaAudioBinding implements ViewBinding {
    @NonNull
    private final AbsoluteLayout rootView;

    @NonNull
    public final TextView description;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView title;

    private RowMediaAudioBinding(@NonNull AbsoluteLayout rootView, @NonNull TextView description,
            @NonNull ImageView image, @NonNull TextView title) {
        this.rootView = rootView;
        this.description = description;
        this.image = image;
        this.title = title;
    }

    @Override
    @NonNull
    public AbsoluteLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowMediaAudioBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so no container layout params apply and the caller attaches
        // the root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowMediaAudioBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the inflater from attaching, so the attachToParent flag alone
        // decides, and a true flag needs a non-null parent.
        View root = inflater.inflate(R.layout.row_media_audio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowMediaAudioBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing child view.
        int id;
        missingId: {
            id = R.id.description;
            // Lookups run description, then image, then title. If description and image exist but
            // title does not, id holds R.id.title at the break and the exception names title.
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Throws ClassCastException if the root of the bound view is not an AbsoluteLayout.
            return new RowMediaAudioBinding((AbsoluteLayout) rootView, description, image, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
