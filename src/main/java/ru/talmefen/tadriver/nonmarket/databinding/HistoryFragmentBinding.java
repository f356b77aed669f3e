/*
 * Holds typed references to the views of the history_fragment layout, so callers reach each view
 * through a field instead of looking it up by id. A caller gets an instance from inflate, which
 * builds the layout and passes its root to bind, or by calling bind on a view tree that already
 * exists. bind resolves the required ids one after another and stops at the first it cannot find,
 * throwing an exception that names that id. The private constructor is called only after every
 * lookup succeeds, so a returned binding always has all of its fields set. The root and the fields
 * are final and do not change after construction.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class HistoryFragmentBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot with its concrete ConstraintLayout type. bind
   * casts the view it was given to this type, so a layout whose root is any other class fails
   * there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView accountOperationsBG;

  @NonNull
  public final TextView accountOperationsExpenses;

  /**
   * A ConstraintLayout Group draws nothing itself. Setting its visibility sets the visibility of
   * each view it references in the layout.
   */
  @NonNull
  public final Group accountOperationsGroup;

  @NonNull
  public final TextView accountOperationsIncome;

  @NonNull
  public final TextView accountOperationsTitle;

  /**
   * Barriers are invisible ConstraintLayout helpers whose position follows the outermost edge of
   * the views they reference. They are still looked up as required views, so removing one from the
   * layout makes bind fail.
   */
  @NonNull
  public final Barrier barrierDownCharts;

  @NonNull
  public final Barrier barrierUpCharts;

  /**
   * Listeners added to a MaterialButtonToggleGroup are told when any button inside it is checked
   * or unchecked.
   */
  @NonNull
  public final MaterialButtonToggleGroup chartModeToggleGroup;

  @NonNull
  public final TextView chartSelectedTitle;

  @NonNull
  public final BarChart dayChart;

  @NonNull
  public final TextView firstCardTitle;

  /**
   * Flow is a virtual helper that arranges the views it references. A view added at runtime is
   * placed by it only if its id is added to the Flow's references.
   */
  @NonNull
  public final Flow flowLegend;

  @NonNull
  public final RecyclerView historyList;

  @NonNull
  public final MaterialButton modeList;

  @NonNull
  public final MaterialButton modeStat;

  @NonNull
  public final MaterialButtonToggleGroup modeToggleGroup;

  /**
   * Typed as LinearProgressIndicator, so a value shown here goes in as progress against the
   * indicator's maximum rather than as text.
   */
  @NonNull
  public final LinearProgressIndicator moneyAccountIncome;

  @NonNull
  public final MaterialCardView periodListBG;

  @NonNull
  public final LinearLayout periodsListView;

  @NonNull
  public final PieChart pieChart;

  @NonNull
  public final MaterialButton pieModePercent;

  @NonNull
  public final MaterialButton radioButtonDays;

  @NonNull
  public final MaterialButton radioButtonTotal;

  /**
   * A plain Button, unlike the MaterialButton fields, so MaterialButton-only methods are not
   * reachable through this reference.
   */
  @NonNull
  public final Button selectPeriodBtn;

  /**
   * A SwipeRefreshLayout keeps showing its refresh indicator until setRefreshing(false) is called
   * on it. Whatever starts a refresh through it must also end it.
   */
  @NonNull
  public final SwipeRefreshLayout srlHistory;

  @NonNull
  public final TabLayout tlStatsModes;

  @NonNull
  public final CircularProgressIndicator updateChartPB;

  /**
   * Private, so bind is the only caller, and it passes each argument only after checking that it
   * is non-null. Many parameters share a type, so two swapped arguments would still compile but
   * would bind the wrong views. The parameter order must match the call in bind.
   */
  private HistoryFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView accountOperationsBG, @NonNull TextView accountOperationsExpenses,
      @NonNull Group accountOperationsGroup, @NonNull TextView accountOperationsIncome,
      @NonNull TextView accountOperationsTitle, @NonNull Barrier barrierDownCharts,
      @NonNull Barrier barrierUpCharts, @NonNull MaterialButtonToggleGroup chartModeToggleGroup,
      @NonNull TextView chartSelectedTitle, @NonNull BarChart dayChart,
      @NonNull TextView firstCardTitle, @NonNull Flow flowLegend, @NonNull RecyclerView historyList,
      @NonNull MaterialButton modeList, @NonNull MaterialButton modeStat,
      @NonNull MaterialButtonToggleGroup modeToggleGroup,
      @NonNull LinearProgressIndicator moneyAccountIncome, @NonNull MaterialCardView periodListBG,
      @NonNull LinearLayout periodsListView, @NonNull PieChart pieChart,
      @NonNull MaterialButton pieModePercent, @NonNull MaterialButton radioButtonDays,
      @NonNull MaterialButton radioButtonTotal, @NonNull Button selectPeriodBtn,
      @NonNull SwipeRefreshLayout srlHistory, @NonNull TabLayout tlStatsModes,
      @NonNull CircularProgressIndicator updateChartPB) {
    this.rootView = rootView;
    this.accountOperationsBG = accountOperationsBG;
    this.accountOperationsExpenses = accountOperationsExpenses;
    this.accountOperationsGroup = accountOperationsGroup;
    this.accountOperationsIncome = accountOperationsIncome;
    this.accountOperationsTitle = accountOperationsTitle;
    this.barrierDownCharts = barrierDownCharts;
    this.barrierUpCharts = barrierUpCharts;
    this.chartModeToggleGroup = chartModeToggleGroup;
    this.chartSelectedTitle = chartSelectedTitle;
    this.dayChart = dayChart;
    this.firstCardTitle = firstCardTitle;
    this.flowLegend = flowLegend;
    this.historyList = historyList;
    this.modeList = modeList;
    this.modeStat = modeStat;
    this.modeToggleGroup = modeToggleGroup;
    this.moneyAccountIncome = moneyAccountIncome;
    this.periodListBG = periodListBG;
    this.periodsListView = periodsListView;
    this.pieChart = pieChart;
    this.pieModePercent = pieModePercent;
    this.radioButtonDays = radioButtonDays;
    this.radioButtonTotal = radioButtonTotal;
    this.selectPeriodBtn = selectPeriodBtn;
    this.srlHistory = srlHistory;
    this.tlStatsModes = tlStatsModes;
    this.updateChartPB = updateChartPB;
  }

  /**
   * Returns the exact view bind received, narrowed to ConstraintLayout so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and stays
   * detached until the caller adds it somewhere.
   */
  @NonNull
  public static HistoryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets false for attaching, so parent only shapes the root's layout
   * parameters. Attaching happens separately through addView when attachToParent is true, and that
   * call requires parent to be non-null. bind runs after the view exists, so a missing id surfaces
   * here as an exception.
   */
  @NonNull
  public static HistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.history_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required id beneath rootView in alphabetical field order and keeps the typed
   * result. The order decides which id is reported when several are missing. For example, if both
   * dayChart and pieChart are absent, the error names dayChart because it is checked first. A
   * found view of the wrong class fails with ClassCastException at its own assignment.
   */
  @NonNull
  public static HistoryFragmentBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Control reaches the end of this block only when every lookup succeeded, and it then returns.
    // It can fall out of the block only through a break.
    missingId: {
      id = R.id.accountOperationsBG;
      MaterialCardView accountOperationsBG = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsBG == null) {
        break missingId;
      }

      id = R.id.accountOperationsExpenses;
      TextView accountOperationsExpenses = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsExpenses == null) {
        break missingId;
      }

      id = R.id.accountOperationsGroup;
      Group accountOperationsGroup = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsGroup == null) {
        break missingId;
      }

      id = R.id.accountOperationsIncome;
      TextView accountOperationsIncome = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsIncome == null) {
        break missingId;
      }

      id = R.id.accountOperationsTitle;
      TextView accountOperationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsTitle == null) {
        break missingId;
      }

      id = R.id.barrierDownCharts;
      Barrier barrierDownCharts = ViewBindings.findChildViewById(rootView, id);
      if (barrierDownCharts == null) {
        break missingId;
      }

      id = R.id.barrierUpCharts;
      Barrier barrierUpCharts = ViewBindings.findChildViewById(rootView, id);
      if (barrierUpCharts == null) {
        break missingId;
      }

      id = R.id.chartModeToggleGroup;
      MaterialButtonToggleGroup chartModeToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (chartModeToggleGroup == null) {
        break missingId;
      }

      id = R.id.chartSelectedTitle;
      TextView chartSelectedTitle = ViewBindings.findChildViewById(rootView, id);
      if (chartSelectedTitle == null) {
        break missingId;
      }

      id = R.id.dayChart;
      BarChart dayChart = ViewBindings.findChildViewById(rootView, id);
      if (dayChart == null) {
        break missingId;
      }

      id = R.id.firstCardTitle;
      TextView firstCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (firstCardTitle == null) {
        break missingId;
      }

      id = R.id.flowLegend;
      Flow flowLegend = ViewBindings.findChildViewById(rootView, id);
      if (flowLegend == null) {
        break missingId;
      }

      id = R.id.historyList;
      RecyclerView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.modeList;
      MaterialButton modeList = ViewBindings.findChildViewById(rootView, id);
      if (modeList == null) {
        break missingId;
      }

      id = R.id.modeStat;
      MaterialButton modeStat = ViewBindings.findChildViewById(rootView, id);
      if (modeStat == null) {
        break missingId;
      }

      id = R.id.modeToggleGroup;
      MaterialButtonToggleGroup modeToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeToggleGroup == null) {
        break missingId;
      }

      id = R.id.moneyAccountIncome;
      LinearProgressIndicator moneyAccountIncome = ViewBindings.findChildViewById(rootView, id);
      if (moneyAccountIncome == null) {
        break missingId;
      }

      id = R.id.periodListBG;
      MaterialCardView periodListBG = ViewBindings.findChildViewById(rootView, id);
      if (periodListBG == null) {
        break missingId;
      }

      id = R.id.periodsListView;
      LinearLayout periodsListView = ViewBindings.findChildViewById(rootView, id);
      if (periodsListView == null) {
        break missingId;
      }

      id = R.id.pieChart;
      PieChart pieChart = ViewBindings.findChildViewById(rootView, id);
      if (pieChart == null) {
        break missingId;
      }

      id = R.id.pieModePercent;
      MaterialButton pieModePercent = ViewBindings.findChildViewById(rootView, id);
      if (pieModePercent == null) {
        break missingId;
      }

      id = R.id.radioButtonDays;
      MaterialButton radioButtonDays = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonDays == null) {
        break missingId;
      }

      id = R.id.radioButtonTotal;
      MaterialButton radioButtonTotal = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTotal == null) {
        break missingId;
      }

      id = R.id.selectPeriodBtn;
      Button selectPeriodBtn = ViewBindings.findChildViewById(rootView, id);
      if (selectPeriodBtn == null) {
        break missingId;
      }

      id = R.id.srlHistory;
      SwipeRefreshLayout srlHistory = ViewBindings.findChildViewById(rootView, id);
      if (srlHistory == null) {
        break missingId;
      }

      id = R.id.tlStatsModes;
      TabLayout tlStatsModes = ViewBindings.findChildViewById(rootView, id);
      if (tlStatsModes == null) {
        break missingId;
      }

      id = R.id.updateChartPB;
      CircularProgressIndicator updateChartPB = ViewBindings.findChildViewById(rootView, id);
      if (updateChartPB == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all children were found. A wrongly typed
      // root therefore raises ClassCastException here rather than the missing-view error.
      return new HistoryFragmentBinding((ConstraintLayout) rootView, accountOperationsBG,
          accountOperationsExpenses, accountOperationsGroup, accountOperationsIncome,
          accountOperationsTitle, barrierDownCharts, barrierUpCharts, chartModeToggleGroup,
          chartSelectedTitle, dayChart, firstCardTitle, flowLegend, historyList, modeList, modeStat,
          modeToggleGroup, moneyAccountIncome, periodListBG, periodsListView, pieChart,
          pieModePercent, radioButtonDays, radioButtonTotal, selectPeriodBtn, srlHistory,
          tlStatsModes, updateChartPB);
    }
    // id still holds the lookup that failed. getResourceName turns it into its package:id/name
    // form, which is easier to trace than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than return null, so its callers never have to null-check the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
