package app.dal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.PicTableRowView;
import dk.belnolor.PICmobile.PICmobileApp;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for a screen with table rows. Body fields come first and get a
 * FieldViewHolder, table rows get an ItemViewHolder. Each view type stands for one view class, so
 * a recycled holder view can be reset and bound to another field of the same type.
 */
public class PicScreens extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The view class a field gets, taken from its style when set, else from its type.
     */
    public enum SectionType {
        EDITOR, EDITORSPLIT, BUTTON, BUTTONMENU, SPACE, DIVIDERELM, RADIOBOX, SPINNER, WHEEL, FLOATWHEEL,
        DATETIME, IMAGE, LABEL, SWITCH, OTHER, TBLHDR, TBLROW, TABLN, TWOLINER;

        public static SectionType of(PicField field) {
            String type = field.getStyle().isEmpty() ? field.getType() : field.getStyle();
            if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("time")) {
                return DATETIME;
            }
            if (type.equalsIgnoreCase("button") && field.getLabel().startsWith("#")) {
                return BUTTONMENU;
            }
            for (SectionType t : values()) {
                if (t != BUTTONMENU && t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return OTHER;
        }

        boolean isRow() {
            return this == TBLROW || this == TABLN || this == TWOLINER;
        }
    }

    /**
     * One entry of the list. The view is made from the field on first use and only serves as the
     * prototype and as the sticky header drawing; it is never attached to the RecyclerView, and it
     * is not saved with the screen.
     */
    public static class ScreenItem implements Serializable {
        private final PicField field;
        private transient View view;

        public ScreenItem(PicField field) {
            this.field = field;
        }

        public ScreenItem(PicField field, View view) {
            this.field = field;
            this.view = view;
        }

        public PicField getField() {
            return field;
        }

        public synchronized View getView() {
            if (view == null) {
                view = field.createView();
            }
            return view;
        }

        /**
         * Builds the view ahead of its first use; runs on a background executor.
         */
        public synchronized void prepare() {
            getView();
        }
    }

    /**
     * The items shown, after filtering; indexes are adapter positions.
     */
    public List<ScreenItem> items = new ArrayList<>();
    private List<ScreenItem> allItems = new ArrayList<>();
    private int itemCount = 0;
    private ItemTouchHelper recyclerHelper;

    public PicScreens() {
    }

    /**
     * The number of body fields, which come before the table rows.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * The index where the action header row goes: right after the body fields.
     */
    public int getHeaderIndex() {
        return itemCount;
    }

    public int getFirstStickyPosition() {
        return itemCount;
    }

    public void setItems(ArrayList<ScreenItem> screenItems) {
        allItems = screenItems;
        items = new ArrayList<>(screenItems);
        notifyDataSetChanged();
    }

    /**
     * The nearest header at or above position, or position itself when there is none.
     */
    public int getHeaderPosition(int position) {
        for (int i = position; i >= 0; i--) {
            if (getItemViewType(i) == SectionType.TBLHDR.ordinal()) {
                return i;
            }
        }
        return position;
    }

    public void onItemClicked(int position) {
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    public RecyclerView.ItemDecoration createItemDecoration(int spacing) {
        return new StickyHeaderDecoration(spacing);
    }

    /**
     * Rows with leading and trailing actions can be swiped: to the right sends the leading
     * event, to the left the trailing event. The swiped area shows the action's colour and text.
     */
    public ItemTouchHelper getRecyclerHelper() {
        if (recyclerHelper == null) {
            recyclerHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    if (viewHolder instanceof ItemViewHolder && ((ItemViewHolder) viewHolder).isLongPressEnabled()) {
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }
                    return 0;
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    int position = viewHolder.getBindingAdapterPosition();
                    PicTableRowView row = (PicTableRowView) viewHolder.itemView;
                    String event = direction == ItemTouchHelper.RIGHT ? row.getLeadingEvent() : row.getTrailingEvent();
                    notifyItemChanged(position);
                    if (event != null && !event.isEmpty()) {
                        PicField field = row.getPICfield();
                        row.setUserAction(event);
                        PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(field, field.getEventType(), event));
                    }
                }

                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    View v = viewHolder.itemView;
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0 && v instanceof PicTableRowView) {
                        PicTableRowView row = (PicTableRowView) v;
                        boolean leading = dX > 0;
                        int color = Color.WHITE;
                        try {
                            color = Color.parseColor(leading ? row.getLeadingColor() : row.getTrailingColor());
                        } catch (Exception ignored) {
                        }
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(color);
                        if (leading) {
                            c.drawRect(v.getLeft(), v.getTop(), v.getLeft() + dX, v.getBottom(), paint);
                        } else {
                            c.drawRect(v.getRight() + dX, v.getTop(), v.getRight(), v.getBottom(), paint);
                        }
                        int pad = AppUtils.dipToScaledPx(16);
                        paint.setColor(AppUtils.contrastingTextColor(color));
                        paint.setTextSize(AppUtils.dipToScaledPxFloat(16));
                        paint.setTextAlign(leading ? Paint.Align.LEFT : Paint.Align.RIGHT);
                        float y = (v.getTop() + v.getBottom()) / 2f + paint.getTextSize() / 3f;
                        c.drawText(leading ? row.getLeadingTxt() : row.getTrailingTxt(), leading ? v.getLeft() + pad : v.getRight() - pad, y, paint);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            });
        }
        return recyclerHelper;
    }

    /**
     * Keeps body fields and headers, and the table rows whose text contains the filter text,
     * ignoring case. An empty text shows every item.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                List<ScreenItem> filtered = new ArrayList<>();
                for (ScreenItem item : allItems) {
                    if (text.isEmpty() || !SectionType.of(item.getField()).isRow()) {
                        filtered.add(item);
                        continue;
                    }
                    String info = item.getField().getInfo();
                    try {
                        info = URLDecoder.decode(info, "ISO-8859-1");
                    } catch (Exception ignored) {
                    }
                    if (info.toLowerCase().contains(text)) {
                        filtered.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = (List<ScreenItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Makes a fresh view from the first item with this view type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        for (ScreenItem item : items) {
            if (SectionType.of(item.getField()).ordinal() == viewType) {
                view = item.getField().createView();
                break;
            }
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (view instanceof PicTableRowView) {
            return new ItemViewHolder(view);
        }
        return new FieldViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ScreenItem item = items.get(position);
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind((PicTableRowView) item.getView(), this);
        } else {
            FieldViewHolder fieldHolder = (FieldViewHolder) holder;
            fieldHolder.detachListeners();
            fieldHolder.bind(item);
            fieldHolder.attachListeners();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof FieldViewHolder) {
            ((FieldViewHolder) holder).detachListeners();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return SectionType.of(items.get(position).getField()).ordinal();
    }
}
