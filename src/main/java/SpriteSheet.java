/*
 * Loads a sprite sheet's layout from a binary resource (the ".bin" file, or the ".gz" file when
 * the ".bin" is absent) and its PNG image, then draws composite sprites part by part. To draw a
 * part, it clips to the part's rectangle and draws the whole sheet image shifted so that only that
 * region shows. Images are shared across instances through a static 128-slot table with reference
 * counts: load increments a slot's count, release decrements it and drops the image at zero.
 * Construct, draw by sprite index, then release.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   /**
    * Shared by every instance and indexed by slot, which equals the index passed to load, so
    * indices must stay within 0 to 127.
    */
   public static Image[] images = new Image[128];
   private static int[] refCounts = new int[128];
   public int sheetIndex;
   public int slot;
   private short imageWidth;
   private short imageHeight;
   private short[] rects;
   private short[][] sprites;
   public short[][] frameParts;
   public byte[] frameOffsets;
   
   public SpriteSheet(int index, String name) {
      // A null name returns before anything is loaded, so no arrays are built and no reference is
      // counted.
      if(name == null) {
         return;
      }

      String path = "/" + name + ".bin";
      if(!GameLoop.fileExists(path)) {
         path = "/" + name + ".gz";
      }

      // A read failure is printed rather than rethrown, leaving whatever fields load had already
      // set.
      try {
         DataInputStream in = GameLoop.openStream(path);
         // two header shorts are skipped
         in.readShort();
         in.readShort();
         this.load(in, name, index);
         in.close();
         in = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public SpriteSheet(int index, String dataName, String imageName) {
      if(dataName == null) {
         return;
      }

      String path = "/" + dataName + ".bin";
      if(!GameLoop.fileExists(path)) {
         path = "/" + dataName + ".gz";
      }

      try {
         DataInputStream in = GameLoop.openStream(path);
         in.readShort();
         in.readShort();
         this.load(in, imageName, index);
         in.close();
         in = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

    /**
     * The reads must follow the file layout exactly: rectangles, then sprites, then frames.
     */
    public void load(DataInputStream in, String imageName, int index) throws Exception {
      int rectCount, j, k;
      this.sheetIndex = index;
      this.slot = this.sheetIndex;
      // A slot that already holds an image is reused, and only its size is read.
      if(SpriteSheet.images[this.slot] == null) {
         try {
            SpriteSheet.images[this.slot] = Image.createImage("/" + imageName + ".png");
            this.imageWidth = (short)SpriteSheet.images[this.slot].getWidth();
            this.imageHeight = (short)SpriteSheet.images[this.slot].getHeight();
         } catch (Exception e) {
            SpriteSheet.images[this.slot] = null;
            this.imageWidth = 0;
            this.imageHeight = 0;
         }

         // A second attempt reads the PNG through the game's own stream; the listed names are not
         // retried and keep a null image with size zero.
         if(SpriteSheet.images[this.slot] == null && !imageName.equals("door_0") && !imageName.equals("door_1") && !imageName.equals("script") && !imageName.equals("layer0") && !imageName.equals("layer1")) {
            try {
               SpriteSheet.images[this.slot] = Image.createImage(GameLoop.openStream("/" + imageName + ".png"));
               this.imageWidth = (short)SpriteSheet.images[this.slot].getWidth();
               this.imageHeight = (short)SpriteSheet.images[this.slot].getHeight();
            } catch (Exception e) {
               SpriteSheet.images[this.slot] = null;
               this.imageWidth = 0;
               this.imageHeight = 0;
            }
         }
      } else {
         this.imageWidth = (short)SpriteSheet.images[this.slot].getWidth();
         this.imageHeight = (short)SpriteSheet.images[this.slot].getHeight();
      }

      // The count rises even when no image loaded, so each load needs a matching release.
      refCounts[this.slot]++;
      // source rectangles: x, y, width, height
      rectCount = in.readInt();
      this.rects = new short[rectCount * 4];

      for(j = 0; j < rectCount; ++j) {
         this.rects[j * 4] = (short)in.readInt();
         this.rects[j * 4 + 1] = (short)in.readInt();
         this.rects[j * 4 + 2] = (short)in.readInt();
         this.rects[j * 4 + 3] = (short)in.readInt();
      }

      // sprites: groups of rect index, flip flags, x offset, y offset
      j = in.readUnsignedByte();
      this.sprites = new short[j][];

      for(k = 0; k < j; ++k) {
         // Each sprite record has two bytes that are skipped before its part count, and each part
         // is four unsigned shorts.
         in.skipBytes(2);
         int partCount = in.readUnsignedByte();
         this.sprites[k] = new short[partCount * 4];

         for(int n = 0; n < partCount * 4; ++n) {
            this.sprites[k][n] = (short)in.readUnsignedShort();
         }
      }

      k = in.readUnsignedByte();
      this.frameParts = new short[k][];
      this.frameOffsets = new byte[k * 2];

      for(int f = 0; f < k; ++f) {
         in.skipBytes(1);
         int frameLength = in.readUnsignedByte();
         this.frameParts[f] = new short[frameLength];

         for(int m = 0; m < frameLength; ++m) {
            // little-endian 16-bit value
            int low = in.readUnsignedByte();
            int high = in.readUnsignedByte();
            // For example, bytes 0x34 then 0x12 give 0x1234.
            this.frameParts[f][m] = (short)((high << 8) + low);
         }

         // Only the high byte of each big-endian short is kept, so 0x0500 becomes 5.
         this.frameOffsets[f * 2] = (byte)(in.readShort() >> 8);
         this.frameOffsets[f * 2 + 1] = (byte)(in.readShort() >> 8);
      }

   }



    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int spriteIndex) {
      Image image = images[this.slot];
      short[] parts = this.sprites[spriteIndex];

      for(int p = 0; p < parts.length; p += 4) {
         // Scaling the rectangle number by four gives the start of its x, y, width and height in
         // rects.
         int rectIndex = (parts[p] & '\uffff') << 2;
         int flags = parts[p + 1] & '\uffff';
         short srcX = this.rects[rectIndex];
         short srcY = this.rects[rectIndex + 1];
         short srcW = this.rects[rectIndex + 2];
         short srcH = this.rects[rectIndex + 3];
         // The rectangle is trimmed to the image: srcX 200 with width 64 on a 240-wide image
         // leaves width 40.
         if(srcX + srcW > this.imageWidth) {
            srcW = (short)(this.imageWidth - srcX);
         }

         if(srcY + srcH > this.imageHeight) {
            srcH = (short)(this.imageHeight - srcY);
         }

         if(srcW > 0 && srcH > 0) {
            // A part's own flip bits (1 horizontal, 2 vertical) are XORed with the sprite's flip,
            // so a flipped part in a flipped sprite is drawn unflipped.
            boolean mirrorX = flipX ^ (flags & 1) != 0;
            boolean mirrorY = flipY ^ (flags & 2) != 0;
            int drawX = x;
            int drawY = y;
            // Offsets are mirrored around the anchor by the sprite's flip alone, not by the part's
            // flags.
            if(flipX) {
               drawX = x - parts[p + 2];
            } else {
               drawX = x + parts[p + 2];
            }

            if(flipY) {
               drawY = y - parts[p + 3];
            } else {
               drawY = y + parts[p + 3];
            }

            int offsetX;
            if(mirrorX) {
               // In the mirrored image the region is measured from the opposite edge: width 256,
               // srcX 16 and srcW 32 give 208.
               offsetX = this.imageWidth - srcX - srcW;
            } else {
               offsetX = srcX;
            }

            int offsetY;
            if(mirrorY) {
               offsetY = this.imageHeight - srcY - srcH;
            } else {
               offsetY = srcY;
            }

            // A mirrored part extends left from its anchor, and a vertically mirrored one extends
            // upward.
            if(mirrorX) {
               drawX -= srcW;
            }

            if(mirrorY) {
               drawY -= srcH;
            }

            int transform = getTransform(mirrorX, mirrorY);
            // Parts entirely outside the 240-pixel screen width are skipped, but no vertical test
            // is made.
            if(drawX + srcW >= 0 && drawX < 240) {
               int clipX = drawX;
               int clipY = drawY;
               int clipW = srcW;
               int clipH = srcH;
               if(clipX < 0) {
                  clipW += clipX;
                  clipX = 0;
               }

               if(clipX + clipW > 240) {
                  clipW = 240 - clipX;
               }

               // clip to the part so only its region of the sheet is drawn
               g.setClip(clipX, clipY, clipW, clipH);
               g.clipRect(clipX, clipY, clipW, clipH);
               // Shifting by the region's offset places that region exactly under the clip
               // rectangle.
               drawX -= offsetX;
               drawY -= offsetY;
               if(transform == 0) {
                  g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
               } else {
                  // The whole image is transformed and then drawn, so the offsets computed above
                  // refer to the transformed image.
                  g.drawRegion(image, 0, 0, this.imageWidth, this.imageHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

      // The clip is reset to the full 240 by 320 screen so later drawing is not cut to the last
      // part.
      g.setClip(0, 0, 240, 320);
      g.clipRect(0, 0, 240, 320);
   }

    /**
     * Drops this sheet's arrays and its reference to the shared image, and clears the slot when no
     * references remain.
     */
    public void release() {
      this.rects = null;
      int i;
      if(this.sprites != null) {
         for(i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
         }

         this.sprites = null;
      }

      if(this.frameParts != null) {
         for(i = 0; i < this.frameParts.length; ++i) {
            this.frameParts[i] = null;
         }

         this.frameParts = null;
      }

      this.frameOffsets = null;
      refCounts[this.slot] -= 1;
      if(refCounts[this.slot] <= 0) {
         // Clamping at zero keeps an extra release from driving the count negative.
         refCounts[this.slot] = 0;
         images[this.slot] = null;
      }

   }

   /**
    * The results match the MIDP Sprite transform constants: 0 none, 1 vertical mirror, 2
    * horizontal mirror, 3 rotation by 180 degrees.
    */
   public static int getTransform(boolean mirrorX, boolean mirrorY) {
      return mirrorX?(mirrorY?3:2):(mirrorY?1:0);
   }

}
