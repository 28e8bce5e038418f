/*
 * Binds MyTripsFragment's list view (lvMyBook) and empty-state view (tvEmpty) by id, failing if
 * either is missing from the layout. reset nulls both fields when the views are released.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.selection.SectionListView;

public class MyTripsFragment$$ViewInjector<T extends MyTripsFragment>
    implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.mListViewBook =
        (SectionListView) finder.castView(
            (View) finder.findRequiredView(source, R.id.lvMyBook, "field 'mListViewBook'"), R.id.lvMyBook,
            "field 'mListViewBook'");
    target.tvEmpty = (View) finder.findRequiredView(source, R.id.tvEmpty, "field 'tvEmpty'");
  }

  @Override public void reset(T target) {
    target.mListViewBook = null;
    target.tvEmpty = null;
  }

}
