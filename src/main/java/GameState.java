/*
 * Holds the game's global state in static fields and saves it to two MIDP record stores. One store
 * is a small fixed-layout record of play time, payment counters and purchased upgrades; the other
 * is the progress save, holding script variables, monsters, map position and inventory. A purchase
 * goes through confirmPayment, which asks the player, sends the message, counts it and saves the
 * counters record; buyService then applies the bought effect for each service id. The class also
 * holds the damage and reward formulas, which scale by per-thousand factors, and the music restart
 * timing. Every save writer and its loader must handle the same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all callers share one copy of this state; the constructor only resets
 * the play-time tick.
 */
public class GameState {
   /**
    * Saved first in the progress data, after the script variables. buyService 12 reads its hp and
    * mp, so it must be set before that service is offered.
    */
   public static Monster mainMonster = null;
   public static int monsterCapacity = 40;
   /**
    * The array is sized once, from the value monsterCapacity holds at class load (40). Raising
    * monsterCapacity later does not grow it, and the save and load loops would then run past its
    * end.
    */
   public static Monster[] monsters = new Monster[monsterCapacity];
   public static int bonusCount = 0;
   /**
    * Saved as one signed byte, so only values from -128 to 127 survive a save and a load.
    */
   public static int ballCount = 0;
   public static int gold = 0;
   /**
    * Written to the progress save as a single byte, together with lastSlotB.
    */
   public static int lastSlotA = -1;
   public static int lastSlotB = -1;
   public static int mapId = 0;
   public static int musicTrack = 0;
   /**
    * Written with writeUTF in the progress save, so it must be non-null whenever saveProgress
    * runs.
    */
   public static String mapName = "\u6ca1\u6709\u5730\u56fe";
   /**
    * Base time for play-time accounting: each saveGameState adds the whole seconds elapsed since
    * this value and then sets it to now.
    */
   public static long lastTickTime = System.currentTimeMillis();
   public static int stage = 1;
   /**
    * When false, playMusic does nothing; stopMusic still stops the track.
    */
   public static boolean musicEnabled = true;
   public static SoundPlayer soundPlayer = null;
   /**
    * Any part of a second left over at each save is dropped, because lastTickTime is moved to the
    * current time. Example: 2 500 ms since the last tick adds 2, and the 500 ms are lost.
    */
   public static int playTimeSeconds = 0;
   /**
    * Raised once for each successful confirmPayment and saved in the counters record.
    */
   public static int paymentCount = 0;
   /**
    * Updated by confirmPayment next to paymentCount; a particular session id value resets it
    * instead of raising it.
    */
   public static int onlinePaymentCount = 0;
   public static int recordInt3 = 0;
   public static int recordInt4 = 0;
   public static int recordInt5 = 0;
   public static int recordInt6 = 0;
   public static int recordInt7 = 0;
   public static int recordInt8 = 0;
   public static long recordLong = 0L;
   /**
    * Raised by service 10, which refuses once the value is above 3, so starting from 1 it reaches
    * at most 4.
    */
   public static int purchaseCount = 1;
   /**
    * Starts at 5 and grows by 5 with each service 22 purchase, up to 35. loadGameState clamps a
    * larger stored value back down to 35.
    */
   public static int purchaseLevel1 = 5;
   /**
    * Moved along the chain 1, 4, 8, 10 by service 14.
    */
   public static int purchaseLevel2 = 1;
   public static boolean skateboardLearned = false;
   public static boolean recordFlag2 = false;
   public static boolean returnSpellLearned = false;
   public static boolean recordFlag1 = false;
   public static boolean spareFlag = false;
   /**
    * Menu entries for chooseNetworkMode; choosing index 0 turns the test-server flag on, and index
    * 1 turns it off.
    */
   private static final String[] networkModes = new String[]{"\uff23\uff2d\uff37\uff21\uff30", "\uff23\uff2d\uff2e\uff25\uff34"};
   public static final String[] questHints = new String[]{"\u5bfb\u627e\u4f20\u8bf4\u4e2d\u7684\u5b9d\u85cf",
           "\u53bb\u6751\u5317\u6b66\u5668\u5e97\u95e8\u53e3\u627e\u897f\u5c14\u591a",
           "\u53bb\u6751\u4e1c\u5916\u6293\u4e00\u53ea\u8c46\u8747\u7ed9\u897f\u5c14\u591a",
           "\u53bb\u540e\u5c71\u9664\u53bb\u4e3a\u7978\u6751\u6c11\u7684\u602a\u517d",
           "\u5728\u9644\u8fd1\u5bfb\u627e\u8c46\u732a\u76ae\u76ae",
           "\u627e2\u4e2a\u788e\u88c2\u77f3\u5757\u53d7\u4f24\u7684\u8def\u4eba", "\u56de\u5bb6\u627e\u7237\u7237",
           "\u4ece\u6751\u897f\u51fa\u6751\u524d\u5f80\u822a\u7a7a\u6e2f", "\u524d\u5f80\u822a\u7a7a\u6e2f",
           "\u642d\u4e58\u98de\u8247\u524d\u5f80\u8bfa\u59c6\u57ce", "\u53bb\u65c5\u9986\u5403\u63d2\u70e7",
           "\u627e\u65c5\u9986\u8001\u677f\u4e70\u63d2\u70e7",
           "\u642d\u4e58\u98de\u8247\u524d\u5f80\u8bfa\u59c6\u57ce", "\u5728\u822a\u7a7a\u6e2f\u91cc\u8f6c\u8f6c",
           "\u642d\u4e58\u98de\u8247\u524d\u5f80\u8bfa\u59c6\u57ce",
           "\u642d\u4e58\u98de\u8247\u524d\u5f80\u8bfa\u59c6\u57ce",
           "\u5728\u98de\u8247\u5854\u697c\u65c1\u8fb9\u7684\u552e\u7968\u70b9\u4e70\u8239\u7968",
           "\u671d\u4e1c\u524d\u5f80\u8bfa\u59c6\u57ce\u5bfb\u627e\u65c5\u9986",
           "\u5728\u65c5\u9986\u4f11\u606f\u4e00\u665a",
           "\u5bfb\u627e\u9a6f\u517d\u5e08\u8003\u8bd5\u7684\u62a5\u540d\u70b9",
           "\u5c06\u4fe1\u4ea4\u7ed9\u730e\u4eba\u5de5\u4f1a\u7684\u4e3d\u4e1d",
           "\u56de\u9b54\u517d\u540c\u76df\u627e\u8003\u5b98\u95ee\u95ee\u571f\u4e4b\u79d8\u5883\u7684\u60c5\u51b5",
           "\u524d\u5f80\u571f\u4e4b\u79d8\u5883\u5bfb\u627e\u4e3d\u4e1d\u6240\u8bf4\u7684\u6c34\u6676",
           "\u8fd4\u56de\u730e\u4eba\u5de5\u4f1a\u5c06\u6c34\u6676\u4ea4\u7ed9\u4e3d\u4e1d",
           "\u5c06\u6c34\u6676\u788e\u7247\u4ea4\u7ed9\u9b54\u517d\u540c\u76df\u7684\u8003\u5b98",
           "\u5728\u57ce\u91cc\u8f6c\u8f6c", "\u53bb\u65c5\u9986\u4f11\u606f",
           "\u524d\u5f80\u9b54\u517d\u540c\u76df\u63a5\u53d7\u8003\u8bd5",
           "\u524d\u5f80\u571f\u4e4b\u79d8\u5883\u7b2c\u4e09\u5c42\u6218\u80dc\u79d8\u5883\u5730\u5b88\u62a4\u8005",
           "\u8fd4\u56de\u9b54\u517d\u540c\u76df\u5b8c\u6210\u7b2c\u4e00\u9636\u6bb5\u7684\u8003\u8bd5",
           "\u524d\u5f80\u96f7\u4e4b\u79d8\u5883\u5f00\u59cb\u7b2c\u4e8c\u9636\u6bb5\u7684\u8003\u8bd5",
           "\u4eca\u540e\u7684\u6e38\u620f\u5185\u5bb9\u5c31\u8981\u60a8\u81ea\u5df1\u63a2\u7d22\u5566\uff01"};
   /**
    * Id of the track playMusic last started; -1 means none, so the next call starts whatever id it
    * is given.
    */
   private static int activeTrackId = -1;
   /**
    * Time in milliseconds after which playMusic may restart the active track.
    */
   private static long nextRestartTime = 0L;
   public static final Domain emptyTable = null;
   /**
    * Its getBonus results act as per-thousand multipliers in calcDamage, calcSkillDamage and
    * calcReward, so a result of 1000 leaves a value unchanged.
    */
   public static Domain balanceTable = new Domain(0);
   public static Domain secondaryTable = null;
   /**
    * Passed as the third getBonus argument in both damage formulas.
    */
   public static int difficulty = 0;
   public static int attackIndexLimit = 7;
   public static int defenseIndexLimit = 7;
   /**
    * Indexed by showError. Index 11 is shown when confirmPayment fails to send, and indices 0 to 5
    * and 8 are followed by a purchase offer.
    */
   public static final String[] errorMessages = new String[]{"\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94b1\u54ce\u3002",
           "\u6ca1\u6709\u7075\u9b42\u7403\u4e86\u3002", "\u4f60\u7684\u5fa1\u602a\u7b49\u7ea7\u4e0d\u591f\u3002",
           "\u4ed3\u5e93\u5bb9\u91cf\u4e0d\u591f\u4e86\u3002",
           "\u4f60\u4e0d\u4f1a\u6ed1\u677f\u6280\u80fd\u6240\u4ee5\u65e0\u6cd5\u4f7f\u7528\u6ed1\u677f\u9b54\u6756\u3002",
           "\u4f60\u4e0d\u4f1a\u56de\u57ce\u9b54\u6cd5\u6240\u4ee5\u65e0\u6cd5\u4f7f\u7528\u56de\u57ce\u9b54\u6756\u3002",
           "\u8fd9\u662f\u7ed9\u602a\u7269\u7528\u7684\u54ce\u3002",
           "\u4f60\u4e0d\u80fd\u51fa\u552e\u8fd9\u4ef6\u7269\u54c1\u3002",
           "\u60a8\u662f\u76d7\u7248\u6e38\u620f\u53d7\u5bb3\u8005\uff0c\u5c06\u65e0\u6cd5\u4eab\u53d7\u5230\u4ee5\u540e\u7684\u7cbe\u5f69\u5185\u5bb9\u3002\u8bf7\u4e0b\u8f7d\u6b63\u7248\u6e38\u620f\uff0c\u4ed8\u8d392\u5143\u7acb\u5373\u83b7\u8d605000\u94b1\u5e01\u5e76\u8f6c\u6362\u6210\u6b63\u7248\u7528\u6237\u3002",
           "\u65e0\u6cd5\u4e22\u5f03\u6216\u51fa\u552e\u88c5\u5907\u7740\u7684\u7269\u54c1\u3002",
           "\u8fd9\u4ef6\u7269\u54c1\u4e0d\u80fd\u88ab\u4e22\u5f03\u3002", "\u652f\u4ed8\u5931\u8d25\u3002",
           "\u4e0d\u80fd\u66ff\u6362\u53c2\u6218\u7684\u602a\u517d", "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\u3002"};
   /**
    * In-memory snapshot of the map and positions, filled by saveMapState and applied by
    * restoreMapState; it is not written to any record store.
    */
   private static String savedMapName = null;
   /**
    * Stays -1 until the first saveMapState, so a restore before that sets mapId to -1 and mapName
    * to null.
    */
   public static int savedMapId = -1;
   private static int savedTrackId = 0;
   public static int savedPosX = 0;
   public static int savedPosY = 0;
   public static short savedLayer = 0;
   private static int savedAnimId = 0;
   private static int savedCompanionX = 0;
   private static int savedCompanionY = 0;
   private static int savedCompanionAnimId = 0;
   /**
    * Eleven entries, so getPersonalityName accepts indices 0 to 10.
    */
   private static final String[] personalityNames = new String[]{"\u666e\u901a", "\u52c7\u6562", "\u5364\u83bd", "\u806a\u660e", "\u72e1\u733e",
           "\u75f4\u5446", "\u80c6\u5c0f", "\u5b71\u5f31", "\u7b28\u91cd", "\u7075\u654f", "\u9a84\u50b2"};
   /**
    * Six entries. Index 5 is the element that applyElementBonus treats as neutral.
    */
   private static final String[] elementNames = new String[]{"\u98ce", "\u96f7", "\u5730", "\u6c34", "\u706b", "\u65e0"};

