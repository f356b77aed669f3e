/*
 * Binds the main_fragment layout to typed fields, so callers reach its map, lists, filter buttons,
 * status cards and text views without calling findViewById themselves. Callers get an instance
 * from either inflate overload, which builds the view tree and passes its root to bind, or call
 * bind directly on a tree already inflated from that layout. bind looks up each required view in a
 * fixed order and throws on the first absent id, so a constructed binding never holds a null view.
 * Every field is final and set once in the private constructor, and the binding keeps no other
 * state.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.ArrowView;
import ru.talmefen.tadriver.nonmarket.R;

/**
 * Implements ViewBinding, whose only required method is getRoot; each public field is a direct
 * reference into the inflated tree, so changes made through a field show in that tree at once.
 */
public final class MainFragmentBinding implements ViewBinding {
    /**
     * Top of the bound tree, returned by getRoot; bind passes this same object for clRoot, so the
     * two fields always refer to one ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ArrowView arrowView;

    @NonNull
    public final ImageButton bConfigAutotake;

    @NonNull
    public final Button bEnableGPS;

    @NonNull
    public final MaterialButton bMapZoomIn;

    @NonNull
    public final MaterialButton bMapZoomOut;

    @NonNull
    public final MaterialButton bViewMode;

    @NonNull
    public final MaterialButton backToAllStops;

    @NonNull
    public final MaterialButton checkInButton;

    /**
     * Not found by id: bind casts the root view itself, so this is the same object as rootView,
     * and a layout whose root is another view type would make that cast fail.
     */
    @NonNull
    public final ConstraintLayout clRoot;

    @NonNull
    public final CardView cvAutotakeInfo;

    @NonNull
    public final CardView cvStatusRest;

    @NonNull
    public final CardView cvStatusRobot;

    @NonNull
    public final CardView cvStatusText;

    @NonNull
    public final CardView cvStatusWork;

    @NonNull
    public final FloatingActionButton fabBusyAndCurb;

    @NonNull
    public final MaterialCardView filterBackground;

    @NonNull
    public final MaterialButton filterDeferred;

    /**
     * A ConstraintLayout Group is a helper, not a container: setting its visibility applies to
     * each view it references, so a member's own visibility change can be overridden by the group.
     */
    @NonNull
    public final Group filterGroup;

    @NonNull
    public final MaterialButton filterMine;

    @NonNull
    public final MaterialButton filterNew;

    @NonNull
    public final RelativeLayout gpsDisabledLayout;

    @NonNull
    public final MaterialButton ibFixMap;

    @NonNull
    public final ImageView ivDriversBG;

    /**
     * Another Group, so toggling its visibility shows or hides its whole set of referenced views
     * at once, as with filterGroup.
     */
    @NonNull
    public final Group mainMapTab;

    @NonNull
    public final TextView mapNotice;

    @NonNull
    public final MapView mvMain;

    /**
     * Only the list view itself is bound; no adapter or layout manager is set anywhere in this
     * class, so the holder of the binding must supply them before the list shows items.
     */
    @NonNull
    public final RecyclerView ordersList;

    @NonNull
    public final RecyclerView stopsList;

    @NonNull
    public final MaterialButtonToggleGroup tgOrdersFilter;

    /**
     * A Barrier draws nothing; it sits at the outer edge of the views it references, so other
     * views can be constrained past whichever of those is largest.
     */
    @NonNull
    public final Barrier titleBarrier;

    @NonNull
    public final TextView tvAutotakeBonusInfo;

    @NonNull
    public final TextView tvAutotakeExclusions;

    @NonNull
    public final TextView tvAutotakeFine;

    @NonNull
    public final TextView tvAutotakeInfo;

    @NonNull
    public final TextView tvDriversCount;

    @NonNull
    public final TextView tvGPSDisabled;

    @NonNull
    public final TextView tvOSMCredits;

    @NonNull
    public final TextView tvPermitsWaiting;

    @NonNull
    public final TextView tvSpeedInfo;

    @NonNull
    public final TextView tvStatusRest;

    @NonNull
    public final TextView tvStatusRobot;

    @NonNull
    public final TextView tvStatusTitle;

    @NonNull
    public final TextView tvStatusWork;

