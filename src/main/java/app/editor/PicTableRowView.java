/*
 * Renders a field as one table row: an optional checkbox and icon, followed by one text cell per
 * column of the field's info. setPICfield drives the binding. It picks the row type, backgrounds
 * and colors, reads the label as per-column weight indices that setText then uses to size the
 * cells, and parses leading and trailing action data from the field's event info, which the
 * getters expose. handleClick and handleLongClick act on taps: checkbox rows toggle their box, and
 * other rows send the field's event or offer its linked menu in a dialog. Cells are only ever
 * appended, so clearContent must run before a row is bound to another field.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.FileCache;
import app.dal.PicField;
import app.dal.PicMenu;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PicTableRowView extends TableRow implements PicFieldView {

    /**
     * Text cells in column order; among the row's children they come after the checkbox and icon,
     * and clearContent removes them.
     */
    public final List<TextView> textViews = new ArrayList<>();
    private final AppCompatCheckBox checkBox;
    private final AppCompatImageView iconView;
    /**
     * Column weight indices taken from the label; setText parses entry i for column i.
     */
    private String[] labelParts = null;
    /**
     * True for fields of type "tabln". The checkbox then holds the value as "y" or "n", and taps
     * toggle it instead of sending events.
     */
    public boolean tabular = false;
    public boolean interactive = false;
    private String userAction;
    /**
     * Read during setPICfield, so it must be set before binding; it suppresses the checkbox, the
     * icon, the pressed-state backgrounds and the field colors.
     */
    private boolean simpleMode = false;
    //trailing/leading accessory layout
    private String[] segments = null;
    private String[] leadingParts = null;
    private String[] trailingParts = null;
    private String leadingTxt = "leading";
    private String leadingEvent = "";
    private String leadingColor = "#FFFFFFFF";  //opaque white

    private String trailingTxt = "trailing";
    private String trailingEvent = "";
    private String trailingColor = "#FFFFFFFF";  //opaque white

    /**
     * True when the event info has at least two "|" segments.
     */
    private boolean hasTrailing = false;

    private PicField picField;
    /**
     * Non-null while the menu dialog is shown; handleClick ignores taps meanwhile.
     */
    private AlertDialog dialog;
    /**
     * 50 scaled dips, used both as the row's minimum height and as the icon cell's width.
     */
    private int rowHeight;
    /**
     * First sized for the checkbox, then replaced in initIcon, which is why initCheckBox must run
     * before initIcon.
     */
    private TableRow.LayoutParams cellParams;
    private int padding;
    private Context context;

    public PicTableRowView(final Context context) {
        this(context, null);
    }

    @SuppressLint("RtlHardcoded")
    public PicTableRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        padding = AppUtils.dipToScaledPx(2);
        rowHeight = AppUtils.dipToScaledPx(50);
        int checkBoxSize = AppUtils.dipToScaledPx(30);

        this.setMinimumHeight(rowHeight);
        this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // cell params for the checkbox
        cellParams = new TableRow.LayoutParams(checkBoxSize, LayoutParams.MATCH_PARENT);
        cellParams.gravity = Gravity.CENTER;
        checkBox = new AppCompatCheckBox(context);
        iconView = new AppCompatImageView(context);
        initCheckBox();
        initIcon();
    }

    private float weightForIndex(int index) {
        // Equals 25 minus the index: indices 0, 3 and 5 give 25, 22 and 20, so a larger index
        // yields a narrower cell.
        return index == 0 ? 25f : 25f - index;
    }

    private TableRow.LayoutParams createCellParams(boolean fillSpace, int index) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, weightForIndex(index));

        if (fillSpace) {
            // Only the last cell spans six columns, so it takes up the rest of the row.
            params.span = 6;
        }
        return params;
    }

    private void initCheckBox() {
        // A single state entry tints the box with the editor border color whenever it is enabled.
        ColorStateList c = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        AppUtils.getColorCompat(R.color.editorbackgroundborder)
                }
        );
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox, c);
        checkBox.setLayoutParams(cellParams);
        checkBox.setPadding(padding, padding, padding, padding);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checkbox rows store the state; the change listener writes "y" or "n"
                // straight into the field.
                if (tabular) {
                    picField.setValue(isChecked ? "y" : "n");
                }
            }
        });
        checkBox.setVisibility(GONE);
        checkBox.setFocusable(false);
        // Taps land on the row instead, and handleClick toggles the box through performClick.
        checkBox.setClickable(false);

        checkBox.setFocusableInTouchMode(false);
        addView(checkBox);
    }

    @Override
    public void clearContent() {
        for (View v : textViews) {
            removeView(v);
        }
        textViews.clear();
        checkBox.setVisibility(GONE);
        iconView.setVisibility(GONE);
    }

    private void configureCell(TextView cell, String text, int index, boolean isLast) {
        // The text is treated as HTML markup and shown as a spannable.
        cell.setText(AppUtils.htmlToSpannable(text), TextView.BufferType.SPANNABLE);
        cell.setLayoutParams(createCellParams(isLast, index));
    }

    private void initIcon() {
        cellParams = new TableRow.LayoutParams(rowHeight, LayoutParams.MATCH_PARENT);
        cellParams.gravity = Gravity.CENTER;
        iconView.setLayoutParams(cellParams);
        iconView.setPadding(padding, padding, padding, padding);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setAdjustViewBounds(true);
        iconView.setVisibility(GONE);
        addView(iconView);
    }

    public boolean isSelectable() {
        // Rows with leading and trailing actions are selectable unless they are checkbox rows.
        return hasTrailing && !tabular;
    }

    public String getLeadingColor() {
        return leadingColor;
    }

    public String getLeadingEvent() {
        return leadingEvent;
    }

    public String getLeadingTxt() {
        return leadingTxt;
    }

    @Override
    public PicField getPICfield() {
        return picField;
    }

    @Override
    public void setPICfield(final PicField field) {
        this.picField = field;
        // Stored as a tag under R.id.picfield so that code holding only the view can find its
        // field.
        this.setTag(R.id.picfield, field);
        tabular = field.getType().equalsIgnoreCase("tabln");

        applyBackgroundColor();

        // Rows with an event or a long-press menu get a pressed-state background in the activity's
        // background color, replacing the plain color from applyBackgroundColor.
        if (!simpleMode && ((picField.getEventType() != null && picField.getEventType().length() > 0) || (picField.getMenuLongId() != null && !picField.getMenuLongId().isEmpty())))
            setBackgroundCompat(this, AppUtils.createPressedStateDrawable(PICmobileApp.instance.getActivity().backgroundColor));

        if (!simpleMode && field.getType().equalsIgnoreCase("tabln")) {
            this.checkBox.setVisibility(VISIBLE);
            setPICfieldValue(field.getValue());
        }

        // The label must be set before the text, because setText reads labelParts for the cell
        // weights.
        setLabel(field.getLabel());

        // Info "icon#text" names an icon, then the text. "#text" shows no icon, and "icon#" has no
        // second part, so the caught index error leaves the text empty.
        if (field.getInfo() != null && field.getInfo().contains("#")) {
            String[] infoParts = field.getInfo().split("#");
            if (!simpleMode) setIcon(infoParts[0]);
            try {
                setText(infoParts[1]);
            } catch (Exception ignored) {
                setText("");
            }
        } else {
            setText(field.getInfo());
        }


        // apply field color
        if (!simpleMode) {
            if (!this.picField.getColor().isEmpty()) {
                if (this.picField.getColor().contains("|")) {
                    // Each "|" part colors the cell with the same index. Parts that are blank or
                    // fail to parse are skipped, and so are parts beyond the last cell.
                    String[] colorParts = AppUtils.PIPE_PATTERN.split(this.picField.getColor());
                    // For example, the color "#FF0000||#00FF00" colors cells 0 and 2 and leaves
                    // cell 1 as it is.
                    for (int i = 0; i < colorParts.length && i < textViews.size(); i++) {
                        String colorStr = colorParts[i];
                        TextView cell = textViews.get(i);
                        try {
                            if (!colorStr.equalsIgnoreCase("")) {
                                int color = Color.parseColor(colorStr);
                                cell.setTextColor(AppUtils.contrastingTextColor(color));
                                setBackgroundCompat(cell, AppUtils.createPressedStateDrawable(color));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        // A single color sets every cell's text to its contrasting color and gives
                        // the whole row a pressed-state background in that color.
                        int color = Color.parseColor(this.picField.getColor());
                        int fg = AppUtils.contrastingTextColor(color);
                        for (TextView cell : textViews) {
                            cell.setTextColor(fg);
                        }
                        setBackgroundCompat(this, AppUtils.createPressedStateDrawable(color));
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Without a field color, the text contrasts with the activity's background color.
                int color = PICmobileApp.instance.getActivity().backgroundColor;
                int fg = AppUtils.contrastingTextColor(color);
                for (TextView cell : textViews) {
                    cell.setTextColor(fg);
                }
            }
        } else {
            // In simple mode only the text color is set, contrasting with the dark background
            // color.
            int fg = AppUtils.contrastingTextColor(PICmobileApp.instance.getActivity().darkBackgroundColor);
            for (TextView cell : textViews) {
                cell.setTextColor(fg);
            }
        }

        // set trailing/leading info
        segments = field.getEventInfo().split("\\|");
        if (segments.length > 1) {
            hasTrailing = true;
            this.leadingParts = segments[0].split("=");
            // Empty parts fall back to "leading", "leadingEvent" and opaque white. A segment
            // ending in an empty color loses that part in split, has only three parts and is
            // skipped.
            if (leadingParts.length == 4) {
                leadingTxt = leadingParts[1].isEmpty() ? "leading" : leadingParts[1];
                leadingEvent = leadingParts[2].isEmpty() ? "leadingEvent" : leadingParts[2];
                leadingColor = leadingParts[3].isEmpty() ? "#FFFFFFFF" : leadingParts[3].startsWith("#") ? leadingParts[3] : "#" + leadingParts[3];
            }
            this.trailingParts = segments[1].split("=");
            if (trailingParts.length == 4) {
                trailingTxt = trailingParts[1].isEmpty() ? "trailing" : trailingParts[1];
                trailingEvent = trailingParts[2].isEmpty() ? "trailingEvent" : trailingParts[2];
                trailingColor = trailingParts[3].isEmpty() ? "#FFFFFFFF" : trailingParts[3].startsWith("#") ? trailingParts[3] : "#" + trailingParts[3];
            }
        } else {
            hasTrailing = false;
        }
    }

    private void applyBackgroundColor() {
        int bgColor = PICmobileApp.instance.getActivity().darkBackgroundColor;
        // A color without "#" gets one; a value that still fails to parse, such as a
        // pipe-separated list, leaves the dark background color.
        if (!picField.getColor().isEmpty()) {
            try {
                bgColor = Color.parseColor(picField.getColor().startsWith("#") ? picField.getColor() : "#" + picField.getColor());
            } catch (Exception ignored) {
            }
        }

        setBackgroundColor(bgColor);
    }

    public String getfieldValue() {
        return picField.getValue();
    }

    @Override
    public void setPICfieldValue(final String val) {
        if (tabular) {
            // Posts to the main thread so callers off the UI thread can use it; the box changes
            // later, not when this returns.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            if (val != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check is case-sensitive: "y" and "yes" check the box, but "Y" does
                        // not; null unchecks it.
                        checkBox.setChecked(val.startsWith("y"));
                    }
                });
            } else {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkBox.setChecked(false);
                    }
                });
            }
        }
    }

    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    public void setText(String text) {
        if (text == null) text = "";
        // The -1 limit keeps trailing empty columns, so every separator yields a cell.
        String[] textParts = AppUtils.TAB_PATTERN.split(text, -1);
        int columnCount = textParts.length;

        for (int i = 0; i < columnCount; i++) {
            TextView cell = new AppCompatTextView(context, null, R.attr.TextView);
            // The first two columns are left-aligned and all later ones right-aligned.
            cell.setGravity(i >= 2 ? Gravity.RIGHT : Gravity.LEFT);
            addView(cell);
            textViews.add(cell);
        }
        // A single column is decoded as a whole and spans the row with weight 25.
        if (columnCount == 1) {
            try {
                text = URLDecoder.decode(text, "ISO-8859-1");
            } catch (Exception ignored) {
                Log.d("PICtablerow", ignored.getMessage());
            }
            configureCell(textViews.get(0), text, 0, true);
        } else {
            String value;
            int weightIndex;
            float totalWeight = 0f;
            for (int i = 0; i < columnCount; i++) {
                TextView cell = textViews.get(i);
                value = "";
                weightIndex = 0;
                // value is assigned before the weight is parsed, so a missing or non-numeric label
                // part keeps the decoded text and falls back to weight index 0, which is weight
                // 25.
                try {
                    value = textParts[i];
                    value = URLDecoder.decode(value, "ISO-8859-1");
                    weightIndex = Integer.parseInt(labelParts[i]);
                } catch (Exception ignored) {
                }
                totalWeight += weightForIndex(weightIndex);
                configureCell(cell, value, weightIndex, (columnCount == i + 1));
            }
            // Label parts 0, 3 and 5, for example, give weights 25, 22 and 20 and a weight sum of
            // 67.
            setWeightSum(totalWeight);
        }
    }

    public void handleClick() {
        Log.d("PICtablerow", "onClick: ");
        // Rows with no event id do nothing unless they are checkbox rows.
        if (picField.getEventId().isEmpty() && !tabular) {
            return;
        }

        // A tap while the menu dialog is open is ignored.
        if (dialog != null) return;

        // Checkbox rows only toggle the box; its listener stores the value, and no request is
        // sent.
        if (checkBox != null && tabular) {
            checkBox.performClick();
            checkBox.requestLayout();
            return;
        }

        // A long-press menu id takes precedence over the field's own event type.
        if (picField.getMenuLongId() != null && !picField.getMenuLongId().isEmpty()) {
            final List<String> menuItems = new ArrayList<>();
            String titlen = "";
            final PicMenu menu = DrawerActivity.currentInstance.findMenuById(picField.getMenuLongId());
            if (menu != null) {
                if (menu.getMenuTitle() != null && menu.getMenuTitle().length() > 0) {
                    titlen = menu.getMenuTitle();
                }

                // Submenu labels are listed in order; if the menu is not found, the list stays
                // empty and nothing is sent.
                for (final PicMenu item : menu.getSubmenu()) {
                    menuItems.add(item.getMenuLabel());
                }
            }
            // A single entry is sent at once, without a dialog.
            if (menuItems.size() == 1) {
                PicMenu submenu = DrawerActivity.currentInstance.findMenuByTitle(menu, menuItems.get(0));
                PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(picField, submenu.getEventType(), String.valueOf(submenu.getEvent())));
            } else if (menuItems.size() > 1) {
                // The "Theme" setting picks the dialog style: Large, Medium, or the default for
                // any other value.
                String selectedDialogTheme = AppUtils.settingsPrefs.getString("Theme", "Normal");
                int dialogTheme = R.style.dialogTheme;
                if (selectedDialogTheme.equalsIgnoreCase("Large")) {
                    dialogTheme = R.style.dialogTheme_Large;
                } else if (selectedDialogTheme.equalsIgnoreCase("Medium")) {
                    dialogTheme = R.style.dialogTheme_Medium;
                }

                final Context dialogContext = new ContextThemeWrapper(getContext(), dialogTheme);
                final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the reference lets later taps open the dialog again.
                        PicTableRowView.this.dialog = null;
                    }
                });

                if (!titlen.isEmpty()) {
                    builder.setTitle(titlen);
                }
                final ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(dialogContext, R.layout.drawer_list_item, menuItems);
                final ListView list = new ListView(dialogContext);
                list.setAdapter(modeAdapter);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
                        // The open-dialog check, together with disabling the list, keeps a second
                        // tap from sending the same event twice.
                        if (dialog != null) {
                            list.setEnabled(false);
                            String btnLabel = menuItems.get(pos);

                            PicMenu item = DrawerActivity.currentInstance.findMenuByTitle(menu, btnLabel);
                            PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(picField, item.getEventType(), String.valueOf(item.getEvent())));
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });

                dialog = builder.setView(list).show();
            }
        } else if (picField.getEventType() != null && picField.getEventType().length() > 0) {
            // Plain rows send the field's own event type and id.
            PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(this.picField, picField.getEventType(), picField.getEventId()));
        }
    }

    public void handleLongClick() {
        Log.d("PICtablerow", "onLongClick: ");
        if (picField.getEventId() != null && !picField.getEventId().isEmpty()) {
            // A long press sends the event id with event type "allflds", whatever the field's own
            // type.
            PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(this.picField, "allflds", picField.getEventId()));
        }
    }

    @SuppressLint("NewApi")
    public void setBackgroundCompat(View view, Drawable d) {
        view.setBackground(d);
    }

    public void setIcon(String icon) {
        if (icon.isEmpty()) return;
        iconView.setVisibility(VISIBLE);
        // The icon name, lowercased, is first looked up as a drawable resource in the app package;
        // getIdentifier returns 0 when there is none.
        Integer resDrawable = getContext().getResources().getIdentifier(icon.toLowerCase(), "drawable", getContext().getPackageName());
        // One-character names never use a resource; they and unknown names are loaded through the
        // image file cache.
        if (resDrawable != 0 && icon.length() > 1) {
            iconView.setImageResource(resDrawable);
        } else {
            FileCache fileCache = new FileCache("imagecache");
            fileCache.loadImage(icon, iconView);
        }
    }

    public void setLabel(String label) {
        labelParts = null;
        if (label != null && !label.isEmpty()) {
            // Each part is one column's weight index, parsed later by setText.
            labelParts = AppUtils.TAB_PATTERN.split(label);
        }
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
        // Also renames the field to the action, so it must be called after setPICfield.
        picField.setName(userAction);
    }

    public String getUserAction() {
        return this.userAction;
    }

    public String getTrailingColor() {
        return trailingColor;
    }

    public String getTrailingEvent() {
        return trailingEvent;
    }

    public String getTrailingTxt() {
        return trailingTxt;
    }
}
