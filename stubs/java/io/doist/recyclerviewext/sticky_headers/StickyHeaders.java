// Stand-in for io.doist.recyclerviewext.sticky_headers.StickyHeaders (Doist RecyclerViewExtensions):
// the adapter side of the sticky-headers layout manager.
package io.doist.recyclerviewext.sticky_headers;

public interface StickyHeaders {
    boolean isStickyHeader(int position);
}
