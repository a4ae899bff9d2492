/*
 * Sealed set of screen states; only ItemsSelected carries data, the selected ids.
 */
package app.viewstate

sealed class ViewState {
    class Initial : ViewState()
    class Searching : ViewState()
    class Loading : ViewState()
    class ItemsSelected(val itemIds: List<Long>) : ViewState()
}
