/*
 * Shows the results of one search query and opens a tapped result by sending its URI to
 * MainActivity with ACTION_VIEW. Result rows have no context menu.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.SearchResultModel;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class SearchResultFragment extends IndexFragment<SearchResultModel.SearchResultInfo> {
  public final static String EXTRA_QUERY = "query";

  @Override
  protected IndexModel createModel() {
    // Runs from the base onCreate, so the arguments must already carry EXTRA_QUERY. The query also
    // becomes the activity title.
    Bundle args = getArguments();

    String query = args.getString(EXTRA_QUERY);
    getActivity().setTitle(query);

    return new SearchResultModel(query);
  }

  @Override
  public void onListItemClick(ListView lv, View v, int position, long id) {
    super.onListItemClick(lv, v, position, id);

    SearchResultModel.SearchResultAdapter adapter = (SearchResultModel.SearchResultAdapter)mModel.getAdapter();
    Cursor cursor = adapter.getCursor();
    // Moves the adapter's cursor to the tapped row before reading its URI column.
    cursor.moveToPosition(position);
    Uri data = Uri.parse(cursor.getString(SearchResultModel.INDEX_URI));

    Intent i = new Intent();
    // Names MainActivity by string and passes the result URI to it as data.
    i.setClassName(getActivity(), "org.taltalix.romulus.meridian.MainActivity");
    i.setAction(Intent.ACTION_VIEW);
    i.setData(data);

    getActivity().startActivity(i);
  }

  @Override
  protected int getIndexColumnIndex() {
      // moveToLast compares the stored value with this text column.
      return SearchResultModel.INDEX_TEXT;
  }

  @Override
  protected PlayItem getPlayItemAt(int position) {
    return null;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // No context menu for search results.
  }
}
