/*
 * Holds the attributes and text of one screen element read from server XML, and turns it into the
 * Android view that shows it. The parser fills an instance through the setters. createView later
 * uses style, or type when style is empty, to pick a view class, and hands the field itself to
 * that view through setPICfield, so the view reads its values from this object. Table rows also
 * carry a link, set through setParent, to the header element the parser saw before them. Most
 * string fields start empty. enabled starts true, saveOnPhone starts false, and menuId and
 * menuLongId start null.
 */
package app.dal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;

import app.editor.ButtonField;
import app.editor.DateTimeField;
import app.editor.DividerField;
import app.editor.FloatWheel;
import app.editor.ImageField;
import app.editor.LabelField;
import app.editor.PicEditorView;
import app.editor.PicSpinnerView;
import app.editor.PicSwitchView;
import app.editor.PicTableRowView;
import app.editor.PicWheelView;
import app.editor.RadioField;
import app.editor.SplitEditorView;

import java.io.Serializable;

/**
 * Serializable, so writing an instance out also writes the header it points to through
 * parentField. Every field here is a String, a Boolean or a PicField.
 */
public class PicField implements Serializable {
    private String              block = "";
    private String              color = "";
    private String              eventInfo = "";
    private String              f7fields = "";
    private String              f7prog = "";
    private Boolean             enabled = true;             // if 'sens' in XML is "no" or "n" (case-insensitive) this field will be false else true
    private String              eventId = "";
    private String              eventType = "";
    private String              id = "";                    // The specified ID in the XML
    private String              name = "";                  // The composed name of the field
    private String              info = "";                  // The content of the <info> tag for the element
    private String              label = "";                 // The content of the <label> tag for the element
    /**
     * menuId and menuLongId have no default, so they stay null until their setters run. toString
     * then prints them as "null".
     */
    private String              menuId;
    private String              menuLongId;
    private String              type = "";                  // The type of the field
    private String              style = "";                 // Overrides the type for the view, e.g. "tblhdr"
    private String              value = "";
    private Boolean             saveOnPhone = false;        // set from the 'save' attribute of the element
    private PicField            parentField;                // the preceding header row of a table row

    /**
     * Lists only part of the state. Name, info, label, color, style, parentField and the f7 values
     * are left out, so a log line built from it does not show them.
     */
    @Override
    public String toString() {
        return "PICfield [fldEnabled=" + enabled + ", fldEventId=" + eventId
                + ", fldEventType=" + eventType + ", fldId=" + id + ", fldType=" + type
                + ", fldValue=" + value + ", block=" + block + ", menuId=" + menuId
                + ", menuLongId=" + menuLongId + ", saveOnPhone=" + saveOnPhone + "]";
    }

