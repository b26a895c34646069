package com.evnelix.plugdj.api.model;

/**
 * Immutable pair of int values named activated and deactivated, set once by the constructor and
 * exposed only through getters.
 */
public final class PDJPlaylistActivate {

	private final int activated;
	private final int deactivated;

	public PDJPlaylistActivate(int activated, int deactivated) {
		this.activated = activated;
		this.deactivated = deactivated;
	}

	public final int getActivated() {
		return activated;
	}

	public final int getDeactivated() {
		return deactivated;
	}

}
