/*
 * Adapts OrdersList_Fragment to CountDownTimerCallback: each onTick(i) is forwarded, together with
 * the stored fragment, to a static method of OrdersList_Fragment.
 */
package ru.talmefen.tadriver.nonmarket;

public final /* synthetic */ class OrdersList_Fragment$$ExternalSyntheticLambda1 implements CountDownTimer.CountDownTimerCallback {
    public final /* synthetic */ OrdersList_Fragment f$0;

    public /* synthetic */ OrdersList_Fragment$$ExternalSyntheticLambda1(OrdersList_Fragment ordersList_Fragment) {
        this.f$0 = ordersList_Fragment;
    }

    @Override // ru.talmefen.tadriver.nonmarket.CountDownTimer.CountDownTimerCallback
    public final void onTick(int i) {
        OrdersList_Fragment.$r8$lambda$gzDY_NWhNNaJ3IBl_zcxNLFneog(this.f$0, i);
    }
}
