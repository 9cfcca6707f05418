/*
 * Runs the game loop and the screen. tick measures elapsed time, and advanceTime turns it into
 * fixed 33 ms steps that update the current Scene and a shared fade counter. paint then clears
 * with an M3G Background, renders the scene's 3D content through a Mascot Capsule Graphics3D, and
 * draws the scene's 2D layer, the fade tiles, a pause banner and a blinking hint. Key events are
 * mapped to small action codes and sent to the current Scene. Most state is static and reached by
 * other classes through the static methods. setActive(true) must run before tick, because
 * initScene creates the renderer, texts, menus and tile images that painting uses.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.micazookmobile.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

public final class Camera extends GameCanvas {
    /**
     * Counts fixed update steps, one per pass of the loop in advanceTime; paint uses it to blink
     * the hint.
     */
    public int frameCount;
    /**
     * Rebuilt on every paint as the inverse of the view transform, turned 180 degrees about X and
     * scaled by 3; exposed through getModelTransform.
     */
    public static Transform modelTransform;
    public static Graphics3D graphics3D = null;
    private static Image overlayImage;
    private static Image cursorImage;
    /**
     * Milliseconds not yet used by fixed steps. After advanceTime it is above -33 and at most 0,
     * so steps that ran ahead are paid back from the next tick's time.
     */
    public float timeAccumulator;
    private static javax.microedition.m3g.Camera camera;
    private static Transform viewTransform;
    private static Background background;
    private static MainMIDlet midlet;
    private long lastTime;
    /**
     * Base for the two extra key codes that mapKey recognises; it is 6 until the constructor reads
     * the device's fire key.
     */
    private static int fireKeyCode;
    public static boolean drawEnabled;
    private static boolean paused;
    /**
     * Row of 22-pixel tiles that drawFade takes from tileImage; 0 also selects a black full-screen
     * fill instead of white.
     */
    private static int tileType;
    private static Image tileImage;
    /**
     * fadeProgress moves one unit per fixed step toward fadeTarget until the two match, and then
     * fadeDone stops the counting; drawFade shows fadeProgress / 3.
     */
    private static int fadeProgress;
    private static int fadeTarget;
    private static boolean fadeDone;
    private static RichText loadingText;
    private static RichText hintText;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * drawAimLine does nothing unless this is set.
     */
    public static boolean showAimLine;

    static {
        // Created at class load, so static callers such as setBackground and getViewTransform work
        // on these same objects before any instance exists.
        Camera.modelTransform = new Transform();
        Camera.camera = new javax.microedition.m3g.Camera();
        Camera.viewTransform = new Transform();
        Camera.background = new Background();
        Camera.fireKeyCode = 6;
        Camera.drawEnabled = false;
        Camera.paused = false;
    }

    public Camera(final MainMIDlet midlet) {
        // Passing false keeps the keyPressed and keyReleased callbacks coming for game keys.
        super(false);
        this.timeAccumulator = 0.0f;
        // Seeded here so that the first tick measures time since construction.
        this.lastTime = System.currentTimeMillis();
        this.setFullScreenMode(true);
        Camera.midlet = midlet;
        // key code of the fire action; the two codes after it are used as soft keys
        Camera.fireKeyCode = ((Math.abs(this.getKeyCode(FIRE)) == 53) ? 5 : Math.abs(this.getKeyCode(FIRE)));
    }

    /**
     * Only true does anything, and each such call rebuilds the scene, menus and images through
     * initScene.
     */
    public final void setActive(final boolean b) {
        if (b) {
            this.initScene();
        }
    }

    private void initScene() {
        // Post-multiplied steps act on a point in reverse order: the point moves 360 along z, is
        // turned 60 degrees about X, then moves -50 along z.
        final Transform viewTransform = new Transform();
        viewTransform.postTranslate(0.0f, 0.0f, -50.0f);
        viewTransform.postRotate(60.0f, 1.0f, 0.0f, 0.0f);
        viewTransform.postTranslate(0.0f, 0.0f, 360.0f);
        // Copies into the shared object rather than replacing it, so earlier callers of
        // getViewTransform keep seeing the current view.
        Camera.viewTransform.set(viewTransform);
        setBackground(16777215, -1);
        // The sizes are stored before updateCamera runs, because it takes its aspect ratio from
        // them.
        Camera.screenWidth = this.getWidth();
        Camera.screenHeight = this.getHeight();
        updateCamera();
        Camera.graphics3D = new Graphics3D();
        this.initMenus();
        GameUtil.initialize();
        // A progress of 0 with fadeDone set means no fade is counting and drawFade draws nothing.
        Camera.fadeProgress = 0;
        Camera.fadeTarget = 0;
        Camera.fadeDone = true;
        // A failed load is only printed, and initialisation still finishes; any image whose load
        // throws or is skipped keeps its previous value.
        try {
            Camera.tileImage = GameUtil.loadImage(112);
            Camera.overlayImage = GameUtil.loadImage(113);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void sizeChanged(final int width, final int height) {
        // Example: a 240 by 320 screen gives an aspect of 0.75. The stored sizes also feed later
        // updateCamera calls.
        Camera.camera.setPerspective(80.0f, width / (float)height, 20.0f, 6000.0f);
        Camera.screenWidth = width;
        Camera.screenHeight = height;
        updateCamera();
    }

    private static void updateCamera() {
        // 80 degree vertical field of view, near plane 20 and far plane 6000. The aspect is the
        // last stored width divided by height.
        Camera.camera.setPerspective(80.0f, Camera.screenWidth / (float)Camera.screenHeight, 20.0f, 6000.0f);
    }

    /**
     * A color of 16777215 is white. imageId is an image resource id, or -1 to clear the image.
     */
    public static void setBackground(final int color, final int imageId) {
        Camera.background.setColor(color);
        if (imageId == -1) {
            Camera.background.setImage(null);
            return;
        }
        try {
            // If loadImage throws, the color is already set and the old image stays.
            Camera.background.setImage(new Image2D(Image2D.RGB, GameUtil.loadImage(imageId)));
            updateCamera();
            // Depth clearing is turned off whenever an image is set; the null-image branch leaves
            // this setting as it was.
            Camera.background.setDepthClearEnable(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initMenus() {
        RichText.setResourcePath("/mt3dtext_en.ftxt");
        Camera.loadingText = new RichText(4);
        Camera.hintText = new RichText(2146);
        final RaceScene raceScene = new RaceScene();
        // All ten entries lead to the same raceScene.
        final ItemScene trackMenu = new ItemScene(new MenuItem[] { new ImageItem(new RichText(26), raceScene), new ImageItem(new RichText(40), raceScene), new ImageItem(new RichText(63), raceScene), new ImageItem(new RichText(86), raceScene), new ImageItem(new RichText(109), raceScene), new ImageItem(new RichText(132), raceScene), new ImageItem(new RichText(155), raceScene), new ImageItem(new RichText(178), raceScene), new ImageItem(new RichText(201), raceScene), new ImageItem(new RichText(224), raceScene) }, MenuRing.defaultKeyMap);
        final MenuItem firstItem;
        // firstItem is captured here so it can be pointed at colourMenu once that menu exists.
        final ScrollMenu colourMenu = new ScrollMenu(new MenuItem[] { firstItem = new ImageItem(new RichText(263), trackMenu, 21), new ImageItem(new RichText(276), trackMenu, 22), new ImageItem(new RichText(291), trackMenu), new ImageItem(new RichText(301)) }, MenuRing.defaultKeyMap);
        colourMenu.persistent = true;
        // Every Spinner leads to colourMenu; the last item is given no target scene.
        final ScrollMenu carMenu = new ScrollMenu(new MenuItem[] { new Spinner(new RichText(307), colourMenu, 1, 17), new Spinner(new RichText(315), colourMenu, 2, 13), new Spinner(new RichText(323), colourMenu, 3, 14), new Spinner(new RichText(335), colourMenu, 4, 15), new Spinner(new RichText(343), colourMenu, 5, 16), new Spinner(new RichText(355), colourMenu, 6, 18), new ImageItem(new RichText(301)) }, MenuRing.defaultKeyMap);
        final ScrollMenu mainMenu = new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(392), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(412), carMenu, 8), new ImageItem(new RichText(425), 29), new ImageItem(new RichText(461), raceScene, 9), new ImageItem(new RichText(301)) }, MenuRing.defaultKeyMap)), new ImageItem(new RichText(469), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(1887), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(493), 12), new ImageItem(new RichText(498), 1) }, MenuRing.defaultKeyMap)), new ImageItem(new RichText(1894), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(493), 2), new ImageItem(new RichText(498), 3) }, MenuRing.defaultKeyMap)), new ImageItem(new RichText(534), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(493), 4), new ImageItem(new RichText(498)) }, MenuRing.defaultKeyMap)), new ImageItem(new RichText(301)) }, MenuRing.defaultKeyMap)), new ImageItem(new RichText(551), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(557), new ScrollMenu(true, new MenuItem[] { new ScrollBar(new RichText(557), 580, this.getWidth()) }, MenuRing.altKeyMap)), new ImageItem(new RichText(567), new ScrollMenu(new MenuItem[] { new ScrollBar(new RichText(567), 699, this.getWidth()) }, MenuRing.altKeyMap)), new ImageItem(new RichText(573), new ScrollMenu(new MenuItem[] { new ScrollBar(new RichText(573), 1347, this.getWidth()) }, MenuRing.altKeyMap)), new ImageItem(new RichText(301)) }, MenuRing.defaultKeyMap)), new ImageItem(new RichText(1833), new ScrollMenu(true, new MenuItem[] { new ImageItem(new RichText(493), 11), new ImageItem(new RichText(498)) }, MenuRing.defaultKeyMap)) }, MenuRing.defaultKeyMap);
        // resultMenu offers raceScene again or mainMenu, and becomes raceScene's hud two lines
        // below.
        final ScrollMenu resultMenu = new ScrollMenu(new MenuItem[] { new ImageItem(new RichText(1970), raceScene, 28), new ImageItem(new RichText(301), mainMenu) }, MenuRing.defaultKeyMap);
        resultMenu.focus = new Spinner(new RichText(1922), 1, 1);
        raceScene.hud = resultMenu;
        final Scene confirmMenu;
        // Four nested TimedScenes with confirmMenu innermost; only the outermost one,
        // splashScreens, is started at the end.
        final Scene splashScreens = new TimedScene(21, new TimedScene(31, new TimedScene(110, new TimedScene(100, confirmMenu = new ScrollMenu(new MenuItem[] { new ImageItem(new RichText(493), mainMenu, 12), new ImageItem(new RichText(498), mainMenu, 1) }, MenuRing.defaultKeyMap), 0, true), 100, true), 100, false), 100, false);
        final ImageItem title = new ImageItem(new RichText(1844));
        confirmMenu.focus = new Spinner(new RichText(478), GameUtil.nextRandomIndex(6) + 1, -1);
        // The same title item becomes the focus of both splashScreens and mainMenu.
        splashScreens.focus = title;
        trackMenu.focus = new ImageItem(new RichText(1872));
        carMenu.focus = new ImageItem(new RichText(366));
        mainMenu.focus = title;
        mainMenu.linkScenes(null);
        firstItem.scene = colourMenu;
        // Hands splashScreens to Scene as the next scene; tick calls advance whenever
        // Scene.hasNext is true.
        Scene.setNextScene(splashScreens, -1);
    }

    public final void tick() {
        try {
            // Time is measured and stored before any work, so even after a failure the next
            // frame's interval starts from now.
            final long currentTimeMillis = System.currentTimeMillis();
            final long elapsed = currentTimeMillis - this.lastTime;
            this.lastTime = currentTimeMillis;
            final Graphics graphics = this.getGraphics();
            // The inner catch takes Throwable, so an error in an update or in painting still lets
            // the buffer be flushed below.
            try {
                this.advanceTime(elapsed);
                // advance runs on the current scene only when Scene.hasNext reports true, after
                // the fixed steps and before painting.
                if (Scene.hasNext()) {
                    Scene.getCurrent().advance();
                }
                // With drawing off, updates still run, but nothing is painted or flushed.
                if (Camera.drawEnabled) {
                    this.paint(graphics);
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            if (Camera.drawEnabled) {
                this.flushGraphics();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While paused, paint draws a banner and the next key press only resumes the game.
     */
    public static void pauseGame() {
        Scene.getCurrent().pause();
        GameUtil.stopSound();
        Camera.paused = true;
    }

    private static void resumeGame() {
        Camera.paused = false;
        Scene.getCurrent().resume();
    }

    /**
     * Called when the canvas is hidden. showNotify does nothing, so the game stays paused until a
     * key is pressed.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
    }

    public static void exitApp() {
        Camera.midlet.close();
    }

    private void advanceTime(final float elapsed) {
        // runs fixed 33 ms steps, with at most 100 ms of backlog
        this.timeAccumulator += elapsed;
        this.timeAccumulator = Math.min(this.timeAccumulator, 100.0f);
        // Example: a backlog of 100 runs four steps (at 100, 67, 34 and 1) and leaves -32, so a
        // following 40 ms tick gives 8 and runs one step. The clamp limits a tick to four steps.
        while (this.timeAccumulator > 0.0f) {
            Scene.getCurrent().update();
            // A fade from 0 to 15 takes fifteen steps, about half a second.
            if (!Camera.fadeDone) {
                if (Camera.fadeProgress < Camera.fadeTarget) {
                    ++Camera.fadeProgress;
                }
                if (Camera.fadeProgress > Camera.fadeTarget) {
                    --Camera.fadeProgress;
                }
                // Checked after the moves, so the step that reaches the target also marks the fade
                // done.
                if (Camera.fadeProgress == Camera.fadeTarget) {
                    Camera.fadeDone = true;
                }
            }
            ++this.frameCount;
            this.timeAccumulator -= 33.0f;
        }
    }

    public static Transform getViewTransform() {
        return Camera.viewTransform;
    }

    public static Transform getModelTransform() {
        return Camera.modelTransform;
    }

    /**
     * Layers are drawn in this order: background clear, 3D scene, the scene's 2D layer, fade,
     * pause banner, hint. Each later layer covers the earlier ones.
     */
    public final void paint(final Graphics graphics) {
        final javax.microedition.m3g.Graphics3D instance = javax.microedition.m3g.Graphics3D.getInstance();
        try {
            // M3G is used only to clear with the background. releaseTarget in finally frees the
            // Graphics even when clearing fails, before the other renderer binds it.
            instance.bindTarget(graphics);
            instance.clear(Camera.background);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            instance.releaseTarget();
        }
        Scene.getCurrent().placeCamera();
        try {
            // The viewport centre is the middle of the canvas, for example 120, 160 on a 240 by
            // 320 screen.
            FigureRenderer.setViewport(this.getWidth() / 2, this.getHeight() / 2);
            Camera.graphics3D.bind(graphics);
            // modelTransform is the inverse of view times a 180 degree turn about X times a scale
            // of 3. It is rebuilt from identity every frame, so nothing accumulates.
            Camera.modelTransform.setIdentity();
            Camera.modelTransform.postMultiply(Camera.viewTransform);
            Camera.modelTransform.postRotate(180.0f, 1.0f, 0.0f, 0.0f);
            Camera.modelTransform.postScale(3.0f, 3.0f, 3.0f);
            Camera.modelTransform.invert();
            Scene.getCurrent().render3D(Camera.graphics3D, Camera.viewTransform);
            Camera.graphics3D.flush();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Released in finally, so the 2D drawing below gets the Graphics back even after a 3D
            // failure.
            Camera.graphics3D.release(graphics);
        }
        Scene.getCurrent().paint(graphics, this.getWidth(), this.getHeight());
        drawFade(graphics, this.getWidth(), this.getHeight());
        if (Camera.paused) {
            // The banner is 20 pixels tall and centred on the middle row, with black edge lines
            // above and below and loadingText in the centre.
            final int middle = this.getHeight() / 2;
            graphics.setColor(218);
            graphics.fillRect(0, middle - 10, this.getWidth(), 20);
            graphics.setColor(0);
            graphics.drawLine(0, middle - 10, this.getWidth(), middle - 10);
            graphics.drawLine(0, middle + 10, this.getWidth(), middle + 10);
            Camera.loadingText.draw(graphics, this.getWidth() / 2, this.getHeight() / 2, RichText.ALIGN_CENTER);
        }
        // the hint blinks every 16 frames
        if ((this.frameCount >> 4 & 0x1) == 0x0) {
            Camera.hintText.draw(graphics, this.getWidth() / 2, this.getHeight() - 20, RichText.ALIGN_CENTER);
        }
    }

    public final void keyPressed(final int keyCode) {
        // The mapped key is computed first but dropped while paused; that press only resumes the
        // game.
        final int mapKey = this.mapKey(keyCode);
        if (Camera.paused) {
            resumeGame();
            return;
        }
        Scene.getCurrent().triggerKey(mapKey);
    }

    public final void keyReleased(final int keyCode) {
        // Releases reach the scene even while the game is paused.
        Scene.getCurrent().releaseKey(this.mapKey(keyCode));
    }

    private int mapKey(final int keyCode) {
        // Example: with fireKeyCode 5, key code -6 gives 6 - 5 = 1 and maps to 5, and -7 maps to
        // 6. Other keys fall through to their game action, and unknown actions give 7, the same as
        // GAME_C.
        switch ((keyCode < 0 ? -keyCode : keyCode) - Camera.fireKeyCode) {
            case 1: {
                return 5;
            }
            case 2: {
                return 6;
            }
            default: {
                switch (this.getGameAction(keyCode)) {
                    case UP: {
                        return 0;
                    }
                    case LEFT: {
                        return 2;
                    }
                    case RIGHT: {
                        return 3;
                    }
                    case DOWN: {
                        return 1;
                    }
                    case FIRE: {
                        return 4;
                    }
                    case GAME_A: {
                        return 5;
                    }
                    case GAME_B: {
                        return 6;
                    }
                    case GAME_C: {
                        return 7;
                    }
                    case GAME_D: {
                        return 8;
                    }
                    default: {
                        return 7;
                    }
                }
            }
        }
    }

    public static void setDrawEnabled(final boolean drawEnabled) {
        Camera.drawEnabled = drawEnabled;
    }

    public final void drawAimLine(final int angle) {
        if (Camera.showAimLine) {
            // Loaded on first use; after a failed load, cursorImage stays null and the next call
            // tries again.
            if (Camera.cursorImage == null) {
                try {
                    Camera.cursorImage = GameUtil.loadImage(111);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Draws straight into the canvas buffer and flushes at once, outside paint.
            final Graphics graphics = this.getGraphics();
            // The cursor's top-left corner sits 13 pixels left of and 19 pixels above the screen
            // centre.
            graphics.drawImage(Camera.cursorImage, this.getWidth() / 2 - 13, this.getHeight() / 2 - 19, 0);
            graphics.setColor(0);
            // A line from the centre with x offset 8 times getSinDegrees(angle) and y offset 8
            // times getCosDegrees(angle), truncated to int.
            graphics.drawLine(this.getWidth() / 2, this.getHeight() / 2, (int)(this.getWidth() / 2 + GameUtil.getSinDegrees(angle) * 8.0f), (int)(this.getHeight() / 2 + GameUtil.getCosDegrees(angle) * 8.0f));
            this.flushGraphics();
        }
    }

    public static void resetTransition() {
        startTransition(0);
    }

    private static void startTransition(final int tileType) {
        // Ignored while the target is already 15, so repeated calls do not restart a running or
        // finished cover. Fifteen steps reach drawFade step 5, which is a solid fill.
        if (Camera.fadeTarget == 15) {
            return;
        }
        Camera.fadeProgress = 0;
        Camera.fadeTarget = 15;
        Camera.fadeDone = false;
        Camera.tileType = tileType;
    }

    public static void setTransition(final int tileType, final int steps) {
        // Starts covered at steps*3 and counts down to 0. For example, steps = 3 gives 9, shown as
        // tile step 3 and cleared after 9 steps.
        Camera.fadeProgress = steps * 3;
        // Overrides any fade in progress; setting the target back to 0 also lets a later
        // startTransition begin again.
        Camera.fadeTarget = 0;
        Camera.fadeDone = false;
        Camera.tileType = tileType;
    }

    private static void drawFade(final Graphics graphics, final int width, final int height) {
        // Example: progress 0 to 2 gives step 0 and draws nothing, 3 to 14 give steps 1 to 4 drawn
        // as tiles, and 15 gives step 5, a solid fill.
        final int fadeStep = Camera.fadeProgress / 3;
        if (fadeStep > 0) {
            if (fadeStep > 4) {
                graphics.setColor((Camera.tileType == 0) ? 0 : 16777215);
                graphics.fillRect(0, 0, width, height);
                return;
            }
            // covers the screen with 22x22 tiles of the current fade step
            for (int i = 0; i < width / 22 + 1; ++i) {
                for (int x = i * 22, j = 0; j < height / 22 + 1; ++j) {
                    // The source tile is column fadeStep - 1 and row tileType of tileImage.
                    graphics.drawRegion(Camera.tileImage, (fadeStep - 1) * 22, Camera.tileType * 22, 22, 22, 0, x, j * 22, 0);
                }
            }
        }
    }

    /**
     * Null until initScene loads it, and still null if that load failed.
     */
    public static Image getOverlayImage() {
        return Camera.overlayImage;
    }
}
