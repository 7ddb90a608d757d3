import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animated object drawn from a SpriteSheet, and the table of the current scene's objects.
 * Object 0 of a scene is the player and object 1 its companion. Objects named door_0 are exits,
 * door_1 arrival points and script touch triggers; any other named object blocks the way.
 */
public class MapObject {
	public static int count = 0;
	public static MapObject[] objects = new MapObject[0];
	/**
	 * list always refers to the same array as objects, and loadAll reassigns both together.
	 */
	public static MapObject[] list = objects;
	// Resource names of the scene: sprite names, and tileset images with their .png extension.
	public static String[] names = new String[0];
	// Image names by SpriteSheet slot; slot 0 is never handed out.
	private static String[] slotNames = new String[128];

	public int x;
	public int y;
	public short layer;
	public int animId;
	/**
	 * Walking animation per direction, indexed 0 up, 1 down, 2 left and 3 right, as follow and
	 * walkActor use it.
	 */
	public byte[] dirAnimIds = { 4, 5, 6, 7 };
	public int target = -1;
	public int linkIndex = -1;
	public int index = -1;
	public int speed;
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
	public boolean visible = true;
	public boolean hidden = false;
	public boolean finished = false;
	private String name;
	private String imageName;
	private SpriteSheet sheet;
	private int frame;
	private int mode;
	// Map an exit leads to; its door id on that map is target.
	private int destMap = -1;
	private MapObject leader;
	private int spacing;

	private MapObject(String name, String imageName) {
		this.name = name;
		this.imageName = imageName;
		initAnimation();
	}

	// Image slots are shared by name, so every sheet of one image uses the same cached image.
	private static int slotOf(String imageName) {
		// Slot 0 is skipped. With all 127 other slots named, free stays -1 and the store below
		// throws ArrayIndexOutOfBoundsException.
		int free = -1;
		for (int i = 1; i < slotNames.length; i++) {
			if (imageName.equals(slotNames[i])) {
				return i;
			}
			if (free < 0 && slotNames[i] == null) {
				free = i;
			}
		}
		slotNames[free] = imageName;
		return free;
	}

	public static MapObject find(String name) {
		// This builds a new object on every call; the scene table is not searched.
		return new MapObject(name, name);
	}

	public static MapObject findPair(String dataName, String imageName) {
		return new MapObject(dataName, imageName);
	}

	public static MapObject get(int i) {
		if (i < 0 || i >= count) {
			return null;
		}
		return objects[i];
	}

