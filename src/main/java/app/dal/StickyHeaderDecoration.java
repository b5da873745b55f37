/*
 * Decorates a RecyclerView whose adapter is a PicScreens in two ways. Table rows get a
 * divider-coloured strip below them, and the current section's header is overlaid at the top.
 * getItemOffsets reserves a gap of spacing (dip, converted to pixels) under each PicTableRowView,
 * and onDraw fills that same gap. onDrawOver finds the header of the first visible child's section
 * and lays it out off-screen, which stores headerHeight. Only then is findStickyHeader called,
 * since it reads that height. The overlay is drawn at the top, or pushed up when a later header
 * child reaches it.
 */
package app.dal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.editor.PicTableRowView;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;

/**
 * A {@link RecyclerView.ItemDecoration} which creates a header overlay for
 * {@link RecyclerView.Adapter}s which support sticky headers and draws spacing below table rows
 */

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    //total amount to space out the fields
    private int spacing = 0;
    //measured height of the header
    private int headerHeight;

    /**
     * Spacing is in dip; zero or less turns off both the reserved gap and the strips.
     */
    public StickyHeaderDecoration(final int spacing) {
        this.spacing = spacing;
    }

    /**
     * Draws a sticky header
     * @param c {@link Canvas} to draw the header on
     * @param header {@link View} to be drawn
     * @param space horizontal offset of the header in pixels
     * @param level vertical offset of the header in pixels
     */
    private void drawHeader(final Canvas c, final View header, final int space, final int level) {
        //store the state of the canvas on the stack
        c.save();
        //translate it by the specified amounts
        c.translate(space, level);
        //apply the field color to the header
        applyFieldColor(header);
        //draw the header
        header.draw(c);
        //return the canvas to normal
        c.restore();
    }

    /**
     * Measure and layout the header to be displayed
     * @param parent {@link ViewGroup} which the header is part of
     * @param header {@link View} which needs to be laid out
     */
    private void layoutHeader(final ViewGroup parent, final View header) {
        // If the header has no layout params, the NullPointerException is swallowed and
        // headerHeight keeps its value from the previous pass.
        try {
            //get the measuring specs
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            // Width is forced to the parent width and height is left open so the header takes its
            // natural height. getChildMeasureSpec subtracts padding: a 1080 px parent with 16 px
            // on each side and MATCH_PARENT params measures 1048 px wide.
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            //measure with it
            header.measure(ViewGroup.getChildMeasureSpec(
                    widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height));
            //update the height dimensions
            header.layout(0, 0, header.getMeasuredWidth(), headerHeight = header.getMeasuredHeight());
        } catch(NullPointerException e) {
            //the header has no layout params, skip it
        }
    }

    /**
     * Finds the child of the recycler view which spans the given y coordinate.
     * @param recycler {@link RecyclerView} to find sticky headers on
     * @param y bottom of the view for the header to be rendered from
     * @param position header position, the child at this index is not adjusted by the header height
     * @return {@link View} which should be drawn as the header.
     */
    private View findStickyHeader(final RecyclerView recycler, final int y, final int position) {
        //get the adapter
        final PicScreens adapter = (PicScreens) recycler.getAdapter();
        //reset it to null
        View stickyHeader = null;
        //skip if there is no adapter
        if (adapter == null) return null;
        //for all child views of the recycler
        for (int i = 0; i < recycler.getChildCount(); i++) {
            //get the child
            final View child = recycler.getChildAt(i);
            //check if the position is a header
            final boolean isHeader = i != position && isHeaderPosition(adapter, recycler.getChildAdapterPosition(child));
            //get the level of the field from the header height
            int level = isHeader ? headerHeight - child.getHeight() : 0;
            //add it to the bottom only if the child top is positive
            int bottom = child.getTop() > 0 ? child.getBottom() + level : child.getBottom();
            //if the child spans the y coordinate
            if (bottom > y && child.getTop() <= y) {
                //make this the new header
                stickyHeader = child;
                // The first child in child order that spans y wins. Header children with a
                // positive top count as if they were headerHeight tall. With headerHeight 120, a
                // header child spanning 300 to 380 is treated as reaching 420.
                break;
            }
        }
        //return the found header
        return stickyHeader;
    }

    /**
     * Get the color of the divider
     * @return color to set the divider to
     */
    private int dividerColor() {
        // Any exception, including a null DrawerActivity.currentInstance, ends in black.
        try {
            //if the current screen defines a divider color
            if(DrawerActivity.currentInstance.getDividerColor() != null) {
                // An unparseable screen colour falls through to the picdivider resource colour
                // instead of black.
                try {
                    //use that color
                    return Color.parseColor(DrawerActivity.currentInstance.getDividerColor());
                } catch (Exception e) {
                    //invalid color, use the default
                }
            }
            //use the default divider color
            return AppUtils.getColorCompat(R.color.picdivider);
        } catch (Exception e) {
            //fall back to black
            return Color.BLACK;
        }
    }

    /**
     * Verifies if the corresponding position in the adapter is a header
     * @param adapter {@link PicScreens} which contains all the data
     * @param position position to check
     * @return whether the view type at the position is {@link PicScreens.SectionType#TBLHDR}
     */
    private boolean isHeaderPosition(final PicScreens adapter, final int position) {
        //-1 is the result when it can't find the view in the list, so we save time returning
        if (position == RecyclerView.NO_POSITION) return false;
        //get the type of the cell
        final PicScreens.SectionType type = PicScreens.SectionType.values()[adapter.getItemViewType(position)];
        //verify if the view in the adapter has that type
        return type == PicScreens.SectionType.TBLHDR;
    }

    /**
     * Sets the background color of header fields
     * @param view {@link View} to be colored if it is a {@link PicTableRowView}
     */
    private void applyFieldColor(final View view) {
        //the default color for the cell if none is specified
        int color = PICmobileApp.getMainActivity().darkBackgroundColor;
        //if our view is a table row rendered as a header by us
        if(view instanceof PicTableRowView) {
            // Only table rows are recoloured; other views are drawn with their own background.
            final PicTableRowView viewCasted = (PicTableRowView) view;
            //get the field
            final PicField field = viewCasted.getPICfield();
            //apply the field color to it
            if (!field.getColor().isEmpty()) {
                // A colour without a leading '#' gets one, so "ff0000" becomes "#ff0000"; an
                // invalid string keeps the dark background default.
                try {
                    //format it
                    color = Color.parseColor(field.getColor().startsWith("#") ? field.getColor() : '#' + field.getColor());
                } catch (Exception e) {
                    //invalid color, keep the default
                }
            }
            //set the color on the view
            viewCasted.setBackgroundColor(color);
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        // The base call clears outRect, so views that are not table rows get no offsets.
        super.getItemOffsets(outRect, view, parent, state);

        //if a spacing has been set and this is a table row view
        if(this.spacing > 0 && view instanceof PicTableRowView) {
            // This gap height is the same one onDraw computes, so the strip exactly fills the
            // space reserved here.
            outRect.bottom = AppUtils.dipToScaledPx(this.spacing);
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // onDraw paints beneath the item views, so the strip only shows in the gaps left by
        // getItemOffsets.
        super.onDraw(c, parent, state);
        //create a space for subtable fields
        if(this.spacing > 0) {
            //get the child count
            final int childCount = parent.getChildCount();
            //create a blank paint
            final Paint paint = new Paint();
            //set it to the color to be used for dividers
            paint.setColor(dividerColor());
            //get the left and right side
            final int left = parent.getPaddingLeft();
            // Strips are inset by the parent's horizontal padding so they line up with the item
            // content.
            final int right = parent.getWidth() - parent.getPaddingRight();

            //for all children
            for (int i = 0; i < childCount; i++) {
                //verify if it is a table view
                final View child = parent.getChildAt(i);
                // Only table rows get a strip, matching the rows given a bottom offset.
                if(child instanceof PicTableRowView) {
                    //set the bounds of the rectangle
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The strip starts below the row's bottom margin and is the same converted
                    // spacing tall as the reserved gap.
                    int topSpace = child.getBottom() + params.bottomMargin;
                    int bottomSpace = topSpace + AppUtils.dipToScaledPx(this.spacing);
                    Rect rect = new Rect(left, topSpace, right, bottomSpace);
                    //draw it
                    c.drawRect(rect, paint);
                }
            }
        }
    }

    /**
     * onDrawOver runs after the children are drawn, so the header overlays them.
     * getChildAdapterPosition gives the adapter position of a child view, with -1 meaning none.
     * getHeaderPosition maps the top child's position to its section header. That header's view
     * is taken from adapter.items, measured and laid out here, and drawn onto the canvas rather
     * than added to the layout.
     */
    @Override
    public void onDrawOver(Canvas c, final RecyclerView parent,
                           final RecyclerView.State state) {

        super.onDrawOver(c, parent, state);

        //if the adapter the view uses is a content view
        if (parent.getAdapter() instanceof PicScreens) {
            //cast it
            final PicScreens adapter = (PicScreens) parent.getAdapter();

            //get the top view
            final View topChild = parent.getChildAt(0);
            //if it is null, the recycler is empty
            if (topChild == null) return;
            //get the position of the view
            final int topChildPosition = parent.getChildAdapterPosition(topChild);
            //if it has no position, skip
            if (topChildPosition == RecyclerView.NO_POSITION) return;
            //get the position of the header of the view
            final int headerPosition = adapter.getHeaderPosition(topChildPosition);
            //get the header view
            final View currentHeader = adapter.items.get(headerPosition).getView();
            //layout it
            layoutHeader(parent, currentHeader);
            //get any lower sticky header view
            final View stickyHeader = findStickyHeader(parent, currentHeader.getBottom(), headerPosition);
            // Headers before getFirstStickyPosition are never overlaid. When the child found at
            // the overlay's bottom is itself a header, the overlay is drawn at that child's top
            // minus the overlay height, so it slides up. A next header at top 90 with a 120 px
            // overlay draws it at -30. Otherwise the overlay sits at 0, and only when
            // headerPosition really is a header.
            if(headerPosition >= adapter.getFirstStickyPosition()) {
                //if we have anything
                if (stickyHeader != null && isHeaderPosition(adapter, parent.getChildAdapterPosition(stickyHeader))) {
                    //draw it
                    drawHeader(c, currentHeader, 0, stickyHeader.getTop() - currentHeader.getHeight());
                } else if (isHeaderPosition(adapter, headerPosition)) {
                    //draw it
                    drawHeader(c, currentHeader, 0, 0);
                }
            }
        }
    }

    /**
     * The new value is read by later getItemOffsets and onDraw calls; reserved gaps change only
     * when items are laid out again.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }
}
