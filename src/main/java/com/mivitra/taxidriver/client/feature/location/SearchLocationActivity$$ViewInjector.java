/*
 * Binds the pager and its tab strip from the layout into SearchLocationActivity's injected fields,
 * and clears both again on reset. When a view is missing, findRequiredView fails with a message
 * naming the field.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.selection.TabLayout;

/**
 * Classe Injecteur de l'activity {@code SearchLocationActivity}
 * cette classe facilite l'injection des views de l'activité
 */
public class SearchLocationActivity$$ViewInjector<T extends SearchLocationActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder f, T target, Object source) {
        target.mViewPager = f.castView(f.findRequiredView(source, R.id.pager, "field 'mViewPager'"), R.id.pager, "field 'mViewPager'");
        target.mPagerTabStrip = f.castView(f.findRequiredView(source, R.id.pagerTabStrip, "field 'mPagerTabStrip'"), R.id.pagerTabStrip, "field 'mPagerTabStrip'");
    }
    @Override
    public void reset(T target) {
        // Nulling both fields drops the activity's references to the views.
        target.mViewPager = null;
        target.mPagerTabStrip = null;
    }
}
