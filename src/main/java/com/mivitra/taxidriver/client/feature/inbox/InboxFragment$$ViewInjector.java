/*
 * Looks up the inbox list view and the message WebView from the finder's source and stores them in
 * the target fragment's fields. It also wires list item clicks to the fragment's onItemClick with
 * just the position. reset nulls both fields.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

/**
 * Binds the views and the item click handler of {@link InboxFragment}.
 */
public class InboxFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.inbox.InboxFragment>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The one lookup of the list view serves both the field cast and the click listener, so the
    // error text names both users.
    view = finder.findRequiredView(source, R.id.lvInbox, "field 'mListViewInbox' and method 'onItemClick'");
    target.mListViewInbox = (ListView) finder.castView(view, R.id.lvInbox, "field 'mListViewInbox'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // Only the position is forwarded; the fragment reads the item from its own adapter.
          target.onItemClick(position);
        }
      });
    view = finder.findRequiredView(source, R.id.tvContent, "field 'mWebView'");
    target.mWebView = (WebView) finder.castView(view, R.id.tvContent, "field 'mWebView'");
  }

  /**
   * Called when the views go away, so the fragment stops holding references to them.
   */
  @Override public void reset(T target) {
    target.mListViewInbox = null;
    target.mWebView = null;
  }
}
