/*
 * Binds the receipt_layout layout, whose root is a ScrollView, into one typed holder of 36
 * required child views: three plain Views, one ImageView and 32 TextViews. Callers either inflate
 * the layout through one of the two inflate methods or pass an existing tree to bind. Both paths
 * end in bind, which looks up every child by id in declaration order and builds the instance
 * through the private constructor only when all are found. A single missing id aborts the whole
 * binding with a NullPointerException that names it, so a returned binding always has every field
 * set.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class ReceiptLayoutBinding implements ViewBinding {
  /**
   * This is the private root returned by getRoot. bind casts the passed view to ScrollView, so a
   * layout whose top element is another class throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The three dashed line fields are typed as plain View, so any view class at their ids binds
   * without a narrower cast. Code that needs more than View methods on them must cast them itself.
   */
  @NonNull
  public final View dashedLine1;

  @NonNull
  public final View dashedLine2;

  @NonNull
  public final View dashedLine3;

  /**
   * The view at this id must be an ImageView or a subclass; otherwise the assignment in bind
   * throws ClassCastException rather than the missing-view NullPointerException.
   */
  @NonNull
  public final ImageView ivQRCode;

  /**
   * Every field from here to the end is a TextView and is required like the others. Removing any
   * one of these ids from the layout makes bind throw for the whole receipt, not just for that
   * line of text.
   */
  @NonNull
  public final TextView tvCash;

  @NonNull
  public final TextView tvCashTitle;

  @NonNull
  public final TextView tvCashless;

  @NonNull
  public final TextView tvCashlessTitle;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDateTitle;

  @NonNull
  public final TextView tvDocN;

  @NonNull
  public final TextView tvDocNTitle;

  @NonNull
  public final TextView tvFNSN;

  @NonNull
  public final TextView tvFNSNTitle;

  @NonNull
  public final TextView tvFNSSite;

  @NonNull
  public final TextView tvFNSSiteTitle;

  @NonNull
  public final TextView tvFiscalSign;

  @NonNull
  public final TextView tvFiscalSignTitle;

  @NonNull
  public final TextView tvFullPay;

  @NonNull
  public final TextView tvINN;

  @NonNull
  public final TextView tvOFD;

  @NonNull
  public final TextView tvOFDTitle;

  @NonNull
  public final TextView tvOperationTitle;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRNKKT;

  @NonNull
  public final TextView tvRNKKTTitle;

  @NonNull
  public final TextView tvReceiptType;

  @NonNull
  public final TextView tvSN;

  @NonNull
  public final TextView tvSNTitle;

  @NonNull
  public final TextView tvSumNoVAT;

  @NonNull
  public final TextView tvSumNoVATTitle;

  @NonNull
  public final TextView tvTaxiOwner;

  @NonNull
  public final TextView tvTotalReceived;

  @NonNull
  public final TextView tvTotalReceivedTitle;

  @NonNull
  public final TextView tvTotalSum;

  @NonNull
  public final TextView tvTotalTitle;

  /**
   * Receives the root and the 36 children in the same order as the fields. The 32 TextView
   * parameters sit next to one another, so two swapped arguments still compile and would wire text
   * to the wrong view.
   */
  private ReceiptLayoutBinding(@NonNull ScrollView rootView, @NonNull View dashedLine1,
      @NonNull View dashedLine2, @NonNull View dashedLine3, @NonNull ImageView ivQRCode,
      @NonNull TextView tvCash, @NonNull TextView tvCashTitle, @NonNull TextView tvCashless,
      @NonNull TextView tvCashlessTitle, @NonNull TextView tvDate, @NonNull TextView tvDateTitle,
      @NonNull TextView tvDocN, @NonNull TextView tvDocNTitle, @NonNull TextView tvFNSN,
      @NonNull TextView tvFNSNTitle, @NonNull TextView tvFNSSite, @NonNull TextView tvFNSSiteTitle,
      @NonNull TextView tvFiscalSign, @NonNull TextView tvFiscalSignTitle,
      @NonNull TextView tvFullPay, @NonNull TextView tvINN, @NonNull TextView tvOFD,
      @NonNull TextView tvOFDTitle, @NonNull TextView tvOperationTitle, @NonNull TextView tvPrice,
      @NonNull TextView tvRNKKT, @NonNull TextView tvRNKKTTitle, @NonNull TextView tvReceiptType,
      @NonNull TextView tvSN, @NonNull TextView tvSNTitle, @NonNull TextView tvSumNoVAT,
      @NonNull TextView tvSumNoVATTitle, @NonNull TextView tvTaxiOwner,
      @NonNull TextView tvTotalReceived, @NonNull TextView tvTotalReceivedTitle,
      @NonNull TextView tvTotalSum, @NonNull TextView tvTotalTitle) {
    this.rootView = rootView;
    this.dashedLine1 = dashedLine1;
    this.dashedLine2 = dashedLine2;
    this.dashedLine3 = dashedLine3;
    this.ivQRCode = ivQRCode;
    this.tvCash = tvCash;
    this.tvCashTitle = tvCashTitle;
    this.tvCashless = tvCashless;
    this.tvCashlessTitle = tvCashlessTitle;
    this.tvDate = tvDate;
    this.tvDateTitle = tvDateTitle;
    this.tvDocN = tvDocN;
    this.tvDocNTitle = tvDocNTitle;
    this.tvFNSN = tvFNSN;
    this.tvFNSNTitle = tvFNSNTitle;
    this.tvFNSSite = tvFNSSite;
    this.tvFNSSiteTitle = tvFNSSiteTitle;
    this.tvFiscalSign = tvFiscalSign;
    this.tvFiscalSignTitle = tvFiscalSignTitle;
    this.tvFullPay = tvFullPay;
    this.tvINN = tvINN;
    this.tvOFD = tvOFD;
    this.tvOFDTitle = tvOFDTitle;
    this.tvOperationTitle = tvOperationTitle;
    this.tvPrice = tvPrice;
    this.tvRNKKT = tvRNKKT;
    this.tvRNKKTTitle = tvRNKKTTitle;
    this.tvReceiptType = tvReceiptType;
    this.tvSN = tvSN;
    this.tvSNTitle = tvSNTitle;
    this.tvSumNoVAT = tvSumNoVAT;
    this.tvSumNoVATTitle = tvSumNoVATTitle;
    this.tvTaxiOwner = tvTaxiOwner;
    this.tvTotalReceived = tvTotalReceived;
    this.tvTotalReceivedTitle = tvTotalReceivedTitle;
    this.tvTotalSum = tvTotalSum;
    this.tvTotalTitle = tvTotalTitle;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, the outermost container, so scrolling calls
   * can be made on it without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ReceiptLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to be resolved against;
    // prefer the three-argument form when the view's container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReceiptLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the view here; parent, when given, is used only to create
    // matching layout params. addView follows only for a true attachToParent, which requires a
    // non-null parent or the call throws.
    View root = inflater.inflate(R.layout.receipt_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReceiptLayoutBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is then reported.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path, with id still
    // holding the id that failed; lookups after it are skipped. Because the checks run in field
    // order, the reported id is always the first missing one in that order, even when several are
    // absent.
    missingId: {
      // Resource ids for the dashed lines use underscores (dashed_line_1 and so on) while their
      // fields are camelCase, so a search in the layout needs the underscore form.
      id = R.id.dashed_line_1;
      // findChildViewById searches below rootView rather than matching rootView itself, and its
      // generic result is cast to the local variable's declared type.
      View dashedLine1 = ViewBindings.findChildViewById(rootView, id);
      if (dashedLine1 == null) {
        break missingId;
      }

      id = R.id.dashed_line_2;
      View dashedLine2 = ViewBindings.findChildViewById(rootView, id);
      if (dashedLine2 == null) {
        break missingId;
      }

      id = R.id.dashed_line_3;
      View dashedLine3 = ViewBindings.findChildViewById(rootView, id);
      if (dashedLine3 == null) {
        break missingId;
      }

      id = R.id.ivQRCode;
      ImageView ivQRCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQRCode == null) {
        break missingId;
      }

      // Each block repeats one pattern: set id, look up, break on null. A new view must follow it
      // and assign id before its lookup, or a failure would report the previous view's id.
      id = R.id.tvCash;
      TextView tvCash = ViewBindings.findChildViewById(rootView, id);
      if (tvCash == null) {
        break missingId;
      }

      id = R.id.tvCashTitle;
      TextView tvCashTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCashTitle == null) {
        break missingId;
      }

      id = R.id.tvCashless;
      TextView tvCashless = ViewBindings.findChildViewById(rootView, id);
      if (tvCashless == null) {
        break missingId;
      }

      id = R.id.tvCashlessTitle;
      TextView tvCashlessTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCashlessTitle == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDateTitle;
      TextView tvDateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTitle == null) {
        break missingId;
      }

      id = R.id.tvDocN;
      TextView tvDocN = ViewBindings.findChildViewById(rootView, id);
      if (tvDocN == null) {
        break missingId;
      }

      id = R.id.tvDocNTitle;
      TextView tvDocNTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDocNTitle == null) {
        break missingId;
      }

      id = R.id.tvFNSN;
      TextView tvFNSN = ViewBindings.findChildViewById(rootView, id);
      if (tvFNSN == null) {
        break missingId;
      }

      id = R.id.tvFNSNTitle;
      TextView tvFNSNTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFNSNTitle == null) {
        break missingId;
      }

      id = R.id.tvFNSSite;
      TextView tvFNSSite = ViewBindings.findChildViewById(rootView, id);
      if (tvFNSSite == null) {
        break missingId;
      }

      id = R.id.tvFNSSiteTitle;
      TextView tvFNSSiteTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFNSSiteTitle == null) {
        break missingId;
      }

      id = R.id.tvFiscalSign;
      TextView tvFiscalSign = ViewBindings.findChildViewById(rootView, id);
      if (tvFiscalSign == null) {
        break missingId;
      }

      id = R.id.tvFiscalSignTitle;
      TextView tvFiscalSignTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFiscalSignTitle == null) {
        break missingId;
      }

      id = R.id.tvFullPay;
      TextView tvFullPay = ViewBindings.findChildViewById(rootView, id);
      if (tvFullPay == null) {
        break missingId;
      }

      id = R.id.tvINN;
      TextView tvINN = ViewBindings.findChildViewById(rootView, id);
      if (tvINN == null) {
        break missingId;
      }

      id = R.id.tvOFD;
      TextView tvOFD = ViewBindings.findChildViewById(rootView, id);
      if (tvOFD == null) {
        break missingId;
      }

      id = R.id.tvOFDTitle;
      TextView tvOFDTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOFDTitle == null) {
        break missingId;
      }

      id = R.id.tvOperationTitle;
      TextView tvOperationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOperationTitle == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tvRNKKT;
      TextView tvRNKKT = ViewBindings.findChildViewById(rootView, id);
      if (tvRNKKT == null) {
        break missingId;
      }

      id = R.id.tvRNKKTTitle;
      TextView tvRNKKTTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRNKKTTitle == null) {
        break missingId;
      }

      id = R.id.tvReceiptType;
      TextView tvReceiptType = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptType == null) {
        break missingId;
      }

      id = R.id.tvSN;
      TextView tvSN = ViewBindings.findChildViewById(rootView, id);
      if (tvSN == null) {
        break missingId;
      }

      id = R.id.tvSNTitle;
      TextView tvSNTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSNTitle == null) {
        break missingId;
      }

      id = R.id.tvSumNoVAT;
      TextView tvSumNoVAT = ViewBindings.findChildViewById(rootView, id);
      if (tvSumNoVAT == null) {
        break missingId;
      }

      id = R.id.tvSumNoVATTitle;
      TextView tvSumNoVATTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSumNoVATTitle == null) {
        break missingId;
      }

      id = R.id.tvTaxiOwner;
      TextView tvTaxiOwner = ViewBindings.findChildViewById(rootView, id);
      if (tvTaxiOwner == null) {
        break missingId;
      }

      id = R.id.tvTotalReceived;
      TextView tvTotalReceived = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalReceived == null) {
        break missingId;
      }

      id = R.id.tvTotalReceivedTitle;
      TextView tvTotalReceivedTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalReceivedTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalSum;
      TextView tvTotalSum = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSum == null) {
        break missingId;
      }

      id = R.id.tvTotalTitle;
      TextView tvTotalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTitle == null) {
        break missingId;
      }

      // Reached only after all 36 lookups returned non-null; the arguments are positional and must
      // match the constructor's order exactly.
      return new ReceiptLayoutBinding((ScrollView) rootView, dashedLine1, dashedLine2, dashedLine3,
          ivQRCode, tvCash, tvCashTitle, tvCashless, tvCashlessTitle, tvDate, tvDateTitle, tvDocN,
          tvDocNTitle, tvFNSN, tvFNSNTitle, tvFNSSite, tvFNSSiteTitle, tvFiscalSign,
          tvFiscalSignTitle, tvFullPay, tvINN, tvOFD, tvOFDTitle, tvOperationTitle, tvPrice, tvRNKKT,
          tvRNKKTTitle, tvReceiptType, tvSN, tvSNTitle, tvSumNoVAT, tvSumNoVATTitle, tvTaxiOwner,
          tvTotalReceived, tvTotalReceivedTitle, tvTotalSum, tvTotalTitle);
    }
    // Example: if dashedLine1 through tvINN are all found but tvOFD is not, id equals R.id.tvOFD
    // here. The message then reads "Missing required view with ID: " followed by that id's
    // resource name, of the form package:id/tvOFD.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
