package com.evnelix.plugdj.api.model;

/**
 * Mutable counters for one history entry: grabs, listeners, negative, positive and skipped. The
 * constructor sets all five at once, and each setter replaces a single value without checking it.
 * Because there is no no-argument constructor, callers must supply every count up front and then
 * adjust individual counts afterwards.
 */
public final class PDJHistoryScore {

	private int grabs;
	private int listeners;
	private int negative;
	private int positive;
	private int skipped;

	public PDJHistoryScore(int grabs, int listeners, int negative, int positive, int skipped) {
		this.grabs = grabs;
		this.listeners = listeners;
		this.negative = negative;
		this.positive = positive;
		this.skipped = skipped;
	}

	public final int getGrabs() {
		return grabs;
	}

	public final int getListeners() {
		return listeners;
	}

	public final int getNegative() {
		return negative;
	}

	public final int getPositive() {
		return positive;
	}

	public final int getSkipped() {
		return skipped;
	}

	public final void setGrabs(int newGrabs) {
		grabs = newGrabs;
	}

	public final void setListeners(int newListeners) {
		listeners = newListeners;
	}

	public final void setNegative(int newNegative) {
		negative = newNegative;
	}

	public final void setPositive(int newPositive) {
		positive = newPositive;
	}

	public final void setSkipped(int newSkipped) {
		skipped = newSkipped;
	}

}
