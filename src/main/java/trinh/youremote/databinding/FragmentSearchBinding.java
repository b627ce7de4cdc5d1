/*
 * Binds fragment_search. It finds its six views under the inflated LinearLayout root: the clear
 * and voice buttons, the karaoke check box, the search field, the toolbar and the video list. All
 * are required; the first one missing, in lookup order, is reported by resource name.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import trinh.youremote.R;

/**
 * Views of fragment_search.
 */
public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonClearSearch;

  @NonNull
  public final CheckBox checkBoxKaraoke;

  @NonNull
  public final AutoCompleteTextView searchInput;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ListView videoList;

  @NonNull
  public final ImageButton voiceButton;

  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageButton buttonClearSearch, @NonNull CheckBox checkBoxKaraoke, @NonNull AutoCompleteTextView searchInput, @NonNull Toolbar toolbar, @NonNull ListView videoList, @NonNull ImageButton voiceButton) {
    this.rootView = rootView;
    this.buttonClearSearch = buttonClearSearch;
    this.checkBoxKaraoke = checkBoxKaraoke;
    this.searchInput = searchInput;
    this.toolbar = toolbar;
    this.videoList = videoList;
    this.voiceButton = voiceButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the root, not parent, is bound; with attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so any break leaves it naming the view that was not
    // found, and the code after the block turns it into the error.
    missingId: {
      id = R.id.button_clear_search;
      // Looks under rootView; null means the layout has no such id.
      ImageButton buttonClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearSearch == null) {
        break missingId;
      }

      id = R.id.checkBox_karaoke;
      CheckBox checkBoxKaraoke = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxKaraoke == null) {
        break missingId;
      }

      id = R.id.search_input;
      AutoCompleteTextView searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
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

      id = R.id.voice_button;
      // This is the last of six checks, so the lookup order decides which missing view is named
      // when several are absent.
      ImageButton voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      // Reached only with all six views found; a root that is not a LinearLayout throws
      // ClassCastException.
      return new FragmentSearchBinding((LinearLayout) rootView, buttonClearSearch, checkBoxKaraoke, searchInput, toolbar, videoList, voiceButton);
    }
    // Turns the numeric id into its full name, package:id/entry, so the message says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
