package swipe;

/**
 * Stand-in for the listener of the 47deg SwipeListView library, which is not served: the list
 * reports here a tap on a row.
 */
public class SwipeListViewListener {

    public void onItemClick(int position) {
    }
}
