/*
 * Simulates one race vehicle as five mass points, four ground corners and one top point, joined by
 * ten damped springs. Each frame update() applies drive, lean and gravity to these points,
 * resolves terrain contact and the springs, and advances the car along the Checkpoint chain,
 * respawning it at the last open checkpoint after a crash. checkHits() and collideWith() handle
 * pickups, hazards and car-to-car contact, and drawHud() shows fuel and durability. render() and
 * renderWithTransform() place the wheel and chassis models from the current point positions. The
 * power-up state and its timer, the images, the part models and the scratch vectors are static, so
 * all vehicles share them, while points, springs and gauges belong to each instance.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class Vehicle {
    /**
     * Returned negated by getProgress() when there is no current checkpoint; this class never
     * writes it after construction.
     */
    public int   rank = 1;
    /**
     * Grows by steering * 20 each update and is never wrapped; render() applies it as a rotation
     * about z to each wheel, with opposite signs on the two sides.
     */
    public float heading;

    // fuel and durability gauges
    private float fuel;
    /**
     * Starts at 1000 and only decreases through damage(), clamped at 0. Pickup case 4 in
     * checkHits() restores it.
     */
    private float durability;
    /**
     * Set to 220 by startBlink() and decremented at the end of every update, so it goes negative
     * when idle. While it is >= 0, update() picks grip row 15 of the frame table; while it is > 0,
     * drawHud() blinks the hit icon.
     */
    private int   blinkTimer = 0;
    private int   modelIndex;
    public boolean finished;

    /**
     * Gates setInput(), the autopilot and checkpoint tracking. Turning it off through
     * setControlEnabled() also clears the inputs.
     */
    private boolean controlEnabled;
 
    /**
     * update() reads indices 0 and 1 to raise or lower steering, and indices 3 and 2 to raise or
     * lower lean.
     */
    private boolean[] inputs = new boolean[5];
    private boolean     cpuControlled = false;
    /**
     * Used as the signed drive amount. It ramps by 0.04 per frame while below 1 or above -1, so it
     * can overshoot slightly, for example 0.99 becomes 1.03. It decays by 2% per frame when
     * neither input is held.
     */
    private float     steering = 0.0f;
    /**
     * Side force factor. It is also drawn as a wheel yaw of 45 degrees per unit.
     */
    private float     lean      = 0.0f;

    /**
     * Static and shared; the constructor replaces it each time a vehicle is created.
     */
    private   static Frame               matrixBuilder = new Frame();
    /**
     * Shared power-up state. checkHits() sets it from ShotController.checkArrival() to a value
     * 0..3, and the constructor and timer expiry set it to 4. State 0 gives a drive boost, state 2
     * blocks pickup hits, and states 1 and 3 blink a HUD icon.
     */
    private   static       int           state;
    /**
     * Counts down once per player update. A value of -2 keeps state 0 or 2 armed until
     * triggerAction() sets it to 150.
     */
    private   static       int           stateTimer;
    /**
     * Advances by 10 per player update. render() uses it for the bob and spin of the checkpoint
     * marker.
     */
    private   static       float         animTime;
    private   static Image           blinkImage;
    private   static Image           rightIcon;  
    private   static Image           leftIcon;
    private   static Image           warningIcon;
    private   static Image           alertIcon;
    /**
     * Shared models: slots 0 and 1 are wheels, slot 2 is the chassis, and slots 4 and 5 are the
     * checkpoint marker and the direction arrow.
     */
    private   static FigureRenderer[ ]     partModels;
    private          FigureRenderer        bodyModel;
    /**
     * Static transform reused for every model placement. Its contents hold no meaning between
     * calls.
     */
    public    static Transform             drawTransform;

    /**
     * Added to each point's z velocity every update, so z is the vertical axis.
     */
    public static   float GRAVITY = -1.96f;

    /**
     * Scales relative velocity into a small displacement so the springs can measure their rate of
     * stretch.
     */
    private static final  float EPSILON     = 1e-4f;

    private static final  float[]          ARROW_UP  = { 0.0f, 0.0f, 1.0f, 1.0f };

    /**
     * forward and right are recomputed every update from the corner positions. The autopilot and
     * getAngle() read them.
     */
    private          float[]               forward   = { 1.0f, 0.0f, 0.0f, 1.0f };
    private          float[]               right     = { 0.0f, 1.0f, 0.0f, 1.0f };
    /**
     * Average of the four corner positions, refreshed at the end of update().
     */
    public           float[]               center = { 0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * The target the car must reach next. A CPU car advances with next(); a player car advances
     * with nextOpen().
     */
    private          Checkpoint            nextCheckpoint;
    /**
     * Source of getCheckpointId() and getProgress(). It is null once no open checkpoint lies
     * ahead.
     */
    private          Checkpoint            currentCheckpoint;

    private   static final float[] UP_AXIS = { 0.0f, 1.0f, 0.0f, 0.0f };

    /**
     * Only advances while control is enabled. It paces the checkpoint test to every other frame
     * and sets the particle cadence.
     */
    private   int                         frameCounter;
    // Checkpoint tracking 
    private   Checkpoint           lastCheckpoint;
    /**
     * Five points, each holding two 4-vectors. Slot 0 is position, with mass in its fourth value;
     * slot 1 is velocity, with contact radius in its fourth value.
     */
    private   float     [][][]     points    = new float[5][2][4];
    /**
     * Static scratch vectors shared by every vehicle; their contents are only valid within one
     * method call.
     */
    private   static float[]  scratchA         = new float[4];
    private   static          float[]  scratchB           = new float[4];
    private   static          float[]  scratchC            = new float[4];

    private           Terrain             terrain;
    /**
     * One row per grip type, chosen through ParticleEffect.frameTable. Column 0 scales drive
     * force, column 1 scales side force, and column 2 is the share of velocity kept on each ground
     * contact.
     */
    private           static final float[][]      GRIP_TABLE = {
        { 0.1f, 0.1f, 0.2f }, 
        { 0.12f, 0.08f, 0.26f }, 
        { 0.01f, 0.01f, 0.90f }, 
        { 0.005f, 0.01f, 0.95f },
        { 0.02f, 0.02f,0.82f },
        { 0.01f, 0.02f,0.80f }, 
   
    };
    /**
     * Six gauge segments. Each holds a fuel entry (x from the left edge) and a durability entry (x
     * from the right edge). Each entry is x, y offset from the screen bottom, width and colour;
     * the height is fixed at 12.
     */
    private   static final int[][][]     GAUGE_LAYOUT = {
      {{5, -30, 10, 0xFFD200}, {-15, -30, 10, 0xFF0000}},
        {{6, -46, 11, 0xEBD200}, {-17, -46, 11, 0xFF2800}},
        {{7,  -62, 12,0xD7D200}, {-19, -62, 12,0xFF5000}},
        {{9,  -78, 14,0xC3D200},{-23, -78, 14,0xFF7800}},
        {{12, -94, 17,0xAFD200},{-29, -94, 17,0xFFA000}},
        {{16,-110, 21,0x9BD200},{-37,-110, 21,0xFFC800}}
    };

    /**
     * Per spring: last spring force, rest length, stiffness and damping.
     */
    private   float[][]     springs = new float[10][4];

    /**
     * Indices of the two points each spring joins, stored as from, to.
     */
    private   int [][]                          springLinks = new int[10][2];

    static {
        // If any icon fails to load, the trace is printed and the rest of this block is skipped,
        // leaving those images null.
        try {
            leftIcon    = GameUtil.loadImage(116);
            rightIcon   = GameUtil.loadImage(117);
            warningIcon = GameUtil.loadImage(118);
            alertIcon   = GameUtil.loadImage(119);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body mesh uses modelIndex minus 3 when above 3, so index 5 loads "/2.mbac", while the
     * texture always comes from resource "/5" tinted by hueShift. resetTransform chooses between
     * placing the car directly and respawning it at the first checkpoint.
     */
    public    Vehicle(Terrain terrain, boolean cpuControlled, int modelIndex, Transform resetTransform, int hueShift) {
        // Both shared builders are replaced, so any vehicle created later resets them for all
        // vehicles.
        drawTransform = new Transform();
        matrixBuilder = new Frame();
        this.modelIndex=modelIndex;      
        int meshIndex = modelIndex;
        if (modelIndex > 3) meshIndex -= 3;
                // wheel and chassis models are shared by all vehicles
 
        if (partModels == null) {
            partModels = new FigureRenderer[6];
        }
        // The shared wheel and chassis models are loaded only when a slot is empty. The getModel
        // indices refer to the set just loaded, so unloadModels() must come after all three reads.
        if (partModels[0] == null ||
            partModels[1] == null ||
            partModels[2] == null) {
            GameUtil.loadModels("/podwozie_kola.ext");
            partModels[0] = GameUtil.getModel(1);
            partModels[1] = GameUtil.getModel(2);
            partModels[2] = GameUtil.getModel(3);
            GameUtil.unloadModels();
        }
        // loads the car model from mbac file
        bodyModel = new FigureRenderer();
        bodyModel.loadFromPath("/" + meshIndex + ".mbac");
       	try {
        	// A texture failure, including a null byte array from loadBytes(), is printed and the
        	// body stays untextured.
        	bodyModel.setTexture(new Texture(loadBytes(hueShift, modelIndex),true));
       	} catch (Exception e) {
       		e.printStackTrace();
       	}
        // Marker and arrow models are loaded the same way, but in a separate batch.
        if (partModels[4] == null || partModels[5] == null) {
            GameUtil.loadModels("/arrowfront.ext");
            partModels[4] = GameUtil.getModel(1);
            partModels[5] = GameUtil.getModel(2);
            GameUtil.unloadModels();
        }
        this.terrain = terrain;
 
        if (terrain != null) {
            // Checkpoints are only tracked with a terrain. reposition() reads lastCheckpoint, so a
            // null resetTransform needs a non-null terrain.
            lastCheckpoint = Checkpoint.get(0);
            nextCheckpoint    = lastCheckpoint.next();
            currentCheckpoint = lastCheckpoint.nextOpen();
            // With a one-checkpoint chain the car targets its own start.
            if (nextCheckpoint == null) nextCheckpoint = lastCheckpoint;
        }
        try {
            if (blinkImage == null) blinkImage = GameUtil.loadImage(115);     // icon shown while damaged
        } catch (Exception e) { e.printStackTrace(); }

        if (resetTransform == null) {
            this.reposition();
        } else {
            // A given transform places the car without the random spawn offset used by
            // reposition().
            this.initPosition(resetTransform);
        }

        this.cpuControlled = cpuControlled;
        durability      = 1000.0f;
        fuel  = 3000.0f;

        // Resets the shared power-up state for every vehicle, not just this one.
        state = 4; // Clear
    }
    /**
     * Copies the whole resource "/" + modelIndex into memory, then passes it to
     * TrackDataLoader.turnHues() with offset 54 and count 256. If the stream cannot be opened, the
     * result is null.
     */
    private static           byte[]              loadBytes(int hueShift, int modelIndex) {
        byte[]                    out    = null;
        try {
            DataInputStream       stream = GameUtil.openResourceStream("/" + modelIndex);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // reads until the stream throws at its end
            try {
                while (true) {
                    // The loop has no other exit: the first exception, normally end of stream,
                    // ends it, and the bytes read so far are kept.
                    buffer.write(stream.readByte());
                }
            } catch (Exception e) {
                out = buffer.toByteArray();
                TrackDataLoader.turnHues(hueShift, out, 54, 256);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
    /**
     * Builds the rest shape around the origin, then moves it into place with no jitter. Velocities
     * stay zero.
     */
    private   void            initPosition (Transform transform) {
        initBody(0.0f, 0.0f, 200.0f);
        this.applyTransform(transform, false);
    }
    // Release native resources tied to this vehicle
    public final void      dispose() {
        bodyModel.release();

        bodyModel = null;
        lastCheckpoint    = null;

        nextCheckpoint    = null;
        currentCheckpoint = null;

        terrain = null;
    }
    /**
     * Transforms every point position, keeping the mass stored in the fourth value. When reset is
     * set, it also adds one random offset shared by all points, so the shape is preserved.
     */
    private   void            applyTransform (Transform transform, boolean reset) {

        float[] shift = null;

        if (reset) {
            shift = this.scratchB;
            GameUtil.setVector3(shift,
                    GameUtil.randomBlend(-600.0f, 600.0f),
                    GameUtil.randomBlend(-600.0f, 600.0f),
                    GameUtil.randomBlend(0.0f, 600.0f));
        }

        int i = 0;
        for (; i < points.length; ++i) {
            GameUtil.copyVector3(scratchA, points[i][0]);
            // A w of 1 makes the transform apply its translation, not only its rotation.
            scratchA[3] = 1.0f;

            transform.transform(scratchA);

            GameUtil.copyVector3(points[i][0], scratchA);

            if (reset) GameUtil.addVector(points[i][0], shift);
        }
    }
    /**
     * Requires lastCheckpoint. The body is rebuilt at rest, placed at that checkpoint with the
     * random spawn offset, and retargeted so that a CPU car follows next() and a player car
     * follows nextOpen().
     */
    private   void            reposition (){
        this.initBody(0.0f, 0.0f, 200.0f);
             
        applyTransform(lastCheckpoint.toTransform(), true);
     
        if (lastCheckpoint.next() != null) {
            nextCheckpoint = cpuControlled ?
                              lastCheckpoint.next() :  lastCheckpoint.nextOpen();
        }
        this.clearInputs();
    }
    /**
     * Also the rest length of the edge and top springs.
     */
    private              static final float           SPAWN_DIST = 450.0f;
    /**
     * Corners 0..3 form a 450-unit square centred on (x, y): each corner is 225 from the centre on
     * both axes. Point 4 is placed 225 above that centre.
     */
    private   void            initBody (float x, float y,  float height) {
        // Stored as the fourth value of each position and used as the divisor of every spring
        // push.
        final float   MASS  = 2.0f;
      
        setPoint(0, 0, x + SPAWN_DIST - 225.0f, y + 0.0f - 225.0f, height + 0.0f, MASS);
        setPoint(1, 0, x + SPAWN_DIST - 225.0f, y + SPAWN_DIST - 225.0f, height + 0.0f, MASS);
        setPoint(2, 0, x + 0.0f - 225.0f, y + SPAWN_DIST - 225.0f, height + 0.0f, MASS);
        setPoint(3, 0, x + 0.0f - 225.0f, y + 0.0f - 225.0f, height + 0.0f, MASS);

        setPoint(4, 0, x, y, height + 225.0f, MASS); // body top point

        // Velocities start at zero. The fourth values set the contact radius: 100 for corners and
        // 140 for the top point.
        setPoint(0, 1, 0.0f, 0.0f, 0.0f, 100.0f);
        setPoint(1, 1, 0.0f, 0.0f, 0.0f, 100.0f);
        setPoint(2, 1, 0.0f, 0.0f, 0.0f, 100.0f);
        setPoint(3, 1, 0.0f, 0.0f, 0.0f, 100.0f);
        setPoint(4, 1, 0.0f, 0.0f, 0.0f, 140.0f); 
        
        // Edge springs: edges 0-1 and 2-3 are damped harder (4000) than 1-2 and 3-0 (2000). The
        // diagonals rest at about 636.4, matching the square.
        setSpring(0, SPAWN_DIST,    80000.0f, 4000.0f, 0, 1);
        setSpring(1, SPAWN_DIST,    80000.0f, 2000.0f, 1, 2);
        setSpring(2, SPAWN_DIST,    80000.0f, 4000.0f, 2, 3);
        setSpring(3, SPAWN_DIST,    80000.0f, 2000.0f, 3, 0);
        setSpring(4, SPAWN_DIST * (float) Math.sqrt(2), 40000.0f, 3000.0f, 0, 2);
        setSpring(5, SPAWN_DIST * (float) Math.sqrt(2), 40000.0f, 3000.0f, 1, 3);
        // The top springs rest at 450, but the spawn distance from a corner to the top is sqrt(3 *
        // 225^2) ≈ 389.7. They start compressed and lift the top point.
        setSpring(6, SPAWN_DIST, 10000.0f, 3000.0f, 1, 4);
        setSpring(7, SPAWN_DIST, 10000.0f, 3000.0f, 2, 4);
        setSpring(8, SPAWN_DIST, 10000.0f, 3000.0f, 3, 4);
        setSpring(9, SPAWN_DIST, 10000.0f, 3000.0f, 0, 4);
    }

    /**
     * The first value is cleared here and later holds the spring force computed in update().
     */
    private   void            setSpring(int index, float length, float constant, float damping, int from, int to){
    
        this.springs[index][0] = 0.0f;
        this.springs[index][1] = length;
        this.springs[index][2] = constant;
        this.springs[index][3] = damping;
        this.springLinks[index][0] = from;
        this.springLinks[index][1] = to;
    }
    // Sets position (slot 0) or velocity (slot 1) of a mass point; the fourth value is mass or radius
    private   void            setPoint(int index, int slot, float x, float y, float z, float massOrRadius) {
        this.points[index][slot][0] = x;
        this.points[index][slot][1] = y;
        this.points[index][slot][2] = z;
        this.points[index][slot][3] = massOrRadius;
    }

    /**
     * The center field holds the average of the four corner positions: the car's ground-level
     * centre.
     */
    private   void            updateCenter() {
        GameUtil.sumVectors(this.center, this.points[0][0], this.points[1][0]);

        GameUtil.addVector(this.center, this.points[2][0]);
        GameUtil.addVector(this.center, this.points[3][0]);

        GameUtil.scaleVector(this.center, 0.25f);
    }

    // Simple autopilot: steer toward next target checkpoint using dot products
    private   void            steerAssist() {
        // Aims from the top point toward the next checkpoint. sideDot says how far the target lies
        // to the right, and fwdDot says whether it lies ahead.
        GameUtil.subtractVectors(scratchA, this.nextCheckpoint.position, this.points[4][0]);
        GameUtil.copyVector3(scratchB, scratchA); 

        GameUtil.normalize(scratchA);
        // right is normalized in place; update() recomputes it anyway.
        GameUtil.normalize(this.right);

        float sideDot = GameUtil.dotProduct2D(this.right, scratchA);
        float fwdDot = GameUtil.dotProduct2D(this.forward, scratchA); 

        // A target behind the car multiplies the side response by 10, and the drive inputs then
        // reverse.
        float boost = 1.0f;
        if (fwdDot < 0.0f) {
            boost = 10.0f; 
        }

        this.lean = sideDot * boost;
        // When driving backward the lean sign flips, so the car still turns toward the target.
        // Example: sideDot 0.3 with the target behind gives lean 3.0; update() clamps that to 0.8
        // and then decays it to 0.64.
        if (this.steering < 0.0f) this.lean = -(sideDot * boost);

        if (fwdDot < 0.0f) {
            this.inputs[0] = false;
            this.inputs[1] = true;
        } else {
            this.inputs[0] = true;
            this.inputs[1] = false;
        }

        // On a sharp turn, the drive input in the current direction is dropped once steering
        // exceeds ±0.5, letting the speed decay while the car turns.
        if (Math.abs(sideDot * boost) > 0.5f) {
            if (this.steering > 0.5f) this.inputs[0] = false;
            else if (this.steering < -0.5f) this.inputs[1] = false;
        }
    }
    /**
     * One physics step. The order is autopilot, drive and lean inputs, power-up timer, drive
     * vectors, point integration with ground contact, springs, then the centre and checkpoints.
     * Returns early after a crash, which skips the springs and the checkpoint test.
     */
    public final void      update()  {
        int   i;  

        if (this.cpuControlled && this.controlEnabled) {
            this.steerAssist();
        }

        // From rest, holding input 0 reaches full drive in 25 frames.
        if (this.inputs[0]) {
      
            if (this.steering < 1.0f) {
                this.steering += 0.04f;
            }
        } else if (this.inputs[1]) {
      
            if (this.steering > -1.0f) {
                this.steering -= 0.04f;
            }
        } else {
            this.steering *= 0.98f;
        }

        final float LEAN_LIMIT = 0.8f;

        // The clamp runs before the input is added, so lean can reach 0.9 for one frame; next
        // frame it is clamped back to 0.8.
        this.lean = Math.max(-LEAN_LIMIT, Math.min(LEAN_LIMIT, this.lean));

        float power = 0.1f;

        if (this.inputs[3]) this.lean += power;
        else if (this.inputs[2]) this.lean -= power;    
        else this.lean *= 0.8f;

        this.heading += steering * 20.0f;

        boolean applyForce  = false;

        // player only: arrow animation, fuel use and power-up timer
        if (!this.cpuControlled) {
            animTime += 10.0f;
            this.fuel = Math.max(0.0f, this.fuel - Math.abs(this.steering) * 0.8f);

            // States 1 and 3 end when the timer passes below zero. States 0 and 2 end only when it
            // reaches exactly -1, which happens after triggerAction() sets 150. An armed timer of
            // -2 steps to -3 and keeps the state.
            if (--this.stateTimer < 0) {
                if (this.state == 1 || this.state == 3) {
                    this.state = 4; 
                } else if (this.stateTimer + 1 == 0) {
                    this.state = 4;
                    applyForce = false;
                }
            } else if (this.state == 0) {
                applyForce  = true;
            }
        }
        // The boost overrides the drive amount with a fixed 1.5, whatever the inputs.
        float       currentSpeed = applyForce ? 1.5f : this.steering;
   
        // scratchA is the midpoint of corners 2 and 3. After the subtraction, scratchB runs from
        // that midpoint to the midpoint of corners 0 and 1, giving the car's forward axis.
        GameUtil.addAndScale(scratchA, this.points[2][0], this.points[3][0], 0.5f);
    
        GameUtil.addAndScale(scratchB, this.points[0][0], this.points[1][0], 0.5f);
        GameUtil.subtractVector(scratchB, scratchA);

        GameUtil.copyVector3(this.forward, scratchB);
        GameUtil.subtractVectors(this.right, this.points[0][0], this.points[1][0]);
    
        GameUtil.scaleVector(scratchB, currentSpeed);
        // scratchA is reused as the side force: the 1-to-0 edge scaled by lean * currentSpeed.
        GameUtil.subtractAndScale(scratchA, this.points[0][0], this.points[1][0], this.lean * currentSpeed);

        GameUtil.copyVector3(scratchC, scratchB);
        // scratchC is the drive weakened on the inside of a turn. For example, lean 0.8 keeps 76%
        // of the drive.
        float leanLoss = Math.abs(this.lean) * 0.3f;
        GameUtil.scaleVector(scratchC, 1.0f - leanLoss);

        for (i = 0; i < this.points.length; ++i) {
             this.points[i][1][2] += GRAVITY;
             
                float speedSquared = this.points[i][1][0] * this.points[i][1][0]
                             + this.points[i][1][1] * this.points[i][1][1]
                             + this.points[i][1][2] * this.points[i][1][2];
                // The check starts above a magnitude of 100.
                // Velocity is then scaled by sqrt(speed/100000). For example, a magnitude of 200
                // gives a factor of about 0.63, which brings it to about 126. Above a magnitude of
                // about 316 the factor is held at 1, so a velocity is never amplified.
                if (speedSquared > 10000.0) {
 
                     float factor = (float) Math.sqrt(speedSquared / 100000.0f);
                     GameUtil.scaleVector(this.points[i][1], Math.min(factor, 1.0f));
                }
   

            // Only the top point asks the terrain to resolve its move. If the terrain reports
            // contact, the corners are given the top point's velocity and moved with it, and
            // steering is halved.
            boolean   onGround = (i == 4 && this.terrain != null) ?
                                 this.terrain.resolveMove(this.points[i][0], this.points[i][1]) : false;

            GameUtil.addVector(this.points[i][0], this.points[i][1]);

            if (onGround) {
                int   j;
                for (j = 0; j < 4; ++j) {
                    GameUtil.copyVector3(this.points[j][1], this.points[i][1]);
                    GameUtil.addVector(this.points[j][0], this.points[j][1]);
                }

                this.steering *= 0.5f;
            }

            // groundHeight is compared against the point's radius as a clearance. Without a
            // terrain, the ground is the plane z = 0.
            float groundHeight = (this.terrain == null) ?
                                        this.points[i][0][2] : this.terrain.heightAt(this.points[i][0]);

            // Contact happens when clearance is below the radius. Contact by the top point counts
            // as a crash.
            if (groundHeight < this.points[i][1][3]) {
                if (i >= 4) {
                    this.crash();
                    return;
                } 

                // A shallow contact (clearance above 10% of the radius) gets grip and drive. A
                // deeper one stops every point.
                if (groundHeight > this.points[i][1][3] * 0.1f) {
                    
                    if (this.terrain != null && this.terrain.flagged) {
                        this.crash();
                        return;
                    }

                    int type     = (this.terrain == null) ? 0 : this.terrain.terrainType;
                    // Grip row 15 of the frame table applies while blinkTimer >= 0, row 8 during a
                    // boost, and otherwise the terrain type's row.
                    int frameType = ParticleEffect.frameTable[(this.blinkTimer >= 0) ? 15 : (applyForce ? 8 : type)];
                    GameUtil.scaleVector(this.points[i][1], GRIP_TABLE[frameType][2]);

                    // Vertical velocity is zeroed on contact so the point slides instead of
                    // bouncing.
                    this.points[i][1][2] = 0.0f; 

                    // Corners 0 and 3 take the full drive when lean <= 0 and the weakened drive
                    // otherwise; corners 1 and 2 do the opposite. This uneven push yaws the body.
                    if (i == 0 || i == 3) GameUtil.addScaledVector(this.points[i][1], (this.lean <= 0.0f) ? this.scratchB : this.scratchC, GRIP_TABLE[frameType][0]);
                    else GameUtil.addScaledVector(this.points[i][1], (this.lean > 0.0f) ? this.scratchB : this.scratchC, GRIP_TABLE[frameType][0]);

                    if (i >= 2) {     
                        // Example: drive 0.5 gives rate 5, so dust is emitted when frameCounter is
                        // a multiple of 13. The 1.5 boost gives rate 15, a multiple of 3.
                        int particleRate = (int) (Math.abs(currentSpeed) * 10.0f);
       
                        if (particleRate > 2 && (this.frameCounter % (10 - particleRate + 8)) == 0) {
                            ParticleEffect.emit(type, this.points[i][0]);
                        }
                    } else if (this.steering > 0.1f || this.steering < -0.1f) {
                        // Only corners 0 and 1 take the side force, and only when |steering| >
                        // 0.1.
                        GameUtil.addScaledVector(this.points[i][1], this.scratchA, GRIP_TABLE[frameType][1]);
                    }
                } else {
                    int   j;
                    for (j = 0; j < 5; ++j) {
                        GameUtil.clearVector(this.points[j][1]);
                        this.steering = -this.steering;
                    }
                }
                // Lifts the point out of the ground, for example clearance 60 against radius 100
                // raises z by 40.
                if (groundHeight < this.points[i][1][3]) this.points[i][0][2] += this.points[i][1][3] - groundHeight;
            }
        }
        // Each spring applies a damping impulse and then a stiffness impulse, both along the
        // current separation and split between its two ends with opposite signs and divided by
        // each end's mass.
        for (i = 0; i < this.springs.length; ++i) {
            // distance
            GameUtil.subtractVectors(this.scratchA, this.points[this.springLinks[i][1]][0], this.points[this.springLinks[i][0]][0]);
            float oldDist = GameUtil.vectorLength(this.scratchA); 

            // velocity : used for calculating the damping force
            GameUtil.subtractAndScale(this.scratchB, this.points[this.springLinks[i][1]][1], this.points[this.springLinks[i][0]][1], EPSILON);
            // Adding the scaled relative velocity to the separation predicts the next distance;
            // newDist minus oldDist then approximates the rate of stretch.
            GameUtil.addVector(this.scratchB, this.scratchA);
            float newDist = GameUtil.vectorLength(this.scratchB);

            // damping force from the relative velocity along the spring
            float force = this.springs[i][3] * 10000.0f * (newDist - oldDist) * (1.0f / oldDist);

            float push;

            push = 0.01f * force / (this.points[this.springLinks[i][0]][0][3] * oldDist);
            GameUtil.addScaledVector(this.points[this.springLinks[i][0]][1], this.scratchA, push);

            
            push = -(0.01f * force) / (this.points[this.springLinks[i][1]][0][3] * oldDist);
            GameUtil.addScaledVector(this.points[this.springLinks[i][1]][1], this.scratchA, push);

            // spring force toward the rest length, stretch clamped to 0.5..1.5 of it
            float restLength = this.springs[i][1];

            // The stiffness force saturates at half and one and a half times the rest length. The
            // divisor uses the clamped distance while the direction keeps the true separation.
            if (oldDist < restLength * 0.5f)      oldDist = restLength * 0.5f;
            else if (oldDist > restLength * 1.5f) oldDist = restLength * 1.5f;

            // Example: rest 450, distance 500, k 80000 gives force ≈ -8889. The from-end is pushed
            // by 0.01 * 8889 / (2 * 500) ≈ 0.089 times the 500-unit separation, about 44 units of
            // velocity toward the other end.
            force = this.springs[i][2] * (restLength - oldDist) / restLength;

            this.springs[i][0] = force;

            push = -(0.01f * force) / (this.points[this.springLinks[i][0]][0][3] * oldDist);
            GameUtil.addScaledVector(this.points[this.springLinks[i][0]][1], this.scratchA, push);

            push = 0.01f * force / (this.points[this.springLinks[i][1]][0][3] * oldDist);
            GameUtil.addScaledVector(this.points[this.springLinks[i][1]][1], this.scratchA, push);
        }

        updateCenter(); 

        // The post-increment means the test runs on frames where the counter was even.
        if (this.controlEnabled && (this.frameCounter++ % 2) == 0) {

            if (this.terrain != null && this.nextCheckpoint != null && this.nextCheckpoint.isNear(this.points[4][0])) {

                // lastCheckpoint only moves to open checkpoints, so a respawn always lands on an
                // open one.
                if (this.nextCheckpoint.open) lastCheckpoint = this.nextCheckpoint;
                
                // currentCheckpoint always moves to the next open checkpoint, even when the one
                // just reached is closed.
                this.currentCheckpoint = this.nextCheckpoint.nextOpen();

                if (this.cpuControlled) {
                    this.nextCheckpoint = this.nextCheckpoint.next();
                } else {
                    this.nextCheckpoint = this.currentCheckpoint;

                    PickupRules.onTargetReached(this.lastCheckpoint);
                    // Only a player car notifies PickupRules and ShotController, passing its fuel
                    // and durability.
                    ShotController.advanceNode(this.lastCheckpoint, this.fuel, this.durability);
                   
                    GameUtil.playSound(2);
                }

                // Running off the end of the chain finishes the race. The car targets its last
                // checkpoint and loses control, which also clears its inputs.
                if (this.nextCheckpoint == null) {
                    this.nextCheckpoint    = this.lastCheckpoint; 
                    this.finished = true;
                    setControlEnabled(false);
                }
            }
        }
        this.blinkTimer--;
    }

    public final int       getCheckpointId() {
        // Returns 1000000 when no checkpoint remains ahead.
        return (this.currentCheckpoint != null) ? this.currentCheckpoint.index : 1000000;
    }
    
    /**
     * Horizontal distance from the car's centre to its current checkpoint. Once none remains it
     * returns -rank, for example -2 for rank 2.
     */
    public final float     getProgress() {
        if (this.currentCheckpoint == null) return -this.rank;      // -rank

        GameUtil.subtractVectors(scratchA, this.currentCheckpoint.position, this.center);

        return GameUtil.approxLengthXY(scratchA);
    }

    /**
     * Stops all points, respawns at lastCheckpoint, and costs 100 durability, so ten crashes empty
     * a full gauge. Only a player car gets sound, vibration and a camera transition.
     */
    private   void            crash() {
        int   i;
        for (i = 0; i < this.points.length; ++i) {
            GameUtil.clearVector(this.points[i][1]);
        }
        this.reposition();
        if (!this.cpuControlled) {
            GameUtil.playSound(5);
            GameUtil.vibrate();
            Camera.setTransition(0, 5);
        }
        this.damage(100.0f);
    }
    private   void            addVelocity (float[] delta) {
        for (int i = 0; i < this.points.length; ++i) GameUtil.addVector(this.points[i][1], delta);
    }
    private   float           getRadius () {
        // Three times the top point's contact radius: 420 with the spawn value of 140.
        return this.points[4][1][3] * 3.0f;
    }
    private   float[]         getPosition() {
        return this.points[4][0];
    }
    private   void            moveBy   (float[] delta) {
        for (int i = 0; i < this.points.length; ++i) GameUtil.addVector(this.points[i][0], delta);
    }
    private   void            startBlink(){
        this.blinkTimer = 220;
    }
    private   void            damage(float amount) {
        this.durability = Math.max(0.0f, this.durability - amount);
    }

    // hazard and power-up overlap checks
    public final void      checkHits() {
        // Unless state 2 is running, being caught within 1.3 radii (546 units) blinks the icon and
        // costs 50 durability.
        if (!(this.state == 2 && this.stateTimer > 0) &&
            PickupRules.checkCaught(getPosition(), getRadius() * 1.3f)) {
            startBlink();
            damage(50.0f);
           
            GameUtil.playSound(6);
        }

        // A hit index of 0..3 becomes the shared state. Indices 0 and 2 are armed at -2 and wait
        // for triggerAction(); index 1 refuels and index 3 repairs, each with a 150-frame timer.
        // Other indices set the state without touching the timer.
        int   hit  = ShotController.checkArrival(getPosition(), getRadius() * 1.5f);
        if (hit > -1) {
            this.state = hit;
         
            GameUtil.playSound(2);

        
            switch (hit + 1) {
                case 1: this.stateTimer = -2; break;
                case 2: this.fuel  = 3000.0f;
                          this.stateTimer  = 150;       break;
                case 3: this.stateTimer  = -2; break;
                case 4: this.stateTimer = 150;
                          this.durability   = 1000.0f;  break;
            }
        }
    }
    // soft collision response between two vehicles
    public final void      collideWith(Vehicle vehicle) {
        
        // scratchA points from the other car to this one.
        GameUtil.subtractVectors(this.scratchA, this.getPosition(), vehicle.getPosition());
        float dist = GameUtil.vectorLength(this.scratchA);

        if (dist < this.getRadius() + vehicle.getRadius()) {
            // Example: radii 420 each at distance 700 give overlap (840 - 700) * 0.35 = 49.
            float overlap = (this.getRadius() + vehicle.getRadius() - dist) * 0.35f;

            GameUtil.normalize(this.scratchA);
            // separate directions so both vehicles are pushed away from overlap
            GameUtil.scaleVector(this.scratchA, -20.0f);

            vehicle.addVelocity(this.scratchA);

            GameUtil.scaleVector(this.scratchA, -1.0f);

            this.addVelocity(this.scratchA);

            // displacement proportional to the overlap depth
            GameUtil.scaleVector(this.scratchA, 0.1f);
            // The displacement is 2 * overlap, for example 98 units each way for the case above.
            GameUtil.scaleVector(this.scratchA, overlap);

            this.moveBy(this.scratchA);
            this.damage(15.0f);
            vehicle.damage(15.0f);
            // symmetric displacement: applied to both vehicles with opposite signs
            GameUtil.negateVector(this.scratchA);
            vehicle.moveBy(this.scratchA);
            if (!this.cpuControlled) {
                GameUtil.playSound(5);
            }
        }
    }

    /**
     * Skips cars more than 6000 units away horizontally. Each wheel's basis comes from three
     * corners. The wheels at corners 1 and 0 also yaw by lean * 45 degrees, and all four spin by
     * heading.
     */
    public final void      render(Graphics3D g3, float[] cameraPos) {

        // skip rendering if vehicle is too far from camera 
        GameUtil.subtractVectors(this.scratchA, cameraPos, this.points[4][0]);
        
        if (GameUtil.approxLengthXY(this.scratchA) > 6000.0f) return;
       
        float   turnAngle = this.lean;

        // A dead zone hides tiny lean so the steered wheels don't jitter.
        if (Math.abs(turnAngle) < 0.05) turnAngle = 0.0f;
        // draw wheels. matrix contains the basis derived from the three body points and then rotates based on steering input
        this.matrixBuilder.extractBasis(this.points[1][0], this.points[2][0], this.points[0][0]);

        drawTransform = this.matrixBuilder.getTransform();
            drawTransform.postRotate(-turnAngle * 45.0f, 0.0f, 1.0f, 0.0f);
            drawTransform.postRotate(-this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[0].renderAt(g3, drawTransform);

        // extract matrix for the second steered wheel
        this.matrixBuilder.extractBasis(this.points[0][0], this.points[3][0], this.points[1][0]);

        drawTransform = this.matrixBuilder.getTransform();
            drawTransform.postRotate(turnAngle * 45.0f, 0.0f, 1.0f, 0.0f);
            drawTransform.postRotate(this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[1].renderAt(g3, drawTransform);

        // extract matrix for the first unsteered wheel
        this.matrixBuilder.extractBasis(this.points[2][0], this.points[1][0], this.points[3][0]);

        drawTransform = this.matrixBuilder.getTransform();
            drawTransform.postRotate(-this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[0].renderAt(g3, drawTransform);

        // extract matrix for the second unsteered wheel
        this.matrixBuilder.extractBasis(this.points[3][0], this.points[0][0], this.points[2][0]);

        drawTransform = this.matrixBuilder.getTransform();
            drawTransform.postRotate(this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[1].renderAt(g3, drawTransform);

        // center of the four wheel points
        GameUtil.clearVector(this.scratchA);
        GameUtil.addVector(this.scratchA, this.points[0][0]);
        GameUtil.addVector(this.scratchA, this.points[1][0]);
        GameUtil.addVector(this.scratchA, this.points[2][0]);
        GameUtil.addVector(this.scratchA, this.points[3][0]);

        GameUtil.scaleVector(this.scratchA, 0.25f);

        GameUtil.clearVector(this.scratchB);
        GameUtil.addVector(this.scratchB, this.points[0][0]);
        GameUtil.addVector(this.scratchB, this.points[1][0]);

        GameUtil.scaleVector(this.scratchB, 0.5f);

        // extract matrix for the chassis
        this.matrixBuilder.extractBasis(this.points[4][0], this.scratchA, this.scratchB);

        drawTransform = this.matrixBuilder.getTransform();   

        this.partModels[2].renderAt(g3, drawTransform);

        this.bodyModel.render(g3);

        if (!this.cpuControlled) {
             // For a player car in state 0, TileDrawer is given the timer, whether armed at -2 or
             // counting down.
             if (this.state == 0) {
                 TileDrawer.drawTile(g3, this.stateTimer);
             }

            if (this.nextCheckpoint != null) {
                float[] checkpoint = this.nextCheckpoint.position;

                GameUtil.subtractVectors(this.scratchB, checkpoint, this.points[4][0]);
            
                // The marker bobs between 0 and 400 above the checkpoint and spins by animTime
                // degrees.
                if (GameUtil.approxLengthXY(this.scratchB) < 6000.0f) {
                    drawTransform.setIdentity();
                    drawTransform.postTranslate(checkpoint[0], checkpoint[1],
                                           checkpoint[2] + (float) Math.sin(animTime * 0.03) * 200.0f + 200.0f);

                    drawTransform.postRotate(animTime, 0.0f, 0.0f, 1.0f);

                    this.partModels[4].renderAt(g3, drawTransform);
                }

                // The arrow's basis points from the top point toward the checkpoint, with ARROW_UP
                // as the up hint. It is drawn at any distance.
                this.matrixBuilder.setBasis(this.points[4][0], checkpoint, ARROW_UP);

                this.partModels[5].renderAt(g3, this.matrixBuilder.getTransform());
            }
        }
    }
    /**
     * Same wheel and chassis placement as render(), but each transform is prefixed by mount. Lean
     * has no dead zone here, there is no distance cull, and no checkpoint markers are drawn.
     */
    public final void      renderWithTransform(Graphics3D g3, Transform mount) {

        drawTransform.set(mount);
        this.matrixBuilder.extractBasis(this.points[1][0], this.points[2][0], this.points[0][0]);
        drawTransform.postMultiply(this.matrixBuilder.getTransform());
            drawTransform.postRotate(-this.lean * 45.0f, 0.0f, 1.0f, 0.0f);
            drawTransform.postRotate(-this.heading, 0.0f, 0.0f, 1.0f);
    
        this.partModels[0].renderAt(g3, drawTransform);

        drawTransform.set(mount);

        this.matrixBuilder.extractBasis(this.points[0][0], this.points[3][0], this.points[1][0]);

        drawTransform.postMultiply(this.matrixBuilder.getTransform());
            drawTransform.postRotate(this.lean * 45.0f, 0.0f, 1.0f, 0.0f);
            drawTransform.postRotate(this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[1].renderAt(g3, drawTransform);

        this.matrixBuilder.extractBasis(this.points[2][0], this.points[1][0], this.points[3][0]);

        drawTransform.set(mount);
        drawTransform.postMultiply(this.matrixBuilder.getTransform());
            drawTransform.postRotate(-this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[0].renderAt(g3, drawTransform);

        this.matrixBuilder.extractBasis(this.points[3][0], this.points[0][0], this.points[2][0]);

        drawTransform.set(mount);
        drawTransform.postMultiply(this.matrixBuilder.getTransform());
            drawTransform.postRotate(this.heading, 0.0f, 0.0f, 1.0f);

        this.partModels[1].renderAt(g3, drawTransform);

        GameUtil.clearVector(this.scratchA);
        GameUtil.addVector(this.scratchA, this.points[0][0]);
        GameUtil.addVector(this.scratchA, this.points[1][0]);
        GameUtil.addVector(this.scratchA, this.points[2][0]);
        GameUtil.addVector(this.scratchA, this.points[3][0]);

        GameUtil.scaleVector(this.scratchA, 0.25f);

        GameUtil.clearVector(this.scratchB);
        GameUtil.addVector(this.scratchB, this.points[0][0]);
        GameUtil.addVector(this.scratchB, this.points[1][0]);

        GameUtil.scaleVector(this.scratchB, 0.5f);

        this.matrixBuilder.extractBasis(this.points[4][0], this.scratchA, this.scratchB);

        drawTransform.set(mount);
        drawTransform.postMultiply(this.matrixBuilder.getTransform());

        this.partModels[2].renderAt(g3, drawTransform);

        // draw full body afterwards
        this.bodyModel.render(g3);
    }

    /**
     * Icons for states 0 and 2 stay lit while armed and flash while running; states 1 and 3 flash
     * the left or right corner icon instead.
     */
    public final void      drawHud(Graphics canvas, int screenWidth, int screenHeight) {

        // blinking icon after a hit
        if (this.blinkTimer > 0) {
            // The hit icon shows for 20 of every 40 frames.
            if ((this.blinkTimer % 40) < 20) {
                canvas.drawImage(blinkImage, (screenWidth / 2 - 16), (screenHeight / 2), 0);
            }
        }

        // side icons blink while a timed power-up runs
        boolean hideLeft  = false;
        boolean hideRight = false;

        switch (this.state) {
            case 0:
            case 2:
                if (this.stateTimer > 0) {
                    // Shifting by 3 flips the visibility every 8 frames: a timer of 150 gives 18
                    // (drawn), while 143 gives 17 (hidden).
                    if ((((this.stateTimer >> 3) & 0x1) == 0)) 
                         canvas.drawImage((state == 0) ? alertIcon : warningIcon, (screenWidth / 2 -13), (screenHeight - 17) - 17, 0);
                    break;
                }

                canvas.drawImage((state == 0) ? alertIcon : warningIcon, (screenWidth / 2 -13), (screenHeight - 17) - 17, 0);
                break;
            case 1:
                if (this.stateTimer > 0 && ((this.stateTimer >> 3) & 0x1) == 0) hideLeft = true;
                break;
            case 3:
                if (this.stateTimer > 0 && ((this.stateTimer >> 3) & 0x1) == 0) hideRight = true;
                break;
        }

        // meters showing fuel / durability
        int  fuelTicks = (int) (this.fuel / 3000.0f * 6.0f);
        int  durTicks  = (int) (this.durability  / 1000.0f * 6.0f);
        int   i;
        for (i = 0; i < GAUGE_LAYOUT.length; ++i) {
            ScrollMenu.drawFrame(canvas, GAUGE_LAYOUT[i][0][0], screenHeight + GAUGE_LAYOUT[i][0][1],
                                       GAUGE_LAYOUT[i][0][2], 12, GAUGE_LAYOUT[i][0][3], i <= fuelTicks);
            ScrollMenu.drawFrame(canvas, screenWidth + GAUGE_LAYOUT[i][1][0], screenHeight + GAUGE_LAYOUT[i][1][1],
                                       GAUGE_LAYOUT[i][1][2], 12, GAUGE_LAYOUT[i][1][3], i <= durTicks);
        }

        if (!hideLeft) canvas.drawImage(leftIcon,  10,                                                 screenHeight - 34, 0);
        if (!hideRight) canvas.drawImage(rightIcon,  screenWidth - 2 - 32, screenHeight - 34, 0);
    }
 
    /**
     * Maps the forward axis, negated unless steering is negative, to a compass angle. The sign of
     * x picks the half-turn. Example: axis (1,0,0) has a dot with +Y of 0, so angle is 90 and the
     * result is 90.
     */
    public   final float                 getAngle() {
        // map direction vector to heading angle by comparing with +Y
        GameUtil.copyVector3(this.scratchA, this.forward);

        if (this.steering >= 0.0f) GameUtil.negateVector(this.scratchA);

        GameUtil.normalize(this.scratchA);

        float   angle = 0.0f;

        if (this.scratchA[0] > 0.0f) angle = 90.0f * (1.0f + GameUtil.dotProduct(this.scratchA, this.UP_AXIS));
        else angle = -90.0f * (1.0f + GameUtil.dotProduct(this.scratchA, this.UP_AXIS));

        // This result is always in 0..360. For example, an angle of 90 gives -270, which wraps
        // to 90.
        float   result = -(angle + 180.0f) % 360.0f;

        // normalize negative heading to positive range
        if (result < 0.0f) result += 360.0f;

        return result;
    }
    
    public   final void                   setControlEnabled(boolean flag) {
        this.controlEnabled = flag;
        // Disabling also drops held inputs, so a car stops accelerating at once.
        if (!flag) this.clearInputs();
    }
    private   void                   clearInputs() {
        for (int i = 0; i < this.inputs.length; ++i) this.inputs[i] = false;
    }
    public   final void                   setInput(int index, boolean f) {
        // Input indices must lie within 0..4; writes are ignored while control is disabled.
        if (this.controlEnabled) this.inputs[index] = f;
    }
    public   final void                   setCpu(boolean flag) {
        this.cpuControlled = flag;
        // A CPU car respawns at lastCheckpoint, so that checkpoint must be an open one.
        if (flag && !this.lastCheckpoint.open) this.lastCheckpoint = this.lastCheckpoint.nextOpen();
    }
    /**
     * Starts an armed power-up. State 0 begins a 150-frame boost; state 2 updates pickups around
     * the car's centre and begins 150 frames of protection. Other states do nothing.
     */
    public final void triggerAction() {
        if (this.state == 0) {
     
            GameUtil.playSound(1);
            this.stateTimer = 150; 
        } else if (this.state == 2) {
            PickupRules.updateAll(this.center, false);
       
            GameUtil.playSound(7);
            this.stateTimer = 150; 
        }
    }
    /**
     * Uses a threshold of 5, so a nearly drained gauge counts as empty.
     */
    public final boolean   isOutOfFuel(){
        if (this.fuel < 5.0f)     return true;
        return false;
    }
    public final boolean   isDestroyed(){
        if (this.durability < 5.0f) return true;
        return false;
    }
}
