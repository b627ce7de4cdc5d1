/*
 * Wraps row_video_list, whose root is a RelativeLayout, exposing eleven child views: three image
 * views, a RelativeLayout named layoutplaylist, a LinearLayout under linear_center and six text
 * views. Creation always passes through bind, either directly or through an inflate overload. bind
 * builds the holder only after all eleven lookups succeed, in constructor-parameter order. Any
 * absent id stops the lookups and raises a NullPointerException naming that id, so a returned
 * binding never has a null field.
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

public final class RowVideoListBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView buttonActions;

    @NonNull
    public final ImageView imageViewThumbnail;

    @NonNull
    public final RelativeLayout layoutplaylist;

    /**
     * Typed as LinearLayout here, unlike the RelativeLayout used for linear_center by
     * RowVideoFullImageBinding, so each layout must declare the matching view type.
     */
    @NonNull
    public final LinearLayout linearCenter;

    @NonNull
    public final ImageView playlisticon;

    @NonNull
    public final TextView textViewCreatedDate;

    @NonNull
    public final TextView textViewDuration;

    @NonNull
    public final TextView textViewInfo;

    @NonNull
    public final TextView textViewLikeCount;

    @NonNull
    public final TextView textViewTitle;

    @NonNull
    public final TextView textViewViewCount;

    /**
     * Private; bind is the only caller and passes views it has already checked.
     */
    private RowVideoListBinding(@NonNull RelativeLayout rootView, @NonNull ImageView buttonActions,
            @NonNull ImageView imageViewThumbnail, @NonNull RelativeLayout layoutplaylist,
            @NonNull LinearLayout linearCenter, @NonNull ImageView playlisticon, @NonNull TextView textViewCreatedDate,
            @NonNull TextView textViewDuration, @NonNull TextView textViewInfo, @NonNull TextView textViewLikeCount,
            @NonNull TextView textViewTitle, @NonNull TextView textViewViewCount) {
        this.rootView = rootView;
        this.buttonActions = buttonActions;
        this.imageViewThumbnail = imageViewThumbnail;
        this.layoutplaylist = layoutplaylist;
        this.linearCenter = linearCenter;
        this.playlisticon = playlisticon;
        this.textViewCreatedDate = textViewCreatedDate;
        this.textViewDuration = textViewDuration;
        this.textViewInfo = textViewInfo;
        this.textViewLikeCount = textViewLikeCount;
        this.textViewTitle = textViewTitle;
        this.textViewViewCount = textViewViewCount;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowVideoListBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a detached row with no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowVideoListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false is fixed so the inflater never attaches; the explicit addView below does, and it
        // needs parent to be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.row_video_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Any id missing from the inflated layout makes this throw instead of returning a partly
        // filled binding.
        return bind(root);
    }

    @NonNull
    public static RowVideoListBinding bind(@NonNull View rootView) {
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

            // layoutplaylist is checked before linear_center, so if both are absent the error
            // names layoutplaylist.
            id = R.id.layoutplaylist;
            RelativeLayout layoutplaylist = ViewBindings.findChildViewById(rootView, id);
            if (layoutplaylist == null) {
                break missingId;
            }

            id = R.id.linear_center;
            // Assigning to LinearLayout casts the found view, so a linear_center of another type
            // throws ClassCastException instead of breaking out.
            LinearLayout linearCenter = ViewBindings.findChildViewById(rootView, id);
            if (linearCenter == null) {
                break missingId;
            }

            id = R.id.playlisticon;
            ImageView playlisticon = ViewBindings.findChildViewById(rootView, id);
            if (playlisticon == null) {
                break missingId;
            }

            id = R.id.textView_created_date;
            TextView textViewCreatedDate = ViewBindings.findChildViewById(rootView, id);
            if (textViewCreatedDate == null) {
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

            id = R.id.textView_like_count;
            TextView textViewLikeCount = ViewBindings.findChildViewById(rootView, id);
            if (textViewLikeCount == null) {
                break missingId;
            }

            id = R.id.textView_title;
            TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
            if (textViewTitle == null) {
                break missingId;
            }

            // If every view but textView_view_count exists, all ten earlier lookups succeed and
            // the message names only textView_view_count.
            id = R.id.textView_view_count;
            TextView textViewViewCount = ViewBindings.findChildViewById(rootView, id);
            if (textViewViewCount == null) {
                break missingId;
            }

            // The root must be a RelativeLayout for this cast to succeed.
            return new RowVideoListBinding((RelativeLayout) rootView, buttonActions, imageViewThumbnail,
                    layoutplaylist, linearCenter, playlisticon, textViewCreatedDate, textViewDuration, textViewInfo,
                    textViewLikeCount, textViewTitle, textViewViewCount);
        }
        // Reached only by a break, when id holds the first missing view's id; getResourceName
        // gives its package:type/entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
