/*
 * Stand-in for com.otaliastudios:autocomplete (not served), see Autocomplete. A presenter makes
 * the popup's view, fills it for each query and reports the clicked item.
 */
package com.otaliastudios.autocomplete;

import android.content.Context;
import android.view.View;

public abstract class AutocompletePresenter<T> {

    interface ClickListener<T> {
        void onClick(T item);
    }

    private final Context context;
    private ClickListener<T> clickListener;

    public AutocompletePresenter(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    protected abstract View getView();

    protected abstract void onQuery(CharSequence query);

    protected final void dispatchClick(T item) {
        if (clickListener != null) {
            clickListener.onClick(item);
        }
    }

    void setClickListener(ClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }
}
