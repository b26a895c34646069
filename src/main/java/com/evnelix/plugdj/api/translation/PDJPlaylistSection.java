/*
 * Holds the default English strings for a playlist screen as public, non-final fields, so each
 * starts with the value shown and can be overwritten by another language.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJPlaylistSection extends Section {
    public String ACTIVATED_BUTTON = "Activated";
    public String ACTIVATE_BUTTON = "Activate";
    public String ACTIVATING_BUTTON = "Activating...";
    public String ITEM_MENU_RENAME = "Rename";
    public String ITEM_MENU_DIALOG_RENAME_TITLE = "Rename";
    public String ITEM_MENU_DIALOG_RENAME_POSITIVE = "Rename";
    public String ITEM_MENU_DIALOG_RENAME_NEGATIVE = "Cancel";
    public String ITEM_MENU_DELETE = "Delete";
    /**
     * %mediaName% stays as literal text; nothing in this class replaces it, so the item's name has
     * to be substituted wherever the dialog text is built.
     */
    public String ITEM_MENU_DIALOG_DELETE_TEXT = "Delete %mediaName% from your playlist?";
    public String ITEM_MENU_DIALOG_DELETE_POSITIVE = "Delete";
    public String ITEM_MENU_DIALOG_DELETE_NEGATIVE = "Cancel";
    /**
     * RENAME_DIALOG_* and DELETE_DIALOG_* word the whole playlist, while the ITEM_MENU_* keys word
     * a single item within it.
     */
    public String RENAME_DIALOG_TEXT = "What would you like to rename the playlist to?";
    public String RENAME_DIALOG_HINT_EDIT_TEXT = "Name your playlist";
    public String RENAME_MEDIA_DIALOG_ARTIST_HINT_EDIT_TEXT = "Artist";
    public String RENAME_MEDIA_DIALOG_TITLE_HINT_EDIT_TEXT = "Title";
    public String RENAME_DIALOG_POSITIVE = "Confirm";
    public String RENAME_DIALOG_NEGATIVE = "Cancel";
    public String DELETE_DIALOG_TEXT = "Are you sure you want to delete this playlist?";
    public String DELETE_DIALOG_POSITIVE = "Confirm";
    public String DELETE_DIALOG_NEGATIVE = "Cancel";
}
