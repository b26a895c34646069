package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Room role. The wire value is the numeric id, the same as PlugAPI.RoomRole. Each role carries
 * what it may do in the room; a higher role may do all that a lower one may.
 */
public enum PDJRoomRole {

    @SerializedName("0")
    NONE(0, new PDJRolePermissions(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false)),

    @SerializedName("1000")
    RDJ(1000, new PDJRolePermissions(false, false, false, false, false, false, false, false, false, false, false, true, false, false, false)),

    @SerializedName("2000")
    BOUNCER(2000, new PDJRolePermissions(false, false, false, false, true, false, false, false, true, false, false, true, true, true, false)),

    @SerializedName("3000")
    MANAGER(3000, new PDJRolePermissions(false, false, true, true, true, false, false, false, true, true, true, true, true, true, true)),

    @SerializedName("4000")
    CO_HOST(4000, new PDJRolePermissions(false, true, true, true, true, true, true, true, true, true, true, true, true, true, true)),

    @SerializedName("5000")
    HOST(5000, new PDJRolePermissions(true, true, true, true, true, true, true, true, true, true, true, true, true, true, true));

    private final int id;
    private final PDJRolePermissions permissions;

    PDJRoomRole(int id, PDJRolePermissions permissions) {

        this.id = id;
        this.permissions = permissions;

    }

    public final int getId() {

        return id;

    }

    public final PDJRolePermissions getPermissions() {

        return permissions;

    }

    /**
     * Unknown ids give NONE.
     */
    public static PDJRoomRole getPDJRoleById(int id) {

        for (PDJRoomRole role : values()) {
            if (role.id == id)
                return role;
        }
        return NONE;

    }

}
