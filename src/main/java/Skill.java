/*
 * Builds a Skill from binary skill data. Ids up to 95 come from the shared /skills/skill.bin,
 * which holds records back to back, so readSkill reads and discards the records before the wanted
 * one; higher ids come from /skills/s<id>.gz, whose first record is used. Each record is two UTF
 * strings followed by 14 shorts, some narrowed to bytes. loadSkill wraps readSkill and prints an
 * error when it gets null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Skill
{
  public Image icon = null;
  public String name = null;
  public String description = null;
  public int level = 0;
  public byte type = 0;
  public byte slot = 0;
  public int range = 0;
  public int power = 0;
  public byte element = 0;

  public byte priority = 0;
  public byte target = 0;

  /**
   * cooldown, costMp and duration stay -1 until a record is read.
   */
  public int cooldown = -1;

  public int costMp = -1;
  public int duration = -1;
  public int damage = 0;
  public int healing = 0;
  public int bonus = 0;

  /**
   * The private constructor leaves loadSkill as the way for other classes to obtain a Skill.
   */
  private Skill()
  {
  }

  private static Skill readSkill(int paramInt)
  {
    Skill localSkill = new Skill();
    Object localObject = "/skills/skill.bin";
    if (paramInt > 95)
      localObject = "/skills/s" + paramInt + ".gz";
    if (!GameLoop.resourceExists((String)localObject)) {}
    DataInputStream localDataInputStream = GameLoop.openStream((String)localObject);
    try
    {
      // Skills up to 95 share one file: skip the records before the requested one
      if (paramInt <= 95)
      {
        // Records are numbered from 0: for id 3, records 0 to 2 are read into this object and then
        // overwritten by record 3.
        for (int i = 0; i < paramInt; i++)
        {
          localSkill.name = localDataInputStream.readUTF();
          localSkill.description = localDataInputStream.readUTF();
          localSkill.level = localDataInputStream.readShort();
          localSkill.type = (byte)localDataInputStream.readShort();
          localSkill.slot = (byte)localDataInputStream.readShort();
          localSkill.range = localDataInputStream.readShort();
          localSkill.power = localDataInputStream.readShort();
          localSkill.element = (byte)localDataInputStream.readShort();
          localSkill.priority = (byte)localDataInputStream.readShort();
          localSkill.target = (byte)localDataInputStream.readShort();
          localSkill.cooldown = localDataInputStream.readShort();
          localSkill.costMp = localDataInputStream.readShort();
          localSkill.duration = localDataInputStream.readShort();
          localSkill.damage = localDataInputStream.readShort();
          localSkill.healing = localDataInputStream.readShort();
          localSkill.bonus = localDataInputStream.readShort();
        }
      }
      // Reads must follow the file layout exactly, since records carry no lengths or tags to
      // resynchronise on.
      localSkill.name = localDataInputStream.readUTF();
      localSkill.description = localDataInputStream.readUTF();
      localSkill.level = localDataInputStream.readShort();
      localSkill.type = (byte)localDataInputStream.readShort();
      localSkill.slot = (byte)localDataInputStream.readShort();
      localSkill.range = localDataInputStream.readShort();
      localSkill.power = localDataInputStream.readShort();
      localSkill.element = (byte)localDataInputStream.readShort();
      localSkill.priority = (byte)localDataInputStream.readShort();
      localSkill.target = (byte)localDataInputStream.readShort();
      localSkill.cooldown = localDataInputStream.readShort();
      localSkill.costMp = localDataInputStream.readShort();
      localSkill.duration = localDataInputStream.readShort();
      localSkill.damage = localDataInputStream.readShort();
      localSkill.healing = localDataInputStream.readShort();
      localSkill.bonus = localDataInputStream.readShort();
      if (localDataInputStream != null)
      {
        localDataInputStream.close();
        localDataInputStream = null;
      }
    }
    catch (Exception localException)
    {
      // A read failure makes readSkill return null, which loadSkill reports.
      localException.printStackTrace();
      return null;
    }
    return localSkill;
  }

  public static Skill loadSkill(int paramInt)
  {
    Skill localSkill = readSkill(paramInt);
    if (localSkill != null)
      return localSkill;
    System.out.println("Error! cannot found skills/s" + paramInt + ".bin");
    return null;
  }
}
