// Stand-in for io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager
// (Doist RecyclerViewExtensions). It lays out like a plain vertical LinearLayoutManager;
// headers scroll with the list instead of sticking to the top. T, the adapter type, is not
// used.
package io.doist.recyclerviewext.sticky_headers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class StickyHeadersLinearLayoutManager<T> extends LinearLayoutManager {

    public StickyHeadersLinearLayoutManager(Context context) {
        super(context);
    }
}
