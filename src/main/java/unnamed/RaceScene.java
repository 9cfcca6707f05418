/*
 * Runs one race on a loaded map as a scene driven by phases: a camera intro, a three-step
 * countdown, a green light, the race itself, then result screens. activate loads the terrain,
 * builds one car for mode 0, which is timed against the best time, or three cars for modes 1 and
 * 2, and enters phase 0. Each frame, update then steps the cars, collisions, pickups, shots,
 * particles, the chase camera and the phase countdown. advancePhase is the only method that
 * changes the phase; it loads each phase's frame count and, when the race phase ends, sets
 * resultState from the player's state. paint draws the countdown lights, the timer or rank, and
 * the result box, and once showResult is set it hands control to the hud scene.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public final class RaceScene extends Scene
{
    /**
     * Target camera distance for each phase, indexed by lastState; update eases cameraZ toward it.
     */
    private static final float[] cameraDistances = new float[]{
            1000f, 1500f, 1500f, 1500f, 1600f,
            1700f, 1500f, 1000f, 1500f
    };

    /**
     * Frames each phase lasts, indexed by phase. The race phase, 5, has a very large count, so it
     * ends on finishing, crashing or running out of fuel rather than on time.
     */
    private static final int[] phaseFrames = new int[]{
        100, 40, 40, 40, 40,
        200000000, 40, 100, 100000
    };

    /**
     * Background colour per map, indexed by mapNumber, covering maps 0 to 9.
     */
    private static final int[] colors = new int[]{
        1510144, 1510144, 1510144,
        11304503, 11304503, 11304503, 11304503,
        6710886, 6710886, 6710886
    };

    /**
     * Hue shifts in degrees for the car texture, cycled by nextHue and previousHue.
     */
    private static final int[] hueShifts = new int[]{
        0, 25, 89, -142, -91,
        -69, 65, -36, 51, 9
    };

    private float lastHeight = 0f;
    /**
     * Result texts indexed by resultState: 0 first place, 1 not first, 2 out of fuel, 3 destroyed,
     * 4 new best time, 5 no new best time.
     */
    private static RichText[] labels;
    /**
     * Race time in milliseconds, counted as 33 per frame.
     */
    private static int raceTime;
    private static ScrollMenu overlay;
    /**
     * Position in timerLabel of the first character that paint overwrites.
     */
    private static int labelX;
    private static RichText timerLabel;
    private static int carModel;
    private static int mode;
    private static int resultState;
    /**
     * Phase recorded at the end of advancePhase; it selects the camera distance.
     */
    private static int lastState;
    private static float cameraZ;
    private float[] lightDir = new float[]{0f, 0f, -1f, 1f};
    private float[] lightPos = new float[]{0f, 0f, 0f, 1f};
    private static float[] carPosition = new float[]{0f, 0f, 0f, 1f};
    private static int mapNumber;
    private boolean showEffects = true;
    private boolean allCarsActive = true;
    private boolean showSheep = true;
    /**
     * Frames left in the current phase; update advances the phase once this reaches zero.
     */
    private int countdown = RaceScene.phaseFrames[0];
    /**
     * -1 until activate calls advancePhase, then 0 to 8.
     */
    private int phase = 0;
    private Terrain track;
    private Vehicle[] cars;
    private int[] rankings;
    private int frameCount = 0;
    private float heading = 0f;
    private Transform cameraTransform;
    public Scene hud;
    private static boolean showResult;
    private static int hueShift;
    /**
     * Starts at the last index so the first nextHue call picks entry 0.
     */
    private static int hueIndex = RaceScene.hueShifts.length - 1;

    public RaceScene() {
        super();
    }

    public final boolean activate() {
        Camera.setBackground(RaceScene.colors[RaceScene.mapNumber], -1);
        System.gc();
        TileDrawer.loadTexture();
        this.track = new Terrain(3, 3);
        // A failed map load stops activation here, before the labels and cars exist.
        if(!this.track.load("/map0" + RaceScene.mapNumber + ".map")) {
            return false;
        }

        Checkpoint.count();
        RaceScene.labels = new RichText[6];
        // Slots match resultState values, so paint can draw labels[resultState].
        RaceScene.labels[3] = new RichText(2007);
        RaceScene.labels[0] = new RichText(1922);
        RaceScene.labels[2] = new RichText(1993);
        RaceScene.labels[1] = new RichText(1910);
        RaceScene.labels[4] = new RichText(1952);
        RaceScene.labels[5] = new RichText(1933);
        switch(this.getMode()) {
            case 0: {
                RaceScene.resultState = 5;
                // The label is the timer prefix, a nine-character time template, a newline and
                // this map's best time.
                RaceScene.timerLabel = new RichText(2086);
                RaceScene.timerLabel = RichText.concat(RaceScene.timerLabel, new RichText("00''00'00"));
                // A 6-character prefix plus the 9-character template gives length 15, so labelX is
                // 6, the first digit of the template.
                RaceScene.labelX = RaceScene.timerLabel.length() - 9;
                RaceScene.timerLabel = RichText.concat(RaceScene.timerLabel, new RichText("\n"));
                RaceScene.timerLabel = RichText.concat(RaceScene.timerLabel, new RichText(2094));
                RaceScene.timerLabel = RichText.concat(RaceScene.timerLabel, new RichText(GameUtil.formatTime(GameUtil.getBestTime(RaceScene.mapNumber))));

                this.cars = new Vehicle[1];
                this.cars[0] = new Vehicle(this.track, true, RaceScene.carModel, null, RaceScene.hueShift);
                // Cars start without control; advancePhase turns control on when phase 4 begins.
                this.cars[0].setControlEnabled(false);
                break;
            }

            case 1:
	    {
                RaceScene.resultState = 1;
                RaceScene.timerLabel = new RichText(2104);
                RaceScene.timerLabel = RichText.concat(RaceScene.timerLabel, new RichText("3/3"));
                // Points at the first 3 of "3/3", which paint replaces with the player's rank.
                RaceScene.labelX = RaceScene.timerLabel.length() - 3;

                this.cars = new Vehicle[3];
                for(int i = 0; i < this.cars.length; ++i) {
                    // Car 0 is the player with the chosen model and hue; rivals get random models
                    // 1 to 6 and random hues.
                    this.cars[i] = new Vehicle(this.track, true, i == 0
                                    ? RaceScene.carModel : GameUtil.nextRandomIndex(6) + 1, null, i == 0
                                    ? RaceScene.hueShift : GameUtil.nextRandomIndex(RaceScene.hueShifts.length));

                    this.cars[i].setControlEnabled(false);
                }

                break;
	    }

            case 2: {
                RaceScene.resultState = 1;
                RaceScene.timerLabel = new RichText(2104);
                RaceScene.timerLabel = RichText.concat(RaceScene.timerLabel, new RichText("3/3"));
                RaceScene.labelX = RaceScene.timerLabel.length() - 3;

                this.cars = new Vehicle[3];
                // Mode 2 draws a random model and the next hue in sequence instead of the
                // player's choice.
                RaceScene.setCarModel(GameUtil.nextRandomIndex(6) + 1);
                RaceScene.nextHue();
                for(int i = 0; i < this.cars.length; ++i) {
                    this.cars[i] = new Vehicle(this.track, true, i == 0
                                    ? RaceScene.carModel : GameUtil.nextRandomIndex(6) + 1, null, i == 0
                                    ? RaceScene.hueShift : GameUtil.nextRandomIndex(RaceScene.hueShifts.length));

                    this.cars[i].setControlEnabled(false);
                }

                break;
            }

        }

        PickupRules.initialize(this.track, 5, Checkpoint.get(0));
        ShotController.init(this.track, Checkpoint.get(0));
        ParticleEffect.clear();
        // Setting -1 first lets advancePhase increment into phase 0 and run its setup: sound, race
        // time reset and camera transition.
        this.phase = -1;
        this.advancePhase();
        GameUtil.stopSound();
        // One slot per car; -1 marks a position not yet filled by the ranking pass.
        this.rankings = new int[this.getMode() == 0 ? 1 : 3];
        for(int i = 0; i < this.rankings.length; ++i) {
            this.rankings[i] = -1;
        }

        return true;
    }

    public final boolean deactivate(int code) {
        // Releases pickups, shots, cars, checkpoints and terrain, then restores the menu camera:
        // back 50 along Z, tilted 60 degrees about X, then 360 along Z.
        PickupRules.dispose();
        ShotController.release();
        for(int i = 0; i < this.cars.length; ++i) {
            this.cars[i].dispose();
        }

        this.cars = null;
        Checkpoint.clearAll();
        if(this.track != null) {
            this.track.reset();
        }

        this.track = null;
	Transform menuView = new Transform();
	menuView.postTranslate(0, 0, -50f);
	menuView.postRotate(60f, 1, 0, 0);
	menuView.postTranslate(0, 0, 360f);
        Camera.getViewTransform().set(menuView);
        Camera.setBackground(0, 100);
        GameUtil.playSound(0);
        return true;
    }

    public final void render3D(Graphics3D g3d, Transform transform) {
        try {
            // Exceptions are printed and the frame goes on, so one failing draw does not escape
            // render3D.
            this.track.render(g3d, this.lightPos, this.lightDir);
            if(this.showSheep) {
                PickupRules.renderAll(g3d, this.cars[0].center);
            }

            ShotController.render(g3d, this.cars[0].center);
            if(this.showEffects) {
                ParticleEffect.render(g3d);
            }

            // Starts at 1, so the player car is skipped here; with allCarsActive false the loop
            // does not run.
            for(int i = 1; i < (this.allCarsActive ? this.cars.length : 1); ++i) {
                this.cars[i].render(g3d, this.cars[0].center);
            }

            // The flush sends the queued draws before the player car, which is drawn last.
            g3d.flush();
            this.cars[0].render(g3d, this.cars[0].center);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics graphics, int width, int height) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        switch(this.phase) {
            // Countdown lights: phase 3 shows three, phase 2 two, phase 1 one.
            case 3: {
                ScrollMenu.drawFrame(graphics, width / 2 - 40 - 10, height / 2, 20, 20, 16711680, true);
            }

            case 2: {
                ScrollMenu.drawFrame(graphics, width / 2 - 10, height / 2, 20, 20, 16711680, true);
            }

            case 1: {
                ScrollMenu.drawFrame(graphics, width / 2 + 40 - 10, height / 2, 20, 20, 16711680, true);
                break;
            }

            case 4: {
                // Phase 4 replaces the lights with one wide green bar.
                ScrollMenu.drawFrame(graphics, width / 2 - 40, height / 2, 80, 20, 65280, true);
                break;
            }

            case 5: {
                if(this.getMode() == 0) {
                    // Elapsed time in hundredths of a second, written digit by digit into the label.
                    int centis = (RaceScene.phaseFrames[5]
                                    - this.countdown + RaceScene.phaseFrames[4]) * 33 / 10;
                    // Frames run in phase 5 are phaseFrames[5] minus countdown, and the 40
                    // green-light frames are added. For example, 100 race frames give (100 + 40) *
                    // 33 / 10 = 462 hundredths, shown as 00''04'62: 2 at offset 8, 6 at 7, 4 at 5,
                    // 0 at 4.
                    RaceScene.timerLabel.setChar(RaceScene.labelX + 8, RichText.getDigit(centis % 10));
                    int tenths = centis / 10;
                    RaceScene.timerLabel.setChar(RaceScene.labelX + 7, RichText.getDigit(tenths % 10));
                    int seconds = tenths / 10;
                    RaceScene.timerLabel.setChar(RaceScene.labelX + 5, RichText.getDigit(seconds % 10));
                    int tenSeconds = seconds / 10;
                    // Tens of seconds and tens of minutes wrap at 6, so each field shows 0 to 59.
                    RaceScene.timerLabel.setChar(RaceScene.labelX + 4, RichText.getDigit(tenSeconds % 6));
                    int minutes = tenSeconds / 6;
                    RaceScene.timerLabel.setChar(RaceScene.labelX + 1, RichText.getDigit(minutes % 10));
                    int tenMinutes = minutes / 10;
                    RaceScene.timerLabel.setChar(RaceScene.labelX, RichText.getDigit(tenMinutes % 6));
                }
                else {
                    // In modes 1 and 2 only the single character at labelX changes, to the
                    // player's rank.
                    RaceScene.timerLabel.setChar(RaceScene.labelX, RichText.getDigit(this.cars[0].rank));
                }

                RaceScene.timerLabel.draw(graphics, 10, 10, RichText.ALIGN_BOTTOM);
                break;
            }

            case 6:
            case 7: {
                // Both result phases draw a box holding the text for resultState.
                ScrollMenu.drawFrame(graphics, width / 2 - 62, height / 2 - 15,
                                62 * 2, 15 * 2, 218, true);
                RaceScene.labels[RaceScene.resultState].draw(graphics, width / 2, height / 2, RichText.ALIGN_CENTER);
                break;
            }

        }

        this.cars[0].drawHud(graphics, width, height);
        if(RaceScene.overlay != null) {
            RaceScene.overlay.paint(graphics, width, height);
        }

        if(RaceScene.showResult) {
            // Once phase 7 ends, the result is mapped to the same text ids as labels and control
            // passes to the hud scene.
            int textId = 0;
            switch(this.getResult()) {
                case 0: {
                    textId = 1922;
                    break;
                }

                case 1: {
                    textId = 1910;
                    break;
                }

                case 2: {
                    textId = 1993;
                    break;
                }

                case 3: {
                    textId = 2007;
                    break;
                }

                case 4: {
                    textId = 1952;
                    break;
                }

                case 5: {
                    textId = 1933;
                    break;
                }

            }

            // A first place in mode 1 on a map below 9 gets one text for the hud's first item; any
            // other result gets the other.
            if(this.getResult() == 0 && RaceScene.mode == 1 && RaceScene.mapNumber < 9) {
                ((MenuRing)this.hud).getItem(0).label = new RichText(1982);
            }
            else {
		((MenuRing)this.hud).getItem(0).label = new RichText(1970);
            }

            // Winning mode 1 on map 9 replaces the result text.
            if(this.getResult() == 0 && RaceScene.mode == 1 && RaceScene.mapNumber == 9) {
                textId = 2111;
            }

            // Steps the hue back to undo the nextHue done on activate.
            RaceScene.previousHue();
            this.hud.focus = new Spinner(new RichText(textId), RaceScene.carModel, -1);
            Scene.setNextScene(this.hud, -1);
        }

    }

    public final void placeCamera() {
        GameUtil.copyVector3(RaceScene.carPosition, this.cars[0].center);
        // During the race the followed point is kept inside a square of ±16800 in X and Y. Outside
        // it the height stays at the last in-bounds value, so a car at x = 17000 is followed at x
        // = 16800.
        if(this.phase == 5) {
            float absX = Math.abs(RaceScene.carPosition[0]);
            float absY = Math.abs(RaceScene.carPosition[1]);
            if(absX <= 16800f && absY <= 16800f) {
                this.lastHeight = RaceScene.carPosition[2];
            }
            else {
                RaceScene.carPosition[0] = Math.max(-16800.0f, Math.min(16800.0f, RaceScene.carPosition[0]));
                RaceScene.carPosition[1] = Math.max(-16800.0f, Math.min(16800.0f, RaceScene.carPosition[1]));
                RaceScene.carPosition[2] = this.lastHeight;
            }
        }
        else {
            this.lastHeight = RaceScene.carPosition[2];
        }

        this.cameraTransform = Camera.getViewTransform();
        // Moves to the car, turns to heading + 180 about Z to sit behind it, tilts 10 degrees,
        // pulls back by cameraZ and tilts another 20 degrees.
        this.cameraTransform.setIdentity();
        this.cameraTransform.postTranslate(RaceScene.carPosition[0], RaceScene.carPosition[1], RaceScene.carPosition[2]);
        this.cameraTransform.postRotate(this.heading+180f, 0f, 0f, 1f);
        this.cameraTransform.postRotate(10f, 1f, 0f, 0f);
        this.cameraTransform.postTranslate(0f, 0f, cameraZ);
        this.cameraTransform.postRotate(20f, 1f, 0f, 0f);
        // Both light vectors are reset on every call, because transform rewrites them in place.
        GameUtil.setVector3(this.lightDir, 0f, 0f, -1f);
        this.lightDir[3] = 1f;
        GameUtil.setVector3(this.lightPos, 0f, 0f, 0f);
        this.lightPos[3] = 1f;
        this.cameraTransform.transform(this.lightDir);
        this.cameraTransform.transform(this.lightPos);
        // Both were transformed as points with w = 1, so the camera translation drops out of the
        // difference and leaves the camera's -Z direction in world space; zeroing Z keeps the
        // light horizontal.
        GameUtil.subtractVector(this.lightDir, this.lightPos);
        this.lightDir[2] = 0f;
    }

    public final void update() {
        // Nothing runs while paused or while the menu overlay is open, so the phase countdown and
        // race timer stop too.
        if(!this.paused && RaceScene.overlay == null) {
            for(int i = 0; i < (this.allCarsActive ? this.cars.length : 1); ++i) {
                this.cars[i].update();
            }

            if(this.allCarsActive) {
                // Each unordered pair collides once: car i against every later car.
                for(int i = 0; i < this.cars.length-1; ++i) {
                    int other = i + 1;
                    while(other < this.cars.length) {
                        this.cars[i].collideWith(this.cars[other]);
                        ++other;
                    }
                }
            }

            this.cars[0].checkHits();
            if(this.phase == 5 && this.cars[0].finished) {
                this.advancePhase();
            }

            if(this.showSheep) {
                PickupRules.tickAll();
            }

            ShotController.update();
            // frameCount advances only when showEffects is true, because && skips the increment;
            // the ranking check below reads the same counter.
            if((this.showEffects) && this.frameCount++ % 2 == 0) {
                ParticleEffect.update();
            }

            // Turn the camera heading toward the target by at most 2 degrees per frame.
	    float delta;
            float current = this.heading;
            // In phases 0 and 7 the target is always 100 degrees ahead, so the camera keeps
            // orbiting at 2 degrees per frame; otherwise it faces 360 minus the car's angle.
            if(this.phase == 7 || this.phase == 0) {
		delta = current+100f;
	    }
            else {
                delta = 360f-this.cars[0].getAngle();
	    }

            delta -= current;
	    // Wraps delta into -180 to 180 so the turn goes the short way: heading 350 with target 10
	    // gives -340, wrapped to 20, and a step of 2.
	    if(delta > 180f) {
		delta = -(360f-delta);
	    }
            else if(delta < -180f) {
		delta = 360f+delta;
	    }

	    // Moves by 10% of delta, capped at 2 degrees, so a delta of 5 moves 0.5.
	    this.heading += Math.abs(delta*0.1f) > 2f ? (delta < 0f ? -2 : 2) : delta*0.1f;
            this.heading %= 360f;
            if(this.heading < 0f) {
                this.heading = this.heading + 360f;
            }

            // Moves cameraZ one sixteenth of the way to the phase's distance each frame: from 1000
            // toward 1500 it becomes 1031.25.
            cameraZ = (cameraZ*15f+RaceScene.cameraDistances[RaceScene.lastState])*0.0625f;
            // A phase lasts one frame longer than its phaseFrames entry, since the advance comes
            // on the frame after countdown reaches zero.
            if(this.countdown > 0) {
                --this.countdown;
            }
            else {
                this.advancePhase();
            }

            if(this.frameCount%10 == 0 && this.phase == 5) {
                for(int i = 0; i < this.cars.length; ++i) {
                    // Rank is 1 plus the number of cars ahead. Checkpoint ids 5, 6, 5, with
                    // progress 10 for car 0 and 20 for car 2, give ranks 2, 1, 3.
                    this.cars[i].rank = 1;
                    for(int other = 0; other < this.cars.length; ++other) {
			if(other != i) {
			    // A higher checkpoint id ranks ahead; on ties the car nearer its checkpoint (the
			    // smaller getProgress) ranks ahead.
			    if(this.cars[other].getCheckpointId() > this.cars[i].getCheckpointId()) {
				this.cars[i].rank += 1;
			    }
			    else if(this.cars[other].getCheckpointId() == this.cars[i].getCheckpointId()) {
				if(this.cars[other].getProgress() < this.cars[i].getProgress()) {
				    this.cars[i].rank += 1;
				}
			    }
			}
                    }
                }

                for(int i = 0; i < this.cars.length; ++i) {
                    // Maps each position to a car index, so rankings[0] holds the leader.
                    this.rankings[this.cars[i].rank-1] = i;
                }

                // Crashing or running out of fuel ends the race phase early, but this is checked
                // only on these tenth frames.
                if(this.cars[0].isDestroyed() || this.cars[0].isOutOfFuel()) {
                    this.advancePhase();
                    this.cars[0].setControlEnabled(false);
                }
            }

            return;
        }

    }

    private void advancePhase() {
        // Does the exit work for the current phase, increments the phase and loads its frame
        // count, then does the entry work for the new phase.
        RaceScene.showResult = false;
        switch(this.phase) {
            case 5: {
                // Same elapsed-frame count as the on-screen timer, times 33 ms: 140 frames gives
                // 4620.
                RaceScene.raceTime = (RaceScene.phaseFrames[5]
                        - this.countdown + RaceScene.phaseFrames[4]) * 33;
                // Checked in order: destroyed comes before out of fuel, which comes before the
                // mode 0 time check or the placing in modes 1 and 2.
                if(this.cars[0].isDestroyed()) {
                    RaceScene.resultState = 3;
                    GameUtil.playSound(9);
                }
                else if(this.cars[0].isOutOfFuel()) {
                    RaceScene.resultState = 2;
                    GameUtil.playSound(9);
                }
                else if(this.getMode() == 0) {
                    // Only a strictly lower time replaces the stored best.
                    if(RaceScene.raceTime < GameUtil.getBestTime(RaceScene.mapNumber)) {
                        RaceScene.resultState = 4;
                        GameUtil.playSound(8);
                        GameUtil.setBestTime(RaceScene.mapNumber, RaceScene.raceTime);
                    }
                    else {
                        RaceScene.resultState = 5;
                        GameUtil.playSound(9);
                    }
                }
                else if(this.cars[0].rank == 1) {
                    RaceScene.resultState = 0;
                    GameUtil.playSound(8);
                }
                else {
                    RaceScene.resultState = 1;
                    GameUtil.playSound(9);
                }

                // Winning in mode 1 unlocks the next map.
                if(this.getMode() == 1 && RaceScene.resultState == 0) {
                    GameUtil.updateMaxStage(RaceScene.mapNumber+1);
                    GameUtil.updateUnlockedLevel(RaceScene.mapNumber+1);
                }

                break;
            }

            case 7: {
                RaceScene.showResult = true;
                break;
            }

        }

        ++this.phase;
        // phaseFrames has nine entries, so phase must stay below nine.
        this.countdown = RaceScene.phaseFrames[this.phase];
        switch(this.phase) {
            case 0: {
                RaceScene.raceTime = 2400000;
                GameUtil.playSound(6);
                Camera.setTransition(0, 5);
                break;
            }

            case 1:
	    case 2:
	    case 3: {
                GameUtil.playSound(2);
                break;
            }

            case 4: {
                // At the green light every car gets control, and car 0 is taken off CPU driving.
                for(int i = 0; i < this.cars.length; ++i) {
                    this.cars[i].setControlEnabled(true);
                }

                this.cars[0].setCpu(false);
                GameUtil.playSound(4);
                break;
            }

        }

        // Stored statically so the cameraZ easing in update uses this phase's distance.
        RaceScene.lastState = this.phase;
    }

    public final void triggerKey(int key) {
        // While the overlay is open every key goes to it. Otherwise keys 0 to 3 set car inputs, 4
        // triggers the car's action, 6 opens the overlay and 5 does nothing.
        if(RaceScene.overlay != null) {
            RaceScene.overlay.triggerKey(key);
            return;
        }

        switch(key) {
            case 0: {
                this.cars[0].setInput(0, true);
                break;
            }

            case 1: {
                // Pressing key 1 also clears input 0, which releaseKey never clears.
                this.cars[0].setInput(1, true);
                this.cars[0].setInput(0, false);
                break;
            }

            case 2: {
                this.cars[0].setInput(2, true);
                break;
            }

            case 3: {
                this.cars[0].setInput(3, true);
                break;
            }

            case 4: {
                this.cars[0].triggerAction();
                break;
            }

            case 6: {
                RaceScene.openMenu();
                break;
            }

            case 5: {
                break;
            }

            default: {

            }
        }

    }

    public final void releaseKey(int key) {
        // Only inputs 1 to 3 are cleared on release, and nothing happens while the overlay is
        // open.
        if(RaceScene.overlay == null) {
            switch(key) {
                case 0: {
                    return;
                }

                case 1: {
                    this.cars[0].setInput(1, false);
                    break;
                }

                case 2: {
                    this.cars[0].setInput(2, false);
                    break;
                }

                case 3: {
                    this.cars[0].setInput(3, false);
                    break;
                }

                case 4: {
                    break;
                }

                default: {
                    return;
                }
            }
        }

    }

    public static void resetMap() {
        RaceScene.mapNumber = 0;
    }

    public static void setMapNumber(int number) {
        RaceScene.mapNumber = number;
    }

    public static void setCarModel(int model) {
        RaceScene.carModel = model;
    }

    private static int getResult() {
        return RaceScene.resultState;
    }

    public static void setMode(int value) {
        RaceScene.mode = value;
    }

    public static int getMode() {
        return RaceScene.mode;
    }

    public static void setHueShift(int degrees) {
        RaceScene.hueShift= degrees;
    }

    public static int nextHue() {
        // Wraps past the last hue back to index 0.
        RaceScene.hueIndex = (RaceScene.hueIndex + 1)%RaceScene.hueShifts.length;
        RaceScene.hueShift = RaceScene.hueShifts[RaceScene.hueIndex];
        return RaceScene.hueShift;
    }

    private static int previousHue() {
        --RaceScene.hueIndex;
        // Wraps below 0 to the last hue.
        if(RaceScene.hueIndex < 0) {
            RaceScene.hueIndex = RaceScene.hueShifts.length-1;
        }

        RaceScene.hueShift = RaceScene.hueShifts[RaceScene.hueIndex];
        return RaceScene.hueShift;
    }

    private static void openMenu() {
        // The first entry's text and image depend on whether music is on; update stops while
        // overlay is set.
        RaceScene.overlay = new ScrollMenu(new MenuItem[]{GameUtil.getMusicEnabled() == 0
                        ? new ImageItem(new RichText(2055), 25)
                        : new ImageItem(new RichText(2070), 26), new ImageItem(new RichText(2043), 24), new ImageItem(new RichText(2033), 23)}, MenuRing.defaultKeyMap);
        RaceScene.overlay.focus = new ImageItem(new RichText(2021));
        RaceScene.overlay.activate();
    }

    public static void closeMenu() {
        // Calls deactivate on overlay with no null check, so the overlay must be open.
        RaceScene.overlay.deactivate(-1);
        RaceScene.overlay = null;
    }

    public static void showResults() {
        // Makes the next paint show the result and switch to the hud scene.
        RaceScene.showResult = true;
    }
}