   /**
    * Resets the tick so that time before construction is not counted as play time.
    */
   public GameState() {
      lastTickTime = System.currentTimeMillis();
   }

   /**
    * Returns true only when the player picks the first option and SmsSender reports the send
    * succeeded. Callers in buyService apply the bought effect only on true.
    */
   public static boolean confirmPayment(String prompt, int serviceId) {
      GameCanvas canvas = TitleScreen.canvas;
      // The prompt box is inset 10 pixels on each side of a 240 by 320 area.
      UiDraw.setBounds(10, 10, 240 - 20, 320 - 20);
      UiDraw.drawColoredText(GameCanvas.frameGraphics, prompt);
      // Only option 0 goes ahead; any other result, including a cancelled menu, declines without
      // sending anything.
      if (UiDraw.runMenu(GameCanvas.frameGraphics, new String[]{"\u662f", "\u5426"}) != 0) {
         return false;
      } else {
         boolean sent = SmsSender.sendWithRetry(serviceId);
         if (!sent) {
            // A failed send shows error 11 and leaves the counters and the saved record as they
            // were.
            showError(11);
         } else {
            ++paymentCount;
            // When the session id equals this fixed literal, the online counter is reset to zero
            // rather than incremented.
            if (ServerConnection.sessionId.equals("0000000000000000")) {
               onlinePaymentCount = 0;
            } else {
               ++onlinePaymentCount;
            }

            // Saves the counters at once, so the payment is recorded even if the player never
            // saves progress afterwards.
            saveGameState();
         }

         return sent;
      }
   }

