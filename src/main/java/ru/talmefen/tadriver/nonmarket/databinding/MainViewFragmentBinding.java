/*
 * Binds the main_view_fragment layout, whose root is a DrawerLayout, to typed fields for its
 * drawer, menu list, buttons and text views, and to two nested bindings built from child views
 * found by id. It follows the same path as the other binding: either inflate overload builds the
 * tree and calls bind, and bind checks each required id in order and throws on the first one
 * absent. Fields are final and fixed by the private constructor.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class MainViewFragmentBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final Button bExit;

    @NonNull
    public final Button bLogout;

    /**
     * Taken from the root by cast, not by lookup, so it is the same object as rootView.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    /**
     * Holds a binding rather than a view: bind wraps the view found at R.id.driver_info with
     * DriverInfoBinding.bind, and that binding's own fields give access to the subtree.
     */
    @NonNull
    public final DriverInfoBinding driverInfo;

    @NonNull
    public final FrameLayout frameMain;

    /**
     * Built the same way from the view at R.id.head_view, using HeadMaterialBinding.bind.
     */
    @NonNull
    public final HeadMaterialBinding headView;

    @NonNull
    public final TextView lawRestrictions;

    @NonNull
    public final LinearLayout llMain;

    @NonNull
    public final ListView lvMainMenu;

    @NonNull
    public final LinearLayout navigationDrawer;

    @NonNull
    public final TextView tvDemoMode;

    /**
     * Only bind calls this, after all lookups succeed, and it passes the same DrawerLayout for
     * both rootView and drawerLayout.
     */
    private MainViewFragmentBinding(@NonNull DrawerLayout rootView, @NonNull Button bExit,
            @NonNull Button bLogout, @NonNull DrawerLayout drawerLayout,
            @NonNull DriverInfoBinding driverInfo, @NonNull FrameLayout frameMain,
            @NonNull HeadMaterialBinding headView, @NonNull TextView lawRestrictions,
            @NonNull LinearLayout llMain, @NonNull ListView lvMainMenu,
            @NonNull LinearLayout navigationDrawer, @NonNull TextView tvDemoMode) {
        this.rootView = rootView;
        this.bExit = bExit;
        this.bLogout = bLogout;
        this.drawerLayout = drawerLayout;
        this.driverInfo = driverInfo;
        this.frameMain = frameMain;
        this.headView = headView;
        this.lawRestrictions = lawRestrictions;
        this.llMain = llMain;
        this.lvMainMenu = lvMainMenu;
        this.navigationDrawer = navigationDrawer;
        this.tvDemoMode = tvDemoMode;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainViewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainViewFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Same inflation path as the other binding: parent only supplies layout params, and
        // attaching is done by hand so bind receives the layout's own root.
        View root = inflater.inflate(R.layout.main_view_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in declaration order and each nested binding is created as soon as its view is
     * found, so DriverInfoBinding.bind has already run by the time a later lookup such as
     * frameMain can fail.
     */
    @NonNull
    public static MainViewFragmentBinding bind(@NonNull View rootView) {
        // Each lookup breaks out of the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.bExit;
            Button bExit = ViewBindings.findChildViewById(rootView, id);
            if (bExit == null) {
                break missingId;
            }

            id = R.id.bLogout;
            Button bLogout = ViewBindings.findChildViewById(rootView, id);
            if (bLogout == null) {
                break missingId;
            }

            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.driver_info;
            View driverInfo = ViewBindings.findChildViewById(rootView, id);
            if (driverInfo == null) {
                break missingId;
            }
            // Runs before the remaining lookups; anything it throws is not caught here and ends
            // this method before the later ids are checked.
            DriverInfoBinding binding_driverInfo = DriverInfoBinding.bind(driverInfo);

            id = R.id.frameMain;
            FrameLayout frameMain = ViewBindings.findChildViewById(rootView, id);
            if (frameMain == null) {
                break missingId;
            }

            id = R.id.head_view;
            View headView = ViewBindings.findChildViewById(rootView, id);
            if (headView == null) {
                break missingId;
            }
            HeadMaterialBinding binding_headView = HeadMaterialBinding.bind(headView);

            id = R.id.lawRestrictions;
            TextView lawRestrictions = ViewBindings.findChildViewById(rootView, id);
            if (lawRestrictions == null) {
                break missingId;
            }

            id = R.id.llMain;
            LinearLayout llMain = ViewBindings.findChildViewById(rootView, id);
            if (llMain == null) {
                break missingId;
            }

            id = R.id.lvMainMenu;
            ListView lvMainMenu = ViewBindings.findChildViewById(rootView, id);
            if (lvMainMenu == null) {
                break missingId;
            }

            id = R.id.navigationDrawer;
            LinearLayout navigationDrawer = ViewBindings.findChildViewById(rootView, id);
            if (navigationDrawer == null) {
                break missingId;
            }

            id = R.id.tvDemoMode;
            TextView tvDemoMode = ViewBindings.findChildViewById(rootView, id);
            if (tvDemoMode == null) {
                break missingId;
            }

            return new MainViewFragmentBinding((DrawerLayout) rootView, bExit, bLogout, drawerLayout,
                    binding_driverInfo, frameMain, binding_headView, lawRestrictions, llMain,
                    lvMainMenu, navigationDrawer, tvDemoMode);
        }
        // Reached only through a break, with id holding the first required view that was absent;
        // the name lookup makes the thrown message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
