/*
 * Wraps an inflated row_list_channel layout so callers get its root RelativeLayout and six child
 * views as typed fields without repeated lookups. Callers either use one of the inflate methods,
 * which end in bind, or pass an already inflated view straight to bind. bind looks up every child
 * by id in a fixed order and builds the object only once all six are found, so every public field
 * is set once and is never null afterwards. The first absent id instead ends in a
 * NullPointerException that names that id.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

public final class RowListChannelBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView buttonActions;

    @NonNull
    public final ImageView imageViewThumbnail;

    @NonNull
    public final LinearLayout linearCenter;

    @NonNull
    public final TextView textViewDuration;

    @NonNull
    public final TextView textViewInfo;

    @NonNull
    public final TextView textViewTitle;

    private RowListChannelBinding(@NonNull RelativeLayout rootView, @NonNull ImageView buttonActions,
            @NonNull ImageView imageViewThumbnail, @NonNull LinearLayout linearCenter,
            @NonNull TextView textViewDuration, @NonNull TextView textViewInfo, @NonNull TextView textViewTitle) {
        this.rootView = rootView;
        this.buttonActions = buttonActions;
        this.imageViewThumbnail = imageViewThumbnail;
        this.linearCenter = linearCenter;
        this.textViewDuration = textViewDuration;
        this.textViewInfo = textViewInfo;
        this.textViewTitle = textViewTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowListChannelBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and no attach, so the row gets no layout params from a
        // container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowListChannelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is handed to the inflater only so it can create fitting layout params.
        // Attaching is always done separately below, so attachToParent must not be true with a
        // null parent, or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.row_list_channel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowListChannelBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing child view.
        int id;
        missingId: {
            id = R.id.button_actions;
            ImageView buttonActions = ViewBindings.findChildViewById(rootView, id);
            if (buttonActions == null) {
                break missingId;
            }

            id = R.id.imageView_thumbnail;
            ImageView imageViewThumbnail = ViewBindings.findChildViewById(rootView, id);
            if (imageViewThumbnail == null) {
                break missingId;
            }

            id = R.id.linear_center;
            LinearLayout linearCenter = ViewBindings.findChildViewById(rootView, id);
            if (linearCenter == null) {
                break missingId;
            }

            id = R.id.textView_duration;
            TextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
            if (textViewDuration == null) {
                break missingId;
            }

            id = R.id.textView_info;
            TextView textViewInfo = ViewBindings.findChildViewById(rootView, id);
            if (textViewInfo == null) {
                break missingId;
            }

            id = R.id.textView_title;
            TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
            if (textViewTitle == null) {
                break missingId;
            }

            // The cast requires the inflated root to be a RelativeLayout; any other root type
            // throws ClassCastException here.
            return new RowListChannelBinding((RelativeLayout) rootView, buttonActions, imageViewThumbnail,
                    linearCenter, textViewDuration, textViewInfo, textViewTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
