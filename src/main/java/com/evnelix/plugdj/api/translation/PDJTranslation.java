/*
 * Groups the app's string sections into one object: each section is built once when a
 * PDJTranslation is constructed, kept in a final field, and handed out by a matching getter.
 * Because every getter returns that same instance, any code that writes into a section's public
 * fields changes what later readers of this translation see. Beyond what its Translation parent
 * provides, the class adds no lookup or loading logic of its own.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJTranslation extends Translation {
    /**
     * Each section is created eagerly, one instance per translation, and the final modifier stops
     * this class from swapping it, yet its contents stay writable through the section's public
     * fields.
     */
    private final PDJLoginSection login = new PDJLoginSection();
    private final PDJInitSection init = new PDJInitSection();
    private final PDJDashboardSection dashboard = new PDJDashboardSection();
    private final PDJSignUpSection signup = new PDJSignUpSection();
    private final PDJLeftMenuSection leftMenu = new PDJLeftMenuSection();
    private final PDJMyPlaylistsSection myPlaylists = new PDJMyPlaylistsSection();
    private final PDJPlaylistSection playlist = new PDJPlaylistSection();
    private final PDJFriendsSection friends = new PDJFriendsSection();
    private final PDJProfileSection profile = new PDJProfileSection();
    private final PDJPreviewSection preview = new PDJPreviewSection();
    private final PDJSearchMusicSection searchMusic = new PDJSearchMusicSection();
    private final PDJMyBadgesSection badges = new PDJMyBadgesSection();
    private final PDJCommunitySection community = new PDJCommunitySection();
    private final PDJCommunityInfoSection communityInfo = new PDJCommunityInfoSection();
    private final PDJChatActionsSection chatActions = new PDJChatActionsSection();
    private final PDJGrabSection grab = new PDJGrabSection();
    private final PDJLegalSection legal = new PDJLegalSection();
    private final PDJSettingsSection settings = new PDJSettingsSection();
    private final PDJOtherSection other = new PDJOtherSection();
    private final PDJAboutSection about = new PDJAboutSection();
    private final PDJAddMediaScetion addMedia = new PDJAddMediaScetion();
    private final PDJLockScreenIntro lockScreenIntro = new PDJLockScreenIntro();
    private final PDJCommunityPermissionSection communityPermission = new PDJCommunityPermissionSection();
    /**
     * ban and mute are separate objects from banList, boothBanList and muteList further down, each
     * of a different section type.
     */
    private final PDJCommunityBanSection ban = new PDJCommunityBanSection();
    private final PDJCommunityMuteSection mute = new PDJCommunityMuteSection();
    private final PDJStaffSection staff = new PDJStaffSection();
    private final PDJWaitlistSection waitlist = new PDJWaitlistSection();
    private final PDJBanListSection banList = new PDJBanListSection();
    private final PDJBoothBanListSection boothBanList = new PDJBoothBanListSection();
    private final PDJMuteListSection muteList = new PDJMuteListSection();
    private final PDJIgnoreListSection ignoreList = new PDJIgnoreListSection();
    /**
     * Unlike its neighbours, this field name keeps the Section suffix, so its getter is
     * getFeedbackSection.
     */
    private final PDJFeedbackSection feedbackSection = new PDJFeedbackSection();
    private final PDJCommunitySettingsSection communitySettings = new PDJCommunitySettingsSection();
    private final PDJUserlistSection userlist = new PDJUserlistSection();
    private final PDJExtensionsSection extensions = new PDJExtensionsSection();
    private final PDJMyStuffSection myStuff = new PDJMyStuffSection();
    private final PDJSignUpUsernameSection signupUsername = new PDJSignUpUsernameSection();

    /**
     * The language starts as Translation's default, EN, until Gson reads the asset's lang key.
     */
    public PDJTranslation() {
        // The explicit super() is the call Java would insert anyway; Translation's constructor
        // finishes first, then the section initializers above run in declaration order, and only
        // then does this body return.
        super();
    }

    /**
     * Returns the same login section on every call rather than a copy, so a caller that rewrites a
     * string there changes it for everyone holding this translation.
     */
    public final PDJLoginSection getLogin() {
        return login;
    }

    public final PDJInitSection getInit() {
        return init;
    }

    public final PDJDashboardSection getDashboard() {
        return dashboard;
    }

    public final PDJSignUpSection getSignup() {
        return signup;
    }

    public final PDJLeftMenuSection getLeftMenu() {
        return leftMenu;
    }

    public final PDJMyPlaylistsSection getMyPlaylists() {
        return myPlaylists;
    }

    public final PDJPlaylistSection getPlaylist() {
        return playlist;
    }

    public final PDJFriendsSection getFriends() {
        return friends;
    }

    public final PDJProfileSection getProfile() {
        return profile;
    }

    public final PDJPreviewSection getPreview() {
        return preview;
    }

    public final PDJSearchMusicSection getSearchMusic() {
        return searchMusic;
    }

    /**
     * getBadges follows the field name, not the PDJMyBadgesSection type name.
     */
    public final PDJMyBadgesSection getBadges() {
        return badges;
    }

    public final PDJCommunitySection getCommunity() {
        return community;
    }

    public final PDJCommunityInfoSection getCommunityInfo() {
        return communityInfo;
    }

    public final PDJChatActionsSection getChatActions() {
        return chatActions;
    }

    public final PDJGrabSection getGrab() {
        return grab;
    }

    public final PDJLegalSection getLegal() {
        return legal;
    }

    public final PDJSettingsSection getSettings() {
        return settings;
    }

    public final PDJOtherSection getOther() {
        return other;
    }

    public final PDJAboutSection getAbout() {
        return about;
    }

    /**
     * The type name PDJAddMediaScetion is used exactly as declared, and getAddMedia keeps that
     * spelling out of callers' code.
     */
    public final PDJAddMediaScetion getAddMedia() {
        return addMedia;
    }

    /**
     * PDJLockScreenIntro alone among these types lacks the Section suffix in its name.
     */
    public final PDJLockScreenIntro getLockScreenIntro() {
        return lockScreenIntro;
    }

    public final PDJCommunityPermissionSection getCommunityPermission() {
        return communityPermission;
    }

    /**
     * getBan and getMute return the community ban and mute sections, not the list sections
     * returned by getBanList, getBoothBanList and getMuteList.
     */
    public final PDJCommunityBanSection getBan() {
        return ban;
    }

    public final PDJCommunityMuteSection getMute() {
        return mute;
    }

    public final PDJStaffSection getStaff() {
        return staff;
    }

    public final PDJWaitlistSection getWaitlist() {
        return waitlist;
    }

    public final PDJBanListSection getBanList() {
        return banList;
    }

    public final PDJBoothBanListSection getBoothBanList() {
        return boothBanList;
    }

    public final PDJMuteListSection getMuteList() {
        return muteList;
    }

    public final PDJIgnoreListSection getIgnoreList() {
        return ignoreList;
    }

    /**
     * This getter keeps the field's Section suffix, unlike the other getters.
     */
    public final PDJFeedbackSection getFeedbackSection() {
        return feedbackSection;
    }

    public final PDJCommunitySettingsSection getCommunitySettings() {
        return communitySettings;
    }

    public final PDJUserlistSection getUserlist() {
        return userlist;
    }

    public final PDJExtensionsSection getExtensions() {
        return extensions;
    }

    public final PDJMyStuffSection getMyStuff() {
        return myStuff;
    }

    /**
     * Adding a section means a final field with its initializer above plus a getter like this;
     * leaving the initializer off fails compilation unless the constructor assigns the field.
     */
    public final PDJSignUpUsernameSection getSignupUsername() {
        return signupUsername;
    }
}
