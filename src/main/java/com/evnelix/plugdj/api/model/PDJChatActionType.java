package com.evnelix.plugdj.api.model;

/**
 * Kinds of chat action; with no SerializedName annotations, Gson uses the constant names as they
 * are written here.
 */
public enum PDJChatActionType {

	ModStaff,
	Maintenance,
	MaintenanceAlert,
	SystemMessage,
	Ban,
	Skip,
	ModSkip,
	ModBan,
	ModWaitListBan,
	ModMute,
	ModMoveDJ,
	ModAddDJ,
	ModRemoveDJ,
	DJCycle,
	DJListLocked,
	MinChatLevel,
	UserNameChanged,
	UserNameChangedTOS

}