    /**
     * Typed as a plain View, so only View methods are available on it without a cast.
     */
    @NonNull
    public final View vFABSpacer;

    @NonNull
    public final MaterialCardView viewModesCard;

    @NonNull
    public final RecyclerView viewModesList;

    @NonNull
    public final TextView zoneTitle;

    @NonNull
    public final Group zoneTitleGroup;

    private MainFragmentBinding(@NonNull ConstraintLayout rootView, @NonNull ArrowView arrowView,
            @NonNull ImageButton bConfigAutotake, @NonNull Button bEnableGPS,
            @NonNull MaterialButton bMapZoomIn, @NonNull MaterialButton bMapZoomOut,
            @NonNull MaterialButton bViewMode, @NonNull MaterialButton backToAllStops,
            @NonNull MaterialButton checkInButton, @NonNull ConstraintLayout clRoot,
            @NonNull CardView cvAutotakeInfo, @NonNull CardView cvStatusRest,
            @NonNull CardView cvStatusRobot, @NonNull CardView cvStatusText,
            @NonNull CardView cvStatusWork, @NonNull FloatingActionButton fabBusyAndCurb,
            @NonNull MaterialCardView filterBackground, @NonNull MaterialButton filterDeferred,
            @NonNull Group filterGroup, @NonNull MaterialButton filterMine,
            @NonNull MaterialButton filterNew, @NonNull RelativeLayout gpsDisabledLayout,
            @NonNull MaterialButton ibFixMap, @NonNull ImageView ivDriversBG,
            @NonNull Group mainMapTab, @NonNull TextView mapNotice, @NonNull MapView mvMain,
            @NonNull RecyclerView ordersList, @NonNull RecyclerView stopsList,
            @NonNull MaterialButtonToggleGroup tgOrdersFilter, @NonNull Barrier titleBarrier,
            @NonNull TextView tvAutotakeBonusInfo, @NonNull TextView tvAutotakeExclusions,
            @NonNull TextView tvAutotakeFine, @NonNull TextView tvAutotakeInfo,
            @NonNull TextView tvDriversCount, @NonNull TextView tvGPSDisabled,
            @NonNull TextView tvOSMCredits, @NonNull TextView tvPermitsWaiting,
            @NonNull TextView tvSpeedInfo, @NonNull TextView tvStatusRest,
            @NonNull TextView tvStatusRobot, @NonNull TextView tvStatusTitle,
            @NonNull TextView tvStatusWork, @NonNull View vFABSpacer,
            @NonNull MaterialCardView viewModesCard, @NonNull RecyclerView viewModesList,
            @NonNull TextView zoneTitle, @NonNull Group zoneTitleGroup) {
        this.rootView = rootView;
        this.arrowView = arrowView;
        this.bConfigAutotake = bConfigAutotake;
        this.bEnableGPS = bEnableGPS;
        this.bMapZoomIn = bMapZoomIn;
        this.bMapZoomOut = bMapZoomOut;
        this.bViewMode = bViewMode;
        this.backToAllStops = backToAllStops;
        this.checkInButton = checkInButton;
        this.clRoot = clRoot;
        this.cvAutotakeInfo = cvAutotakeInfo;
        this.cvStatusRest = cvStatusRest;
        this.cvStatusRobot = cvStatusRobot;
        this.cvStatusText = cvStatusText;
        this.cvStatusWork = cvStatusWork;
        this.fabBusyAndCurb = fabBusyAndCurb;
        this.filterBackground = filterBackground;
        this.filterDeferred = filterDeferred;
        this.filterGroup = filterGroup;
        this.filterMine = filterMine;
        this.filterNew = filterNew;
        this.gpsDisabledLayout = gpsDisabledLayout;
        this.ibFixMap = ibFixMap;
        this.ivDriversBG = ivDriversBG;
        this.mainMapTab = mainMapTab;
        this.mapNotice = mapNotice;
        this.mvMain = mvMain;
        this.ordersList = ordersList;
        this.stopsList = stopsList;
        this.tgOrdersFilter = tgOrdersFilter;
        this.titleBarrier = titleBarrier;
        this.tvAutotakeBonusInfo = tvAutotakeBonusInfo;
        this.tvAutotakeExclusions = tvAutotakeExclusions;
        this.tvAutotakeFine = tvAutotakeFine;
        this.tvAutotakeInfo = tvAutotakeInfo;
        this.tvDriversCount = tvDriversCount;
        this.tvGPSDisabled = tvGPSDisabled;
        this.tvOSMCredits = tvOSMCredits;
        this.tvPermitsWaiting = tvPermitsWaiting;
        this.tvSpeedInfo = tvSpeedInfo;
        this.tvStatusRest = tvStatusRest;
        this.tvStatusRobot = tvStatusRobot;
        this.tvStatusTitle = tvStatusTitle;
        this.tvStatusWork = tvStatusWork;
        this.vFABSpacer = vFABSpacer;
        this.viewModesCard = viewModesCard;
        this.viewModesList = viewModesList;
        this.zoneTitle = zoneTitle;
        this.zoneTitleGroup = zoneTitleGroup;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root gets no layout params from a
        // container; the three-argument form is the one to use when a parent is known.
        return inflate(inflater, null, false);
    }

