/*
 * A field view bound to one PicField. reset() prepares a recycled view for re-binding; views
 * declare it under the name reset, clearContent or refresh.
 */
package dk.belnolor.PICmobile.fields.common;

import app.dal.PicField;

public interface PicFieldView {
    PicField getPICfield();

    void setPICfield(PicField field);

    void setPICfieldValue(String value);

    default void reset() {
        clearContent();
        refresh();
    }

    default void clearContent() {
    }

    default void refresh() {
    }
}
