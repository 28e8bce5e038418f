/*
 * Binds the settlement screen's five views to the activity's fields with ButterKnife, looking each
 * one up by id in the source. It also makes the no-result text a tap target that calls the
 * activity's retry method. `reset` clears the same five fields so the activity no longer holds the
 * views.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class SettlementActivity$$ViewInjector<T extends SettlementActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        target.tvTitleSettleAmount = ((TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTitleSettleAmount, "field 'tvTitleSettleAmount'"), R.id.tvTitleSettleAmount, "field 'tvTitleSettleAmount'"));
        target.lvAllSettlement = ((ListView) finder.castView((View) finder.findRequiredView(source, R.id.lvAllSettlement, "field 'lvAllSettlement'"), R.id.lvAllSettlement, "field 'lvAllSettlement'"));
        target.tvTotalSettlePaid = ((TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTotalSettlePaid, "field 'tvTotalSettlePaid'"), R.id.tvTotalSettlePaid, "field 'tvTotalSettlePaid'"));
        // The view is kept in a local because it serves both the field and the click listener, and
        // the description names both so a missing-view error points at each.
        View view = (View) finder.findRequiredView(source, R.id.tvNoResultSettlement, "field 'tvNoResultSettlement' and method 'onRetryLoad'");
        target.tvNoResultSettlement = ((TextView) finder.castView(view, R.id.tvNoResultSettlement, "field 'tvNoResultSettlement'"));
        // The debouncing listener turns a quick double tap into a single retry request rather than
        // two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onRetryLoad();
            }
        });
        // The progress view is stored as a plain View, so unlike the other fields it needs no
        // `castView` step.
        target.pbSettlement = ((View) finder.findRequiredView(source, R.id.pbSettlement, "field 'pbSettlement'"));
    }

    @Override
    public void reset(T target) {
        // The fields are cleared in the same set that `inject` filled, so none keeps a view alive
        // after unbinding.
        target.tvTitleSettleAmount = null;
        target.lvAllSettlement = null;
        target.tvTotalSettlePaid = null;
        target.tvNoResultSettlement = null;
        target.pbSettlement = null;
    }
}
