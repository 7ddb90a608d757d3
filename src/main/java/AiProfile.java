/*
 * Reads one AI profile from a resource named after the id, trying the .bin name first and the .gz
 * name only when the .bin resource is missing.
 */
import java.io.DataInputStream;

public class AiProfile
{
    public int aiId = 0;

    public byte priority = 0;

    public byte targetMode = 0;

    public byte stance = 0;

    public int magicChance = 0;

    public int healChance = 0;

    public AiProfile(int aiId)
    {
        String resourcePath = new StringBuffer().append("/ai/ai").append(aiId).append(".bin").toString();
        if (!GameLoop.resourceExists(resourcePath))
        {
            resourcePath = new StringBuffer().append("/ai/ai").append(aiId).append(".gz").toString();
        }
        DataInputStream stream = GameLoop.openResource(resourcePath);
        try
        {
            // The record is five shorts in this order, and the first three are narrowed to bytes.
            // A read failure is only printed, which leaves the later fields at zero.
            this.aiId = aiId;
            this.priority = (byte) stream.readShort();
            this.targetMode = (byte) stream.readShort();
            this.stance = (byte) stream.readShort();
            this.magicChance = stream.readShort();
            this.healChance = stream.readShort();
            stream.close();
            stream = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
