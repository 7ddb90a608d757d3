/*
 * Holds one timed skill effect on a monster: cost, five flags, HP and MP changes with their
 * limits, stat boosts, cooldown, duration, a remaining turn count and the owning monster. Skill
 * records are read once into a 60-entry static cache, from a shared file for ids up to 38 or from
 * a per-id file above that. create copies a cached template into a fresh instance with its own
 * owner and turn count. Monster applies these instances each turn through applySkillEffect and
 * calls release when one expires or is cleared.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class StatusEffect
{
    /**
     * Templates indexed by skill id, so ids must lie from 0 to 59; an out-of-range id throws
     * before loadSkill's try block. A null entry means not loaded yet or failed to load.
     */
    private static StatusEffect[] skillCache = new StatusEffect[60];

    public Monster owner = null;

    public int skillId = 0;

    public int cost = 0;

    /**
     * These defaults survive only in the blank effect that create returns when a skill cannot be
     * loaded.
     */
    public boolean isPassive = true;

    public boolean isMagic = true;

    public boolean isPhysical = true;

    public boolean isHealing = false;

    public boolean affectsOwner = false;

    public byte effectType = 0;

    public int hpGain = 0;

    public int mpGain = 0;

    public int hpLimit = 0;

    public int mpLimit = 0;

    public int attackBoost = 0;

    public int defenseBoost = 0;

    public int magicBoost = 0;

    public int speedBoost = 0;

    /**
     * Per-instance counter set by create and decremented by Monster.tickSkills; the effect is
     * removed once it reaches 0 or below.
     */
    public int remainingTurns = 0;

    public int cooldown = 0;

    public int duration = 0;

    public Image icon = null;

    /**
     * Instances come only from create and loadSkill.
     */
    private StatusEffect() {}

    /**
     * Returns at once when the template is cached. Otherwise it stores a blank template first and
     * fills it in place from the file.
     */
    private static void loadSkill(int skillId)
    {
        if (StatusEffect.skillCache[skillId] != null)
        {
            return;
        }
        StatusEffect.skillCache[skillId] = new StatusEffect();
        String resourcePath = "/skills/bskill.bin";
        // Ids up to 38 share one file, and larger ids have a file of their own.
        if (skillId > 38)
        {
            resourcePath = new StringBuffer().append("/skills/b").append(skillId).append(".gz").toString();
        }
        if (!GameLoop.resourceExists(resourcePath));
        DataInputStream stream = GameLoop.openResource(resourcePath);
        try
        {
            if (skillId <= 38)
            {
                // Shared file: read past the records that come before this skill.
                for (int i = 0; i < skillId; i++)
                {
                    StatusEffect.skillCache[skillId].skillId = skillId;
                    stream.readUTF();
                    stream.readUTF();
                    StatusEffect.skillCache[skillId].cost = stream.readShort();
                    if (stream.readShort() == 0)
                    {
                        StatusEffect.skillCache[skillId].isPassive = true;
                    }
                    else
                    {
                        StatusEffect.skillCache[skillId].isPassive = false;
                    }
                    if (stream.readShort() == 0)
                    {
                        StatusEffect.skillCache[skillId].isMagic = true;
                    }
                    else
                    {
                        StatusEffect.skillCache[skillId].isMagic = false;
                    }
                    if (stream.readShort() == 0)
                    {
                        StatusEffect.skillCache[skillId].isPhysical = true;
                    }
                    else
                    {
                        StatusEffect.skillCache[skillId].isPhysical = false;
                    }
                    if (stream.readShort() == 0)
                    {
                        StatusEffect.skillCache[skillId].isHealing = true;
                    }
                    else
                    {
                        StatusEffect.skillCache[skillId].isHealing = false;
                    }
                    if (stream.readShort() == 0)
                    {
                        StatusEffect.skillCache[skillId].affectsOwner = true;
                    }
                    else
                    {
                        StatusEffect.skillCache[skillId].affectsOwner = false;
                    }
                    StatusEffect.skillCache[skillId].effectType = (byte) stream.readShort();
                    StatusEffect.skillCache[skillId].hpGain = stream.readShort();
                    StatusEffect.skillCache[skillId].mpGain = stream.readShort();
                    StatusEffect.skillCache[skillId].hpLimit = stream.readShort();
                    StatusEffect.skillCache[skillId].mpLimit = stream.readShort();
                    StatusEffect.skillCache[skillId].attackBoost = stream.readShort();
                    StatusEffect.skillCache[skillId].defenseBoost = stream.readShort();
                    StatusEffect.skillCache[skillId].magicBoost = stream.readShort();
                    StatusEffect.skillCache[skillId].speedBoost = stream.readShort();
                    StatusEffect.skillCache[skillId].cooldown = stream.readShort();
                    StatusEffect.skillCache[skillId].duration = stream.readShort();
                }
            }
            // Record layout: two UTF strings read and discarded, a short cost, then five flag
            // shorts where 0 sets the flag true and any other value false. Then come the effect
            // type and ten more shorts in the order assigned here.
            StatusEffect.skillCache[skillId].skillId = skillId;
            stream.readUTF();
            stream.readUTF();
            StatusEffect.skillCache[skillId].cost = stream.readShort();
            if (stream.readShort() == 0)
            {
                StatusEffect.skillCache[skillId].isPassive = true;
            }
            else
            {
                StatusEffect.skillCache[skillId].isPassive = false;
            }
            if (stream.readShort() == 0)
            {
                StatusEffect.skillCache[skillId].isMagic = true;
            }
            else
            {
                StatusEffect.skillCache[skillId].isMagic = false;
            }
            if (stream.readShort() == 0)
            {
                StatusEffect.skillCache[skillId].isPhysical = true;
            }
            else
            {
                StatusEffect.skillCache[skillId].isPhysical = false;
            }
            if (stream.readShort() == 0)
            {
                StatusEffect.skillCache[skillId].isHealing = true;
            }
            else
            {
                StatusEffect.skillCache[skillId].isHealing = false;
            }
            if (stream.readShort() == 0)
            {
                StatusEffect.skillCache[skillId].affectsOwner = true;
            }
            else
            {
                StatusEffect.skillCache[skillId].affectsOwner = false;
            }
            // The effect type is read as a short and narrowed to a byte.
            StatusEffect.skillCache[skillId].effectType = (byte) stream.readShort();
            StatusEffect.skillCache[skillId].hpGain = stream.readShort();
            StatusEffect.skillCache[skillId].mpGain = stream.readShort();
            StatusEffect.skillCache[skillId].hpLimit = stream.readShort();
            StatusEffect.skillCache[skillId].mpLimit = stream.readShort();
            StatusEffect.skillCache[skillId].attackBoost = stream.readShort();
            StatusEffect.skillCache[skillId].defenseBoost = stream.readShort();
            StatusEffect.skillCache[skillId].magicBoost = stream.readShort();
            StatusEffect.skillCache[skillId].speedBoost = stream.readShort();
            StatusEffect.skillCache[skillId].cooldown = stream.readShort();
            StatusEffect.skillCache[skillId].duration = stream.readShort();
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Clearing the entry sends create to its error path and lets a later call retry the
            // load.
            StatusEffect.skillCache[skillId] = null;
        }
    }

    /**
     * Drops the owner and icon references. Monster calls this when an effect runs out in
     * tickSkills or is removed by clearSkills.
     */
    public void release()
    {
        this.icon = null;
        this.owner = null;
    }

    /**
     * Copies every field of the cached template, so the template stays shared while owner and
     * remainingTurns belong only to the new instance. loadSkill returns at once for a cached id,
     * so each id's file is read once per successful load.
     */
    public static StatusEffect create(int skillId, int remainingTurns, Monster owner)
    {
        StatusEffect effect = new StatusEffect();
        loadSkill(skillId);
        if (StatusEffect.skillCache[skillId] != null)
        {
            effect.owner = owner;
            effect.skillId = StatusEffect.skillCache[skillId].skillId;
            effect.cost = StatusEffect.skillCache[skillId].cost;
            effect.isPassive = StatusEffect.skillCache[skillId].isPassive;
            effect.isMagic = StatusEffect.skillCache[skillId].isMagic;
            effect.isPhysical = StatusEffect.skillCache[skillId].isPhysical;
            effect.isHealing = StatusEffect.skillCache[skillId].isHealing;
            effect.affectsOwner = StatusEffect.skillCache[skillId].affectsOwner;
            effect.effectType = StatusEffect.skillCache[skillId].effectType;
            effect.hpGain = StatusEffect.skillCache[skillId].hpGain;
            effect.mpGain = StatusEffect.skillCache[skillId].mpGain;
            effect.hpLimit = StatusEffect.skillCache[skillId].hpLimit;
            effect.mpLimit = StatusEffect.skillCache[skillId].mpLimit;
            effect.attackBoost = StatusEffect.skillCache[skillId].attackBoost;
            effect.defenseBoost = StatusEffect.skillCache[skillId].defenseBoost;
            effect.magicBoost = StatusEffect.skillCache[skillId].magicBoost;
            effect.speedBoost = StatusEffect.skillCache[skillId].speedBoost;
            effect.cooldown = StatusEffect.skillCache[skillId].cooldown;
            effect.duration = StatusEffect.skillCache[skillId].duration;
            effect.remainingTurns = remainingTurns;
            return effect;
        }
        // When loading fails the caller still gets an effect, with default fields, skillId 0,
        // owner null and remainingTurns 0.
        System.out.println(new StringBuffer().append("Error! cannot found skills/b").append(skillId).append(".bin").toString());
        return effect;
    }
}
