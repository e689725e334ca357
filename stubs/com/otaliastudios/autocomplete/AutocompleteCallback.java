/*
 * Stand-in for com.otaliastudios:autocomplete (not served), see Autocomplete.
 */
package com.otaliastudios.autocomplete;

import android.text.Editable;

public interface AutocompleteCallback<T> {

    /** An item of the popup was clicked; true when it was used and the popup may close. */
    boolean onPopupItemClicked(Editable editable, T item);

    void onPopupVisibilityChanged(boolean shown);
}
