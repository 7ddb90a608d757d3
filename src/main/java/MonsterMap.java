import java.io.DataInputStream;

/**
 * 怪物地图参数
 */
public class MonsterMap
{
    /**
     * The spawn area is inclusive on all four edges.
     */
    private int areaX1 = 0;
    private int areaY1 = 0;
    private int areaX2 = 0;
    private int areaY2 = 0;

    /**
     * Each monster slot holds a monster id that this group can spawn. Slot i maps to dropItems[i]
     * and dropRates[i].
     */
    private int monsterId1 = -1;
    private int monsterId2 = -1;
    private int monsterId3 = -1;
    /**
     * A group is only eligible when the current LFPS is strictly greater than this value.
     */
    private int lfpsThreshold = 25;

    /**
     * 怪物数量
     */
    private int monsterCountMin = 0;
    private int monsterCountMax = 0;
    private int sexRatio = 0;
    private int levelMin = 0;
    private int levelMax = 0;
    /**
     * Index 3 is the drop used for monsters that match none of the three monster slots.
     */
    private int[] dropItems =
    {
        -1, -1, -1, -1
    };
    private int[] dropRates =
    {
        0, 0, 0, 0
    };
    private static MonsterMap[] maps = null;
    private static boolean loaded = false;

    private MonsterMap()
    {
    }

    /**
     * 加载怪物地图数据 /mmp/编号.bin（不存在时使用 /mmp/编号.gz）
     * 文件结构描述(所有值均采用 short 表示)：(数据类型 *数量:  备注)
     * short * 1: 条数（有多少组怪物）
     * 
     *    short * 条:  （一组怪物内容 * N组）(数据类型 * 数量:  备注)
     *    short XMIN:  地图XMIN
     *    short YMIN:  地图YMIN 
     *    short XMAX:  地图XMAX
     *    short YMAX:  地图YMAX
     *    short monsterCountMin:  怪物数量下限
     *    short monsterCountMax:  怪物数量上限
     *    short lfpsThreshold:  LFPS 阈值
     *    short sexRatio:  性别比例
     *    short levelMin:  怪物等级小
     *    short levelMax:  怪物等级大
     *    short monsterId1:  怪物ID
     *    short monsterId2:  怪物ID
     *    short monsterId3:  怪物ID
     *    short dropItems1:  掉落ID
     *    short dropItems2:  掉落ID
     *    short dropItems3:  掉落ID
     *    short dropItems4:  掉落ID
     *    short dropRates1:  掉落RATE
     *    short dropRates2:  掉落RATE
     *    short dropRates3:  掉落RATE
     *    short dropRates4:  掉落RATE
     */
    public static void loadMap(int mapId)
    {
        // State is reset first, so any read failure leaves loaded false and every query reports no
        // groups.
        loaded = false;
        maps = null;
        try
        {
            String path = "/mmp/" + mapId + ".bin";
            if (!GameLoop.resourceExists(path))
            {
                path = "/mmp/" + mapId + ".gz";
            }
            DataInputStream stream = GameLoop.openStream(path);
            GameLoop.reset();
            // The group count is read as a signed short, so a negative value makes the array
            // allocation throw, which ends up as "Cannot Open MMP."
            int i = stream.readShort();
            maps = new MonsterMap[i];
            for (int j = 0; j < i; j++)
            {
                maps[j] = new MonsterMap();
                maps[j].areaX1 = stream.readShort();
                maps[j].areaY1 = stream.readShort();
                maps[j].areaX2 = stream.readShort();
                maps[j].areaY2 = stream.readShort();
                maps[j].monsterCountMin = stream.readShort();
                maps[j].monsterCountMax = stream.readShort();
                maps[j].lfpsThreshold = stream.readShort();
                maps[j].sexRatio = stream.readShort();
                maps[j].levelMin = stream.readShort();
                maps[j].levelMax = stream.readShort();
                maps[j].monsterId1 = stream.readShort();
                maps[j].monsterId2 = stream.readShort();
                maps[j].monsterId3 = stream.readShort();
                for (int k = 0; k < 4; k++)
                {
                    maps[j].dropItems[k] = stream.readShort();
                }
                for (int k = 0; k < 4; k++)
                {
                    maps[j].dropRates[k] = stream.readShort();
                }
            }
            stream.close();
            stream = null;
            loaded = true;
        }
        catch (Exception e)
        {
            System.out.println("Cannot Open MMP.");
        }
    }

