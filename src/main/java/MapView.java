/*
 * Renders a two-layer tile map scrolled by a camera. loadMap reads the grid, then loadTileset
 * loads the tile image and sizes an off-screen buffer; both must run before drawing. Layer 0 is
 * cached in that buffer, which wraps around: map pixel (x, y) lives at (x mod bufferWidth, y mod
 * bufferHeight), so drawMap redraws only tile columns and rows newly exposed by scrolling, then
 * copies the view out in up to four pieces. Layer 1 is drawn straight to the screen by drawTiles
 * on every call. followTarget moves cameraX and cameraY, which the next drawMap reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView
{
  private GameCanvas canvas;
  private Graphics graphics;
  private String mapPath;
  public int viewWidth = 0;
  public int viewHeight = 0;

  public long mapSeed = 0L;
  public long mapFlags = 0L;
  public int tilesetId;
  public int tilesetIndex = 0;
  public int mapTilesW;
  public int mapTilesH;

  public int tileWidth;
  public int tileHeight;
  public byte[] tileFlags;
  public int minScrollX;
  public int mapPixelWidth;
  public int scrollLimitX;
  public int maxScrollY;
  public int cameraX;
  public int cameraY;
  public int tileFormat;
  /**
   * Two layers of mapTilesW * mapTilesH cells, row-major (index row * mapTilesW + col). Bit 15
   * flips a tile horizontally, bit 14 vertically, and the low 10 bits give its tileset index; -1
   * marks an empty cell.
   */
  private short[][] tileLayers;
  public byte[] pendingData = null;
  public DataInputStream mapStream;
  private int[] tilesPerRow;
  public Image tileset;
  public int bufferWidth;
  public int bufferHeight;
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Set by loadTileset so the next drawMap repaints the whole visible range instead of only new
   * strips.
   */
  public boolean dirty;
  /**
   * Set by loadTileset so the next followTarget jumps straight to its target instead of scrolling
   * there.
   */
  public boolean snapCamera;
  /**
   * Inclusive range of tile columns and rows that the buffer currently holds, as last drawn by
   * drawMap.
   */
  public int firstTileX;
  public int firstTileY;
  public int lastTileX;
  public int lastTileY;

  private static final String[] tilesetPaths = { "/tile1_0.png", "/village.png", "/tile1_3.png", "/tile1_2.png", "/tile1_4.png", "/tile1_5.png" };
  public int targetX;
  public int targetY;
  public int scrollSpeed = 1;

  public boolean moving = false;

  public MapView(GameCanvas canvas, int width, int height)
  {
    this.canvas = canvas;
    this.graphics = canvas.getGraphics();
    this.viewWidth = width;
    this.viewHeight = height;
    this.cameraX = 0;
    this.cameraY = 0;
  }

  public void loadMap(int mapId)
  {
    try
    {
      this.mapPath = ("/maps/" + mapId + ".bin");
      // Falls back to the .gz path when no .bin resource exists; if no stream opens, the previous
      // map stays in place.
      if (!GameLoop.resourceExists(this.mapPath))
        this.mapPath = ("/maps/" + mapId + ".gz");
      this.mapStream = GameLoop.openStream(this.mapPath);
      if (this.mapStream == null)
        return;
      // A table of ints precedes the header; it is read only to move the stream past it, and its
      // values are not kept.
      int tableLength = this.mapStream.readUnsignedShort();
      int[] table = new int[tableLength];
      for (int j = 0; j < tableLength; j++)
        table[j] = this.mapStream.readInt();
      this.mapSeed = this.mapStream.readLong();
      this.mapFlags = this.mapStream.readLong();
      this.tilesetId = this.mapStream.readUnsignedByte();
      this.tileFormat = this.mapStream.readUnsignedByte();
      this.mapTilesW = this.mapStream.readUnsignedShort();
      this.mapTilesH = this.mapStream.readUnsignedShort();
      this.tileWidth = this.mapStream.readUnsignedByte();
      this.tileHeight = this.mapStream.readUnsignedByte();

      // The header's tile size is read to keep the stream aligned, but drawMap and redrawTileRange
      // shift by 4 to convert between pixels and tiles, so both sizes are fixed at 16.
      this.tileWidth = 16;
      this.tileHeight = 16;

      this.tileLayers = new short[2][this.mapTilesW * this.mapTilesH];

      for (int m = 0; m < this.tileLayers[0].length; m++)
        this.tileLayers[0][m] = this.mapStream.readShort();

      for (int k = 0; k < this.tileLayers[1].length; k++)
        this.tileLayers[1][k] = this.mapStream.readShort();

      this.tileFlags = new byte[this.mapTilesW * this.mapTilesH];
      for (int n = 0; n < this.tileFlags.length; n++)
        this.tileFlags[n] = this.mapStream.readByte();

      this.minScrollX = 0;
      this.mapPixelWidth = (this.mapTilesW * this.tileWidth);
      this.scrollLimitX = this.mapPixelWidth;
      this.maxScrollY = 0;
      // Largest camera Y that keeps the view inside the map, floored at 0 for maps shorter than
      // the view. Example: 30 rows of 16 px with a 320 px view give 480 - 320 - 1 = 159.
      this.maxScrollY = (this.mapTilesH * this.tileHeight - this.viewHeight - 1);
      this.maxScrollY = Math.max(0, this.maxScrollY);
      this.mapStream.close();
      this.mapStream = null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public void loadTileset()
  {
    try
    {
      if (this.tileset != null)
      {
        this.tileset = null;
      }
      // The old image is dropped and collected before the new one is created, so both need not be
      // held at once.
      GameLoop.collectGarbage();
      String str = "/" + MapObject.names[this.tilesetId];
      if (str.equals(tilesetPaths[0]))
        this.tilesetIndex = 0;
      else if (str.equals(tilesetPaths[1]))
        this.tilesetIndex = 1;
      else if (str.equals(tilesetPaths[2]))
        this.tilesetIndex = 2;
      else if (str.equals(tilesetPaths[3]))
        this.tilesetIndex = 3;
      else if (str.equals(tilesetPaths[4]))
        this.tilesetIndex = 4;
      else if (str.equals(tilesetPaths[5]))
        this.tilesetIndex = 5;
      this.tileset = Image.createImage(str);
      GameLoop.collectGarbage();
      this.tilesPerRow = new int[2];
      this.tilesPerRow[0] = (this.tileset.getWidth() / this.tileWidth);
      this.tilesPerRow[1] = (this.tileset.getWidth() / this.tileWidth);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }

    // The buffer is the view plus one tile, rounded up to whole tiles, so every column or row the
    // view touches gets its own slot. Example: a 240 px view with 16 px tiles gives (240 + 31) /
    // 16 * 16 = 256, i.e. 16 columns, the most drawMap's range can span.
    this.bufferWidth = ((this.viewWidth + (this.tileWidth << 1) - 1) / this.tileWidth * this.tileWidth);

    this.bufferHeight = ((this.viewHeight + (this.tileHeight << 1) - 1) / this.tileHeight * this.tileHeight);

    // A buffer of the same size is reused; it is then filled black so tiles from a previous map do
    // not show.
    if ((this.buffer == null) || (this.buffer.getWidth() != this.bufferWidth) || (this.buffer.getHeight() != this.bufferHeight))
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
    this.bufferGraphics = this.buffer.getGraphics();
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.fillRect(0, 0, 999, 999);
    this.dirty = true;
    this.snapCamera = true;
  }

  public void unloadTileset()
  {
    // After this, loadTileset must run again before drawMap or drawTiles, since both read the
    // released image and buffer.
    if (this.tileset != null)
    {
      this.tileset = null;
      this.buffer = null;
      this.bufferGraphics = null;
      GameLoop.collectGarbage();
    }
  }

  public void drawMap()
  {
    // Tile range touched by the view. Example: cameraX 100 with a 240 px view covers columns 6 to
    // 21.
    int firstCol = this.cameraX >> 4;
    int firstRow = this.cameraY >> 4;
    int lastCol = this.cameraX + this.viewWidth >> 4;

    int lastRow = this.cameraY + this.viewHeight >> 4;

    // A full repaint happens after loadTileset; otherwise only the strip newly exposed on each
    // axis is drawn, relying on the buffer still holding the rest.
    if (this.dirty)
    {
      this.dirty = false;
      redrawTileRange(firstCol, firstRow, lastCol, lastRow);
      this.firstTileX = firstCol;
      this.firstTileY = firstRow;
      this.lastTileX = lastCol;
      this.lastTileY = lastRow;
    }
    else
    {
      if ((this.firstTileX != firstCol) || (this.lastTileX != lastCol))
      {
        // Scrolling right draws the columns past the old last one, scrolling left those before the
        // old first one. Example: cameraX going from 100 to 116 changes 6..21 to 7..22, so only
        // column 22 is drawn, into buffer x 96, the slot column 6 used.
        if ((this.firstTileX < firstCol) || (this.lastTileX < lastCol))
          redrawTileRange(this.lastTileX + 1, firstRow, lastCol, lastRow);
        else
          redrawTileRange(firstCol, firstRow, this.firstTileX - 1, lastRow);
        this.firstTileX = firstCol;
        this.lastTileX = lastCol;
      }
      // Rows are handled the same way, with the strip spanning the new column range.
      if ((this.firstTileY != firstRow) || (this.lastTileY != lastRow))
      {
        if ((this.firstTileY < firstRow) || (this.lastTileY < lastRow))
          redrawTileRange(firstCol, this.lastTileY + 1, lastCol, lastRow);
        else
          redrawTileRange(firstCol, firstRow, lastCol, this.firstTileY - 1);
        this.firstTileY = firstRow;
        this.lastTileY = lastRow;
      }
    }
    // Where the view's edges land in the wrapping buffer; when the end is not past the start, the
    // view straddles the buffer edge on that axis and is copied in two parts. Example: bufferWidth
    // 256 and cameraX 100 give start 100 and end 84, so buffer x 100..255 goes to screen x 0..155
    // and buffer x 0..83 to screen x 156..239.
    int bufX = this.cameraX % this.bufferWidth;
    int bufY = this.cameraY % this.bufferHeight;
    int bufEndX = (this.cameraX + this.viewWidth) % this.bufferWidth;
    int bufEndY = (this.cameraY + this.viewHeight) % this.bufferHeight;
    if (bufEndX > bufX)
    {
      if (bufEndY > bufY)
        blitBuffer(bufX, bufY, this.viewWidth, this.viewHeight, 0, 0);
      else
      {
        blitBuffer(bufX, bufY, this.viewWidth, this.viewHeight - bufEndY, 0, 0);

        blitBuffer(bufX, 0, this.viewWidth, bufEndY, 0, 0 + this.viewHeight - bufEndY);
      }
    }
    else if (bufEndY > bufY)
    {
      blitBuffer(bufX, bufY, this.viewWidth - bufEndX, this.viewHeight, 0, 0);

      blitBuffer(0, bufY, bufEndX, this.viewHeight, this.viewWidth - bufEndX, 0);
    }
    else
    {
      blitBuffer(bufX, bufY, this.viewWidth - bufEndX, this.viewHeight - bufEndY, 0, 0);

      blitBuffer(bufX, 0, this.viewWidth - bufEndX, bufEndY, 0, 0 + this.viewHeight - bufEndY);

      blitBuffer(0, bufY, bufEndX, this.viewHeight - bufEndY, this.viewWidth - bufEndX, 0);

      blitBuffer(0, 0, bufEndX, bufEndY, this.viewWidth - bufEndX, 0 + this.viewHeight - bufEndY);
    }
    // Leaves the clip set to a fixed 240 by 320 area for whatever is drawn next.
    this.graphics.setClip(0, 0, 240, 320);
    this.graphics.clipRect(0, 0, 240, 320);
  }

  public void drawTiles()
  {
    // k and m are the negative sub-tile offset of the camera. Example: cameraX 100 gives first
    // column 6 and k = -4, so that column starts 4 px left of the screen edge.
    int firstCol = this.cameraX / this.tileWidth;
    int firstRow = this.cameraY / this.tileHeight;
    int k = -(this.cameraX % this.tileWidth);
    int m = -(this.cameraY % this.tileHeight);

    // One extra column and row cover a partly visible tile at the far edge; the range is then
    // clamped to the map.
    int lastCol = Math.min(firstCol + this.viewWidth / this.tileWidth + 1, this.mapTilesW - 1);

    int lastRow = Math.min(firstRow + this.viewHeight / this.tileHeight + 1, this.mapTilesH - 1);
    if (firstCol >= this.mapTilesW)
      firstCol = this.mapTilesW - 1;
    if (firstRow >= this.mapTilesH)
      firstRow = this.mapTilesH - 1;
    if (lastCol >= this.mapTilesW)
      lastCol = this.mapTilesW - 1;
    if (lastRow >= this.mapTilesH)
      lastRow = this.mapTilesH - 1;
    if (firstCol < 0)
      firstCol = 0;
    if (firstRow < 0)
      firstRow = 0;
    if (lastCol < 0)
      lastCol = 0;
    if (lastRow < 0)
      lastRow = 0;
    // The caller's clip is saved because each tile narrows it, and it is restored after the loop.
    int clipX = this.graphics.getClipX();
    int clipY = this.graphics.getClipY();
    int clipWidth = this.graphics.getClipWidth();
    int clipHeight = this.graphics.getClipHeight();
    int layer = 1;

    for (int col = firstCol; col <= lastCol; col++)
    {
      for (int row = firstRow; row <= lastRow; row++)
      {
        int tile = this.tileLayers[layer][(row * this.mapTilesW + col)];

        if (tile == -1)
          continue;
        boolean flipX = (tile & 0x8000) != 0;
        boolean flipY = (tile & 0x4000) != 0;
        int transform = SpriteSheet.getTransform(flipX, flipY);
        int tileIndex = tile & 0x3FF;
        this.graphics.setClip(k + (col - firstCol) * this.tileWidth, 0 + m + (row - firstRow) * this.tileHeight, this.tileWidth, this.tileHeight);

        this.graphics.clipRect(k + (col - firstCol) * this.tileWidth, 0 + m + (row - firstRow) * this.tileHeight, this.tileWidth, this.tileHeight);

        // Drawing the whole tileset shifted by the tile's source position, under a one-tile clip,
        // shows only that tile; flipped tiles go through drawRegion instead.
        int srcX = tileIndex % this.tilesPerRow[layer] * this.tileWidth;
        int srcY = tileIndex / this.tilesPerRow[layer] * this.tileHeight;
        if (transform == 0)
          this.graphics.drawImage(this.tileset, k + (col - firstCol) * this.tileWidth - srcX, 0 + m + (row - firstRow) * this.tileHeight - srcY, 20);
        else
          GameCanvas.drawRegion(this.graphics, this.tileset, srcX, srcY, this.tileWidth, this.tileWidth, transform, k + (col - firstCol) * this.tileWidth, m + (row - firstRow) * this.tileHeight, 20);
      }
    }
    this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    this.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
  }

  private void redrawTileRange(int firstCol, int firstRow, int lastCol, int lastRow)
  {
    // drawMap can pass ranges past the map edges, so they are clamped here first.
    if (firstCol >= this.mapTilesW)
      firstCol = this.mapTilesW - 1;
    if (firstRow >= this.mapTilesH)
      firstRow = this.mapTilesH - 1;
    if (lastCol >= this.mapTilesW)
      lastCol = this.mapTilesW - 1;
    if (lastRow >= this.mapTilesH)
      lastRow = this.mapTilesH - 1;
    if (firstCol < 0)
      firstCol = 0;
    if (firstRow < 0)
      firstRow = 0;
    if (lastCol < 0)
      lastCol = 0;
    if (lastRow < 0)
      lastRow = 0;
    // Positions wrap modulo the buffer size, matching the layout drawMap copies from; only layer 0
    // is written.
    int startBufX = (firstCol << 4) % this.bufferWidth;

    for (int layer = 0; layer < 1; layer++)
    {
      for (int row = firstRow; row <= lastRow; row++)
        if (row < this.mapTilesH)
        {
          int bufX = startBufX;
          int bufY = (row << 4) % this.bufferHeight;
          if (bufY >= this.bufferHeight)
            bufY -= this.bufferHeight;

          for (int col = firstCol; col <= lastCol; col++)
          {
            int tile = this.tileLayers[layer][(row * this.mapTilesW + col)];

            if (tile != -1)
            {
              boolean flipX = (tile & 0x8000) != 0;
              boolean flipY = (tile & 0x4000) != 0;
              int transform = SpriteSheet.getTransform(flipX, flipY);
              int tileIndex = tile & 0x3FF;
              // Example: a 256 px wide tileset holds 16 tiles per row, so tile index 37 is column
              // 5, row 2, at source (80, 32).
              int srcX = tileIndex % this.tilesPerRow[layer] << 4;
              int srcY = tileIndex / this.tilesPerRow[layer] << 4;
              this.bufferGraphics.setClip(bufX, bufY, this.tileWidth, this.tileHeight);

              this.bufferGraphics.clipRect(bufX, bufY, this.tileWidth, this.tileHeight);

              if (transform == 0)
                this.bufferGraphics.drawImage(this.tileset, bufX - srcX, bufY - srcY, 20);
              else
                GameCanvas.drawRegion(this.bufferGraphics, this.tileset, srcX, srcY, this.tileWidth, this.tileHeight, transform, bufX, bufY, 0);
            }

            // The write position wraps to the buffer's left edge when a column range crosses it.
            bufX += this.tileWidth;
            if (bufX >= this.bufferWidth)
              bufX -= this.bufferWidth;
          }
        }
    }
  }

  private void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY)
  {
    // Clipping to the destination and offsetting the whole buffer copies just the source rectangle
    // to (destX, destY).
    this.graphics.setClip(destX, destY, width, height);
    this.graphics.clipRect(destX, destY, width, height);
    this.graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
  }

  public void followTarget(int x, int y)
  {
    // Speed is a tenth of the distance from the camera to the given point when only one axis
    // differs, otherwise a twentieth of the summed distances. Example: camera (0, 0) and point
    // (300, 0) give 30 px per call.
    int distX = GameLoop.abs(x - this.cameraX);

    int distY = GameLoop.abs(y - this.cameraY);
    if ((distX != 0) && (distY == 0))
      this.scrollSpeed = (distX / 10);
    else if ((distX == 0) && (distY != 0))
      this.scrollSpeed = (distY / 10);
    else
      this.scrollSpeed = ((distX + distY) / 20);
    // The target centres the point in the view, clamped so the view stays inside the map.
    this.targetX = (x - this.viewWidth / 2);
    this.targetY = (y - this.viewHeight / 2);
    this.targetX = GameLoop.clamp(this.targetX, this.minScrollX, this.mapPixelWidth - this.viewWidth - 1);

    this.targetY = GameLoop.clamp(this.targetY, 0, this.maxScrollY);
    // Each axis steps by scrollSpeed toward its target and is pinned to it on overshoot.
    if (this.cameraX < this.targetX)
    {
      this.cameraX += this.scrollSpeed;
      if (this.cameraX > this.targetX)
        this.cameraX = this.targetX;
    }
    if (this.cameraX > this.targetX)
    {
      this.cameraX -= this.scrollSpeed;
      if (this.cameraX < this.targetX)
        this.cameraX = this.targetX;
    }
    if (this.cameraY < this.targetY)
    {
      this.cameraY += this.scrollSpeed;
      if (this.cameraY > this.targetY)
        this.cameraY = this.targetY;
    }
    if (this.cameraY > this.targetY)
    {
      this.cameraY -= this.scrollSpeed;
      if (this.cameraY < this.targetY)
        this.cameraY = this.targetY;
    }
    if ((this.cameraX == this.targetX) && (this.cameraY == this.targetY))
      this.moving = false;
    // After loadTileset the first call lands exactly on the target.
    if (this.snapCamera)
    {
      this.cameraX = this.targetX;
      this.cameraY = this.targetY;
      this.snapCamera = false;
    }
  }
}
