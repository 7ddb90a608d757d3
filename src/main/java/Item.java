/*
 * Keeps the player's inventory in one shared 207-slot static array of Item objects and loads each
 * item's stats from bundled resource files. The static helpers search, count, add and remove
 * entries in that array. An add first stacks onto an existing slot for categories 2 and above,
 * otherwise it takes the first empty slot. loadDefinition then fills the new object's fields from
 * the item data file, and addItemRandomized can also give one random bonus to a category 0 or 1
 * item. drawDetails and the colour helpers read those fields to render a details box, with the
 * name tinted by how many bonuses are positive.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Item
{
    /**
     * Shared inventory table; an empty slot is null, and every static helper walks all 207
     * positions rather than stopping at the first gap.
     */
    public static Item[] items;
    /**
     * Index of this object in items, set when it is created; consumeOne relies on it to find and
     * clear its own slot.
     */
    private int slot;
    private String name;
    private String description;
    private int itemId;
    private int basePrice;
    private int quantity;
    private int power;
    private int attribute;
    private int category;
    private int durability;
    /**
     * Copied from durability when a definition is loaded, so a fresh item starts at full
     * durability.
     */
    private int maxDurability;
    private int bonusAttack;
    private int bonusDefense;
    private int bonusSpeed;
    private int bonusLife;
    private int bonusMagic;
    private int bonusMagicAttack;
    /**
     * Starts true and is overwritten from the definition's flag short, where 0 means repairable.
     */
    private boolean repairable;
    /**
     * Indexed by the number of positive bonus fields, from 0 to 6, so it needs exactly seven
     * entries.
     */
    private static final int[] bonusColors;
    
    static {
        Item.items = new Item[207];
        bonusColors = new int[] { 16777215, 65280, 255, 8913151, 16751616, 16751616, 16751616 };
    }
    
    public Item() {
        this.slot = 0;
        this.name = "";
        this.description = "";
        this.itemId = 0;
        this.basePrice = 0;
        this.quantity = 0;
        this.power = 0;
        this.attribute = 0;
        this.category = 0;
        this.durability = 0;
        this.maxDurability = 0;
        this.bonusAttack = 0;
        this.bonusDefense = 0;
        this.bonusSpeed = 0;
        this.bonusLife = 0;
        this.bonusMagic = 0;
        this.bonusMagicAttack = 0;
        this.repairable = true;
    }
    
    /**
     * Empties the whole inventory by setting all 207 slots to null; the objects themselves are not
     * touched.
     */
    public static void clearAll() {
        for (int index = 0; index < 207; ++index) {
            Item.items[index] = null;
        }
    }
    
    /**
     * Returns the lowest slot whose item has this id, or -1 if none does. Later slots with the
     * same id, as with unstacked weapons or armour, are never returned.
     */
    public static int findSlot(final int itemId) {
        for (int index = 0; index < 207; ++index) {
            if (Item.items[index] != null) {
                if (Item.items[index].itemId == itemId) {
                    return index;
                }
            }
        }
        return -1;
    }
    
    /**
     * Sums quantities over every slot with the id, which counts items that sit in several separate
     * slots because they do not stack.
     */
    public static int totalQuantity(final int itemId) {
        int total = 0;
        for (int index = 0; index < 207; ++index) {
            if (Item.items[index] != null) {
                if (Item.items[index].getItemId() == itemId) {
                    total += Item.items[index].getQuantity();
                }
            }
        }
        return total;
    }
    
    /**
     * Counts occupied slots, not quantities, so one stack of 5 in category 2 adds 1.
     */
    public static int countByCategory(final int category) {
        int count = 0;
        for (int index = 0; index < 207; ++index) {
            if (Item.items[index] != null) {
                if (Item.items[index].getCategory() == category) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    public static int countItems() {
        int count = 0;
        for (int index = 0; index < 207; ++index) {
            if (Item.items[index] != null) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Returns null for any index outside 0..206 instead of throwing, and also for an empty slot
     * inside that range.
     */
    public static Item getItem(final int slotIndex) {
        if (slotIndex >= 0) {
            if (slotIndex < 207) {
                return Item.items[slotIndex];
            }
        }
        return null;
    }
    
    /**
     * Adds an item and, for category 0 or 1, gives it one bonus scaled by itemLevel. Returns false
     * only when the item cannot stack and all 207 slots are taken. Unlike addItem, it does not
     * check the quantity.
     */
    public static boolean addItemRandomized(final int itemId, final int quantity, final int itemLevel) {
        final int existingSlot = findSlot(itemId);
        // Only categories 2 and above stack. Weapons and armour take a new slot each time, so each
        // one can carry its own bonus.
        if (existingSlot >= 0 && (Item.items[existingSlot]).category >= 2) {
            (Item.items[existingSlot]).quantity += quantity;
            return true;
        }
        for (int index = 0; index < 207; ++index) {
            if (Item.items[index] == null) {
                (Item.items[index] = new Item()).slot = index;
                (Item.items[index]).itemId = itemId;
                (Item.items[index]).quantity = quantity;
                // The definition has to be loaded first, because the category test below reads the
                // category that comes from the data file.
                Item.items[index].loadDefinition();
                if ((Item.items[index]).category < 2) {
                    // For itemLevel 10 the bonus is drawn by GameLoop.randomRange between 5 and
                    // 10. For itemLevel 1 the lower bound is 0 by integer division.
                    final int bonusAmount = GameLoop.randomRange(itemLevel / 2, itemLevel);
                    // The draw taken modulo 6 chooses which of the six bonus fields gets the
                    // amount, so at most one bonus is set here.
                    final int bonusType = GameLoop.randomRange(0, 100) % 6;
                    if (bonusType == 0) {
                        Item.items[index].setBonusAttack(bonusAmount);
                    }
                    else if (bonusType == 1) {
                        Item.items[index].setBonusDefense(bonusAmount);
                    }
                    else if (bonusType == 2) {
                        Item.items[index].setBonusSpeed(bonusAmount);
                    }
                    else if (bonusType == 3) {
                        Item.items[index].setBonusLife(bonusAmount);
                    }
                    else if (bonusType == 4) {
                        Item.items[index].setBonusMagic(bonusAmount);
                    }
                    else if (bonusType == 5) {
                        Item.items[index].setBonusMagicAttack(bonusAmount);
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds quantity of an item without any random bonus; a stackable item adds onto its existing
     * stack.
     */
    public static boolean addItem(final int itemId, final int quantity) {
        // A zero or negative quantity counts as a success and changes nothing.
        if (quantity <= 0) {
            return true;
        }
        final int existingSlot = findSlot(itemId);
        if (existingSlot >= 0 && (Item.items[existingSlot]).category >= 2) {
            (Item.items[existingSlot]).quantity += quantity;
            return true;
        }
        for (int index = 0; index < 207; ++index) {
            if (Item.items[index] == null) {
                final Item newItem = new Item();
                newItem.slot = index;
                newItem.itemId = itemId;
                newItem.quantity = quantity;
                newItem.loadDefinition();
                // The slot is published only after the definition has loaded, so other code never
                // sees a half-filled entry here.
                Item.items[index] = newItem;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads this item's record by itemId. Records in /items/item.bin are walked in order, and each
     * one starts with a marker short. When the marker is not 9999, the record holds a UTF name,
     * six shorts (price, power, attribute, category, durability, repair flag) and a UTF
     * description.
     */
    public void loadDefinition() {
        try {
            DataInputStream input = GameLoop.openStream("/items/item.bin");
            // Skips one record per lower id, so itemId 3 passes over three records and reads the
            // fourth. A record whose marker is 9999 has no body, so only its short is consumed.
            for (int i = 0; i < this.itemId; ++i) {
                if (input.readShort() != 9999) {
                    input.readUTF();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    this.description = input.readUTF();
                }
            }
            // A 9999 marker at this item's position means the data is not in the shared file, and
            // the separate per-item resource is read instead.
            if (input.readShort() != 9999) {
                this.name = input.readUTF();
                this.basePrice = input.readShort();
                this.power = input.readShort();
                this.attribute = input.readShort();
                this.category = input.readShort();
                this.durability = input.readShort();
                this.maxDurability = this.durability;
                if (input.readShort() == 0) {
                    this.repairable = true;
                }
                else {
                    this.repairable = false;
                }
                this.description = input.readUTF();
            }
            else {
                input.close();
                // For itemId 12 this opens /items/12.gz. That file's record begins with its own id
                // short before the same fields.
                input = GameLoop.openStream(new StringBuffer().append("/items/").append(this.itemId).append(".gz").toString());
                // The id stored in the separate file replaces the one the lookup used.
                this.itemId = input.readShort();
                this.name = input.readUTF();
                this.basePrice = input.readShort();
                this.power = input.readShort();
                this.attribute = input.readShort();
                this.category = input.readShort();
                this.durability = input.readShort();
                this.maxDurability = this.durability;
                if (input.readShort() == 0) {
                    this.repairable = true;
                }
                else {
                    this.repairable = false;
                }
                this.description = input.readUTF();
            }
            input.close();
            input = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same lookup as loadDefinition, except that a 9999 marker blanks the object instead of
     * reading a separate file: the id becomes -1 and the name and description become null.
     */
    public void loadDefinitionOrReset() {
        try {
            DataInputStream input = GameLoop.openStream("/items/item.bin");
            for (int i = 0; i < this.itemId; ++i) {
                if (input.readShort() != 9999) {
                    input.readUTF();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    this.description = input.readUTF();
                }
            }
            if (input.readShort() != 9999) {
                this.name = input.readUTF();
                this.basePrice = input.readShort();
                this.power = input.readShort();
                this.attribute = input.readShort();
                this.category = input.readShort();
                this.durability = input.readShort();
                this.maxDurability = this.durability;
                if (input.readShort() == 0) {
                    this.repairable = true;
                }
                else {
                    this.repairable = false;
                }
                this.description = input.readUTF();
            }
            else {
                this.itemId = -1;
                this.name = null;
                this.basePrice = 0;
                this.power = 0;
                this.attribute = 0;
                this.category = 0;
                this.durability = 0;
                this.repairable = true;
                this.description = null;
            }
            input.close();
            input = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Takes amount away from the item in slot and empties the slot once the quantity reaches zero
     * or less. The slot must be within 0..206, because the array is indexed directly without a
     * range check.
     */
    public static void removeQuantity(final int slot, final int amount) {
        if (Item.items[slot] == null) {
            return;
        }
        Item.items[slot].quantity -= amount;
        if ((Item.items[slot]).quantity <= 0) {
            Item.items[slot] = null;
        }
    }
    
    /**
     * Draws a fixed 100-pixel-wide frame at x,y. The name goes on the first row, one or three info
     * rows follow, and then one row for each positive bonus. The row layout depends on category
     * and on the special id 207.
     */
    public void drawDetails(final Graphics g, final int x, final int y) {
        final int bonusCount = this.countBonuses();
        final int fontHeight = GameCanvas.fontHeight;
        // Weapons and armour use four rows plus one per bonus; with fontHeight 12 and two bonuses
        // that is 72 pixels.
        int boxHeight = (4 + bonusCount) * fontHeight;
        String desc1 = "类型 ";
        String desc2 = "值 ";
        String desc3 = new StringBuffer().append("耐久 ").append(this.getDurability()).append("/").append(this.getMaxDurability()).toString();
        String desc4 = new StringBuffer().append("属性 ").append(this.getAttributeName()).toString();
        int rowCount = 0;
        if (this.getCategory() == 0) {
            desc1 = new StringBuffer().append(desc1).append("武器").toString();
            // The damage range is power plus or minus ten percent with integer division, so power
            // 50 shows 45 - 55.
            desc2 = new StringBuffer().append("伤害 ").append(this.getPower() * 900 / 1000).append(" - ").append(this.getPower() * 1100 / 1000).toString();
        }
        else if (this.getCategory() == 1) {
            desc1 = new StringBuffer().append(desc1).append("防具").toString();
            desc2 = new StringBuffer().append(this.getPower()).append("点护甲").toString();
        }
        else if (this.getCategory() == 2 || this.getCategory() == 3 || this.getCategory() == 4) {
            desc1 = new StringBuffer().append(desc1).append("道具").toString();
            // Consumables show the attribute line in the second row and blank the rest, so the box
            // shrinks to two rows plus bonuses.
            desc2 = desc4;
            desc3 = "";
            desc4 = "";
            rowCount = 2 + bonusCount;
            boxHeight = rowCount * fontHeight;
        }
        else if (this.getCategory() == 5) {
            desc1 = new StringBuffer().append(desc1).append("收集品").toString();
            desc2 = desc4;
            desc3 = "";
            desc4 = "";
            rowCount = 2 + bonusCount;
            boxHeight = rowCount * fontHeight;
        }
        if (this.getItemId() == 207) {
            // Lottery ticket: the bonus values hold the ticket's numbers
            final int[] bonusValues = { this.getBonusAttack(), this.getBonusDefense(), this.getBonusSpeed(), this.getBonusLife(), this.getBonusMagic(), this.getBonusMagicAttack() };
            desc1 = "类型 彩票";
            desc2 = "号码 ";
            for (int index = 0; index < 6; ++index) {
                // A zero field is shown as X, and any other value is appended as its number with
                // no separator.
                if (bonusValues[index] == 0) {
                    desc2 = new StringBuffer().append(desc2).append("X").toString();
                }
                else {
                    desc2 = new StringBuffer().append(desc2).append("").append(bonusValues[index]).toString();
                }
            }
            desc3 = "";
            desc4 = "";
            // The ticket box is two rows plus 10 pixels of padding, whatever the bonus count.
            boxHeight = 2 * fontHeight + 5 * 2;
        }
        UiDraw.drawFrame(g, x, y, 100, boxHeight);
        if (this.getItemId() != 207) {
            // The name's colour comes from the bonus count, except id 207, which always uses the
            // first colour because its bonus fields hold numbers rather than bonuses.
            UiDraw.drawOutlinedText(g, this.getName(), x, y, this.bonusColor(), UiDraw.shadowColor);
        }
        else {
            UiDraw.drawOutlinedText(g, this.getName(), x, y, Item.bonusColors[0], UiDraw.shadowColor);
        }
        final int yRow1 = y + fontHeight;
        UiDraw.drawText(g, desc2, x, yRow1);
        // The ticket shows only its name and number row, and skips durability, attribute and bonus
        // rows.
        if (this.getItemId() == 207) {
            return;
        }
        final int yRow2 = yRow1 + fontHeight;
        UiDraw.drawText(g, desc3, x, yRow2);
        if (!this.isRepairable()) {
            // The unrepairable label sits 2 pixels to the right of the measured durability text on
            // the same row.
            final int xAfter = x + g.getFont().stringWidth(desc3) + 2;
            UiDraw.drawOutlinedText(g, "不可修", xAfter, yRow2, 16711680, UiDraw.shadowColor);
        }
        final int yRow3 = yRow2 + fontHeight;
        UiDraw.drawText(g, desc4, x, yRow3);
        // Bonus rows go in a fixed order (attack, defense, speed, life, magic, magic attack), and
        // each one advances yDetail by one row.
        int yDetail = yRow3 + fontHeight;
        if (this.getBonusAttack() > 0) {
            UiDraw.drawText(g, new StringBuffer().append("伤害 +").append(this.getBonusAttack()).toString(), x, yDetail);
            yDetail += fontHeight;
        }
        if (this.getBonusDefense() > 0) {
            UiDraw.drawText(g, new StringBuffer().append("防御 +").append(this.getBonusDefense()).toString(), x, yDetail);
            yDetail += fontHeight;
        }
        if (this.getBonusSpeed() > 0) {
            UiDraw.drawText(g, new StringBuffer().append("速度 +").append(this.getBonusSpeed()).toString(), x, yDetail);
            yDetail += fontHeight;
        }
        if (this.getBonusLife() > 0) {
            UiDraw.drawText(g, new StringBuffer().append("生命 +").append(this.getBonusLife()).toString(), x, yDetail);
            yDetail += fontHeight;
        }
        if (this.getBonusMagic() > 0) {
            UiDraw.drawText(g, new StringBuffer().append("魔法 +").append(this.getBonusMagic()).toString(), x, yDetail);
            yDetail += fontHeight;
        }
        if (this.getBonusMagicAttack() > 0) {
            UiDraw.drawText(g, new StringBuffer().append("魔攻 +").append(this.getBonusMagicAttack()).toString(), x, yDetail);
            yDetail += fontHeight;
        }
    }
    
    /**
     * Counts the bonus fields greater than zero and uses that count, 0 to 6, as the index into
     * bonusColors; zero or negative bonuses do not count.
     */
    public int bonusColor() {
        int bonusCount = 0;
        if (this.getBonusAttack() > 0) {
            ++bonusCount;
        }
        if (this.getBonusDefense() > 0) {
            ++bonusCount;
        }
        if (this.getBonusSpeed() > 0) {
            ++bonusCount;
        }
        if (this.getBonusLife() > 0) {
            ++bonusCount;
        }
        if (this.getBonusMagic() > 0) {
            ++bonusCount;
        }
        if (this.getBonusMagicAttack() > 0) {
            ++bonusCount;
        }
        return Item.bonusColors[bonusCount];
    }
    
    /**
     * Same positive-field count as bonusColor; drawDetails uses it to size the box.
     */
    public int countBonuses() {
        int bonusCount = 0;
        if (this.getBonusAttack() > 0) {
            ++bonusCount;
        }
        if (this.getBonusDefense() > 0) {
            ++bonusCount;
        }
        if (this.getBonusSpeed() > 0) {
            ++bonusCount;
        }
        if (this.getBonusLife() > 0) {
            ++bonusCount;
        }
        if (this.getBonusMagic() > 0) {
            ++bonusCount;
        }
        if (this.getBonusMagicAttack() > 0) {
            ++bonusCount;
        }
        return bonusCount;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public void setDescription(final String description) {
        this.description = description;
    }
    
    public void setSlot(final int slot) {
        this.slot = slot;
    }
    
    public void setItemId(final int itemId) {
        this.itemId = itemId;
    }
    
    public void setBasePrice(final int basePrice) {
        this.basePrice = basePrice;
    }
    
    public void setQuantity(final int quantity) {
        this.quantity = quantity;
    }
    
    public void setPower(final int power) {
        this.power = power;
    }
    
    public void setAttribute(final int attribute) {
        this.attribute = attribute;
    }
    
    public void setCategory(final int category) {
        this.category = category;
    }
    
    public void setDurability(final int durability) {
        this.durability = durability;
    }
    
    public void setMaxDurability(final int maxDurability) {
        this.maxDurability = maxDurability;
    }
    
    public void setBonusAttack(final int bonusAttack) {
        this.bonusAttack = bonusAttack;
    }
    
    public void setBonusDefense(final int bonusDefense) {
        this.bonusDefense = bonusDefense;
    }
    
    public void setBonusSpeed(final int bonusSpeed) {
        this.bonusSpeed = bonusSpeed;
    }
    
    public void setBonusLife(final int bonusLife) {
        this.bonusLife = bonusLife;
    }
    
    public void setBonusMagic(final int bonusMagic) {
        this.bonusMagic = bonusMagic;
    }
    
    public void setBonusMagicAttack(final int bonusMagicAttack) {
        this.bonusMagicAttack = bonusMagicAttack;
    }
    
    public void setRepairable(final boolean repairable) {
        this.repairable = repairable;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Pads the hex colour to six digits and wraps it with the name. A colour of 255 gives "ff",
     * which pads to "0000ff", so the label is "#0000ff" + name + "W".
     */
    public String getHexLabel() {
        String color = Integer.toHexString(this.bonusColor());
        final int paddingLength = 6 - color.length();
        for (int index = 0; index < paddingLength; ++index) {
            color = new StringBuffer().append("0").append(color).toString();
        }
        return new StringBuffer().append("#").append(color).append(this.name).append("W").toString();
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public int getSlot() {
        return this.slot;
    }
    
    public int getItemId() {
        return this.itemId;
    }
    
    public int getBasePrice() {
        return this.basePrice;
    }
    
    public int getQuantity() {
        return this.quantity;
    }
    
    public int getPower() {
        return this.power;
    }
    
    public int getAttribute() {
        return this.attribute;
    }
    
    public String getAttributeName() {
        // The element label is looked up in GameState by the raw attribute value.
        return GameState.getElementName(this.attribute);
    }
    
    /**
     * Only categories 2 and 3 map to the item label. Category 4, 5 and any other value fall
     * through to the generic label, even though drawDetails groups 4 with 2 and 3.
     */
    public String getCategoryName() {
        if (this.category == 0) {
            return "武器";
        }
        if (this.category == 1) {
            return "防具";
        }
        if (this.category != 2) {
            if (this.category != 3) {
                return "其它";
            }
        }
        return "道具";
    }
    
    public int getCategory() {
        return this.category;
    }
    
    public int getDurability() {
        return this.durability;
    }
    
    public int getMaxDurability() {
        return this.maxDurability;
    }
    
    public int getBonusAttack() {
        return this.bonusAttack;
    }
    
    public int getBonusDefense() {
        return this.bonusDefense;
    }
    
    public int getBonusSpeed() {
        return this.bonusSpeed;
    }
    
    public int getBonusLife() {
        return this.bonusLife;
    }
    
    public int getBonusMagic() {
        return this.bonusMagic;
    }
    
    public int getBonusMagicAttack() {
        return this.bonusMagicAttack;
    }
    
    public boolean isRepairable() {
        return this.repairable;
    }
    
    /**
     * Lowers this item's quantity by one and clears items[slot] once it is zero or below; the slot
     * field must still match the array position for the right entry to be cleared.
     */
    public void consumeOne() {
        --this.quantity;
        for (int index = 0; index < 207; ++index) {
            if (Item.items[this.slot] != null) {
                if ((Item.items[this.slot]).quantity <= 0) {
                    Item.items[this.slot] = null;
                }
            }
        }
    }
}
