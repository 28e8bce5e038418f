/*
 * Binds SearchLocationFragment's lvLocation list into mListViewLocation and attaches an item-click
 * listener that forwards only the tapped position to the fragment's onItemClick. reset clears the
 * list field. When the list is missing, findRequiredView fails with a message naming both the
 * field and the method.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

/**
 * Classe Injecteur de la classe {@code SearchLocationFragment}
 * contient tous les élements de la vue auquels va s'applique l'injection
 */
public class SearchLocationFragment$$ViewInjector<T extends SearchLocationFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lvLocation, "field 'mListViewLocation' and method 'onItemClick'");
        target.mListViewLocation = finder.castView(view, R.id.lvLocation, "field 'mListViewLocation'");
        ((AdapterView<?>) view).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View itemView,
                            int position,
                            long id) {
                        target.onItemClick(position);
                    }
                });
    }
    @Override
    public void reset(T target) {
        target.mListViewLocation = null;
    }
}