   /**
    * Each branch asks for payment through confirmPayment and, only on success, applies its effect
    * and saves. Upgrades that live in the counters record use saveGameState; gold, items, hp and
    * storage use saveProgress, which also writes the counters record. An id that matches no branch
    * does nothing.
    */
   public static void buyService(int serviceId) {
      if (serviceId == 10) {
         // Example: at 3 the offer is made and a purchase raises the value to 4; after that, every
         // call shows the refusal dialog.
         if (purchaseCount > 3) {
            UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", new StringBuffer().append("\u60a8\u5df2\u7ecf\u662f").append(purchaseCount).append("\u500d\u7ecf\u9a8c\u4e86\uff0c\u4e0d\u80fd\u518d\u8d2d\u4e70\u8fd9\u4e2a\u670d\u52a1\u4e86\u3002").toString(), -1);
         } else if (confirmPayment(new StringBuffer().append("\u7ecf\u9a8c\u589e\u52a01\u500d\uff0c\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\uff0c\u60a8\u73b0\u5728\u662f").append(purchaseCount).append("\u500d\u7ecf\u9a8c\u3002").toString(), 10)) {
            ++purchaseCount;
            UiDraw.showSystemMessage(new StringBuffer().append("\u60a8\u83b7\u5f97\u7684\u7ecf\u9a8c\u5c06\u589e\u52a0\u4e3a").append(purchaseCount).append("\u500d\u3002").toString());
            saveGameState();
         }
      } else if (serviceId == 11) {
         if (confirmPayment("\u7acb\u5373\u589e\u52a05000\u91d1\u94b1\uff0c\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", 11)) {
            UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", "\u4f60\u83b7\u5f97\u4e865000\u91d1\u94b1\u3002", -1);
            gold += 5000;
            saveProgress();
         }
      } else if (serviceId == 14) {
         // Above 10 the refusal dialog is shown. At exactly 10, or any value outside the chain, no
         // branch matches and nothing is shown.
         if (purchaseLevel2 > 10) {
            UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", "\u60a8\u7684\u5fa1\u517d\u7b49\u7ea7\u5df2\u7ecf\u662f\u6700\u9ad8\u7b49\u7ea7\u65e0\u6cd5\u63d0\u5347\u4e86\u3002", -1);
         } else if (purchaseLevel2 == 1) {
            if (confirmPayment("\u5f53\u524d\u5fa1\u517d\u7b49\u7ea71\u7ea7\uff0c\u8981\u63d0\u9ad8\u7b49\u7ea7\u52304\u7ea7\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", 14)) {
               purchaseLevel2 = 4;
               UiDraw.showSystemMessage(new StringBuffer().append("\u60a8\u7684\u5fa1\u517d\u7b49\u7ea7\u63d0\u5347\u5230\u4e86").append(purchaseLevel2).append("\u7ea7\u3002").toString());
               saveGameState();
            }
         } else if (purchaseLevel2 == 4) {
            if (confirmPayment("\u5f53\u524d\u5fa1\u517d\u7b49\u7ea74\u7ea7\uff0c\u8981\u63d0\u9ad8\u7b49\u7ea7\u52308\u7ea7\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", purchaseLevel2)) {
               purchaseLevel2 = 8;
               UiDraw.showSystemMessage(new StringBuffer().append("\u60a8\u7684\u5fa1\u517d\u7b49\u7ea7\u63d0\u5347\u5230\u4e86").append(purchaseLevel2).append("\u7ea7\u3002").toString());
               saveGameState();
            }
         } else if (purchaseLevel2 == 8 && confirmPayment("\u5f53\u524d\u5fa1\u517d\u7b49\u7ea78\u7ea7\uff0c\u8981\u63d0\u9ad8\u7b49\u7ea7\u523010\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", purchaseLevel2)) {
            purchaseLevel2 = 10;
            UiDraw.showSystemMessage(new StringBuffer().append("\u60a8\u7684\u5fa1\u517d\u7b49\u7ea7\u63d0\u5347\u5230\u4e86").append(purchaseLevel2).append("\u7ea7\u3002").toString());
            saveGameState();
         }
      } else if (serviceId == 17) {
         if (confirmPayment("\u7acb\u5373\u5b66\u4f1a\u6ed1\u677f\u6280\u80fd\uff0c\u53ef\u4ee5\u8fc5\u901f\u79fb\u52a8\u5e76\u4e14\u4e0d\u4f1a\u9047\u5230\u654c\u4eba\uff0c\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", 17)) {
            UiDraw.showSystemMessage("\u60a8\u5b66\u4f1a\u4e86\u6ed1\u677f\u6280\u80fd\u3002");
            skateboardLearned = true;
            saveGameState();
         }
      } else if (serviceId == 12) {
         if (confirmPayment("\u7acb\u5373\u590d\u6d3b\u5e76\u8865\u5145\u5230\u6700\u4f73\u72b6\u6001\uff0c\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", 12)) {
            // Restores the main monster and the first three monster slots to full hp and mp, then
            // clears the exit request on the game screen.
            mainMonster.hp = mainMonster.maxHp;
            mainMonster.mp = mainMonster.maxMp;

            // Only slots 0 to 2 are refilled; null slots are skipped and slots from 3 up are left
            // as they are.
            for(int slot = 0; slot < 3; ++slot) {
               if (monsters[slot] != null) {
                  monsters[slot].hp = monsters[slot].maxHp;
                  monsters[slot].mp = monsters[slot].maxMp;
               }
            }

            GameScreen.exitRequested = false;
            saveProgress();
         }
      } else if (serviceId == 21) {
         if (confirmPayment("\u7acb\u5373\u83b7\u5f9710\u4e2a\u7075\u9b42\u4e4b\u7403\uff0c\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", 21)) {
            UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", "\u83b7\u5f97\u4e8610\u4e2a\u7075\u9b42\u7403\u3002", -1);
            // Adds ten of item 206 before saving progress.
            Item.addItem(206, 10);
            saveProgress();
         }
      } else if (serviceId == 22) {
         // Six purchases take the value from 5 to 35. Example: at 30 the offer is for 35; at 35
         // the else branch reports that storage is already at its maximum.
         if (purchaseLevel1 < 35) {
            // The new capacity is computed before payment but stored only once payment succeeds.
            int newCapacity = purchaseLevel1 + 5;
            if (confirmPayment(new StringBuffer().append("\u5c06\u4ed3\u5e93\u5bb9\u91cf\u6269\u5145\u5230").append(newCapacity).append("\uff0c\u60a8\u53ea\u9700").append("\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21").append("\u3002").toString(), 22)) {
               purchaseLevel1 = newCapacity;
               UiDraw.showSystemMessage(new StringBuffer().append("\u4ed3\u5e93\u5bb9\u91cf\u6269\u5145\u5230\u4e86").append(newCapacity).append("\u3002").toString());
               saveProgress();
            }
         } else {
            UiDraw.showSystemMessage("\u4ed3\u5e93\u5df2\u7ecf\u6269\u5145\u5230\u6700\u5927\u3002");
         }
      } else if (serviceId == 25) {
         if (confirmPayment("\u5b66\u4e60\u56de\u57ce\u9b54\u6cd5\uff0c\u53ef\u4ee5\u968f\u65f6\u56de\u5230\u6700\u8fd1\u7684\u57ce\u9547\uff0c\u60a8\u53ea\u9700\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u3002", 25)) {
            returnSpellLearned = true;
            saveGameState();
            UiDraw.showSystemMessage("\u4f60\u5b66\u4f1a\u56de\u57ce\u9b54\u6cd5\u4e86\u54ce\u3002");
         }
      } else if (serviceId == 26 && confirmPayment("\u8bf7\u4e0b\u8f7d\u6b63\u7248\u6e38\u620f\uff0c\u8d44\u8d391\u5143/\u53d1\u9001\u4e24\u6b21\u7acb\u5373\u83b7\u5f975000\u94b1\u5e01\u5e76\u8f6c\u6362\u6210\u6b63\u7248\u7528\u6237\u3002", 26)) {
         // Gold is set to 5000 rather than increased, and every purchased upgrade returns to its
         // starting value before the counters are saved.
         gold = 5000;
         purchaseCount = 1;
         purchaseLevel2 = 1;
         purchaseLevel1 = 5;
         skateboardLearned = false;
         recordFlag2 = false;
         returnSpellLearned = false;
         recordFlag1 = false;
         saveGameState();
         UiDraw.showSystemMessage("\u8c22\u8c22\u5408\u4f5c\uff0c\u7cfb\u7edf\u6b63\u5728\u9a8c\u8bc1\u60a8\u7684\u4fe1\u606f\uff0c\u57285\u5206\u949f\u5185\u4e3a\u60a8\u5f00\u901a\u670d\u52a1\u3002");
      }

   }