    /**
     * 打印MMP中的怪物数据
     */
    public static void printMaps()
    {
        // Needs a successful loadMap first; maps is null otherwise.
        for (int i = 0; i < maps.length; i++)
        {
            System.out.println("----------------------------------------------------------");
            System.out.println("AREA: " + maps[i].areaX1 + "," + maps[i].areaY1 + "," + maps[i].areaX2 + "," + maps[i].areaY2);
            System.out.println("MosterNumber: " + maps[i].monsterCountMin + " - " + maps[i].monsterCountMax);
            System.out.println("MosterLevel: " + maps[i].levelMin + " - " + maps[i].levelMax);
            System.out.println("lfps: " + maps[i].lfpsThreshold + " sex:" + maps[i].sexRatio);
            System.out.println("m1: " + maps[i].monsterId1 + " m2:" + maps[i].monsterId2 + " m3:" + maps[i].monsterId3);
            for (int j = 0; j < 4; j++)
                System.out.println("DropItem: Item" + maps[i].dropItems[j] + " " + maps[i].dropRates[j] + "%");
            System.out.println();
        }
    }

    /**
     * 查询当前位置可以遇到怪物的对应的组数（比如： 2组）
     * @param x 位置X
     * @param y 位置Y
     * @param lfps 当前LFPS
     * @return 可以遇到怪物的对应的组（一组怪物信息，包括怪物数量上下限，物品信息等） 数量
     */
    public static int countMapsAt(int x, int y, int lfps)
    {
        // Uses the same match rule as findMapIndex, so the value returned here bounds the valid n
        // for that method.
        if (!loaded)
            return 0;
        int i = 0;
        for (int j = 0; j < maps.length; j++)
            if ((x >= maps[j].areaX1) && (y >= maps[j].areaY1) && (x <= maps[j].areaX2) && (y <= maps[j].areaY2) && (lfps > maps[j].lfpsThreshold))
                i++;
        return i;
    }

    /**
     * 找到对应组索引
     * @param x 位置X
     * @param y 位置Y
     * @param lfps 主角LFPS
     * @param n 找第几个符合条件的组
     * @return 组索引，找不到时返回 -1
     */
    public static int findMapIndex(int x, int y, int lfps, int n)
    {
        if (!loaded)
        {
            return -1;
        }
        int matched = 0;

        for (int k = 0; k < maps.length; k++)
        {
         // 从 maps 中找到可以 locate 到当前 x,y 坐标的怪物对应的组, 第 n 组
            int threshold = maps[k].lfpsThreshold;

            if ((x >= maps[k].areaX1) && (y >= maps[k].areaY1) && (x <= maps[k].areaX2) && (y <= maps[k].areaY2) && (lfps > threshold))
            {
                if (matched == n)
                {
                    return k;
                }
                matched++;
            }
        }
        return -1;
    }

    /**
     * 如果可以掉落对应怪物（指定组）的对应物品编号
     * @param group 指定组
     * @param monsterId 怪物ID
     * @return 掉落物品ID
     */
    public static int pickDropItem(int group, int monsterId)
    {
        int i = -1;
        //计算该组怪物对应itemId
        if (monsterId == maps[group].monsterId1)
            i = 0;
        else if (monsterId == maps[group].monsterId2)
            i = 1;
        else if (monsterId == maps[group].monsterId3)
            i = 2;
        //找到该组对应该怪物，可以掉落的物品ID
        int itemId;
        if (i == -1)
            itemId = maps[group].dropItems[3];
        else
            itemId = maps[group].dropItems[i];

        if (i == -1)
            i = 3;

        //如果可以掉落该物品，返回物品ID， 否则返回 -1
        if ((itemId != -1) && (GameLoop.randomInt(0, 100) >= maps[group].dropRates[i]))
            itemId = -1;
        return itemId;
    }

    /**
     * 随机生成指定组的怪物
     */
    public static Monster createMonster(int group)
    {
        // 找到可以生成的怪物ID
        int monsterId = rollMonsterId(group);
        // 找到生成的怪物对应的级别
        int j = rollLevel(group);
        //创造怪物
        Monster monster = new Monster(monsterId, j);
        //找到生成的怪物性别
        monster.male = rollSexRatio(group);
        return monster;
    }

    /**
     * 随机生成怪物性别
     * @param group 怪物组索引
     */
    private static boolean rollSexRatio(int group)
    {
        if (GameLoop.randomInt(0, 1000) % 100 > maps[group].sexRatio)
            return true;
        return false;
    }

    /**
     * 随机生成怪物对应的等级
     * @param group 怪物组索引
     */
    private static int rollLevel(int group)
    {
        return GameLoop.randomInt(maps[group].levelMin, maps[group].levelMax);
    }

    /**
     * 随机生成怪物ID
     * @param group 怪物组索引
     */
    private static int rollMonsterId(int group)
    {
        int monsterId = -1;
        while (monsterId < 0)
        {
            int j = GameLoop.randomInt(0, 100) % 3;
            if (j == 0)
                monsterId = maps[group].monsterId1;
            else if (j == 1)
                monsterId = maps[group].monsterId2;
            else
                monsterId = maps[group].monsterId3;
        }
        return monsterId;
    }

    /**
     * 随机生成怪物数量
     * @param group 怪物组索引
     */
    public static int rollMonsterCount(int group)
    {
        return GameLoop.randomInt(maps[group].monsterCountMin, maps[group].monsterCountMax);
    }
}
