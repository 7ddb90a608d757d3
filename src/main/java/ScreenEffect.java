import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenEffect
{
  /**
   * Fixed pool of 60 slots shared by every effect. effectCount tracks the occupied slots, which
   * lets renderAll skip the scan when the pool is empty.
   */
  private static ScreenEffect[] effects = new ScreenEffect[60];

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
    // Only slot 0 is checked, so a partial earlier load is not retried.
    if (numberImages[0] != null)
      return;
    try
    {
      numberImages[0] = Image.createImage("/num0.png");
      numberImages[1] = Image.createImage("/num1.png");
      numberImages[2] = Image.createImage("/num2.png");
      numberImages[3] = Image.createImage("/num3.png");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * The sign is dropped before drawing because the strips hold digits only. Big digits are 16 px
   * wide and the other styles are 12.
   */
  public static void drawBigNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 16;
    if (paramInt3 < 0)
      paramInt3 = -paramInt3;
    drawDigits(paramGraphics, i, paramInt3, numberImages[0], paramInt1, paramInt2);
  }

  public static void drawNumberType1(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 12;
    if (paramInt3 < 0)
      paramInt3 = -paramInt3;
    drawDigits(paramGraphics, i, paramInt3, numberImages[1], paramInt1, paramInt2);
  }

  public static void drawNumberType2(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 12;
    if (paramInt3 < 0)
      paramInt3 = -paramInt3;
    drawDigits(paramGraphics, i, paramInt3, numberImages[2], paramInt1, paramInt2);
  }

  public static void drawNumberType3(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 12;
    if (paramInt3 < 0)
      paramInt3 = -paramInt3;
    drawDigits(paramGraphics, i, paramInt3, numberImages[3], paramInt1, paramInt2);
  }

  /**
   * Draws a value centred on x using a horizontal strip of digit glyphs. Each digit is shown by
   * clipping one cell and offsetting the strip. The buffer holds 6 digits, so values of a million
   * or more overflow it. Example: for 345 with 12 px cells, i is 2, so drawing starts at x-12 and
   * each digit advances by 13 px.
   */
  private static void drawDigits(Graphics paramGraphics, int paramInt1, int paramInt2, Image paramImage, int paramInt3, int paramInt4)
  {
    int i = 0;
    byte[] arrayOfByte = new byte[6];
    int k = 0;
    int m = paramInt3;
    while (paramInt2 >= 10)
    {
      // Digits are stored least significant first and drawn in reverse, from index i down to 0.
      arrayOfByte[(i++)] = (byte)(paramInt2 % 10);
      paramInt2 /= 10;
    }
    arrayOfByte[i] = (byte)paramInt2;
    int j = paramInt3 - (paramInt1 * i) / 2;
    for (k = 0; k <= i; k++)
    {
      // The clip height is fixed at 30 px, whatever the strip's height.
      GameCanvas.saveAndSetClip(paramGraphics, j, paramInt4, paramInt1, 30);
      paramGraphics.drawImage(paramImage, j - arrayOfByte[(i - k)] * paramInt1, paramInt4, 0);
      j += paramInt1 + 1;
      GameCanvas.restoreClip(paramGraphics);
    }
  }

  public static void clearNumberImages()
  {
    for (int i = 0; i < numberImages.length; i++)
      numberImages[i] = null;
  }

  /**
   * A negative phase freezes movement while the effect still renders and lives.
   */
  private void updateByPhase()
  {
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

  /**
   * Moves along the direction (targetX, targetY), normalised by the sum of the absolute components
   * including originX. speedX scales the step and speedY accelerates it each frame. drift adds a
   * vertical fall that grows by 5 per frame. If all three components are zero, k is 0 and the
   * division throws.
   */
  private void stepHoming()
  {
    int k = GameLoop.abs(this.targetX) + GameLoop.abs(this.targetY) + GameLoop.abs(this.originX);

    // Multiplying by 1000 and then dividing again only changes where the truncation happens.
    int i = this.targetX * this.speedX * 1000 / k / 1000;
    int j = this.targetY * this.speedX * 1000 / k / 1000;
    this.posX = (short)(this.posX + i);
    this.posY = (short)(this.posY + j);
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
    this.posX = (short)(this.posX + this.targetX);
    this.posY = (short)(this.posY + this.targetY);
    this.life = (short)(this.life - 1);
  }

  /**
   * Divides the remaining distance by the frames left, so the effect arrives when life reaches 1.
   * When life is 0 or less, it stops moving but still counts down.
   */
  private void stepApproach()
  {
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

  private void render(Graphics paramGraphics)
  {
    // Delay is spent first. Movement and life do not advance until it runs out.
    if (this.delay-- > 0)
      return;
    if (this.mode == 0)
    {
      int i = paramGraphics.getColor();
      paramGraphics.setColor(this.color);
      paramGraphics.fillRect(this.posX - 1, this.posY, 3, 1);
      paramGraphics.fillRect(this.posX, this.posY - 1, 1, 3);
      paramGraphics.setColor(i);
    }
    else if (this.mode == 1)
    {
      // In number mode, color holds the value to show. Values over 1000 use the big digit style.
      if (this.color > 1000)
        drawBigNumber(paramGraphics, this.posX, this.posY, this.color);
      else
        drawNumberType1(paramGraphics, this.posX, this.posY, this.color);
    }
    else if (this.mode == 2)
      drawNumberType2(paramGraphics, this.posX, this.posY, this.color);
    else if (this.mode == 3)
      drawNumberType3(paramGraphics, this.posX, this.posY, this.color);
    updateByPhase();
  }

  /**
   * An effect is freed once its life drops below 0, so one spawned with life n renders for n+1
   * moving frames after its delay.
   */
  public static void renderAll(Graphics paramGraphics)
  {
    if (effectCount <= 0)
      return;
    for (int i = 0; i < 60; i++)
      if (effects[i] != null)
      {
        effects[i].render(paramGraphics);
        if (effects[i].life < 0)
        {
          effects[i] = null;
          effectCount -= 1;
        }
      }
  }

  /**
   * Arguments are truncated to short except color. kind picks the motion phase and drawing mode.
   * Unknown kinds keep phase 0 and mode 0.
   */
  public static void spawn(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, int paramInt11, int paramInt12)
  {
    ScreenEffect localScreenEffect = new ScreenEffect();

    localScreenEffect.posX = (short)paramInt1;
    localScreenEffect.posY = (short)paramInt2;
    localScreenEffect.targetX = (short)paramInt3;
    localScreenEffect.targetY = (short)paramInt4;
    localScreenEffect.originX = (short)paramInt5;
    localScreenEffect.speedX = (short)paramInt6;
    localScreenEffect.speedY = (short)paramInt7;
    localScreenEffect.life = (short)paramInt8;
    localScreenEffect.color = paramInt9;
    localScreenEffect.kind = (short)paramInt10;
    localScreenEffect.delay = (short)paramInt11;
    localScreenEffect.drift = (short)paramInt12;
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
    // When all 60 slots are full, the new effect is silently dropped.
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
