/*
 * Holds one alert subscription for a location: its uuid and code, display title and description,
 * category, and whether it is subscribed. The title and description getters prefer text looked up
 * from the StringManager singleton by uuid and fall back to the stored fields, so a getter may not
 * return what its setter stored. clone produces a new object with those resolved texts stored in
 * it.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.StringManager;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BSSubscription  implements Serializable {


    @Expose
    private String uuid;
    @Expose
    private String alertTitle;
    @Expose
    private String category;
    @Expose
    private String description;
    @Expose
    private boolean subscribed;
    @Expose
    private String code;
    /**
     * Only stored and copied here; setSubscribed does not check it.
     */
    @Expose
    private boolean immutable;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }


    public String getAlertTitle() {
        // Looked up on every call, so a title set with setAlertTitle is returned only when
        // StringManager gives null for this uuid.
        String txt = StringManager.getInstance().getTitleForAlertTypeId(uuid);
        if (txt != null) {
            return txt;
        }else {

            return alertTitle;
        }
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        String txt = StringManager.getInstance().getDescriptionForAlertTypeId(uuid);
        if (txt!= null)
        {
            return txt;
        }else{

            return description;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Builds a fresh object without calling super.clone. Title and description are copied through
     * their getters, so the looked-up text is stored, not the raw field. immutable is copied
     * as well.
     */
    @Override
    public BSSubscription clone() {
        BSSubscription subscription = new BSSubscription();
        subscription.setUuid(getUuid());
        subscription.setAlertTitle(getAlertTitle());
        subscription.setCategory(getCategory());
        subscription.setDescription(getDescription());
        subscription.setSubscribed(isSubscribed());
        subscription.setCode(getCode());
        subscription.setImmutable(isImmutable());
        return subscription;
    }
}
