package com.evnelix.plugdj.api.model;

/**
 * Holds fifteen boolean permission flags for a room role, all set once by the constructor and read
 * directly as public final fields.
 */
public final class PDJRolePermissions {

    /**
     * Marking the flags transient keeps Gson and Java serialization from writing or reading them,
     * so these values exist only on objects built through the constructor.
     */
    public final transient boolean manageCoHosts;
    public final transient boolean manageManagers;
    public final transient boolean manageBouncers;
    public final transient boolean manageRdjs;
    public final transient boolean deleteChat;
    public final transient boolean editName;
    public final transient boolean editDescription;
    public final transient boolean editWelcomeMessage;
    public final transient boolean manageDjWaitList;
    public final transient boolean lockAndUnlockDjWaitList;
    public final transient boolean toggleDJCycle;
    public final transient boolean joinLockedWaitList;
    public final transient boolean forceSkip;
    public final transient boolean banPeople;
    public final transient boolean unbanPeople;

    /**
     * The fifteen arguments are assigned in the same order as they are declared, and since all of
     * them are boolean, swapping two arguments still compiles but assigns the wrong permission.
     */
    public PDJRolePermissions(boolean manageCoHosts, boolean manageManagers, boolean manageBouncers, boolean manageRdjs, boolean deleteChat, boolean editName, boolean editDescription, boolean editWelcomeMessage, boolean manageDjWaitList, boolean lockAndUnlockDjWaitList, boolean toggleDJCycle, boolean joinLockedWaitList, boolean forceSkip, boolean banPeople, boolean unbanPeople) {

        this.manageCoHosts = manageCoHosts;
        this.manageManagers = manageManagers;
        this.manageBouncers = manageBouncers;
        this.manageRdjs = manageRdjs;
        this.deleteChat = deleteChat;
        this.editName = editName;
        this.editDescription = editDescription;
        this.editWelcomeMessage = editWelcomeMessage;
        this.manageDjWaitList = manageDjWaitList;
        this.lockAndUnlockDjWaitList = lockAndUnlockDjWaitList;
        this.toggleDJCycle = toggleDJCycle;
        this.joinLockedWaitList = joinLockedWaitList;
        this.forceSkip = forceSkip;
        this.banPeople = banPeople;
        this.unbanPeople = unbanPeople;

    }

}
