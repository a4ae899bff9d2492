/*
 * Stand-in for the fast scroller library's section indicator (xyz.danoz:recyclerviewfastscroller,
 * see AbsRecyclerViewFastScroller): shows the section at the scroller's position.
 */
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator<T> {

    void setProgress(float progress);

    void setSection(T object);

    void animateAlpha(float targetAlpha);
}
