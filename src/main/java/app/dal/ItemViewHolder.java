/*
 * Holds one table row view and wires its clicks. bind stores the PicScreens to notify, copies the
 * given row's field into the held row, and installs the listeners. A click lets the row handle
 * itself and then reports the binding adapter position to onItemClicked; tabular rows do the same
 * on a long click and return true to consume it.
 */
package app.dal;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.editor.PicTableRowView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private PicTableRowView fieldView;
    public PicScreens listener;
    private View itemView;
    private boolean longPressEnabled = false;

    public ItemViewHolder(View view) {
        super(view);
        // A view that is not a PicTableRowView throws ClassCastException, which is swallowed here,
        // so fieldView and itemView both stay null.
        try {
            this.fieldView = (PicTableRowView) view;
            itemView = view;
        } catch (Exception e) {
        }
    }

    private void onItemClick(View view) {
        if (view instanceof PicTableRowView) {
            ((PicTableRowView)view).handleClick();
            // getBindingAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is
            // no longer bound to an adapter item.
            listener.onItemClicked(getBindingAdapterPosition());
        }
    }

    private boolean onItemLongClick(View view) {
        PicTableRowView rowView = null;
        if (view instanceof PicTableRowView) {
            rowView = (PicTableRowView)view;
        }
        if (rowView != null) rowView.handleLongClick();
        listener.onItemClicked(getBindingAdapterPosition());
        return true;
    }

    public void setupListeners() {
        itemView.setOnClickListener(null);
        itemView.setOnLongClickListener(null);
        itemView.setOnClickListener(view -> onItemClick(view));
        if (fieldView.tabular) {
            // Long clicks are registered only for tabular rows. They also notify onItemClicked
            // with the adapter position from getBindingAdapterPosition().
            itemView.setOnLongClickListener(view -> onItemLongClick(view));
        }
        // Comes from the row's isSelectable, not from tabular, so a row can report long press
        // enabled without a long click listener.
        longPressEnabled = fieldView.isSelectable();
    }

    public boolean isLongPressEnabled() {
        return longPressEnabled;
    }

    public void bind(PicTableRowView view, PicScreens contentView) {
        this.listener = contentView;
        // With a null row only the listener is updated, and the held row keeps its previous field
        // and listeners.
        if (view != null) {
            fieldView.reset();
            fieldView.setPICfield(view.getPICfield());
            setupListeners();
        }
    }
}
