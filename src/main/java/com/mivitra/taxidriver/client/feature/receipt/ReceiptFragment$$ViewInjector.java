/*
 * Binds the six view fields of a ReceiptFragment to views looked up by id in the given source
 * through ButterKnife's Finder, and sets them all back to null in reset, so the fields are usable
 * only between an inject and the next reset.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

public class ReceiptFragment$$ViewInjector<T extends ReceiptFragment> implements ButterKnife.Injector<T> {
    /**
     * Each lookup is required, and the quoted field name labels the error findRequiredView raises
     * when an id is absent; castView converts the view to the field's declared type.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lvReceipts, "field 'lvReceipts'");
        target.lvReceipts = finder.castView(view, R.id.lvReceipts, "field 'lvReceipts'");
        view = finder.findRequiredView(source, R.id.llProgress, "field 'llProgress'");
        target.llProgress = finder.castView(view, R.id.llProgress, "field 'llProgress'");
        view = finder.findRequiredView(source, R.id.pbReceipt, "field 'pbReceipt'");
        // pbReceipt and pbReceiptLM are declared as plain View, so they are assigned without a
        // cast.
        target.pbReceipt = view;
        view = finder.findRequiredView(source, R.id.pbReceiptLM, "field 'pbReceiptLM'");
        target.pbReceiptLM = view;
        view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
        target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
        view = finder.findRequiredView(source, R.id.tvNoResultLM, "field 'tvNoResultLM'");
        target.tvNoResultLM = finder.castView(view, R.id.tvNoResultLM, "field 'tvNoResultLM'");
    }

    /**
     * Drops the references so the fragment no longer holds the views.
     */
    @Override public void reset(T target) {
        target.lvReceipts = null;
        target.llProgress = null;
        target.pbReceipt = null;
        target.pbReceiptLM = null;
        target.tvNoResult = null;
        target.tvNoResultLM = null;
    }
}
