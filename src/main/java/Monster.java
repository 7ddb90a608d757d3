/*
 * Builds a monster from packed data files and tracks its stats, learned skills, timed effects,
 * experience and images. The constructor sets id and level, then loadData reads the base and
 * growth values and rolls the starting skills. After that, recalculateStats rolls rank, gender and
 * trait and derives each of the six stats as (base + growth × rank / 5) × level / 50. Experience
 * from gainExp triggers levelUp, which applies the same formula one level higher, keeps any bonus
 * the monster had above the formula, applies trait adjustments and shows the changes through
 * UiDraw. Timed StatusEffect objects sit in a five-slot array that tickSkills applies each turn
 * and frees when they run out.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Monster
{
    public String monsterName = "";

    public int level = 0;

    public int attack = 0;

    public int defense = 0;

    public int magicAttack = 0;

    public int hp = 0;

    public int mp = 0;

    public int maxHp = 0;

    public int maxMp = 0;

    public int id = 0;

    public int speed = 0;

    /**
     * Tier from 1 to 5 rolled in recalculateStats; each stat gets growth × rank / 5 added to its
     * base.
     */
    public byte rank = 1;

    public byte affinity = 0;

    /**
     * Rolled in recalculateStats, where rolls above 10 become 0. levelUp uses it to pick which
     * stats gain or lose a third of each level's increase, and 0 leaves them unchanged.
     */
    public byte trait = 0;

    public byte initialTrait = 0;

    public byte nature = 0;

    public boolean male = false;

    public int exp = 0;

    public int expToNextLevel = 0;

    public byte rewardSkill = 0;

    public byte skillSlots = 0;

    /**
     * One byte per learnable slot, sized by skillSlots in loadData. -1 marks an empty slot, and
     * the counting and listing methods skip negative entries.
     */
    public byte[] skillIds = null;

    /**
     * Up to five timed effects, with null slots free; addActiveSkill keeps at most one effect per
     * skill id.
     */
    public StatusEffect[] activeSkills = new StatusEffect[5];

    public Image image = null;

    public Image battleImage = null;

    public String imagePath = "";

    public String battleImagePath = "";

    /**
     * Makes loadData run at most once per instance.
     */
    private boolean initialized = false;

    /**
     * Id stored inside the data record itself; this value, not the requested id, picks the
     * starting-skill table.
     */
    private int dataId = 0;

    private String baseName = "";

    private int natureIndex = 0;

    /**
     * Base and growth pairs read from the data record. varyStats can scale them, and stats are
     * rebuilt from them only by recalculateStats and levelUp.
     */
    private int baseAttack = 0;

    private int attackGrowth = 0;

    private int baseDefense = 0;

    private int defenseGrowth = 0;

    private int baseSpeed = 0;

    private int speedGrowth = 0;

    private int baseHp = 0;

    private int hpGrowth = 0;

    private int baseMp = 0;

    private int mpGrowth = 0;

    private int baseMagic = 0;

    private int magicGrowth = 0;

    private int rewardSkillCode = 0;

    /**
     * Number embedded in both image paths built by recalculateStats.
     */
    private int imageNumber = 0;

    /**
     * Stores the effect in the first free slot unless an effect with the same skill id is already
     * active. When all five slots are taken, the effect is dropped without notice.
     */
    public void addActiveSkill(StatusEffect skill)
    {
        int i;
        if (indexOfSkill(findSkillById(skill.skillId)) >= 0)
        {
            return;
        }
        for (i = 0; i < 5; i++)
        {
            if (this.activeSkills[i] == null)
            {
                this.activeSkills[i] = skill;
                break;
            }
        }
    }

    /**
     * Each active effect is applied before its counter drops. An effect created with 3 turns acts
     * on three ticks and is released on the third, and one created with 0 still acts once.
     */
    public void tickSkills()
    {
        int i;
        for (i = 0; i < 5; i++)
        {
            if (this.activeSkills[i] != null)
            {
                applySkillEffect(this.activeSkills[i]);
                this.activeSkills[i].remainingTurns--;
                if (this.activeSkills[i].remainingTurns <= 0)
                {
                    // release drops the effect's owner and icon references before the slot is
                    // emptied.
                    this.activeSkills[i].release();
                    this.activeSkills[i] = null;
                }
            }
        }
    }

    /**
     * Releases and empties every slot without applying any effect.
     */
    public void clearSkills()
    {
        for (int i = 0; i < 5; i++)
        {
            if (this.activeSkills[i] != null)
            {
                this.activeSkills[i].release();
                this.activeSkills[i] = null;
            }
        }
    }

    /**
     * Compares by reference, not by skill id, so only the exact stored object is found; null
     * yields -1.
     */
    public int indexOfSkill(StatusEffect skill)
    {
        if (skill == null)
        {
            return -1;
        }
        for (int i = 0; i < 5; i++)
        {
            if (this.activeSkills[i] == skill)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first active effect whose skillId matches, or null.
     */
    public StatusEffect findSkillById(int id)
    {
        for (int i = 0; i < 5; i++)
        {
            if (this.activeSkills[i] != null && this.activeSkills[i].skillId == id)
            {
                return this.activeSkills[i];
            }
        }
        return null;
    }

    /**
     * Adds the effect's HP and MP gains, passes each result through GameLoop.capAt with the
     * effect's limit, then clamps to maxHp and maxMp.
     */
    public void applySkillEffect(StatusEffect skill)
    {
        int oldHp = this.hp;
        int oldMp = this.mp;
        this.hp += skill.hpGain;
        this.mp += skill.mpGain;
        this.hp = GameLoop.capAt(this.hp, skill.hpLimit);
        this.mp = GameLoop.capAt(this.mp, skill.mpLimit);
        if (this.hp > this.maxHp)
        {
            this.hp = this.maxHp;
        }
        if (this.mp > this.maxMp)
        {
            this.mp = this.maxMp;
        }
        // These amounts are positive when this monster lost points, and with affectsOwner set the
        // owner receives exactly that amount. For example, hp 50 and hpGain -10 give hpLost 10,
        // and the owner heals 10, up to its own maxHp. A positive gain makes the amount negative,
        // so the owner loses points.
        int hpLost = oldHp - this.hp;
        int mpLost = oldMp - this.mp;
        if (skill.affectsOwner)
        {
            skill.owner.hp += hpLost;
            skill.owner.mp += mpLost;
            if (skill.owner.hp > skill.owner.maxHp)
            {
                skill.owner.hp = skill.owner.maxHp;
            }
            if (skill.owner.mp > skill.owner.maxMp)
            {
                skill.owner.mp = skill.owner.maxMp;
            }
        }
    }

    /**
     * Counts the non-negative entries among the first skillSlots entries. It needs skillIds set,
     * which loadData does before any file is read.
     */
    public int countLearnedSkills()
    {
        int count = 0;
        for (int i = 0; i < this.skillSlots; i++)
        {
            if (this.skillIds[i] >= 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds one label per learned skill in slot order from the Skill record's name, a space, its
     * range field and the suffix MP. The array matches getSkillIds index for index.
     */
    public String[] getSkillLabels()
    {
        String[] labels = new String[countLearnedSkills()];
        int j = 0;
        for (int i = 0; i < this.skillSlots; i++)
        {
            if (this.skillIds[i] >= 0)
            {
                Skill skillInfo = Skill.loadSkill(this.skillIds[i]);
                labels[j++] = new StringBuffer().append(skillInfo.name).append(" ").append(skillInfo.range).append("MP").toString();
            }
        }
        return labels;
    }

    /**
     * Packs the learned ids without gaps, so index i here pairs with index i of getSkillLabels.
     */
    public int[] getSkillIds()
    {
        int[] ids = new int[countLearnedSkills()];
        int j = 0;
        for (int i = 0; i < this.skillSlots; i++)
        {
            if (this.skillIds[i] >= 0)
            {
                ids[j++] = this.skillIds[i];
            }
        }
        return ids;
    }

    /**
     * level must be set before loadData, which checks each starting skill's required level against
     * it. loadData must run before recalculateStats, which reads the base and growth values that
     * loadData fills.
     */
    public Monster(int id, int level)
    {
        this.id = id;
        this.level = level;
        loadData(id);
        recalculateStats();
    }

    /**
     * Rerolls rank, gender and trait and rebuilds every stat from the base values, resetting hp,
     * mp and exp. Any earlier level-up gains or trait adjustments are therefore lost.
     */
    public void recalculateStats()
    {
        // monsterName starts again from the record's name on each call.
        this.monsterName = this.baseName;
        // Java's remainder keeps the sign, so this gives a value from -4 to 4. A result of 0
        // becomes 1 and any negative becomes 5: 12 gives 2, 10 gives 1 and -3 gives 5.
        this.rank = (byte) (GameLoop.randomRange(-5, 100) % 5);
        if (this.rank == 0)
        {
            this.rank = 1;
        }
        else if (this.rank < 0)
        {
            this.rank = 5;
        }
        // Example: baseAttack 20, attackGrowth 10 and rank 3 give 20 + 30 / 5 = 26. At level 25
        // the level step below gives 26 × 25 / 50 = 13, and integer division truncates at each
        // step.
        this.attack = this.baseAttack + this.attackGrowth * this.rank / 5;
        this.defense = this.baseDefense + this.defenseGrowth * this.rank / 5;
        this.magicAttack = this.baseMagic + this.magicGrowth * this.rank / 5;
        this.hp = this.baseHp + this.hpGrowth * this.rank / 5;
        this.mp = this.baseMp + this.mpGrowth * this.rank / 5;
        this.speed = this.baseSpeed + this.speedGrowth * this.rank / 5;
        this.attack = this.attack * this.level / 50;
        this.defense = this.defense * this.level / 50;
        this.hp = this.hp * this.level / 50;
        this.mp = this.mp * this.level / 50;
        this.magicAttack = this.magicAttack * this.level / 50;
        this.speed = this.speed * this.level / 50;
        // Stats start full, with hp and mp equal to their new maxima.
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        this.exp = 0;
        if (GameLoop.randomRange(0, 100) % 2 == 1)
        {
            this.male = true;
        }
        // Equals 15 × level, e.g. 60 at level 4; levelUp uses the same expression.
        this.expToNextLevel = (this.level - 1) * 15 + 15;
        this.affinity = (byte) (100 - this.level);
        // A remainder of 11 to 19 falls back to trait 0, which skips the level-up adjustments.
        this.trait = (byte) (GameLoop.randomRange(0, 100) % 20);
        if (this.trait > 10)
        {
            this.trait = 0;
        }
        this.initialTrait = this.trait;
        this.nature = (byte) this.natureIndex;
        // Both paths share imageNumber. Suffix _0 is the main image and _1 the battle image, and
        // loadImages decodes both.
        this.imagePath = new StringBuffer().append("/mpic/s").append(this.imageNumber).append("_0.png").toString();
        this.battleImagePath = new StringBuffer().append("/mpic/s").append(this.imageNumber).append("_1.png").toString();
    }

    /**
     * Returns one of two fixed labels chosen by male.
     */
    public String getGender()
    {
        if (this.male)
        {
            return "\u516c";
        }
        return "\u6bcd";
    }

    /**
     * Raises the level by one while keeping any amount by which each stat exceeded its formula
     * value. It then reports the gains, applies the trait's adjustments, reports those and refills
     * hp and mp. At level 50 it only fills exp to the threshold and returns.
     */
    public void levelUp()
    {
        String text;
        if (this.level >= 50)
        {
            this.exp = this.expToNextLevel;
            return;
        }
        // Snapshots come before anything is recomputed, because both the carried bonuses and the
        // reported gains are measured from them.
        int oldAttack = this.attack;
        int oldDefense = this.defense;
        int oldMagic = this.magicAttack;
        int oldMaxHp = this.maxHp;
        int oldMaxMp = this.maxMp;
        int oldSpeed = this.speed;
        // Bonus the stats carry beyond the base values for the current level.
        this.attack = this.baseAttack + this.attackGrowth * this.rank / 5;
        this.defense = this.baseDefense + this.defenseGrowth * this.rank / 5;
        this.magicAttack = this.baseMagic + this.magicGrowth * this.rank / 5;
        this.hp = this.baseHp + this.hpGrowth * this.rank / 5;
        this.mp = this.baseMp + this.mpGrowth * this.rank / 5;
        this.speed = this.baseSpeed + this.speedGrowth * this.rank / 5;
        this.attack = this.attack * this.level / 50;
        this.defense = this.defense * this.level / 50;
        this.hp = this.hp * this.level / 50;
        this.mp = this.mp * this.level / 50;
        this.magicAttack = this.magicAttack * this.level / 50;
        this.speed = this.speed * this.level / 50;
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        // Example: attack 30 where the formula gives 26 means a bonus of 4. If the next level's
        // formula gives 28, attack becomes 32 and the reported gain is 2. The HP and MP bonuses
        // are taken from the old maxima, not from current hp or mp.
        int attackBonus = oldAttack - this.attack;
        int defenseBonus = oldDefense - this.defense;
        int magicBonus = oldMagic - this.magicAttack;
        int maxHpBonus = oldMaxHp - this.maxHp;
        int maxMpBonus = oldMaxMp - this.maxMp;
        int speedBonus = oldSpeed - this.speed;
        this.level++;
        this.attack = this.baseAttack + this.attackGrowth * this.rank / 5;
        this.defense = this.baseDefense + this.defenseGrowth * this.rank / 5;
        this.magicAttack = this.baseMagic + this.magicGrowth * this.rank / 5;
        this.hp = this.baseHp + this.hpGrowth * this.rank / 5;
        this.mp = this.baseMp + this.mpGrowth * this.rank / 5;
        this.speed = this.baseSpeed + this.speedGrowth * this.rank / 5;
        this.attack = this.attack * this.level / 50;
        this.defense = this.defense * this.level / 50;
        this.hp = this.hp * this.level / 50;
        this.mp = this.mp * this.level / 50;
        this.magicAttack = this.magicAttack * this.level / 50;
        this.speed = this.speed * this.level / 50;
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        this.attack += attackBonus;
        this.defense += defenseBonus;
        this.magicAttack += magicBonus;
        this.maxHp += maxHpBonus;
        this.maxMp += maxMpBonus;
        this.speed += speedBonus;
        // Only one level is gained per call, and exp restarts at 0, so any surplus beyond the
        // threshold is not carried over.
        this.exp = 0;
        this.expToNextLevel = (this.level - 1) * 15 + 15;
        // The message is built from pipe-separated entries and lists only stats that went up.
        text = new StringBuffer().append(this.monsterName).append("\u5347\u7ea7\u4e86\uff01").toString();
        int attackGain = this.attack - oldAttack;
        int defenseGain = this.defense - oldDefense;
        int magicGain = this.magicAttack - oldMagic;
        int maxHpGain = this.maxHp - oldMaxHp;
        int maxMpGain = this.maxMp - oldMaxMp;
        int speedGain = this.speed - oldSpeed;
        if (attackGain > 0)
        {
            text = new StringBuffer().append(text).append("|\u653b\u51fb+").append(attackGain).toString();
        }
        if (defenseGain > 0)
        {
            text = new StringBuffer().append(text).append("|\u9632\u5fa1+").append(defenseGain).toString();
        }
        if (magicGain > 0)
        {
            text = new StringBuffer().append(text).append("|\u9b54\u653b+").append(magicGain).toString();
        }
        if (maxHpGain > 0)
        {
            text = new StringBuffer().append(text).append("|\u751f\u547d+").append(maxHpGain).toString();
        }
        if (maxMpGain > 0)
        {
            text = new StringBuffer().append(text).append("|\u9b54\u529b+").append(maxMpGain).toString();
        }
        if (speedGain > 0)
        {
            text = new StringBuffer().append(text).append("|\u901f\u5ea6+").append(speedGain).toString();
        }
        // Preset 1 is set before both level-up messages, while gainExp uses preset 2.
        UiDraw.setBoundsPreset(1);
        UiDraw.drawColoredText(GameScreen.instance.graphics, text);
        int preTraitAttack = this.attack;
        int preTraitDefense = this.defense;
        int preTraitSpeed = this.speed;
        int preTraitMagic = this.magicAttack;
        int preTraitMaxHp = this.maxHp;
        int preTraitMaxMp = this.maxMp;
        // Each trait moves a stat by a third of that stat's level gain, rounded toward zero. An
        // attack gain of 7 gives 2, and a gain of 2 gives 0.
        int attackTrait = attackGain / 3;
        int defenseTrait = defenseGain / 3;
        int magicTrait = magicGain / 3;
        int maxHpTrait = maxHpGain / 3;
        int maxMpTrait = maxMpGain / 3;
        int speedTrait = speedGain / 3;
        // Traits 1 to 10 each raise some stats and lower others by these thirds. Trait 0, or any
        // other value, changes nothing and its message is not drawn.
        if (this.trait == 1)
        {
            this.attack += attackTrait;
            this.speed += speedTrait;
            this.maxMp -= maxMpTrait;
            this.mp -= maxMpTrait;
        }
        else if (this.trait == 2)
        {
            this.attack += attackTrait;
            this.speed += speedTrait;
            this.defense -= defenseTrait;
            this.maxMp -= maxMpTrait;
            this.mp -= maxMpTrait;
        }
        else if (this.trait == 3)
        {
            this.maxMp += maxMpTrait;
            this.mp += maxMpTrait;
            this.maxHp += maxHpTrait;
            this.hp += maxHpTrait;
            this.attack -= attackTrait;
        }
        else if (this.trait == 4)
        {
            this.magicAttack += magicTrait;
            this.maxMp += maxMpTrait;
            this.mp += maxMpTrait;
            this.defense -= defenseTrait;
        }
        else if (this.trait == 5)
        {
            this.defense += defenseTrait;
            this.maxHp += maxHpTrait;
            this.hp += maxHpTrait;
            this.maxMp -= maxMpTrait;
            this.mp -= maxMpTrait;
            this.magicAttack -= magicTrait;
        }
        else if (this.trait == 6)
        {
            this.defense += defenseTrait;
            this.speed += speedTrait;
            this.attack -= attackTrait;
            this.magicAttack -= magicTrait;
        }
        else if (this.trait == 7)
        {
            this.magicAttack += magicTrait;
            this.maxMp += maxMpTrait;
            this.maxHp -= maxHpTrait;
            this.attack -= attackTrait;
            this.defense -= defenseTrait;
            this.speed -= speedTrait;
        }
        else if (this.trait == 8)
        {
            this.attack += attackTrait;
            this.maxHp += maxHpTrait;
            this.hp += maxHpTrait;
            this.speed -= speedTrait;
            this.maxMp -= maxMpTrait;
            this.mp -= maxMpTrait;
            this.magicAttack -= magicTrait;
        }
        else if (this.trait == 9)
        {
            this.speed += speedTrait;
        }
        else if (this.trait == 10)
        {
            this.attack += attackTrait;
            this.magicAttack += magicTrait;
            this.defense -= defenseTrait;
        }
        // Deltas are measured against the post-level values, so they show only the trait's effect.
        // Positive deltas get a plus sign, negative ones carry their own minus sign, and zero is
        // left out.
        int attackTraitDelta = this.attack - preTraitAttack;
        int defenseTraitDelta = this.defense - preTraitDefense;
        int magicTraitDelta = this.magicAttack - preTraitMagic;
        int maxHpTraitDelta = this.maxHp - preTraitMaxHp;
        int maxMpTraitDelta = this.maxMp - preTraitMaxMp;
        int speedTraitDelta = this.speed - preTraitSpeed;
        String traitText = new StringBuffer().append(this.monsterName).append("\u53d7\u5230\u4ed6").append(getTraitName()).append("\u6027\u683c\u7684\u5f71\u54cd|").toString();
        if (attackTraitDelta > 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u653b\u51fb+").append(attackTraitDelta).toString();
        }
        else if (attackTraitDelta < 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u653b\u51fb").append(attackTraitDelta).toString();
        }
        if (defenseTraitDelta > 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u9632\u5fa1+").append(defenseTraitDelta).toString();
        }
        else if (defenseTraitDelta < 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u9632\u5fa1").append(defenseTraitDelta).toString();
        }
        if (magicTraitDelta > 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u9b54\u653b+").append(magicTraitDelta).toString();
        }
        else if (magicTraitDelta < 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u9b54\u653b").append(magicTraitDelta).toString();
        }
        if (maxHpTraitDelta > 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u751f\u547d+").append(maxHpTraitDelta).toString();
        }
        else if (maxHpTraitDelta < 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u751f\u547d").append(maxHpTraitDelta).toString();
        }
        if (maxMpTraitDelta > 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u9b54\u529b+").append(maxMpTraitDelta).toString();
        }
        else if (maxMpTraitDelta < 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u9b54\u529b").append(maxMpTraitDelta).toString();
        }
        if (speedTraitDelta > 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u901f\u5ea6+").append(speedTraitDelta).toString();
        }
        else if (speedTraitDelta < 0)
        {
            traitText = new StringBuffer().append(traitText).append("|\u901f\u5ea6").append(speedTraitDelta).toString();
        }
        UiDraw.setBoundsPreset(1);
        if (this.trait != 0)
        {
            UiDraw.drawColoredText(GameScreen.instance.graphics, traitText);
        }
        // hp and mp are refilled last, so they end equal to maxima that include the trait changes.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        text = null;
    }

    /**
     * Adds baseExp multiplied by GameState.purchaseCount, so a count of 0 grants nothing. A
     * message is drawn, and reaching the threshold calls levelUp once.
     */
    public void gainExp(int baseExp)
    {
        int gainedExp = baseExp * GameState.purchaseCount;
        this.exp += gainedExp;
        String message = new StringBuffer().append(this.monsterName).append("\u83b7\u5f97\u4e86").append(gainedExp * this.level).append("\u70b9\u7ecf\u9a8c\u3002").toString();
        UiDraw.setBoundsPreset(2);
        UiDraw.drawColoredText(GameScreen.instance.graphics, message);
        message = null;
        if (this.exp >= this.expToNextLevel)
        {
            levelUp();
        }
    }

    public String getNatureName()
    {
        return GameState.getElementName(this.nature);
    }

    public String getTraitName()
    {
        return GameState.getPersonalityName(this.trait);
    }

    /**
     * Scales each base and growth value by its own random factor, drawn with bounds 700 and 1000
     * and read as thousandths, e.g. 40 × 850 / 1000 = 34. Derived stats stay unchanged until
     * recalculateStats or levelUp rebuilds them, and loadData's guard keeps a later reload from
     * undoing the scaling.
     */
    public void varyStats()
    {
        this.baseAttack = this.baseAttack * GameLoop.randomRange(700, 1000) / 1000;
        this.attackGrowth = this.attackGrowth * GameLoop.randomRange(700, 1000) / 1000;
        this.baseDefense = this.baseDefense * GameLoop.randomRange(700, 1000) / 1000;
        this.defenseGrowth = this.defenseGrowth * GameLoop.randomRange(700, 1000) / 1000;
        this.baseSpeed = this.baseSpeed * GameLoop.randomRange(700, 1000) / 1000;
        this.speedGrowth = this.speedGrowth * GameLoop.randomRange(700, 1000) / 1000;
        this.baseHp = this.baseHp * GameLoop.randomRange(700, 1000) / 1000;
        this.hpGrowth = this.hpGrowth * GameLoop.randomRange(700, 1000) / 1000;
        this.baseMp = this.baseMp * GameLoop.randomRange(700, 1000) / 1000;
        this.mpGrowth = this.mpGrowth * GameLoop.randomRange(700, 1000) / 1000;
        this.baseMagic = this.baseMagic * GameLoop.randomRange(700, 1000) / 1000;
        this.magicGrowth = this.magicGrowth * GameLoop.randomRange(700, 1000) / 1000;
    }

    /**
     * Lets the player pick a slot to replace with skillId. A negative menu result means cancel and
     * leaves the skills untouched.
     */
    public boolean tryLearnSkill(int skillId)
    {
        // Lists a name for every slot, empty ones included, so the menu index equals the slot
        // index.
        String[] names = new String[this.skillSlots];
        for (int i = 0; i < this.skillSlots; i++)
        {
            names[i] = Skill.loadSkill(this.skillIds[i]).name;
        }
        int choice = UiDraw.runMenu(GameCanvas.frameGraphics, names);
        if (choice < 0)
        {
            return false;
        }
        System.out.println(new StringBuffer().append("AddSkill at :").append(choice).toString());
        // The slot is emptied before addSkillId, which fills the first empty slot. That is the
        // chosen slot only when no earlier slot is empty, and if skillId is already known the
        // chosen slot stays empty.
        this.skillIds[choice] = -1;
        addSkillId(skillId);
        return true;
    }

    /**
     * Ignores an id already present and does nothing when no slot is empty. The int is narrowed to
     * a byte before comparing and storing, so ids above 127 wrap.
     */
    public void addSkillId(int skillId)
    {
        byte targetId = (byte) skillId;
        int i = 0;
        for (i = 0; i < this.skillSlots; i++)
        {
            if (this.skillIds[i] == targetId)
            {
                return;
            }
        }
        for (i = 0; i < this.skillSlots; i++)
        {
            if (this.skillIds[i] < 0)
            {
                this.skillIds[i] = targetId;
                return;
            }
        }
    }

    /**
     * Fills the skill slots and base values once per instance. A read error is printed with the
     * resource path, and fields already read stay in place.
     */
    private void loadData(int id)
    {
        String resourcePath = "";

        int i = 0;
        byte entry = 0;
        if (this.initialized)
        {
            return;
        }
        this.initialized = true;
        try
        {
            // Id 51 always gets 10 slots. Otherwise the upper bound passed is 12 - id % 10, so id
            // 23 gives bounds 1 and 9, and results above 10 are capped at 10.
            if (id == 51)
            {
                this.skillSlots = 10;
            }
            else
            {
                this.skillSlots = (byte) GameLoop.randomRange(1, 12 - id % 10);
                if (this.skillSlots > 10)
                {
                    this.skillSlots = 10;
                }
            }
            // Slots are allocated and marked empty before any file is opened, so skillIds is
            // non-null even when loading fails.
            this.skillIds = new byte[this.skillSlots];
            for (i = 0; i < this.skillSlots; i++)
            {
                this.skillIds[i] = -1;
            }
            // Ids up to 51 share one file read in sequence, while larger ids have their own file
            // holding one record.
            resourcePath = "/mosters/mdata.bin";
            if (id > 51)
            {
                resourcePath = new StringBuffer().append("/mosters/").append(id).append(".gz").toString();
            }
            DataInputStream stream = GameLoop.openResource(resourcePath);
            if (id <= 51)
            {
                // Shared file: read past the records that come before this monster.
                for (int j = 0; j < id; j++)
                {
                    // Each skipped record overwrites these fields, so only the final read below
                    // decides them.
                    this.dataId = stream.readShort();
                    this.baseName = stream.readUTF();
                    this.natureIndex = stream.readShort();
                    this.baseAttack = stream.readShort();
                    this.attackGrowth = stream.readShort();
                    this.baseDefense = stream.readShort();
                    this.defenseGrowth = stream.readShort();
                    this.baseSpeed = stream.readShort();
                    this.speedGrowth = stream.readShort();
                    this.baseHp = stream.readShort();
                    this.hpGrowth = stream.readShort();
                    this.baseMp = stream.readShort();
                    this.mpGrowth = stream.readShort();
                    this.baseMagic = stream.readShort();
                    this.magicGrowth = stream.readShort();
                    this.rewardSkillCode = stream.readShort();
                    this.imageNumber = stream.readShort();
                }
            }
            // Record layout: a short id, a UTF name, then fifteen shorts in the order assigned
            // here.
            this.dataId = stream.readShort();
            this.baseName = stream.readUTF();
            this.natureIndex = stream.readShort();
            this.baseAttack = stream.readShort();
            this.attackGrowth = stream.readShort();
            this.baseDefense = stream.readShort();
            this.defenseGrowth = stream.readShort();
            this.baseSpeed = stream.readShort();
            this.speedGrowth = stream.readShort();
            this.baseHp = stream.readShort();
            this.hpGrowth = stream.readShort();
            this.baseMp = stream.readShort();
            this.mpGrowth = stream.readShort();
            this.baseMagic = stream.readShort();
            this.magicGrowth = stream.readShort();
            this.rewardSkillCode = stream.readShort();
            this.imageNumber = stream.readShort();
            // The record's own id, saved before the stream is closed, selects the starting-skill
            // table.
            int dataId = this.dataId;
            this.rewardSkill = (byte) this.rewardSkillCode;
            stream.close();
            stream = null;
            // The skill tables follow the same scheme: one shared file up to 51, a per-id file
            // above.
            resourcePath = "/mosters/smdata.bin";
            if (dataId > 51)
            {
                resourcePath = new StringBuffer().append("/mosters/s").append(dataId).append(".gz").toString();
            }
            DataInputStream stream2 = GameLoop.openResource(resourcePath);
            if (dataId <= 51)
            {
                // Each monster has five (skill, rate, level) entries; skip the earlier ones.
                for (i = 0; i < dataId; i++)
                {
                    for (entry = 0; entry < 5; entry++)
                    {
                        stream2.readShort();
                        stream2.readShort();
                        stream2.readShort();
                    }
                }
            }
            // A listed skill is added when its code is positive, the roll's remainder mod 100 is
            // below rate, and the monster's level reaches requiredLevel. For example, rate 30
            // passes only for remainders below 30.
            for (i = 0; i < 5; i++)
            {
                short skillCode = stream2.readShort();
                short rate = stream2.readShort();
                short requiredLevel = stream2.readShort();
                if (skillCode > 0 && GameLoop.randomRange(0, 1000) % 100 < rate && this.level >= requiredLevel)
                {
                    addSkillId(skillCode);
                }
            }
            stream2.close();
            stream2 = null;
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("GetDataError at ").append(resourcePath).toString());
            e.printStackTrace();
        }
    }

    /**
     * Drops both references and clears GameLoop's image cache before decoding, so the old images
     * are not held here while the new ones load. On failure the error is printed, and a field not
     * yet created stays null.
     */
    public void loadImages()
    {
        try
        {
            this.image = null;
            this.battleImage = null;
            GameLoop.clearImageCache();
            this.image = Image.createImage(this.imagePath);
            this.battleImage = Image.createImage(this.battleImagePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only the main image and leaves the battle image and the cache alone.
     */
    public void loadMainImage()
    {
        try
        {
            this.image = null;
            this.image = Image.createImage(this.imagePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void releaseImages()
    {
        this.image = null;
        this.battleImage = null;
    }
}