   /**
    * The choice sets ServerConnection.useTestServer. The confirmation text is built from that flag
    * after it is set, so it names the mode that is now in effect.
    */
   public static void chooseNetworkMode() {
      UiDraw.showSystemMessage("\u8bf7\u9009\u62e9\u60a8\u7684\u7f51\u7edc\u8fde\u63a5\u6a21\u5f0f\u3002");
      int choice = UiDraw.runMenu(GameCanvas.frameGraphics, networkModes);
      if (choice == 0) {
         ServerConnection.useTestServer = true;
      } else if (choice == 1) {
         ServerConnection.useTestServer = false;
      }

      // A negative menu result means nothing was chosen; the setting is kept and no message is
      // shown.
      if (choice >= 0) {
         String message = "\u60a8\u5c06\u7f51\u7edc\u8bbe\u7f6e\u6210\u4e86";
         if (ServerConnection.useTestServer) {
            message = new StringBuffer().append(message).append(networkModes[0]).toString();
         } else {
            message = new StringBuffer().append(message).append(networkModes[1]).toString();
         }

         UiDraw.showSystemMessage(message);
      }

   }

   // Restarts the same track only after its 60-80 second delay has passed.
   public static void playMusic(int trackId) {
      // A repeat call for the active track restarts it only after its delay has passed. A
      // different id restarts immediately and becomes the active one.
      if (musicEnabled) {
         if (trackId == activeTrackId && System.currentTimeMillis() > nextRestartTime) {
            GameLoop.playTrack(trackId);
            nextRestartTime = System.currentTimeMillis() + GameLoop.randomBetween(60000, 80000);
         } else if (trackId != activeTrackId) {
            GameLoop.playTrack(trackId);
            // Stored so that later calls with the same id go through the timed branch instead of
            // restarting at once.
            activeTrackId = trackId;
            nextRestartTime = System.currentTimeMillis() + GameLoop.randomBetween(60000, 80000);
         }

      }
   }