    /**
     * Builds the tree from R.layout.main_fragment and binds it; a missing-view exception from bind
     * passes straight out of this method.
     */
    @NonNull
    public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while forcing attachToRoot to false lets the inflater create layout
        // params suited to the parent without adding the view, and makes inflate return the
        // layout's own root instead of the parent, which bind needs.
        View root = inflater.inflate(R.layout.main_fragment, parent, false);
        // Attachment is done here by hand, so the view handed to bind is the layout's root whether
        // or not it was attached.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attachment, so if a required view is missing the exception is thrown
        // while the root is already inside parent.
        return bind(root);
    }

    /**
     * Accepts any view inflated from main_fragment, including one inflated elsewhere, and either
     * returns a full binding or throws NullPointerException naming the first required id it could
     * not find. Example: if both tvSpeedInfo and zoneTitle are absent, the message names
     * tvSpeedInfo, because it is checked earlier.
     */
    @NonNull
    public static MainFragmentBinding bind(@NonNull View rootView) {
        // Each lookup breaks out of the block with the id of the first missing view.
        int id;
        // The labeled block is the single exit for failures: a break skips the constructor call
        // below, and id still holds the value set just before the failed lookup.
        missingId: {
            id = R.id.arrowView;
            // findChildViewById searches under rootView and returns null when nothing there has
            // the id; its generic result takes the type of the local variable, so a view of the
            // wrong class fails with ClassCastException at this assignment rather than with the
            // missing-id message.
            ArrowView arrowView = ViewBindings.findChildViewById(rootView, id);
            if (arrowView == null) {
                break missingId;
            }

            id = R.id.bConfigAutotake;
            ImageButton bConfigAutotake = ViewBindings.findChildViewById(rootView, id);
            if (bConfigAutotake == null) {
                break missingId;
            }

            id = R.id.bEnableGPS;
            Button bEnableGPS = ViewBindings.findChildViewById(rootView, id);
            if (bEnableGPS == null) {
                break missingId;
            }

            id = R.id.bMapZoomIn;
            MaterialButton bMapZoomIn = ViewBindings.findChildViewById(rootView, id);
            if (bMapZoomIn == null) {
                break missingId;
            }

            id = R.id.bMapZoomOut;
            MaterialButton bMapZoomOut = ViewBindings.findChildViewById(rootView, id);
            if (bMapZoomOut == null) {
                break missingId;
            }

            id = R.id.bViewMode;
            MaterialButton bViewMode = ViewBindings.findChildViewById(rootView, id);
            if (bViewMode == null) {
                break missingId;
            }

            id = R.id.backToAllStops;
            MaterialButton backToAllStops = ViewBindings.findChildViewById(rootView, id);
            if (backToAllStops == null) {
                break missingId;
            }

            id = R.id.checkInButton;
            MaterialButton checkInButton = ViewBindings.findChildViewById(rootView, id);
            if (checkInButton == null) {
                break missingId;
            }

            // No lookup here: the root itself plays the clRoot role, so id keeps its previous
            // value, and a root of another type raises ClassCastException instead of the
            // missing-id message.
            ConstraintLayout clRoot = (ConstraintLayout) rootView;

            id = R.id.cvAutotakeInfo;
            CardView cvAutotakeInfo = ViewBindings.findChildViewById(rootView, id);
            if (cvAutotakeInfo == null) {
                break missingId;
            }

            id = R.id.cvStatusRest;
            CardView cvStatusRest = ViewBindings.findChildViewById(rootView, id);
            if (cvStatusRest == null) {
                break missingId;
            }

            id = R.id.cvStatusRobot;
            CardView cvStatusRobot = ViewBindings.findChildViewById(rootView, id);
            if (cvStatusRobot == null) {
                break missingId;
            }

            id = R.id.cvStatusText;
            CardView cvStatusText = ViewBindings.findChildViewById(rootView, id);
            if (cvStatusText == null) {
                break missingId;
            }

            id = R.id.cvStatusWork;
            CardView cvStatusWork = ViewBindings.findChildViewById(rootView, id);
            if (cvStatusWork == null) {
                break missingId;
            }

            id = R.id.fabBusyAndCurb;
            FloatingActionButton fabBusyAndCurb = ViewBindings.findChildViewById(rootView, id);
            if (fabBusyAndCurb == null) {
                break missingId;
            }

            id = R.id.filterBackground;
            MaterialCardView filterBackground = ViewBindings.findChildViewById(rootView, id);
            if (filterBackground == null) {
                break missingId;
            }

            id = R.id.filterDeferred;
            MaterialButton filterDeferred = ViewBindings.findChildViewById(rootView, id);
            if (filterDeferred == null) {
                break missingId;
            }

            id = R.id.filterGroup;
            Group filterGroup = ViewBindings.findChildViewById(rootView, id);
            if (filterGroup == null) {
                break missingId;
            }

            id = R.id.filterMine;
            MaterialButton filterMine = ViewBindings.findChildViewById(rootView, id);
            if (filterMine == null) {
                break missingId;
            }

            id = R.id.filterNew;
            MaterialButton filterNew = ViewBindings.findChildViewById(rootView, id);
            if (filterNew == null) {
                break missingId;
            }

            id = R.id.gpsDisabledLayout;
            RelativeLayout gpsDisabledLayout = ViewBindings.findChildViewById(rootView, id);
            if (gpsDisabledLayout == null) {
                break missingId;
            }

            id = R.id.ibFixMap;
            MaterialButton ibFixMap = ViewBindings.findChildViewById(rootView, id);
            if (ibFixMap == null) {
                break missingId;
            }

            id = R.id.ivDriversBG;
            ImageView ivDriversBG = ViewBindings.findChildViewById(rootView, id);
            if (ivDriversBG == null) {
                break missingId;
            }

            id = R.id.mainMapTab;
            Group mainMapTab = ViewBindings.findChildViewById(rootView, id);
            if (mainMapTab == null) {
                break missingId;
            }

            id = R.id.mapNotice;
            TextView mapNotice = ViewBindings.findChildViewById(rootView, id);
            if (mapNotice == null) {
                break missingId;
            }

            id = R.id.mvMain;
            // The osmdroid MapView is only fetched; nothing in this class sets its tiles, zoom or
            // overlays.
            MapView mvMain = ViewBindings.findChildViewById(rootView, id);
            if (mvMain == null) {
                break missingId;
            }

            id = R.id.ordersList;
            RecyclerView ordersList = ViewBindings.findChildViewById(rootView, id);
            if (ordersList == null) {
                break missingId;
            }

            id = R.id.stopsList;
            RecyclerView stopsList = ViewBindings.findChildViewById(rootView, id);
            if (stopsList == null) {
                break missingId;
            }

            id = R.id.tgOrdersFilter;
            MaterialButtonToggleGroup tgOrdersFilter = ViewBindings.findChildViewById(rootView, id);
            if (tgOrdersFilter == null) {
                break missingId;
            }

            id = R.id.titleBarrier;
            Barrier titleBarrier = ViewBindings.findChildViewById(rootView, id);
            if (titleBarrier == null) {
                break missingId;
            }

            id = R.id.tvAutotakeBonusInfo;
            TextView tvAutotakeBonusInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvAutotakeBonusInfo == null) {
                break missingId;
            }

            id = R.id.tvAutotakeExclusions;
            TextView tvAutotakeExclusions = ViewBindings.findChildViewById(rootView, id);
            if (tvAutotakeExclusions == null) {
                break missingId;
            }

            id = R.id.tvAutotakeFine;
            TextView tvAutotakeFine = ViewBindings.findChildViewById(rootView, id);
            if (tvAutotakeFine == null) {
                break missingId;
            }

            id = R.id.tvAutotakeInfo;
            TextView tvAutotakeInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvAutotakeInfo == null) {
                break missingId;
            }

            id = R.id.tvDriversCount;
            TextView tvDriversCount = ViewBindings.findChildViewById(rootView, id);
            if (tvDriversCount == null) {
                break missingId;
            }

            id = R.id.tvGPSDisabled;
            TextView tvGPSDisabled = ViewBindings.findChildViewById(rootView, id);
            if (tvGPSDisabled == null) {
                break missingId;
            }

            id = R.id.tvOSMCredits;
            TextView tvOSMCredits = ViewBindings.findChildViewById(rootView, id);
            if (tvOSMCredits == null) {
                break missingId;
            }

            id = R.id.tvPermitsWaiting;
            TextView tvPermitsWaiting = ViewBindings.findChildViewById(rootView, id);
            if (tvPermitsWaiting == null) {
                break missingId;
            }

            id = R.id.tvSpeedInfo;
            TextView tvSpeedInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeedInfo == null) {
                break missingId;
            }

            id = R.id.tvStatusRest;
            TextView tvStatusRest = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusRest == null) {
                break missingId;
            }

            id = R.id.tvStatusRobot;
            TextView tvStatusRobot = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusRobot == null) {
                break missingId;
            }

            id = R.id.tvStatusTitle;
            TextView tvStatusTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusTitle == null) {
                break missingId;
            }

            id = R.id.tvStatusWork;
            TextView tvStatusWork = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusWork == null) {
                break missingId;
            }

            id = R.id.vFABSpacer;
            View vFABSpacer = ViewBindings.findChildViewById(rootView, id);
            if (vFABSpacer == null) {
                break missingId;
            }

            id = R.id.viewModesCard;
            MaterialCardView viewModesCard = ViewBindings.findChildViewById(rootView, id);
            if (viewModesCard == null) {
                break missingId;
            }

            id = R.id.viewModesList;
            RecyclerView viewModesList = ViewBindings.findChildViewById(rootView, id);
            if (viewModesList == null) {
                break missingId;
            }

            id = R.id.zoneTitle;
            TextView zoneTitle = ViewBindings.findChildViewById(rootView, id);
            if (zoneTitle == null) {
                break missingId;
            }

            id = R.id.zoneTitleGroup;
            // This is the last check, so reaching the return below means every required view was
            // found.
            Group zoneTitleGroup = ViewBindings.findChildViewById(rootView, id);
            if (zoneTitleGroup == null) {
                break missingId;
            }

            // The root is cast again for the first argument and clRoot, the earlier cast of the
            // same view, is passed as well, so rootView and clRoot end up as one object.
            return new MainFragmentBinding((ConstraintLayout) rootView, arrowView, bConfigAutotake,
                    bEnableGPS, bMapZoomIn, bMapZoomOut, bViewMode, backToAllStops, checkInButton,
                    clRoot, cvAutotakeInfo, cvStatusRest, cvStatusRobot, cvStatusText, cvStatusWork,
                    fabBusyAndCurb, filterBackground, filterDeferred, filterGroup, filterMine,
                    filterNew, gpsDisabledLayout, ibFixMap, ivDriversBG, mainMapTab, mapNotice,
                    mvMain, ordersList, stopsList, tgOrdersFilter, titleBarrier, tvAutotakeBonusInfo,
                    tvAutotakeExclusions, tvAutotakeFine, tvAutotakeInfo, tvDriversCount,
                    tvGPSDisabled, tvOSMCredits, tvPermitsWaiting, tvSpeedInfo, tvStatusRest,
                    tvStatusRobot, tvStatusTitle, tvStatusWork, vFABSpacer, viewModesCard,
                    viewModesList, zoneTitle, zoneTitleGroup);
        }
        // Reached only through a break; getResourceName turns the numeric id into its
        // package:type/entry name, such as one ending in id/mvMain, so the message says which view
        // is missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Failing here instead of returning null means callers never need to null-check the
        // binding or any of its fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
