/*
 * Loads a script resource into parallel arrays, one entry per record, and keeps the three most
 * recently loaded scripts in a small static cache keyed by name. load checks the cache first.
 * Otherwise loadData reads the resource twice: a first pass counts the records so the arrays can
 * be sized, and a second pass reopens it and fills them through readRecord. The loaded flag steers
 * readRecord: while it is false during counting, records are read and skipped, and once it is true
 * they are stored at index.
 */
import java.io.DataInputStream;

public class ScriptData
{
  private String scriptName = null;
  public byte[] flags = null;
  public byte[] types = null;
  public String[] keys = null;
  public String[] values = null;
  public short[] valuesA = null;
  public short[] valuesB = null;
  public short[] valuesC = null;
  public short[] valuesD = null;
  public int count = 0;
  public int index = 0;
  public boolean loaded = false;
  /**
   * Slot 2 holds the newest entry and slot 0 the oldest; addToCache shifts entries down to make
   * room.
   */
  private static ScriptData[] cache = new ScriptData[3];

  /**
   * A name that is already cached leaves the cache unchanged; otherwise slot 0 is dropped, slots 1
   * and 2 move down, and the script goes into slot 2.
   */
  private static void addToCache(ScriptData script)
  {
    for (int i = 0; i < 3; i++)
    {
      if ((cache[i] == null) || (!cache[i].scriptName.equals(script.scriptName)))
        continue;
      return;
    }
    cache[0] = null;
    for (int i = 0; i < 2; i++)
      cache[i] = cache[(i + 1)];
    cache[2] = script;
  }

  private static ScriptData findCached(String name)
  {
    for (int i = 0; i < 3; i++)
    {
      if ((cache[i] != null) && (cache[i].scriptName.equals(name)))
        return cache[i];
    }
    return null;
  }

  public static void clearCache()
  {
    for (int i = 0; i < 3; i++)
    {
      if (cache[i] != null)
      {
        // clear empties the arrays of the shared object itself, so any caller still holding this
        // script also sees them gone.
        cache[i].clear();
        cache[i] = null;
      }
    }
  }

  private ScriptData()
  {
  }

  public void clear()
  {
    this.flags = null;
    this.types = null;
    this.keys = null;
    this.values = null;
    this.valuesA = null;
    this.valuesB = null;
    this.valuesC = null;
    this.valuesD = null;
    this.loaded = false;
  }

  public static ScriptData load(String name)
  {
    ScriptData script = null;
    try
    {
      // A cached script is returned as it is, including its current index.
      script = findCached(name);
      if (script == null)
      {
        script = new ScriptData();
        script.loadData(name);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // A failure in the second pass leaves partial arrays, which do not count as loaded.
      script.loaded = false;
    }
    return script;
  }

  private void loadData(String name)
    throws Exception
  {
    clear();
    System.out.print("Load Script [" + name + "] ");
    DataInputStream stream = GameLoop.openStream(name);
    if (stream == null)
    {
      // A missing resource leaves loaded false and the script out of the cache, but load still
      // returns the object.
      System.out.println("Field.");
      return;
    }
    System.out.println("Computed.");
    // i counts every type byte read, the terminating zero included, so three records followed by
    // the zero byte give i = 4 and count = 3.
    int i = 0;
    this.count = 0;
    this.index = 0;
    int j = 0;
    // First pass only counts the records; the second pass fills the arrays
    do
    {
      byte k = stream.readByte();
      i++;
      if (k == 0)
      {
        stream.close();
        stream = null;
        this.loaded = true;
        this.count = (i - 1);
        this.types = new byte[this.count];
        this.flags = new byte[this.count];
        this.keys = new String[this.count];
        this.values = new String[this.count];
        this.valuesA = new short[this.count];
        this.valuesB = new short[this.count];
        this.valuesC = new short[this.count];
        this.valuesD = new short[this.count];
        stream = GameLoop.openStream(name);
        while (true)
        {
          k = stream.readByte();
          if (k == 0)
            break;
          readRecord(k, stream);
        }
        stream.close();
        stream = null;
        this.index = 0;
        this.scriptName = name;
        addToCache(this);
        return;
      }
      readRecord(k, stream);
    }
    while (true);
  }

  private void readRecord(byte type, DataInputStream stream)
    throws Exception
  {
    // After its type byte, each record is a flag byte, four shorts and two UTF strings. All of
    // them are read even when nothing is stored, so the stream stays lined up with the next
    // record.
    short[] shorts = new short[4];
    byte flag = stream.readByte();
    for (int i = 0; i < 4; i++)
      shorts[i] = stream.readShort();
    String[] strings = new String[2];
    strings[0] = stream.readUTF();
    strings[1] = stream.readUTF();
    if (this.loaded)
    {
      this.types[this.index] = type;
      this.flags[this.index] = flag;
      this.keys[this.index] = strings[0];
      this.values[this.index] = strings[1];
      this.valuesA[this.index] = shorts[0];
      this.valuesB[this.index] = shorts[1];
      this.valuesC[this.index] = shorts[2];
      this.valuesD[this.index] = shorts[3];
      this.index += 1;
    }
  }
}
