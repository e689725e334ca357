/*
 * Stand-in for com.otaliastudios:autocomplete (not served): the members that the app calls, written
 * from its calls. It shows a presenter's view in a popup under an EditText while the policy finds
 * a query at the cursor, and hands a clicked item to the callback.
 */
package com.otaliastudios.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

public final class Autocomplete<T> {

    private final EditText source;
    private final CharPolicy policy;
    private final AutocompletePresenter<T> presenter;
    private final AutocompleteCallback<T> callback;
    private final PopupWindow popup;

    private Autocomplete(Builder<T> builder) {
        this.source = builder.source;
        this.policy = builder.policy;
        this.presenter = builder.presenter;
        this.callback = builder.callback;
        this.popup = new PopupWindow(presenter.getContext());
        popup.setElevation(builder.elevation);
        popup.setBackgroundDrawable(builder.background);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(presenter.getView());
        presenter.setClickListener(this::onItemClicked);
        // Only text changes update the popup; the library also watches the selection span, so
        // there a cursor move alone runs the policy again.
        source.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update(s);
            }
        });
    }

    public static <T> Builder<T> on(EditText source) {
        return new Builder<>(source);
    }

    private void update(Editable text) {
        int[] range = policy.markQuery(text, Selection.getSelectionEnd(text));
        if (range == null) {
            setShown(false);
            return;
        }
        presenter.onQuery(text.subSequence(range[0], range[1]));
        setShown(true);
    }

    private void setShown(boolean shown) {
        if (shown == popup.isShowing()) {
            return;
        }
        if (shown) {
            popup.showAsDropDown(source);
        } else {
            popup.dismiss();
        }
        if (callback != null) {
            callback.onPopupVisibilityChanged(shown);
        }
    }

    private void onItemClicked(T item) {
        if (callback != null && callback.onPopupItemClicked(source.getText(), item)) {
            setShown(false);
        }
    }

    public static final class Builder<T> {

        private final EditText source;
        private float elevation;
        private Drawable background;
        private CharPolicy policy;
        private AutocompletePresenter<T> presenter;
        private AutocompleteCallback<T> callback;

        private Builder(EditText source) {
            this.source = source;
        }

        public Builder<T> with(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder<T> with(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder<T> with(CharPolicy policy) {
            this.policy = policy;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder<T> with(AutocompletePresenter<? extends T> presenter) {
            this.presenter = (AutocompletePresenter<T>) presenter;
            return this;
        }

        public Builder<T> with(AutocompleteCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public Autocomplete<T> build() {
            return new Autocomplete<>(this);
        }
    }
}
