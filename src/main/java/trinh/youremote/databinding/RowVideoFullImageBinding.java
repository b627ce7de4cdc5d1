/*
 * Holds the LinearLayout root of row_video_full_image and eleven child views: three image views,
 * two RelativeLayouts and six text views. The inflate overloads create the row and hand it to
 * bind, and a view inflated elsewhere can go straight to bind. bind checks the children one at a
 * time in the order of the constructor's parameters. Only when all eleven are present does it
 * return a holder whose public fields are all non-null; otherwise it throws for the first one
 * missing.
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

public final class RowVideoFullImageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView buttonActions;

    @NonNull
    public final ImageView imageViewThumbnail;

    @NonNull
    public final RelativeLayout layoutplaylist;

    /**
     * Typed as RelativeLayout, so the view with id linear_center in this layout must be one;
     * RowVideoListBinding uses a LinearLayout for the same id.
     */
    @NonNull
    public final RelativeLayout linearCenter;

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
     * Private, so instances come only from bind after every view has been checked non-null.
     */
    private RowVideoFullImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView buttonActions,
            @NonNull ImageView imageViewThumbnail, @NonNull RelativeLayout layoutplaylist,
            @NonNull RelativeLayout linearCenter, @NonNull ImageView playlisticon, @NonNull TextView textViewCreatedDate,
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
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowVideoFullImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach; the caller must place the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowVideoFullImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout params here. Attaching happens below when attachToParent
        // is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.row_video_full_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind throws if the inflated layout lacks any of the eleven ids, so a layout edit that
        // drops one fails at inflate time.
        return bind(root);
    }

    @NonNull
    public static RowVideoFullImageBinding bind(@NonNull View rootView) {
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

            id = R.id.layoutplaylist;
            RelativeLayout layoutplaylist = ViewBindings.findChildViewById(rootView, id);
            if (layoutplaylist == null) {
                break missingId;
            }

            id = R.id.linear_center;
            // The found view is cast to RelativeLayout on assignment, so a linear_center of
            // another type throws ClassCastException rather than breaking out.
            RelativeLayout linearCenter = ViewBindings.findChildViewById(rootView, id);
            if (linearCenter == null) {
                break missingId;
            }

            id = R.id.playlisticon;
            ImageView playlisticon = ViewBindings.findChildViewById(rootView, id);
            if (playlisticon == null) {
                break missingId;
            }

            // For example, if the first five lookups succeed and textView_created_date is absent,
            // id holds R.id.textView_created_date at the break, the remaining five lookups never
            // run, and the message ends with that id's full resource name.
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

            id = R.id.textView_view_count;
            TextView textViewViewCount = ViewBindings.findChildViewById(rootView, id);
            if (textViewViewCount == null) {
                break missingId;
            }

            // The root must itself be a LinearLayout, or this cast throws ClassCastException; the
            // argument order matches the constructor's parameter order.
            return new RowVideoFullImageBinding((LinearLayout) rootView, buttonActions, imageViewThumbnail,
                    layoutplaylist, linearCenter, playlisticon, textViewCreatedDate, textViewDuration, textViewInfo,
                    textViewLikeCount, textViewTitle, textViewViewCount);
        }
        // getResourceName turns the numeric id back into its package:type/entry name so the
        // message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
