package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Site-wide role. The wire value is the numeric id, the same as PlugAPI.GlobalRole.
 */
public enum PDJGlobalRole {

    @SerializedName("0")
    NONE(0),

    @SerializedName("500")
    PROMOTER(500),

    @SerializedName("750")
    PLOT(750),

    @SerializedName("3000")
    SITE_MODERATOR(3000),

    @SerializedName("4000")
    BRAND_AMBASSADOR(4000),

    @SerializedName("5000")
    ADMIN(5000);

    private final int id;

    PDJGlobalRole(int id) {

        this.id = id;

    }

    public final int getId() {

        return id;

    }

    /**
     * Unknown ids give NONE.
     */
    public static PDJGlobalRole getPDJGlobalRoleById(int id) {

        for (PDJGlobalRole role : values()) {
            if (role.id == id)
                return role;
        }
        return NONE;

    }

}
