/*
 * Generic event naming a changed setting and its new value. Its identity is the setting name
 * alone, compared without regard to case.
 */
package com.evnelix.plugdj.api.appevents;

public class SettingUpdateEvent<T> implements AppEvent {
	private String settingName;
	private T value;

	public SettingUpdateEvent(String settingName, T value) {
		this.settingName = settingName;
		this.value = value;
	}

	public String getSettingName() {
		return settingName;
	}

	public T getValue() {
		return value;
	}

	/**
	 * Two events are equal when their setting names match ignoring case. Values are not compared,
	 * so ("Volume", 5) equals ("volume", 9). Any object that is not a SettingUpdateEvent falls
	 * back to identity comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SettingUpdateEvent) {
			SettingUpdateEvent event = (SettingUpdateEvent) obj;
			return getSettingName().equalsIgnoreCase(event.getSettingName());
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = 0; i < settingName.length(); i++) {
			// Passing each char through upper case and then lower case mirrors equalsIgnoreCase,
			// so "Volume" and "VOLUME" both hash like "volume".
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(settingName.charAt(i)));
		}
		return hash;
	}


	@Override
	public String toString() {
		return "SettingsUpdatedEvent[settingName = " + settingName + ", value = " + value + "]";
	}
}
