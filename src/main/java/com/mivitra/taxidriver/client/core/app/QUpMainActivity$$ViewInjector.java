/*
 * Binds three drawer views from the main layout into a QUpMainActivity through ButterKnife's
 * Finder, and routes drawer-list clicks to the activity. findRequiredView fails when an id is
 * missing from source, and the description strings name the affected field in that failure. reset
 * sets the same three fields back to null.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

public class QUpMainActivity$$ViewInjector<T extends QUpMainActivity> implements ButterKnife.Injector<T> {

    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        target.mDrawerLayout = finder.castView((View) finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'"), R.id.drawer_layout, "field 'mDrawerLayout'");
        // The left_drawer view is looked up once. It becomes the mDrawerList field and is also the
        // AdapterView that gets the item-click listener.
        View view = finder.findRequiredView(source, R.id.left_drawer, "field 'mDrawerList' and method 'onItemMenuClick'");
        target.mDrawerList = finder.castView(view, R.id.left_drawer, "field 'mDrawerList'");
        ((AdapterView<?>) view).setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Only the row position is passed on, because onItemMenuClick reads the menu item
                // from the adapter itself.
                target.onItemMenuClick(position);
            }
        });
        target.mDrawerLeft = finder.castView((View) finder.findRequiredView(source, R.id.drawer_left, "field 'mDrawerLeft'"), R.id.drawer_left, "field 'mDrawerLeft'");
    }


    @Override
    public void reset(T target) {
        target.mDrawerLayout = null;
        target.mDrawerList = null;
        target.mDrawerLeft = null;
    }
}
