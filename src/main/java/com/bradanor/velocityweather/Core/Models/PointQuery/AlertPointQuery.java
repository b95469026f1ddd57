/*
 * Point query result that wraps an NWS alert. It takes its product code from the alert's code and
 * describes itself by the alert's type when that is non-empty, falling back to the code.
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Objects;

public final class AlertPointQuery extends PointQuery {
    public final Alert alert;

    public AlertPointQuery(final Alert alert) {
        super(alert.code);
        this.alert = Preconditions.checkNotNull(alert, "alert cannot be null");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AlertPointQuery that = (AlertPointQuery) o;
        return Objects.equals(productCode, that.productCode) &&
                Objects.equals(alert, that.alert);
    }

    @Override
    public String getDescription() {
        // TextUtils.isEmpty treats null and "" alike, so an alert with no type text is described
        // by its code.
        if (!TextUtils.isEmpty(alert.type)) {
            return alert.type;
        }

        return productCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(productCode, alert);
    }
}