    /**
     * Builds a new view for each call. Type matching ignores case. An unknown type gives a plain
     * TextView showing the field id, as a visible fallback. A style, when set, is used instead of
     * the type.
     */
    public View createView() {
        // The view is built on whatever drawer activity the application object holds at the moment
        // of the call.
        DrawerActivity context = PICmobileApp.instance.getDrawerActivity();
        // A non-empty style wins over type. For example, type "tblrow" with style "tblhdr" goes
        // through the tblhdr branch, while type "editor" with an empty style goes through the
        // editor branch.
        String viewType = style.isEmpty() ? type : style;

        // Each branch creates one view class and passes this field to it through setPICfield, so
        // the view takes its label, value and event data from this object.
        if (viewType.equalsIgnoreCase("editor")) {
            PicEditorView returnMe = new PicEditorView(context);
            returnMe.setPICfield(this);
            return returnMe;
        } else

        if (viewType.equalsIgnoreCase("editorsplit")) {
            SplitEditorView returnMe = new SplitEditorView(context);
            returnMe.setPICfield(this);
            return returnMe;
        } else
            if (viewType.equalsIgnoreCase("button")) {

                ButtonField returnMe;
                // A label starting with '#' selects the ButtonMenu style attribute rather than the
                // plain Button one. For example, "#Options" gives a ButtonMenu and "Save" gives a
                // Button.
                if (getLabel().startsWith("#")) {
                    returnMe = new ButtonField(context, null, R.attr.ButtonMenu);
                } else {
                    returnMe = new ButtonField(context, null, R.attr.Button);

                }
                returnMe.setPICfield(this);
                return returnMe;
            } else
                if (viewType.equalsIgnoreCase("space")) {
                    // Padding defaults to 6 dip and keeps that value whenever info is empty or not
                    // an integer. For example, info "12" gives 12 dip and info "wide" gives 6.
                    int ins = 6;
                    try {
                        ins = Integer.parseInt(getInfo());
                    } catch (Exception e) {
                    }
                    // AppUtils converts the dip amount to pixels. The same amount pads all four
                    // sides, so this empty layout is only as tall as its top and bottom padding.
                    int i = AppUtils.dipToScaledPx(ins);

                    LinearLayout returnMe = new LinearLayout(context);
                    returnMe.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    returnMe.setPadding(i, i, i, i);
                    // Not clickable and not focusable, so the spacer does not take taps or
                    // keyboard focus away from the fields around it.
                    returnMe.setClickable(false);
                    returnMe.setFocusable(false);
                    return returnMe;
                } else {
                    if (viewType.equalsIgnoreCase("dividerelm")) {
                        DividerField divider = new DividerField(context);
                        divider.setPICfield(this);
                        return divider;
                    } else {
                        // tabln, twoliner, tblrow and tblhdr all build a PicTableRowView. Only
                        // twoliner sets interactive, and it does so before setPICfield is called.
                        if (viewType.equalsIgnoreCase("tabln")) {
                            PicTableRowView returnMe = new PicTableRowView(context);
                            returnMe.setPICfield(this);
                            return returnMe;
                        } else {
                       if (viewType.equalsIgnoreCase("twoliner")) {
                           PicTableRowView returnMe = new PicTableRowView(context);
                           returnMe.interactive = true;
                           returnMe.setPICfield(this);
                           return returnMe;
                       } else {
                            if (viewType.equalsIgnoreCase("tblrow")) {
                                PicTableRowView returnMe = new PicTableRowView(context);
                                returnMe.setPICfield(this);
                                return returnMe;
                            } else {
                                if (viewType.equalsIgnoreCase("tblhdr")) {
                                    PicTableRowView returnMe = new PicTableRowView(context);
                                    returnMe.setPICfield(this);
                                    return returnMe;
                                } else {
                                    if (viewType.equalsIgnoreCase("radiobox")) {
                                        RadioField returnMe = new RadioField(context);
                                        returnMe.setPICfield(this);
                                        return returnMe;
                                    } else
                                        if (viewType.equalsIgnoreCase("spinner")) {
                                            PicSpinnerView returnMe = new PicSpinnerView(context);
                                            returnMe.setPICfield(this);
                                            return returnMe;
                                        } else {
                                            if (viewType.equalsIgnoreCase("wheel")) {
                                                PicWheelView returnMe = new PicWheelView(context);
                                                returnMe.setPICfield(this);
                                                return returnMe;
                                            } else {
                                                if (viewType.equalsIgnoreCase("floatwheel")) {
                                                    FloatWheel returnMe = new FloatWheel(context);
                                                    returnMe.setPICfield(this);
                                                    return returnMe;
                                                } else {


                                                    // datetime, date and time share one view class. The
                                                    // view receives only this field object, whose type
                                                    // or style still holds the exact name.
                                                    if (viewType.equalsIgnoreCase("datetime") || viewType.equalsIgnoreCase("date") || viewType.equalsIgnoreCase("time")) {
                                                        DateTimeField returnMe = new DateTimeField(context);
                                                        returnMe.setPICfield(this);
                                                        return returnMe;
                                                    } else

                                                        if (viewType.equalsIgnoreCase("image")) {
                                                            ImageField returnMe = new ImageField(context);
                                                            returnMe.setPICfield(this);
                                                            return returnMe;
                                                        } else
                                                            if (viewType.equalsIgnoreCase("label")) {
                                                                LabelField returnMe = new LabelField(context);
                                                                returnMe.setPICfield(this);
                                                                return returnMe;
                                                            } else
                                                                if (viewType.equalsIgnoreCase("switch")) {
                                                                    PicSwitchView returnMe = new PicSwitchView(context);
                                                                    returnMe.setPICfield(this);
                                                                    return returnMe;
                                                                } else {
                                                                    // Fallback for any name not matched above, including
                                                                    // an empty type with an empty style. It shows the
                                                                    // field id as plain text, so an unsupported element
                                                                    // still appears on screen.
                                                                    TextView returnMe = new TextView(context);
                                                                    returnMe.setText(getId());
                                                                    return returnMe;
                                                                }

                                                }


                                            }
                                        }

                                }
                            }
                        }
                        }
                    }
                }
    }

    public String getBlock() {
        return block;
    }

    public String getColor(){
        return color;
    }

    public String getEventInfo(){
        return eventInfo;
    }

    public String getF7Fields(){
        return f7fields;
    }

    public String getF7Prog(){
        return f7prog;
    }

    /**
     * Returns the boxed value. The parser sets it to false only when the sens attribute is n or
     * no, ignoring case.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The id also serves as the base of the preference key for save-on-phone fields, and it is the
     * text shown by the createView fallback.
     */
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStyle() {
        return style;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * For space elements, createView parses this as the padding in dip.
     */
    public String getInfo() {
        return info;
    }

    public String getLabel() {
        return label;
    }

    public String getMenuLongId() {
        return menuLongId;
    }

    /**
     * The parser unboxes this right after reading a tabelement's attributes to decide whether to
     * load a stored value.
     */
    public Boolean getSaveOnPhone() {
        return saveOnPhone;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setEventInfo(String eventInfo){
        this.eventInfo = eventInfo;
    }

    public void setF7Fields(String f7fields){
        this.f7fields = f7fields;
    }

    public void setF7Prog(String f7prog){
        this.f7prog = f7prog;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Written from the tabelement id attribute. The same string later forms the preference key
     * when saveOnPhone is set.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The type decides where the parser files the field on the form. When style is empty, it also
     * decides which view createView builds.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * For save-on-phone fields the parser calls this twice: once with the XML value attribute,
     * then with the value found in preferences.
     */
    public void setValue(String value) { this.value = value; }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Label text passed in by the parser already has each literal backslash-n pair replaced by the
     * character U+0010.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public void setMenuLongId(String menuLongId) {
        this.menuLongId = menuLongId;
    }

    /**
     * The parser calls this for tblrow, twoliner and tabln elements, passing the last TabHdr or
     * tblhdr element it filed.
     */
    public void setParent(PicField parent){
        this.parentField = parent;
    }

    /**
     * The parser passes true only for a save attribute of y or yes, ignoring case.
     */
    public void setSaveOnPhone(Boolean saveOnPhone) {
        this.saveOnPhone = saveOnPhone;
    }

    public void setName(String name) {this.name = name;}

    /**
     * A non-empty style makes createView ignore type when it picks the view.
     */
    public void setStyle(String style) {
        this.style = style;
    }

}