   /**
    * Resetting to -1 means the next playMusic call starts whatever id it is given.
    */
   public static void stopMusic() {
      GameLoop.stopTrack();
      activeTrackId = -1;
      nextRestartTime = 0L;
   }

   /**
    * Reads record 1 of the counters store; an empty store keeps every default. If an exception
    * occurs, it is printed and any fields already read keep their new values.
    */
   public static void loadGameState() {
      try {
         RecordStore store = RecordStore.openRecordStore("P24SRMS_4", true);
         if (store.getNumRecords() < 1) {
            store.closeRecordStore();
            return;
         }

         // Twelve ints (48 bytes), four flag bytes and one 8-byte long make exactly the 60 bytes
         // that saveGameState writes.
         byte[] data = new byte[60];
         store.getRecord(1, data, 0);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         playTimeSeconds = in.readInt();
         paymentCount = in.readInt();
         onlinePaymentCount = in.readInt();
         recordInt3 = in.readInt();
         recordInt4 = in.readInt();
         recordInt5 = in.readInt();
         recordInt6 = in.readInt();
         recordInt7 = in.readInt();
         recordInt8 = in.readInt();
         purchaseCount = in.readInt();
         purchaseLevel2 = in.readInt();
         purchaseLevel1 = in.readInt();
         // Keeps the capacity within the cap that buyService enforces when selling expansions.
         if (purchaseLevel1 > 35) {
            purchaseLevel1 = 35;
         }

         // Flags are stored as 0 for true and 1 for false.
         if (in.readByte() == 0) {
            skateboardLearned = true;
         } else {
            skateboardLearned = false;
         }

         if (in.readByte() == 0) {
            recordFlag1 = true;
         } else {
            recordFlag1 = false;
         }

         if (in.readByte() == 0) {
            recordFlag2 = true;
         } else {
            recordFlag2 = false;
         }

         if (in.readByte() == 0) {
            returnSpellLearned = true;
         } else {
            returnSpellLearned = false;
         }

         recordLong = in.readLong();
         in.close();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Adds the play time since the last tick, then rewrites record 1 in full, using the same field
    * order loadGameState reads.
    */
   public static void saveGameState() {
      try {
         byte[] placeholder = new byte[]{0};
         RecordStore store = RecordStore.openRecordStore("P24SRMS_4", true);
         // A new store gets a one-byte placeholder first, so that record id 1 exists for setRecord
         // below.
         if (store.getNumRecords() < 1) {
            store.addRecord(placeholder, 0, placeholder.length);
         }

         long now = System.currentTimeMillis();
         long elapsed = now - lastTickTime;
         lastTickTime = now;
         // Example: 65 500 ms since the last tick adds 65 seconds.
         playTimeSeconds = (int)((long)playTimeSeconds + elapsed / 1000L);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(playTimeSeconds);
         out.writeInt(paymentCount);
         out.writeInt(onlinePaymentCount);
         out.writeInt(recordInt3);
         out.writeInt(recordInt4);
         out.writeInt(recordInt5);
         out.writeInt(recordInt6);
         out.writeInt(recordInt7);
         out.writeInt(recordInt8);
         out.writeInt(purchaseCount);
         out.writeInt(purchaseLevel2);
         out.writeInt(purchaseLevel1);
         // Flags are written as 0 for true and 1 for false, the same encoding the loader checks.
         if (skateboardLearned) {
            out.writeByte(0);
         } else {
            out.writeByte(1);
         }

         if (recordFlag1) {
            out.writeByte(0);
         } else {
            out.writeByte(1);
         }

         if (recordFlag2) {
            out.writeByte(0);
         } else {
            out.writeByte(1);
         }

         if (returnSpellLearned) {
            out.writeByte(0);
         } else {
            out.writeByte(1);
         }

         out.writeLong(recordLong);
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Factors come from balanceTable in thousandths. Example with both factors at 1000, attack 200
    * and defense 100: 200×900/1000 − 50 = 130, both rescalings keep 130, and the random step gives
    * 130 or up to about 10% more.
    */
   public static int calcDamage(int attack, int defense, int attackIndex, int defenseIndex) {
      int scaledAttack = balanceTable.getBonus(0, attackIndexLimit, difficulty, attackIndex) * attack / 1000;
      int scaledDefense = balanceTable.getBonus(0, defenseIndexLimit, difficulty, defenseIndex) * defense / 1000;
      // Defense first takes away its per-thousand share of the attack, then half its value is
      // subtracted; a defense of 1000 or more leaves only the subtraction.
      int damage = scaledAttack * (1000 - scaledDefense) / 1000 - scaledDefense / 2;
      // The floor of 1 is applied before the final scaling, so factors below 1000 can still bring
      // the result down to 0 through integer division.
      if (damage < 1) {
         damage = 1;
      }

      int result = balanceTable.getBonus(0, attackIndexLimit, difficulty, attackIndex) * damage / 1000;
      result = balanceTable.getBonus(0, defenseIndexLimit, difficulty, defenseIndex) * result / 1000;
      return result * GameLoop.randomBetween(1000, 1100) / 1000;
   }

   /**
    * Uses the same factor lookups and final random step as calcDamage, but grows the base value by
    * the scaled power instead of weighing attack against defense.
    */
   public static int calcSkillDamage(int power, int base, int attackIndex, int defenseIndex) {
      int scaledPower = balanceTable.getBonus(0, attackIndexLimit, difficulty, attackIndex) * power / 1000;
      int boosted;
      if (scaledPower < 0) {
         boosted = 0;
      }

      // The base grows by scaledPower/500 of itself. Example: base 40 and scaledPower 250 give 40
      // + 40×250/500 = 60.
      boosted = base + base * scaledPower / 500;
      int result = balanceTable.getBonus(0, attackIndexLimit, difficulty, attackIndex) * boosted / 1000;
      result = balanceTable.getBonus(0, defenseIndexLimit, difficulty, defenseIndex) * result / 1000;
      return result * GameLoop.randomBetween(1000, 1100) / 1000;
   }

   /**
    * Level is a divisor and must not be zero. Each input becomes v×400/level + v×100/2, a
    * non-positive input counts as 0, and each part is scaled by its per-thousand factor before the
    * sum is divided by 100.
    */
   public static int calcReward(int level, int first, int second, int third, int firstIndex, int secondIndex, int thirdIndex) {
      // Example: level 10 and first 20 give 800 + 1000 = 1800; with a factor of 1000 and the other
      // inputs at 0, the total is 1800/100 = 18.
      int firstValue = first * 400 / level + first * 100 / 2;
      int secondValue = second * 400 / level + second * 100 / 2;
      int thirdValue = third * 400 / level + third * 100 / 2;
      if (first <= 0) {
         firstValue = 0;
      }

      if (second <= 0) {
         secondValue = 0;
      }

      if (third <= 0) {
         thirdValue = 0;
      }

      int firstPart = firstValue * balanceTable.getBonus(0, 0, 2, firstIndex) / 1000;
      int secondPart = secondValue * balanceTable.getBonus(0, 0, 2, secondIndex) / 1000;
      int thirdPart = thirdValue * balanceTable.getBonus(0, 0, 2, thirdIndex) / 1000;
      int total = firstPart + secondPart + thirdPart;
      total /= 100;
      return total;
   }

   // Each element is 25% stronger against the next one in the cycle; element 5 is neutral.
   public static int applyElementBonus(int attackerElement, int defenderElement, int value) {
      int result = value;
      int factor = 1000;
      // If either side is 5, the factor stays at 1000. Identical elements and non-adjacent pairs
      // also match no branch and stay at 1000.
      if (attackerElement != 5 && defenderElement != 5) {
         if (attackerElement == 0 && defenderElement == 1) {
            factor += 250;
         } else if (attackerElement == 1 && defenderElement == 0) {
            factor -= 250;
         } else if (attackerElement == 1 && defenderElement == 2) {
            factor += 250;
         } else if (attackerElement == 2 && defenderElement == 1) {
            factor -= 250;
         } else if (attackerElement == 2 && defenderElement == 3) {
            factor += 250;
         } else if (attackerElement == 3 && defenderElement == 2) {
            factor -= 250;
         } else if (attackerElement == 3 && defenderElement == 4) {
            factor += 250;
         } else if (attackerElement == 4 && defenderElement == 3) {
            factor -= 250;
         } else if (attackerElement == 4 && defenderElement == 0) {
            factor += 250;
         } else if (attackerElement == 0 && defenderElement == 4) {
            factor -= 250;
         }
      } else {
         factor += 0;
      }

      // Example: attacker 0 against defender 1 with value 80 gives 80×1250/1000 = 100; the reverse
      // pairing gives 80×750/1000 = 60.
      result = result * factor / 1000;
      return result;
   }

   /**
    * An id outside the message table throws before anything is shown. Id 11, which confirmPayment
    * uses, maps to no service, so a failed payment never leads straight into another offer.
    */
   public static void showError(int errorId) {
      UiDraw.showSystemMessage(errorMessages[errorId]);
      if (errorId == 0) {
         buyService(11);
      } else if (errorId == 1) {
         buyService(21);
      } else if (errorId == 2) {
         buyService(14);
      } else if (errorId == 3) {
         buyService(22);
      } else if (errorId == 4) {
         buyService(17);
      } else if (errorId == 5) {
         buyService(25);
      } else if (errorId != 6 && errorId != 7 && errorId == 8) {
         buyService(26);
      }

   }

   /**
    * GameScreen.player and GameScreen.companion must be non-null. Only references and numbers are
    * copied into the snapshot fields.
    */
   public static void saveMapState() {
      savedMapName = mapName;
      savedMapId = mapId;
      savedTrackId = musicTrack;
      savedPosX = GameScreen.player.x;
      savedPosY = GameScreen.player.y;
      savedLayer = GameScreen.player.layer;
      savedAnimId = GameScreen.player.animId;
      savedCompanionX = GameScreen.companion.x;
      savedCompanionY = GameScreen.companion.y;
      savedCompanionAnimId = GameScreen.companion.animId;
   }

   /**
    * Writes the snapshot back unchanged. Called before any saveMapState, it leaves mapName null,
    * which saveProgress cannot write.
    */
   public static void restoreMapState() {
      mapName = savedMapName;
      mapId = savedMapId;
      musicTrack = savedTrackId;
      GameScreen.player.x = savedPosX;
      GameScreen.player.y = savedPosY;
      GameScreen.player.layer = savedLayer;
      GameScreen.player.animId = savedAnimId;
      GameScreen.companion.x = savedCompanionX;
      GameScreen.companion.y = savedCompanionY;
      GameScreen.companion.animId = savedCompanionAnimId;
   }

   /**
    * Record 1 receives the serialized progress and record 2 its length. The counters record is
    * then saved and the completion dialog drawn whether or not the write succeeded.
    */
   public static void saveProgress() {
      try {
         byte[] placeholder = new byte[]{0};
         RecordStore store = RecordStore.openRecordStore("P24_Save_2", true);
         // A new store gets two placeholders, so that record ids 1 and 2 both exist for the
         // setRecord calls below.
         if (store.getNumRecords() < 1) {
            store.addRecord(placeholder, 0, placeholder.length);
            store.addRecord(placeholder, 0, placeholder.length);
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // loadProgress reads exactly this many id and value pairs, so the count must equal the
         // number of ids the loop below writes.
         out.writeShort(ScriptEngine.countVariables());

         int i;
         // Slots with a negative id count as empty and are skipped; each value is written as a
         // single byte.
         for(i = 0; i < 1000; ++i) {
            if (ScriptEngine.variableIds[i] >= 0) {
               System.out.println(new StringBuffer().append("SaveData[").append(ScriptEngine.variableIds[i]).append("]=").append(ScriptEngine.variableValues[i]).toString());
               out.writeShort(ScriptEngine.variableIds[i]);
               out.writeByte(ScriptEngine.variableValues[i]);
            }
         }

         writeMonster(out, mainMonster);
         out.writeUTF(mapName);
         out.writeInt(mapId);
         out.writeInt(musicTrack);
         out.writeInt(GameScreen.player.x);
         out.writeInt(GameScreen.player.y);
         // The layer is written as an int here; loadProgress narrows it back to a byte.
         out.writeInt(GameScreen.player.layer);
         out.writeInt(GameScreen.player.animId);
         out.writeInt(GameScreen.companion.x);
         out.writeInt(GameScreen.companion.y);
         out.writeInt(GameScreen.companion.animId);
         out.writeByte(ballCount);
         out.writeInt(gold);
         out.writeByte(lastSlotA);
         out.writeByte(lastSlotB);

         // One entry per slot: a monster's full record, or only the -1 marker for an empty slot.
         for(i = 0; i < monsterCapacity; ++i) {
            writeMonster(out, monsters[i]);
         }

         // One entry per item slot, using the same -1 marker for empty slots.
         for(i = 0; i < 207; ++i) {
            writeItem(out, Item.getItem(i));
         }

         // Five reserved entries, each only the -1 marker; loadProgress consumes them with
         // skipProgressSlot.
         for(i = 0; i < 5; ++i) {
            writeEmptySlot(out);
         }

         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         // The length is stored on its own because loadProgress must size its buffer before it can
         // read record 1.
         byte[] lengthData = encodeInt(data.length);
         store.setRecord(1, data, 0, data.length);
         store.setRecord(2, lengthData, 0, lengthData.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         UiDraw.showSystemMessage(e.getMessage());
      }

      // Runs even after a failed write, so the counters record and play time are still saved.
      saveGameState();
      UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", "\u5b58\u50a8\u5b8c\u6bd5\u3002", -1);
   }

   /**
    * Returns true only after every section has been read. With fewer than two records, or on any
    * exception, it shows the no-progress dialog and returns false. Fields read before an exception
    * keep their new values.
    */
   public static boolean loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("P24_Save_2", true);
         if (store.getNumRecords() < 2) {
            store.closeRecordStore();
            UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", "\u6ca1\u6709\u4efb\u4f55\u8fdb\u5ea6\u3002", -1);
            return false;
         }

         // Record 2 holds the length of the save data in record 1.
         byte[] data = new byte[4];
         store.getRecord(2, data, 0);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         int length = in.readInt();
         in.close();
         data = new byte[length];
         store.getRecord(1, data, 0);
         in = new DataInputStream(new ByteArrayInputStream(data));
         short entryCount = in.readShort();

         // Pairs are placed in the first entryCount slots of the id and value arrays, not their
         // original positions; later slots keep whatever they held before.
         for(int i = 0; i < entryCount; ++i) {
            ScriptEngine.variableIds[i] = in.readShort();
            ScriptEngine.variableValues[i] = in.readByte();
            System.out.println(new StringBuffer().append("LoadData[").append(ScriptEngine.variableIds[i]).append("]=").append(ScriptEngine.variableValues[i]).toString());
         }

         mainMonster = readMonster(in);
         mapName = in.readUTF();
         mapId = in.readInt();
         musicTrack = in.readInt();
         GameScreen.player.x = in.readInt();
         GameScreen.player.y = in.readInt();
         // Narrows the int written by saveProgress back to a byte.
         GameScreen.player.layer = (byte)in.readInt();
         GameScreen.player.animId = in.readInt();
         GameScreen.companion.x = in.readInt();
         GameScreen.companion.y = in.readInt();
         GameScreen.companion.animId = in.readInt();
         ballCount = in.readByte();
         gold = in.readInt();
         // Slots up to 206 are stored in one unsigned byte; the -1 of no item comes back as 255,
         // which names no slot either.
         lastSlotA = in.readUnsignedByte();
         lastSlotB = in.readUnsignedByte();

         int i;
         // Each slot is read in the same order saveProgress wrote it; an empty marker leaves the
         // slot null.
         for(i = 0; i < monsterCapacity; ++i) {
            monsters[i] = null;
            monsters[i] = readMonster(in);
         }

         for(i = 0; i < 207; ++i) {
            Item.items[i] = null;
            Item.items[i] = readItem(in);
         }

         // Consumes the five reserved entries so that the stream ends where the writer stopped.
         for(i = 0; i < 5; ++i) {
            skipProgressSlot(in);
         }

         in.close();
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         UiDraw.drawDialog(GameCanvas.frameGraphics, "\u7cfb\u7edf", "\u6ca1\u6709\u4efb\u4f55\u8fdb\u5ea6\u3002", -1);
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Encodes the value as four big-endian bytes. Example: 1234 becomes 0, 0, 4, 210. The result is
    * null only if the stream throws.
    */
   public static byte[] encodeInt(int value) {
      byte[] result = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(value);
         result = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   private static void writeItem(DataOutputStream out, Item item) throws Exception {
      // A null item is written as only the -1 marker, which readItem turns back into null.
      if (item == null) {
         out.writeShort(-1);
      } else {
         out.writeShort(item.getItemId());
         out.writeInt(item.getSlot());
         out.writeUTF(item.getName());
         out.writeUTF(item.getDescription());
         out.writeInt(item.getBasePrice());
         out.writeInt(item.getQuantity());
         out.writeInt(item.getPower());
         out.writeInt(item.getAttribute());
         out.writeInt(item.getCategory());
         out.writeInt(item.getDurability());
         out.writeInt(item.getMaxDurability());
         out.writeInt(item.getBonusAttack());
         out.writeInt(item.getBonusDefense());
         out.writeInt(item.getBonusSpeed());
         out.writeInt(item.getBonusLife());
         out.writeInt(item.getBonusMagic());
         out.writeInt(item.getBonusMagicAttack());
         // Written as 0 for true and 1 for false, the encoding readItem checks.
         if (item.isRepairable()) {
            out.writeByte(0);
         } else {
            out.writeByte(1);
         }

      }
   }

   /**
    * Any negative id marks an empty slot. Otherwise the fields are read in exactly the order
    * writeItem wrote them.
    */
   private static Item readItem(DataInputStream in) throws Exception {
      short itemId = in.readShort();
      if (itemId < 0) {
         return null;
      } else {
         Item item = new Item();
         item.setItemId(itemId);
         item.setSlot(in.readInt());
         item.setName(in.readUTF());
         item.setDescription(in.readUTF());
         item.setBasePrice(in.readInt());
         item.setQuantity(in.readInt());
         item.setPower(in.readInt());
         item.setAttribute(in.readInt());
         item.setCategory(in.readInt());
         item.setDurability(in.readInt());
         item.setMaxDurability(in.readInt());
         item.setBonusAttack(in.readInt());
         item.setBonusDefense(in.readInt());
         item.setBonusSpeed(in.readInt());
         item.setBonusLife(in.readInt());
         item.setBonusMagic(in.readInt());
         item.setBonusMagicAttack(in.readInt());
         if (in.readByte() == 0) {
            item.setRepairable(true);
         } else {
            item.setRepairable(false);
         }

         return item;
      }
   }

   /**
    * A null monster is written as only the -1 marker. Otherwise the fields follow in the order
    * readMonster expects them.
    */
   private static void writeMonster(DataOutputStream out, Monster monster) throws Exception {
      if (monster == null) {
         out.writeShort(-1);
      } else {
         out.writeShort(monster.id);
         out.writeUTF(monster.monsterName);
         out.writeInt(monster.level);
         out.writeInt(monster.exp);
         out.writeInt(monster.attack);
         out.writeInt(monster.defense);
         out.writeInt(monster.hp);
         out.writeInt(monster.mp);
         out.writeInt(monster.maxHp);
         out.writeInt(monster.maxMp);
         out.writeInt(monster.speed);
         // These five values go out as single bytes, so only -128 to 127 survive a save and a
         // load.
         out.writeByte(monster.trait);
         out.writeByte(monster.nature);
         out.writeByte(monster.rank);
         out.writeByte(monster.affinity);
         out.writeByte(monster.initialTrait);
         out.writeInt(monster.magicAttack);
         out.writeInt(monster.expToNextLevel);
         out.writeByte(monster.rewardSkill);
         // True is written as 0 and false as -1; the reader treats any nonzero byte as false.
         if (monster.male) {
            out.writeByte(0);
         } else {
            out.writeByte(-1);
         }

         // skillSlots tells the reader how many slot bytes follow. It must not exceed the length
         // of skillIds.
         out.writeByte(monster.skillSlots);

         for(int i = 0; i < monster.skillSlots; ++i) {
            out.writeByte(monster.skillIds[i]);
         }
      }

   }

   /**
    * Writes only the empty marker that skipProgressSlot recognizes.
    */
   private static void writeEmptySlot(DataOutputStream out) throws Exception {
      out.writeShort(-1);
   }

   // Reads and discards one slot entry of the save data.
   private static void skipProgressSlot(DataInputStream in) throws Exception {
      // A non-negative marker means a full entry follows: a string, a byte, four shorts, six ints,
      // a byte and forty shorts. Because writeEmptySlot writes only -1, saves made by this class
      // consume just the marker.
      if (in.readShort() >= 0) {
         in.readUTF();
         in.readByte();
         in.readShort();
         in.readShort();
         in.readShort();
         in.readShort();
         in.readInt();
         in.readInt();
         in.readInt();
         in.readInt();
         in.readInt();
         in.readInt();
         in.readByte();

         for(int i = 0; i < 40; ++i) {
            in.readShort();
         }
      }

   }

   /**
    * Builds the monster with its id and 1, then overwrites each saved field in writeMonster's
    * order.
    */
   private static Monster readMonster(DataInputStream stream) throws Exception {
      short monsterId = stream.readShort();
      if (monsterId < 0) {
         return null;
      } else {
         Monster monster = new Monster(monsterId, 1);
         monster.monsterName = stream.readUTF();
         monster.level = stream.readInt();
         monster.exp = stream.readInt();
         monster.attack = stream.readInt();
         monster.defense = stream.readInt();
         monster.hp = stream.readInt();
         monster.mp = stream.readInt();
         monster.maxHp = stream.readInt();
         monster.maxMp = stream.readInt();
         monster.speed = stream.readInt();
         monster.trait = stream.readByte();
         monster.nature = stream.readByte();
         monster.rank = stream.readByte();
         monster.affinity = stream.readByte();
         monster.initialTrait = stream.readByte();
         monster.magicAttack = stream.readInt();
         monster.expToNextLevel = stream.readInt();
         monster.rewardSkill = stream.readByte();
         if (stream.readByte() == 0) {
            monster.male = true;
         } else {
            monster.male = false;
         }

         // Read as a signed byte; a negative stored count makes the array creation below throw,
         // which aborts the whole load.
         monster.skillSlots = stream.readByte();
         // The slot array is sized from the stored count, so its length always equals skillSlots
         // after a load.
         monster.skillIds = new byte[monster.skillSlots];

         for(int i = 0; i < monster.skillSlots; ++i) {
            monster.skillIds[i] = stream.readByte();
         }

         return monster;
      }
   }

   /**
    * The index must be 0 to 10; anything else throws ArrayIndexOutOfBoundsException.
    */
   public static String getPersonalityName(int index) {
      return personalityNames[index];
   }

   /**
    * The index must be 0 to 5; index 5 is the element applyElementBonus treats as neutral.
    */
   public static String getElementName(int index) {
      return elementNames[index];
   }
}
