/*
 * Animates short-lived markers and floating numbers from a fixed pool of 60 slots. spawn stores
 * each new effect in the first free slot and derives a motion step and a draw mode from its kind;
 * renderAll draws each live effect, advances it one step and frees its slot once life drops below
 * 0. Mode 0 draws a small plus mark in color; modes 1 to 3 draw color as a number using digit
 * strips that loadNumberImages must have loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenEffect
{
  private static ScreenEffect[] effects = new ScreenEffect[60];

  /**
   * Count of occupied slots, kept so renderAll can return at once when nothing is live.
   */
  private static int effectCount = 0;
  private static Image[] numberImages = new Image[4];
  private short posX;
  private short posY;
  private short targetX;
  private short targetY;
  private short originX;
  private short life;
  private short speedX;
  private short speedY;
  private int color;
  private short kind;
  private short delay;
  private short drift;
  private byte mode = 0;

  private byte phase = 0;

  private ScreenEffect()
  {
  }

  public static void loadNumberImages()
  {
    // Slot 0 serves as the loaded flag, so after clearNumberImages the next call reloads all four
    // strips.
    if (numberImages[0] != null)
      return;
    try
    {
      numberImages[0] = Image.createImage("/num0.png");
      numberImages[1] = Image.createImage("/num1.png");
      numberImages[2] = Image.createImage("/num2.png");
      numberImages[3] = Image.createImage("/num3.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void drawBigNumber(Graphics g, int x, int y, int value)
  {
    int digitWidth = 16;
    // Values are drawn as magnitudes; the sign is dropped.
    if (value < 0)
      value = -value;
    drawDigits(g, digitWidth, value, numberImages[0], x, y);
  }

  public static void drawNumberType1(Graphics g, int x, int y, int value)
  {
    int digitWidth = 12;
    if (value < 0)
      value = -value;
    drawDigits(g, digitWidth, value, numberImages[1], x, y);
  }

  public static void drawNumberType2(Graphics g, int x, int y, int value)
  {
    int digitWidth = 12;
    if (value < 0)
      value = -value;
    drawDigits(g, digitWidth, value, numberImages[2], x, y);
  }

  public static void drawNumberType3(Graphics g, int x, int y, int value)
  {
    int digitWidth = 12;
    if (value < 0)
      value = -value;
    drawDigits(g, digitWidth, value, numberImages[3], x, y);
  }

  /**
   * Draws a value centred on x using a horizontal strip of digit glyphs. Each digit is shown by
   * clipping one cell and offsetting the strip. The buffer holds 6 digits, so values of a million
   * or more overflow it. Example: for 345 with 12 px cells, lastIndex is 2, so drawing starts at
   * x-12 and each digit advances by 13 px.
   */
  private static void drawDigits(Graphics g, int digitWidth, int value, Image strip, int x, int y)
  {
    int lastIndex = 0;
    byte[] digits = new byte[6];
    int k = 0;
    while (value >= 10)
    {
      // Digits are stored least significant first and drawn in reverse, from index lastIndex down
      // to 0.
      digits[(lastIndex++)] = (byte)(value % 10);
      value /= 10;
    }
    // The most significant digit is stored after the loop, so 0 and other single digits still give
    // one digit.
    digits[lastIndex] = (byte)value;
    int drawX = x - (digitWidth * lastIndex) / 2;
    for (k = 0; k <= lastIndex; k++)
    {
      GameCanvas.saveAndSetClip(g, drawX, y, digitWidth, 30);
      // The strip is shifted left by the digit times the cell width so that digit's cell sits
      // under the one-cell clip.
      g.drawImage(strip, drawX - digits[(lastIndex - k)] * digitWidth, y, 0);
      drawX += digitWidth + 1;
      GameCanvas.restoreClip(g);
    }
  }

  public static void clearNumberImages()
  {
    for (int i = 0; i < numberImages.length; i++)
      numberImages[i] = null;
  }

  private void updateByPhase()
  {
    // phase picks the motion: 0 homing with falling drift, 1 ease-out, 2 constant velocity, 3
    // timed approach.
    if (phase < 0)
      return;
    if (phase == 0)
      stepHoming();
    else if (phase == 1)
      stepEaseOut();
    else if (phase == 2)
      stepLinear();
    else if (phase == 3)
      stepApproach();
  }

  private void stepHoming()
  {
    // Moves along the vector (targetX, targetY) by speedX scaled over the summed magnitudes plus
    // originX. Example: target (3, 4), originX 0 and speedX 10 give 30000 / 7 / 1000 = 4 and 40000
    // / 7 / 1000 = 5.
    int k = GameLoop.abs(this.targetX) + GameLoop.abs(this.targetY) + GameLoop.abs(this.originX);

    int i = this.targetX * this.speedX * 1000 / k / 1000;
    int j = this.targetY * this.speedX * 1000 / k / 1000;
    this.posX = (short)(this.posX + i);
    this.posY = (short)(this.posY + j);
    // drift grows by 5 each frame, so the path bends increasingly downward; speedX grows by
    // speedY.
    this.posY = (short)(this.posY + this.drift);
    this.drift = (short)(this.drift + 5);
    this.speedX = (short)(this.speedX + this.speedY);
    this.life = (short)(this.life - 1);
  }

  /**
   * Covers about a tenth of the remaining gap each frame, plus 1 toward the target so small gaps
   * still close, in either direction. Reaching the target exactly ends the effect on this frame.
   */
  private void stepEaseOut()
  {
    // Example: a gap of 25 moves 25 / 10 + 1 = 3, and a gap of 5 moves 0 + 1 = 1.
    int j = (this.targetX - this.posX) / 10 + (this.targetX > this.posX ? 1 : this.targetX < this.posX ? -1 : 0);
    int k = (this.targetY - this.posY) / 10 + (this.targetY > this.posY ? 1 : this.targetY < this.posY ? -1 : 0);
    this.posX = (short)(this.posX + j);
    this.posY = (short)(this.posY + k);
    this.speedX = (short)(this.speedX + this.speedY);
    if ((this.targetX == this.posX) && (this.targetY == this.posY))
      this.life = 0;
    this.life = (short)(this.life - 1);
  }

  private void stepLinear()
  {
    // Here targetX and targetY act as a per-frame velocity rather than a destination.
    this.posX = (short)(this.posX + this.targetX);
    this.posY = (short)(this.posY + this.targetY);
    this.life = (short)(this.life - 1);
  }

  private void stepApproach()
  {
    // Each frame closes 1/life of the remaining gap, so the last step, at life 1, closes all of
    // it. Example: from 0 toward 100 with life 4, steps of 25 give 25, 50, 75, 100.
    if (this.life > 0)
    {
      if (this.posX > this.targetX)
        this.posX = (short)(this.posX - (this.posX - this.targetX) / this.life);
      else if (this.posX < this.targetX)
        this.posX = (short)(this.posX + (this.targetX - this.posX) / this.life);
      if (this.posY > this.targetY)
        this.posY = (short)(this.posY - (this.posY - this.targetY) / this.life);
      else if (this.posY < this.targetY)
        this.posY = (short)(this.posY + (this.targetY - this.posY) / this.life);
    }
    this.life = (short)(this.life - 1);
  }

  private void render(Graphics g)
  {
    // While delay is positive the effect neither draws nor moves and life is not reduced, so the
    // whole animation is postponed.
    if (this.delay-- > 0)
      return;
    if (this.mode == 0)
    {
      int oldColor = g.getColor();
      g.setColor(this.color);
      // Two crossing rectangles form a 3 by 3 plus centred on the position.
      g.fillRect(this.posX - 1, this.posY, 3, 1);
      g.fillRect(this.posX, this.posY - 1, 1, 3);
      g.setColor(oldColor);
    }
    else if (this.mode == 1)
    {
      // Values above 1000 switch to the wider 16 px strip.
      if (this.color > 1000)
        drawBigNumber(g, this.posX, this.posY, this.color);
      else
        drawNumberType1(g, this.posX, this.posY, this.color);
    }
    else if (this.mode == 2)
      drawNumberType2(g, this.posX, this.posY, this.color);
    else if (this.mode == 3)
      drawNumberType3(g, this.posX, this.posY, this.color);
    updateByPhase();
  }

  public static void renderAll(Graphics g)
  {
    if (effectCount <= 0)
      return;
    for (int i = 0; i < 60; i++)
      if (effects[i] != null)
      {
        // Removal is checked after render, so an effect spawned with life 0 is still drawn once
        // before its slot is freed.
        effects[i].render(g);
        if (effects[i].life < 0)
        {
          effects[i] = null;
          effectCount -= 1;
        }
      }
  }

  public static void spawn(int x, int y, int targetX, int targetY, int originX, int speedX, int speedY, int life, int color, int kind, int delay, int drift)
  {
    ScreenEffect localScreenEffect = new ScreenEffect();

    localScreenEffect.posX = (short)x;
    localScreenEffect.posY = (short)y;
    localScreenEffect.targetX = (short)targetX;
    localScreenEffect.targetY = (short)targetY;
    localScreenEffect.originX = (short)originX;
    localScreenEffect.speedX = (short)speedX;
    localScreenEffect.speedY = (short)speedY;
    localScreenEffect.life = (short)life;
    localScreenEffect.color = color;
    localScreenEffect.kind = (short)kind;
    localScreenEffect.delay = (short)delay;
    localScreenEffect.drift = (short)drift;
    // Kinds other than 0 to 6 keep the initial phase 0 and mode 0, behaving like kind 0.
    if (localScreenEffect.kind == 0)
    {
      localScreenEffect.phase = 0;
      localScreenEffect.mode = 0;
    }
    else if (localScreenEffect.kind == 1)
    {
      localScreenEffect.phase = 1;
      localScreenEffect.mode = 0;
    }
    else if (localScreenEffect.kind == 2)
    {
      localScreenEffect.phase = 0;
      localScreenEffect.mode = 1;
    }
    else if (localScreenEffect.kind == 3)
    {
      localScreenEffect.phase = 2;
      localScreenEffect.mode = 1;
    }
    else if (localScreenEffect.kind == 5)
    {
      localScreenEffect.phase = 2;
      localScreenEffect.mode = 2;
    }
    else if (localScreenEffect.kind == 6)
    {
      localScreenEffect.phase = 2;
      localScreenEffect.mode = 3;
    }
    else if (localScreenEffect.kind == 4)
    {
      localScreenEffect.phase = 3;
      localScreenEffect.mode = 0;
    }
    // If all 60 slots are taken, the new effect is not stored.
    for (int i = 0; i < 60; i++)
      if (effects[i] == null)
      {
        effects[i] = localScreenEffect;
        localScreenEffect = null;
        effectCount += 1;
        break;
      }
  }
}
