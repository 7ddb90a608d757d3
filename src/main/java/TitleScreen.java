/*
 * Runs the title sequence on its own thread. It shows three splash images, loads saved state, asks
 * whether to play music, then cycles between the cover picture and a one-line menu until the
 * player leaves. The canvas and game screen are static and shared, built once in the constructor
 * and used by every later step. selectMenuItem runs its own frame loop and returns an index, and
 * run dispatches that index to start a game, show help, toggle music, change network mode, open a
 * web page or quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen implements Runnable
{
    public static GameCanvas canvas;
    private Graphics g;
    public static GameScreen gameScreen;
    /**
     * Entry 3 is rewritten on each pass of run so that the music toggle's label matches the
     * current setting.
     */
    public static final String[] menuItems = { "开始游戏", "继续游戏", "游戏帮助", "关闭音乐", "网络设置", "Acme俱乐部", "离开游戏" };
    /**
     * Loaded lazily and set back to null after each menu, so it is reloaded from /cover.png on the
     * next pass.
     */
    public Image coverImage;
    
    /**
     * The canvas, graphics and game screen are created and shown here; if any step throws, the
     * later fields stay null and the other methods will fail on first use.
     */
    public TitleScreen(final Display display) {
        this.coverImage = null;
        try {
            TitleScreen.canvas = new GameCanvas();
            this.g = TitleScreen.canvas.getGraphics();
            TitleScreen.gameScreen = new GameScreen(TitleScreen.canvas);
            display.setCurrent(TitleScreen.canvas);
            ScriptEngine.clearVariables();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Asks whether music should be played; the left soft key answers yes, the right one no.
    public void confirmSound() {
        final String soundMsg = "是否开启音乐？";
        final String soundWarn = "关闭音乐将提";
        final String soundWarn2 = "高运行效率。";
        while (true) {
            GameLoop.beginFrame();
            GameCanvas.fillBackground(0);
            this.g.setColor(16777215);
            // Text is centred on a 240 by 320 screen: cx 120, cy 160, with the three lines one
            // font height plus a pixel apart. Anchor 17 is HCENTER|TOP.
            final int cx = 240 / 2;
            final int cy = 320 / 2;
            this.g.drawString(soundMsg, cx, cy - GameCanvas.fontHeight - 1, 17);
            this.g.drawString(soundWarn, cx, cy, 17);
            this.g.drawString(soundWarn2, cx, cy + GameCanvas.fontHeight + 1, 17);
            // The width of one glyph is used to right-align the single-character label in the
            // bottom-right corner.
            final int softKeyWidth = this.g.getFont().stringWidth("啊");
            final int softKeyHeight = this.g.getFont().getHeight();
            this.g.drawString("是", 0, 320 - softKeyHeight, 0);
            this.g.drawString("否", 240 - softKeyWidth, 320 - softKeyHeight, 0);
            GameCanvas.repaintNow();
            if (GameCanvas.isSoftKeyAltPressed()) {
                GameState.musicEnabled = true;
                break;
            }
            if (GameCanvas.isLeftSoftKeyPressed()) {
                GameState.musicEnabled = false;
                break;
            }
            GameLoop.endFrame();
        }
    }
    
    public void showLogos() {
        // Each of the three images is held for 1500 ms, one after another.
        this.showSplash("/logo_1.png", 1500);
        this.showSplash("/logo_2.png", 1500);
        this.showSplash("/logo_3.png", 1500);
    }
    
    /**
     * Paints the image straight into the frame buffer, repaints and then sleeps. If the image
     * cannot be loaded, only a message is printed and there is no delay.
     */
    private void showSplash(final String path, final int millis) {
        Image splash = null;
        try {
            splash = Image.createImage(path);
            GameCanvas.frameGraphics.drawImage(splash, 0, 0, 0);
            GameCanvas.repaintNow();
            splash = null;
            GameLoop.beginFrame();
            GameLoop.sleep(millis);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("NoFile [").append(path).append("]").toString());
        }
    }
    
    public void showHelp() {
        final String helpMsg = "这是一款宠物养成类的角色扮演游戏，主人公带领怪兽在迷宫中进行冒险，游戏中有宠物的合成，培养，装备合成，买卖等系统，具体操作方法如下：";
        final String controlsMsg = "游戏键2：上 游戏键8：下 游戏键4：左 游戏键6：右 游戏键5：确认 游戏键9：查看剧情 游戏键7：滑板开关 左键：选项 右键：返回 ";
        final String creditMsg = "Acme游戏工作室。 wap.acme.example";
        UiDraw.showSystemMessage(helpMsg);
        UiDraw.showSystemMessage(controlsMsg);
        UiDraw.showSystemMessage(creditMsg);
    }
    
    /**
     * Shows one menu entry at a time over the cover until the confirming soft key is pressed, and
     * returns that entry's index. If an image fails to load, the exception is swallowed and -1 is
     * returned. GameLoop.stop runs on both paths.
     */
    public int selectMenuItem() {
        int selectedIndex = -1;
        try {
            if (this.coverImage == null) {
                this.coverImage = Image.createImage("/cover.png");
            }
            final Image menuOverlay = Image.createImage("/cc.png");
            GameCanvas.clearReleasedKeys();
            int menuIndex = 0;
            final int overlayX = 0;
            final int overlayY = 320 - menuOverlay.getHeight();
            // With seven entries maxIndex is 6, so the index moves from 0 back to 6 and from 6 on
            // to 0.
            final int maxIndex = TitleScreen.menuItems.length - 1;
            while (!GameCanvas.isSoftKeyAltPressed()) {
                GameLoop.beginFrame();
                // The title track is asked for once per frame while the menu is open.
                GameState.playMusic(5);
                this.g.drawImage(this.coverImage, 0, 0, 0);
                this.g.drawImage(menuOverlay, overlayX, overlayY, 0);
                this.g.setColor(16777215);
                final int textX = 240 / 2;
                final int textY = 320 - menuOverlay.getHeight() / 2 - GameCanvas.fontHeight / 2;
                this.g.drawString(TitleScreen.menuItems[menuIndex], textX, textY, 17);
                GameCanvas.repaintNow();
                // Either of the first two key codes steps back, and either of the other two steps
                // forward; both pairs are checked in one frame, so pressing one of each cancels
                // out.
                if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(1)) {
                    --menuIndex;
                }
                if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(16)) {
                    ++menuIndex;
                }
                if (menuIndex < 0) {
                    menuIndex = maxIndex;
                }
                if (menuIndex > maxIndex) {
                    menuIndex = 0;
                }
                GameLoop.endFrame();
            }
            selectedIndex = menuIndex;
            this.coverImage = null;
        }
        catch (Exception ex) {}
        GameLoop.stop();
        return selectedIndex;
    }
    
    @Override
    public void run() {
        this.showLogos();
        GameState.loadGameState();
        this.confirmSound();
        GameLoop.init();
        try {
            int selection = 0;
            GameState.stopMusic();
            GameState.playMusic(5);
            while (selection != 5) {
                if (this.coverImage == null) {
                    this.coverImage = Image.createImage("/cover.png");
                }
                this.g.drawImage(this.coverImage, 0, 0, 0);
                GameCanvas.repaintNow();
                // Keeps the bare cover on screen until input arrives or 5000 ms pass, and only
                // then opens the menu.
                GameCanvas.waitForInputOrTimeout(5000L);
                this.g.drawImage(this.coverImage, 0, 0, 0);
                GameLoop.beginFrame();
                GameLoop.endFrame();
                if (GameState.musicEnabled) {
                    TitleScreen.menuItems[3] = "关闭音乐";
                }
                else {
                    TitleScreen.menuItems[3] = "打开音乐";
                }
                selection = this.selectMenuItem();
                this.coverImage = null;
                if (selection == 0) {
                    TitleScreen.gameScreen.startGame();
                }
                else if (selection == 1) {
                    TitleScreen.gameScreen.startScriptGame();
                }
                else if (selection == 2) {
                    this.showHelp();
                }
                else if (selection == 3) {
                    // The track is stopped before the flag flips so the new setting takes effect
                    // when it is played again.
                    GameState.stopMusic();
                    GameState.musicEnabled = !GameState.musicEnabled;
                    GameState.playMusic(GameLoop.musicTrack);
                }
                else if (selection == 4) {
                    GameState.chooseNetworkMode();
                }
                else if (selection == 5) {
                    this.openWebsite();
                }
                else {
                    // A -1 from a failed menu, or any other unexpected value, goes back to the
                    // cover without an action.
                    if (selection != 6) {
                        continue;
                    }
                    P24.instance.destroyApp(true);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            P24.instance.destroyApp(true);
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Asks the platform to open a web page and then closes the midlet; any exception is ignored,
     * so a failed request leaves the app running.
     */
    public void openWebsite() {
        try {
            P24.instance.platformRequest("http://wap.acme.example");
            P24.instance.destroyApp(true);
        }
        catch (Exception ex) {}
    }
}
