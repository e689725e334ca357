/*
 * Fills a popup list with the names of saved labels that start with the typed text, and passes a
 * clicked name back to the autocomplete. The list and its adapter are built once in getView. Each
 * query reloads all labels from LabelDao before filtering them.
 */
package com.obvero.reminder;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.otaliastudios.autocomplete.AutocompletePresenter;

import java.util.ArrayList;
import java.util.Locale;

import app.model.LabelItem;
import app.reminder.database.LabelDao;

/**
 * The label suggestions of the editor's note: the saved labels whose name starts with what is
 * typed after the label char. A clicked suggestion hands on its name.
 */
public class LabelSearchAdapter extends AutocompletePresenter<String> {

    private ListView listView;
    private ArrayAdapter<String> adapter;

    public LabelSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getView() {
        // The list is built on the first call only; onQuery writes into this adapter, so it needs
        // getView to have run.
        if (listView == null) {
            adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
            listView = new ListView(getContext());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> dispatchClick(adapter.getItem(position)));
        }
        return listView;
    }

    @Override
    protected void onQuery(CharSequence query) {
        // Both sides are lowercased in the default locale, so "wo" matches a label named "Work";
        // an empty query lists every label.
        String prefix = query.toString().toLowerCase(Locale.getDefault());
        ArrayList<LabelItem> labels = new LabelDao(getContext()).getAllLabels();
        adapter.clear();
        if (labels == null) {
            return;
        }
        for (LabelItem label : labels) {
            if (label.getName().toLowerCase(Locale.getDefault()).startsWith(prefix)) {
                adapter.add(label.getName());
            }
        }
    }
}