	// The first scene object on layer whose hit box, grown by margin, holds the point.
	public static MapObject findAt(int layer, int x, int y, int margin) {
		for (int i = 0; i < count; i++) {
			MapObject o = objects[i];
			// Objects following a leader are never found, and the bounds are inclusive.
			if (o.layer == layer && o.leader == null && o.x + o.hitLeft - margin <= x && x <= o.x + o.hitRight + margin
					&& o.y + o.hitTop - margin <= y && y <= o.y + o.hitBottom + margin) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Scene objects: u1 name count and the names (UTF), then u2 object count and per object u1
	 * name index, s2 x, s2 y, u1 layer, u1 animId, s2 linkIndex, s2 target, s2 exit map, and s1
	 * hitLeft, hitTop, hitRight, hitBottom.
	 */
	public static void loadAll(DataInputStream in) throws Exception {
		// Sprites of the previous scene are released before the new table is read.
		for (int i = 0; i < count; i++) {
			objects[i].dispose();
		}
		count = 0;
		objects = new MapObject[0];
		list = objects;
		names = new String[in.readUnsignedByte()];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readUTF();
		}
		MapObject[] table = new MapObject[in.readUnsignedShort()];
		for (int i = 0; i < table.length; i++) {
			// The name index must be below the name count read above.
			MapObject o = find(names[in.readUnsignedByte()]);
			o.x = in.readShort();
			o.y = in.readShort();
			o.layer = (short) in.readUnsignedByte();
			o.setAnimState(in.readUnsignedByte(), true);
			o.linkIndex = in.readShort();
			o.target = in.readShort();
			o.destMap = in.readShort();
			o.hitLeft = in.readByte();
			o.hitTop = in.readByte();
			o.hitRight = in.readByte();
			o.hitBottom = in.readByte();
			// index records the table position, and checkCollision reports it for touch triggers.
			o.index = i;
			table[i] = o;
		}
		// The new table is published only after every entry is read. A read failure leaves the
		// empty scene set up above.
		objects = table;
		list = table;
		count = table.length;
	}

	public static void drawAll(Graphics g, MapView v, int layer) {
		MapObject[] sorted = new MapObject[count];
		for (int i = 0; i < count; i++) {
			int j = i;
			// This is an insertion sort by y. Equal y keep table order, and objects lower on
			// screen are drawn later, over those above them.
			while (j > 0 && sorted[j - 1].y > objects[i].y) {
				sorted[j] = sorted[j - 1];
				j--;
			}
			sorted[j] = objects[i];
		}
		drawList(g, v, layer, sorted);
	}

	public static void drawAllNoSort(Graphics g, MapView v, int layer) {
		drawList(g, v, layer, objects);
	}

	// Moves followers, draws the objects of one layer and steps their animations.
	private static void drawList(Graphics g, MapView v, int layer, MapObject[] table) {
		for (int i = 0; i < table.length; i++) {
			MapObject o = table[i];
			if (o.layer != layer) {
				continue;
			}
			// Followers move before drawing, so they appear at their new place in this frame.
			o.follow();
			if (o.visible) {
				o.drawAt(g, o.x - v.cameraX, o.y - v.cameraY);
			}
			o.advanceFrame();
		}
	}

	// Negative ids play animation -anim mirrored.
	public void setAnimState(int anim, boolean restart) {
		this.animId = anim;
		if (restart) {
			this.frame = 0;
			this.finished = false;
		}
	}

	public void setMode(int m) {
		this.mode = m;
	}

	// Follows leader, keeping n * 4 pixels behind it; null stops following.
	public void attachTo(MapObject leader, int n) {
		this.leader = leader;
		this.spacing = n * 4;
	}

	private void follow() {
		if (this.leader == null) {
			return;
		}
		int dx = this.leader.x - this.x;
		int dy = this.leader.y - this.y;
		int distance = GameLoop.abs(dx) + GameLoop.abs(dy);
		// A follower takes on the leader's layer every frame.
		this.layer = this.leader.layer;
		// When the two are more than 96 pixels apart in x plus y, the follower jumps onto the
		// leader.
		if (distance > 96) {
			this.x = this.leader.x;
			this.y = this.leader.y;
			return;
		}
		// With the default walk ids 4 to 7, animId & 3 is the standing id for the same direction:
		// walking down (5) stands as 1.
		int dir = this.animId & 3;
		// The follower moves only along the longer axis, by the gap beyond spacing, capped at that
		// axis. Spacing 16 with dx 20 and dy 0 moves it 4 pixels.
		int step = distance - this.spacing;
		if (step > 0) {
			if (GameLoop.abs(dx) >= GameLoop.abs(dy)) {
				this.x += dx < 0 ? -Math.min(step, -dx) : Math.min(step, dx);
				dir = dx < 0 ? 2 : 3;
			} else {
				this.y += dy < 0 ? -Math.min(step, -dy) : Math.min(step, dy);
				dir = dy < 0 ? 0 : 1;
			}
			if (this.animId != this.dirAnimIds[dir]) {
				setAnimState(this.dirAnimIds[dir], true);
			}
		} else if (this.animId != dir) {
			setAnimState(dir, true);
		}
	}

	public boolean isNamed(String s) {
		return this.name.equals(s);
	}

	/**
	 * Tries a move by (dx, dy) without making it. Tiles with a nonzero flag and the map's outside
	 * block a corner; a named object on the same layer blocks with 0x10. A move into an exit or a
	 * touch trigger reports it.
	 */
	public MoveInfo checkCollision(int dx, int dy, MapView v, MoveInfo out) {
		out.reset();
		int left = this.x + dx + this.hitLeft;
		int top = this.y + dy + this.hitTop;
		int right = this.x + dx + this.hitRight;
		int bottom = this.y + dy + this.hitBottom;
		if (isBlocked(v, left, top)) {
			out.result |= 1;
		}
		if (isBlocked(v, right, top)) {
			out.result |= 2;
		}
		if (isBlocked(v, left, bottom)) {
			out.result |= 4;
		}
		if (isBlocked(v, right, bottom)) {
			out.result |= 8;
		}
		for (int i = 0; i < count; i++) {
			MapObject o = objects[i];
			// Followers are ignored, and boxes that only touch at an edge still count as
			// overlapping.
			if (o == this || o.leader != null || o.x + o.hitLeft > right || o.x + o.hitRight < left
					|| o.y + o.hitTop > bottom || o.y + o.hitBottom < top) {
				continue;
			}
			if (o.isNamed("door_0")) {
				// Exits and triggers are reported only for a real move, so a check in place fires
				// nothing.
				if (dx != 0 || dy != 0) {
					out.mapId = o.destMap;
					out.doorId = o.target;
					out.direction = o.animId;
				}
			} else if (o.isNamed("script")) {
				if (dx != 0 || dy != 0) {
					out.actionId = o.linkIndex;
					out.actionParam = o.index;
				}
			} else if (o.layer == this.layer && !o.isNamed("door_1") && !o.isNamed("layer0") && !o.isNamed("layer1")) {
				out.result |= 0x10;
			}
		}
		return out;
	}

	private static boolean isBlocked(MapView v, int px, int py) {
		if (v.tileFlags == null) {
			return false;
		}
		// Tiles are 16 pixels. Negative coordinates are tested separately because shifting them
		// gives -1, not an outside tile.
		int tx = px >> 4;
		int ty = py >> 4;
		if (px < 0 || py < 0 || tx >= v.mapTilesW || ty >= v.mapTilesH) {
			return true;
		}
		return v.tileFlags[ty * v.mapTilesW + tx] != 0;
	}

	// Draws the current frame at screen position (sx, sy), visible or not.
	public void drawAt(Graphics g, int sx, int sy) {
		short[] frames = frames();
		if (frames != null) {
			// The frame index wraps, because frame may be past the end after the animation changes
			// without a restart.
			this.sheet.draw(g, sx, sy, this.animId < 0, false, frames[this.frame % frames.length]);
		}
	}

	// Draws effect over this object, the way the map screen places its emote, and steps it.
	public void drawRelativeTo(Graphics g, MapObject effect, MapView v) {
		effect.drawAt(g, this.x - v.cameraX - 10, this.y - v.cameraY + this.hitTop);
		effect.advanceFrame();
	}

	// Steps to the next frame; past the last one the animation is finished and starts again.
	public void advanceFrame() {
		this.frame++;
		// finished stays true until setAnimState restarts the animation.
		if (this.frame >= frameCount()) {
			this.frame = 0;
			this.finished = true;
		}
	}

	public void updateFrame() {
		advanceFrame();
	}

	public void rewindFrame() {
		this.frame--;
		if (this.frame < 0) {
			this.frame = frameCount() - 1;
		}
	}

	private int frameCount() {
		short[] frames = frames();
		return frames == null ? 1 : frames.length;
	}

	// The sprite numbers of the current animation, or null when it has none to show.
	private short[] frames() {
		int anim = this.animId < 0 ? -this.animId : this.animId;
		// An id past the sheet's table, or an empty animation, draws nothing and counts as one
		// frame.
		if (this.sheet == null || this.sheet.frameParts == null || anim >= this.sheet.frameParts.length
				|| this.sheet.frameParts[anim].length == 0) {
			return null;
		}
		return this.sheet.frameParts[anim];
	}

	public void dispose() {
		releaseAnimation();
	}

	// Frees the sprite but keeps the object, so initAnimation can build it again.
	public void releaseAnimation() {
		// A sheet in slot 0 is dropped without a release.
		if (this.sheet != null && this.sheet.slot != 0) {
			this.sheet.release();
		}
		this.sheet = null;
	}

	public void initAnimation() {
		if (this.sheet == null) {
			this.sheet = new SpriteSheet(slotOf(this.imageName), this.name, this.imageName);
		}
	}
}
