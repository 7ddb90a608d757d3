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
  private short[][] tileLayers;
  public byte[] pendingData = null;
  public DataInputStream mapStream;
  private int[] tilesPerRow;
  public Image tileset;
  public int bufferWidth;
  public int bufferHeight;
  private Image buffer;
  private Graphics bufferGraphics;
  public boolean dirty;
  public boolean snapCamera;
  public int firstTileX;
  public int firstTileY;
  public int lastTileX;
  public int lastTileY;

  private static final String[] tilesetPaths = { "/tile1_0.png", "/village.png", "/tile1_3.png", "/tile1_2.png", "/tile1_4.png", "/tile1_5.png" };
  public int targetX;
  public int targetY;
  public int scrollSpeed = 1;

  public boolean moving = false;

  public MapView(GameCanvas paramGameCanvas, int paramInt1, int paramInt2)
  {
    this.canvas = paramGameCanvas;
    this.graphics = paramGameCanvas.getGraphics();
    this.viewWidth = paramInt1;
    this.viewHeight = paramInt2;
    this.cameraX = 0;
    this.cameraY = 0;
  }

  /**
   * Parses a map resource, falling back from .bin to .gz. The leading int table is read only to
   * skip past it. Tile size is forced to 16 whatever the file says, and drawMap and
   * redrawTileRange rely on that through their shifts by 4.
   */
  public void loadMap(int paramInt)
  {
    try
    {
      this.mapPath = ("/maps/" + paramInt + ".bin");
      if (!GameLoop.resourceExists(this.mapPath))
        this.mapPath = ("/maps/" + paramInt + ".gz");
      this.mapStream = GameLoop.openStream(this.mapPath);
      if (this.mapStream == null)
        return;
      int i = this.mapStream.readUnsignedShort();
      int[] arrayOfInt = new int[i];
      for (int j = 0; j < i; j++)
        arrayOfInt[j] = this.mapStream.readInt();
      this.mapSeed = this.mapStream.readLong();
      this.mapFlags = this.mapStream.readLong();
      this.tilesetId = this.mapStream.readUnsignedByte();
      this.tileFormat = this.mapStream.readUnsignedByte();
      this.mapTilesW = this.mapStream.readUnsignedShort();
      this.mapTilesH = this.mapStream.readUnsignedShort();
      this.tileWidth = this.mapStream.readUnsignedByte();
      this.tileHeight = this.mapStream.readUnsignedByte();

      this.tileWidth = 16;
      this.tileHeight = 16;

      // Layer 0 is pre-rendered into the scroll buffer. Layer 1 is drawn on top each frame by
      // drawTiles.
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
      // The vertical limit uses one pixel less than the full map height and is clamped at 0 for
      // maps shorter than the view.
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

  /**
   * Drops the old tileset before loading so the two images never coexist in memory. Afterwards the
   * buffer is sized and cleared, dirty forces a full redraw, and snapCamera makes the next
   * followTarget jump straight to its target.
   */
  public void loadTileset()
  {
    try
    {
      if (this.tileset != null)
      {
        this.tileset = null;
      }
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

    // Rounds the view plus one spare tile up to whole tiles. Example: a 240 px view with 16 px
    // tiles gives (240+31)/16*16 = 256.
    this.bufferWidth = ((this.viewWidth + (this.tileWidth << 1) - 1) / this.tileWidth * this.tileWidth);

    this.bufferHeight = ((this.viewHeight + (this.tileHeight << 1) - 1) / this.tileHeight * this.tileHeight);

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
    if (this.tileset != null)
    {
      this.tileset = null;
      this.buffer = null;
      this.bufferGraphics = null;
      GameLoop.collectGarbage();
    }
  }

  /**
   * The buffer is a wrapping ring of tiles. Only tile columns or rows newly entering the view are
   * redrawn, based on the last recorded range. This assumes the camera moves less than a buffer's
   * width or height between frames.
   */
  public void drawMap()
  {
    int k = this.cameraX >> 4;
    int m = this.cameraY >> 4;
    int n = this.cameraX + this.viewWidth >> 4;

    int i1 = this.cameraY + this.viewHeight >> 4;

    if (this.dirty)
    {
      this.dirty = false;
      redrawTileRange(k, m, n, i1);
      this.firstTileX = k;
      this.firstTileY = m;
      this.lastTileX = n;
      this.lastTileY = i1;
    }
    else
    {
      if ((this.firstTileX != k) || (this.lastTileX != n))
      {
        if ((this.firstTileX < k) || (this.lastTileX < n))
          redrawTileRange(this.lastTileX + 1, m, n, i1);
        else
          redrawTileRange(k, m, this.firstTileX - 1, i1);
        this.firstTileX = k;
        this.lastTileX = n;
      }
      if ((this.firstTileY != m) || (this.lastTileY != i1))
      {
        if ((this.firstTileY < m) || (this.lastTileY < i1))
          redrawTileRange(k, this.lastTileY + 1, n, i1);
        else
          redrawTileRange(k, m, n, this.firstTileY - 1);
        this.firstTileY = m;
        this.lastTileY = i1;
      }
    }
    // Positions are taken modulo the buffer size. When the view spans the wrap edge, it is copied
    // in two or four pieces.
    int i = this.cameraX % this.bufferWidth;
    int j = this.cameraY % this.bufferHeight;
    int i2 = (this.cameraX + this.viewWidth) % this.bufferWidth;
    int i3 = (this.cameraY + this.viewHeight) % this.bufferHeight;
    if (i2 > i)
    {
      if (i3 > j)
        blitBuffer(i, j, this.viewWidth, this.viewHeight, 0, 0);
      else
      {
        blitBuffer(i, j, this.viewWidth, this.viewHeight - i3, 0, 0);

        blitBuffer(i, 0, this.viewWidth, i3, 0, 0 + this.viewHeight - i3);
      }
    }
    else if (i3 > j)
    {
      blitBuffer(i, j, this.viewWidth - i2, this.viewHeight, 0, 0);

      blitBuffer(0, j, i2, this.viewHeight, this.viewWidth - i2, 0);
    }
    else
    {
      blitBuffer(i, j, this.viewWidth - i2, this.viewHeight - i3, 0, 0);

      blitBuffer(i, 0, this.viewWidth - i2, i3, 0, 0 + this.viewHeight - i3);

      blitBuffer(0, j, i2, this.viewHeight - i3, this.viewWidth - i2, 0);

      blitBuffer(0, 0, i2, i3, this.viewWidth - i2, 0 + this.viewHeight - i3);
    }
    // Resets the clip to a fixed 240x320 screen, not the view size.
    this.graphics.setClip(0, 0, 240, 320);
    this.graphics.clipRect(0, 0, 240, 320);
  }

  /**
   * Draws layer 1 straight to the screen every frame, with the tile range clamped to the map. Tile
   * value -1 means empty. Bits 15 and 14 select mirroring, and the low 10 bits are the tile index.
   * The caller's clip is restored afterward.
   */
  public void drawTiles()
  {
    int i = this.cameraX / this.tileWidth;
    int j = this.cameraY / this.tileHeight;
    int k = -(this.cameraX % this.tileWidth);
    int m = -(this.cameraY % this.tileHeight);

    int i1 = Math.min(i + this.viewWidth / this.tileWidth + 1, this.mapTilesW - 1);

    int i2 = Math.min(j + this.viewHeight / this.tileHeight + 1, this.mapTilesH - 1);
    if (i >= this.mapTilesW)
      i = this.mapTilesW - 1;
    if (j >= this.mapTilesH)
      j = this.mapTilesH - 1;
    if (i1 >= this.mapTilesW)
      i1 = this.mapTilesW - 1;
    if (i2 >= this.mapTilesH)
      i2 = this.mapTilesH - 1;
    if (i < 0)
      i = 0;
    if (j < 0)
      j = 0;
    if (i1 < 0)
      i1 = 0;
    if (i2 < 0)
      i2 = 0;
    int i3 = this.graphics.getClipX();
    int i4 = this.graphics.getClipY();
    int i5 = this.graphics.getClipWidth();
    int i6 = this.graphics.getClipHeight();
    int i7 = 1;

    for (int i11 = i; i11 <= i1; i11++)
    {
      for (int i12 = j; i12 <= i2; i12++)
      {
        int i8 = this.tileLayers[i7][(i12 * this.mapTilesW + i11)];

        if (i8 == -1)
          continue;
        boolean bool1 = (i8 & 0x8000) != 0;
        boolean bool2 = (i8 & 0x4000) != 0;
        int i10 = SpriteSheet.getTransform(bool1, bool2);
        int i9 = i8 & 0x3FF;
        this.graphics.setClip(k + (i11 - i) * this.tileWidth, 0 + m + (i12 - j) * this.tileHeight, this.tileWidth, this.tileHeight);

        this.graphics.clipRect(k + (i11 - i) * this.tileWidth, 0 + m + (i12 - j) * this.tileHeight, this.tileWidth, this.tileHeight);

        int i13 = i9 % this.tilesPerRow[i7] * this.tileWidth;
        int i14 = i9 / this.tilesPerRow[i7] * this.tileHeight;
        if (i10 == 0)
          this.graphics.drawImage(this.tileset, k + (i11 - i) * this.tileWidth - i13, 0 + m + (i12 - j) * this.tileHeight - i14, 20);
        else
          GameCanvas.drawRegion(this.graphics, this.tileset, i13, i14, this.tileWidth, this.tileWidth, i10, k + (i11 - i) * this.tileWidth, m + (i12 - j) * this.tileHeight, 20);
      }
    }
    this.graphics.setClip(i3, i4, i5, i6);
    this.graphics.clipRect(i3, i4, i5, i6);
  }

  /**
   * Renders layer 0 tiles in the given inclusive range into their wrapped buffer cells. The range
   * is clamped to the map first.
   */
  private void redrawTileRange(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramInt1 >= this.mapTilesW)
      paramInt1 = this.mapTilesW - 1;
    if (paramInt2 >= this.mapTilesH)
      paramInt2 = this.mapTilesH - 1;
    if (paramInt3 >= this.mapTilesW)
      paramInt3 = this.mapTilesW - 1;
    if (paramInt4 >= this.mapTilesH)
      paramInt4 = this.mapTilesH - 1;
    if (paramInt1 < 0)
      paramInt1 = 0;
    if (paramInt2 < 0)
      paramInt2 = 0;
    if (paramInt3 < 0)
      paramInt3 = 0;
    if (paramInt4 < 0)
      paramInt4 = 0;
    int j = (paramInt1 << 4) % this.bufferWidth;

    for (int m = 0; m < 1; m++)
    {
      for (int k = paramInt2; k <= paramInt4; k++)
        if (k < this.mapTilesH)
        {
          int i = j;
          int i1 = (k << 4) % this.bufferHeight;
          if (i1 >= this.bufferHeight)
            i1 -= this.bufferHeight;

          for (int i2 = paramInt1; i2 <= paramInt3; i2++)
          {
            int n = this.tileLayers[m][(k * this.mapTilesW + i2)];

            if (n != -1)
            {
              boolean bool1 = (n & 0x8000) != 0;
              boolean bool2 = (n & 0x4000) != 0;
              int i6 = SpriteSheet.getTransform(bool1, bool2);
              int i5 = (short)(n & 0x3FF);
              int i3 = i5 % this.tilesPerRow[m] << 4;
              int i4 = i5 / this.tilesPerRow[m] << 4;
              this.bufferGraphics.setClip(i, i1, this.tileWidth, this.tileHeight);

              this.bufferGraphics.clipRect(i, i1, this.tileWidth, this.tileHeight);

              if (i6 == 0)
                this.bufferGraphics.drawImage(this.tileset, i - i3, i1 - i4, 20);
              else
                GameCanvas.drawRegion(this.bufferGraphics, this.tileset, i3, i4, this.tileWidth, this.tileHeight, i6, i, i1, 0);
            }

            i += this.tileWidth;
            if (i >= this.bufferWidth)
              i -= this.bufferWidth;
          }
        }
    }
  }

  private void blitBuffer(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    this.graphics.setClip(paramInt5, paramInt6, paramInt3, paramInt4);
    this.graphics.clipRect(paramInt5, paramInt6, paramInt3, paramInt4);
    this.graphics.drawImage(this.buffer, paramInt5 - paramInt1, paramInt6 - paramInt2, 0);
  }

  /**
   * Eases the camera toward a target centred on (x, y), clamped to scroll bounds. Speed is a tenth
   * of the remaining distance, or a twentieth when both axes differ. It drops to 0 under 10 px,
   * and then the camera stops short and moving stays true.
   */
  public void followTarget(int paramInt1, int paramInt2)
  {
    int i = paramInt1;
    int j = paramInt2;

    int k = GameLoop.abs(i - this.cameraX);

    int m = GameLoop.abs(j - this.cameraY);
    if ((k != 0) && (m == 0))
      this.scrollSpeed = (k / 10);
    else if ((k == 0) && (m != 0))
      this.scrollSpeed = (m / 10);
    else
      this.scrollSpeed = ((k + m) / 20);
    this.targetX = (i - this.viewWidth / 2);
    this.targetY = (j - this.viewHeight / 2);
    this.targetX = GameLoop.clamp(this.targetX, this.minScrollX, this.mapPixelWidth - this.viewWidth - 1);

    this.targetY = GameLoop.clamp(this.targetY, 0, this.maxScrollY);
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
    // A snap placed after the easing step discards that step's movement.
    if (this.snapCamera)
    {
      this.cameraX = this.targetX;
      this.cameraY = this.targetY;
      this.snapCamera = false;
    }
  }
}
