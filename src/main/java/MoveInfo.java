/**
 * What one trial move of a map object ran into. mapId and actionId are -1 when nothing was
 * touched; result holds the blocked corners (1 top-left, 2 top-right, 4 bottom-left,
 * 8 bottom-right) and 0x10 for a blocking object.
 */
public class MoveInfo {
	public int mapId = -1;
	public int doorId = -1;
	public int direction = -1;
	public int actionId = -1;
	public int actionParam = -1;
	public int result = 0;

	/**
	 * checkCollision calls this first, so no result from an earlier trial carries over into the
	 * next one.
	 */
	public void reset() {
		mapId = -1;
		doorId = -1;
		direction = -1;
		actionId = -1;
		actionParam = -1;
		result = 0;
	}
}
