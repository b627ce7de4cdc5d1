/*
 * Binds activity_remote, a DrawerLayout root holding an included toolbar layout, a
 * ConstraintLayout container, a side NavigationView, a BottomNavigationView and an AppBarLayout.
 * inflate creates the tree and hands the root to bind, which resolves the children by id. The
 * included toolbar is wrapped in its own ToolbarBinding, so its views are reached through
 * appBarMain rather than directly. Any absent child stops bind with an exception naming that id.
 */
package trinh.youremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import trinh.youremote.R;

public final class ActivityRemoteBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Nested binding for the included app_bar_main view, built by ToolbarBinding.bind on that child
   * rather than held as a plain view reference.
   */
  @NonNull
  public final ToolbarBinding appBarMain;

  @NonNull
  public final ConstraintLayout container;

  /**
   * Same object as the root: bind casts rootView instead of searching for it.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navLeftView;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final AppBarLayout toolbarWrap;

  private ActivityRemoteBinding(@NonNull DrawerLayout rootView, @NonNull ToolbarBinding appBarMain,
      @NonNull ConstraintLayout container, @NonNull DrawerLayout drawerLayout,
      @NonNull NavigationView navLeftView, @NonNull BottomNavigationView navView,
      @NonNull AppBarLayout toolbarWrap) {
    this.rootView = rootView;
    this.appBarMain = appBarMain;
    this.container = container;
    this.drawerLayout = drawerLayout;
    this.navLeftView = navLeftView;
    this.navView = navView;
    this.toolbarWrap = toolbarWrap;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.app_bar_main;
      View appBarMain = ViewBindings.findChildViewById(rootView, id);
      if (appBarMain == null) {
        break missingId;
      }
      // The found child is wrapped at once in its own binding. This happens before container and
      // the later ids are checked, so anything ToolbarBinding.bind raises comes first.
      ToolbarBinding binding_appBarMain = ToolbarBinding.bind(appBarMain);

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The drawer is the root itself, so it is taken by a cast rather than by a lookup among the
      // root's children.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_left_view;
      NavigationView navLeftView = ViewBindings.findChildViewById(rootView, id);
      if (navLeftView == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.toolbar_wrap;
      AppBarLayout toolbarWrap = ViewBindings.findChildViewById(rootView, id);
      if (toolbarWrap == null) {
        break missingId;
      }

      // rootView is cast twice, once here for the root field and once above for drawerLayout, so
      // both fields hold the same DrawerLayout.
      return new ActivityRemoteBinding((DrawerLayout) rootView, binding_appBarMain, container,
          drawerLayout, navLeftView, navView, toolbarWrap);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
