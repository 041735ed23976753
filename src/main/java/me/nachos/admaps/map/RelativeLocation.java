package me.nachos.admaps.map;

/**
 * A pane's place in an ad map: x panes across, y panes down.
 */
public class RelativeLocation {
	private int x;
	private int y;

	public RelativeLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RelativeLocation && ((RelativeLocation) o).x == x && ((RelativeLocation) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
