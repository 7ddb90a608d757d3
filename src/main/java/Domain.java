/*
 * Loads one domain's description and bonus table from /domain/dm<id>.bin and computes a summed
 * modifier from it. The constructor reads a header (entry count, name, info text, icon id) and
 * then that many four-short entries into parallel arrays, which getBonus scans. The icon image is
 * loaded on demand from the path built by getIconPath and released by unloadIcon, while drawName
 * renders the name and info through UiDraw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Domain
{
  private String name = null;
  private String info = null;
  public Image icon = null;

  public int domainId = -1;
  private int count = 0;
  private int iconId = 0;
  /**
   * Entry k is (typeIds[k], attrIds[k], conditions[k], bonusValues[k]); all four arrays are sized
   * by count.
   */
  private int[] typeIds = null;
  private int[] attrIds = null;
  private int[] conditions = null;
  private int[] bonusValues = null;

  public Domain(int paramInt)
  {
    // Any read failure is printed and the constructor still returns, leaving the fields not yet
    // read at their initial values.
    try
    {
      String str = "/domain/dm" + paramInt + ".bin";
      this.domainId = paramInt;
      System.out.println("Load Domain [" + str + "]");
      DataInputStream localDataInputStream = GameLoop.openStream(str);

      this.count = localDataInputStream.readShort();
      this.name = localDataInputStream.readUTF();
      this.info = localDataInputStream.readUTF();
      this.iconId = localDataInputStream.readShort();
      System.out.println("ICONID:" + this.iconId);

      this.typeIds = new int[this.count];
      this.attrIds = new int[this.count];
      this.conditions = new int[this.count];
      this.bonusValues = new int[this.count];

      for (int i = 0; i < this.count; i++)
      {
        this.typeIds[i] = localDataInputStream.readShort();
        this.attrIds[i] = localDataInputStream.readShort();
        this.conditions[i] = localDataInputStream.readShort();
        this.bonusValues[i] = localDataInputStream.readShort();
      }
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public void loadIcon()
  {
    try
    {
      // The icon is created only once and reused until unloadIcon clears it; a failed load prints
      // a message and leaves icon null.
      if (this.icon == null)
        this.icon = Image.createImage(getIconPath());
    }
    catch (Exception localException)
    {
      System.out.println("No Domain ICON " + this.iconId + ".");
    }
  }

  public void unloadIcon()
  {
    this.icon = null;
  }

  public String getIconPath()
  {
    return "/domain/" + this.iconId + ".png";
  }

  public int getIconId()
  {
    return this.iconId;
  }

  public void drawName(Graphics paramGraphics)
  {
    UiDraw.setBoundsPreset(11);
    byte[] arrayOfByte = (byte[])null;
    // Name and info are joined with "|" into one string, drawn after bounds preset 11 is selected.
    UiDraw.drawColoredText(paramGraphics, this.name + "|" + this.info);
  }

  public int getBonus(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // The sum starts at 1000, or at 0 for types 13 and up. An entry adds its value when its type
    // and condition equal the first and third arguments and its attribute is the second argument,
    // 7, or the fourth argument plus 2. Example: arguments (3, 1, 0, 2) give j = 4, so entries (3,
    // 7, 0, 50) and (3, 4, 0, -20) both match and the result is 1030.
    int i = 1000;
    int j = paramInt4 + 2;
    if (paramInt1 >= 13)
      i = 0;
    for (int k = 0; k < this.count; k++)
      if ((this.typeIds[k] == paramInt1) && ((this.attrIds[k] == paramInt2) || (this.attrIds[k] == 7) || (this.attrIds[k] == j)) && (this.conditions[k] == paramInt3))
        i += this.bonusValues[k];
    return i;
  }
}
