/*
 * Holds one alert from the feed: its action URI, title, description and four colour strings. Each
 * colour setter keeps a value only when Color.parseColor() accepts it. An empty or unparseable
 * value leaves the preset default in place, and for an unparseable value the exception is printed.
 */
package com.calvabex.alerttable;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Objects;

public class AlertTableItem {
    private String action;
    /**
     * These defaults apply until a setter stores a parseable value.
     */
    private String alertBgColor = "#960000";
    private String alertTitleColor = "#FFFFFF";
    private String alertTitle;
    private String alertDescriptionText;
    private String alertDescriptionTextBgColor = "#000000";
    private String textColor = "#FFFFFF";

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAlertBgColor() {
        return alertBgColor;
    }

    public void setAlertBgColor(String alertBgColor) {
        if(!TextUtils.isEmpty(alertBgColor)) {
            try {
                // parseColor() is called only to validate the value; it throws on bad input, which
                // skips the assignment. A named colour such as red passes here, but the adapter
                // ignores it because it requires a leading #.
                int color = Color.parseColor(alertBgColor);
                this.alertBgColor = alertBgColor;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getAlertTitleColor() {
        return alertTitleColor;
    }

    public void setAlertTitleColor(String alertTitleColor) {
        if(!TextUtils.isEmpty(alertTitleColor)) {
            try {
                int color = Color.parseColor(alertTitleColor);
                this.alertTitleColor = alertTitleColor;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getAlertDescriptionText() {
        return alertDescriptionText;
    }

    public void setAlertDescriptionText(String alertDescriptionText) {
        this.alertDescriptionText = alertDescriptionText;
    }

    /**
     * Reads the alertDescriptionTextBgColor field, which the adapter uses as the row background.
     */
    public String getAlertTableBgColor() {
        return alertDescriptionTextBgColor;
    }

    /**
     * Writes the same field that getAlertTableBgColor() reads, with the same validation as the
     * other colour setters.
     */
    public void setAlertTableBgColor(String alertDescriptionTextBgColor) {
        if(!TextUtils.isEmpty(alertDescriptionTextBgColor)) {
            try {
                int color = Color.parseColor(alertDescriptionTextBgColor);
                this.alertDescriptionTextBgColor = alertDescriptionTextBgColor;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        if(!TextUtils.isEmpty(textColor)) {
            try {
                int color = Color.parseColor(textColor);
                this.textColor = textColor;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertTableItem that = (AlertTableItem) o;
        // Compares all seven fields. Title and description are compared by calling equals() on
        // this item's values.
        return Objects.equals(action, that.action) && Objects.equals(alertBgColor, that.alertBgColor) &&
                alertTitle.equals(that.alertTitle) && Objects.equals(alertTitleColor, that.alertTitleColor) &&
                alertDescriptionText.equals(that.alertDescriptionText) && Objects.equals(alertDescriptionTextBgColor, that.alertDescriptionTextBgColor) &&
                Objects.equals(textColor, that.textColor);
    }

    //relies only on alertTitle.
    @Override
    public int hashCode() {
        // Equal items share a title, so this hash stays consistent with equals().
        return alertTitle.hashCode();
    }
}
