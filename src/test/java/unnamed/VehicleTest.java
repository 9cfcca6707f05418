/*
 * Race rules tested on the track loaded from "/map00.map": crash respawn, drag, sheep hits, and
 * the fuel, repair, nitro and horn power-ups. Before each test Phone.boot runs, then the Terrain
 * loads, and PickupRules and ShotController start from checkpoint 0. The tests reach private
 * fields and methods by name through Phone.get, set and call. They drive a Vehicle with update,
 * checkHits and triggerAction, and read durability, fuel, blinkTimer and sheep state. The expected
 * numbers imply a car starts with durability 1000.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Transform;

import org.junit.Before;
import org.junit.Test;

import com.micazookmobile.Phone;

/** The race rules on a real track: crashes, sheep and power-ups. */
public class VehicleTest {
    private Terrain track;

    @Before
    public void loadTrack() {
        // Phone.boot runs before the Terrain is built, so it comes first.
        Phone.boot();
        track = new Terrain(3, 3);
        assertTrue(track.load("/map00.map"));
        PickupRules.initialize(track, 5, Checkpoint.get(0));
        ShotController.init(track, Checkpoint.get(0));
    }

    private static float[] position(Vehicle car) {
        return (float[]) Phone.call(car, "getPosition");
    }

    /** A car at the start, come to rest on the ground. */
    private Vehicle car() {
        // Sixty updates let the car settle before a test moves it.
        Vehicle car = new Vehicle(track, false, 1, null, 0);
        for (int i = 0; i < 60; ++i) {
            car.update();
        }
        return car;
    }

    /** Moves the car across the ground so that its body point stands over the given point. */
    private static void put(Vehicle car, float[] at) {
        float[] now = position(car);
        // Only the x and y gap is closed; the third and fourth components passed are 0, and one
        // update applies the move.
        Phone.call(car, "moveBy", new float[] {at[0] - now[0], at[1] - now[1], 0, 0});
        car.update();
    }

    private static float durability(Vehicle car) {
        return (Float) Phone.get(car, "durability");
    }

    private static float[] sheep(int i) {
        // Sheep i is instance i of PickupRules, and its position is the origin of its body frame.
        Object[] herd = (Object[]) Phone.get(PickupRules.class, "instances");
        return ((Frame) Phone.get(herd[i], "body")).origin;
    }

    /** Drops a power-up of the given kind after checkpoint 4, as the car's fuel and durability
     * choose it, and lets it come down to where it can be picked up. */
    private float[] powerUp(int kind, float fuel, float durability) {
        // The kind dropped at checkpoint 4 is not fixed by fuel and durability alone, so the
        // controller is reset and advanced again until targetIndex equals the wanted kind.
        do {
            ShotController.init(track, Checkpoint.get(0));
            ShotController.advanceNode(Checkpoint.get(4), fuel, durability);
        } while ((Integer) Phone.get(ShotController.class, "targetIndex") != kind);
        // Sixty-four updates let the icon come down before its frame origin is read as the pickup
        // spot.
        for (int i = 0; i < 64; ++i) {
            ShotController.update();
        }
        return ((Frame) Phone.get(ShotController.class, "iconFrame")).origin;
    }

    @Test
    public void aCrashRespawnsTheCarAtItsLastCheckpointAndCosts100() {
        Transform pond = new Transform();
        pond.postTranslate(0, -300, 0);
        // Started through a transform 300 below the ground, the car crashes; after 30 updates it
        // must be within 1000 of checkpoint 0 in x and y, with durability 1000 - 100 = 900.
        Vehicle car = new Vehicle(track, false, 1, pond, 0);
        for (int i = 0; i < 30; ++i) {
            car.update();
        }
        float[] start = Checkpoint.get(0).position;
        assertTrue(Math.hypot(car.center[0] - start[0], car.center[1] - start[1]) < 1000);
        assertEquals(900f, durability(car), 0f);
    }

    @Test
    public void theDragNeverSpeedsACarUp() {
        Vehicle car = car();
        float[][][] points = (float[][][]) Phone.get(car, "points");
        for (int i = 0; i < points.length; ++i) {
            // Each point is raised 5000 on its third coordinate and given x speed 400 in its
            // second vector. After one update, point 0 must still move at 400 give or take 10.
            points[i][0][2] += 5000;
            GameUtil.setVector3(points[i][1], 400, 0, 0);
        }
        car.update();
        assertEquals("kept, not amplified", 400f, points[0][1][0], 10f);
    }

    @Test
    public void aSheepCosts50AndStartsTheBlink() {
        Vehicle car = car();
        // Reaching checkpoint 2 places the sheep that the car is then moved onto; the hit must
        // leave 1000 - 50 = 950 and set blinkTimer to 220.
        PickupRules.onTargetReached(Checkpoint.get(2));
        put(car, sheep(0));
        car.checkHits();
        assertEquals(950f, durability(car), 0f);
        assertEquals(220, Phone.get(car, "blinkTimer"));
    }

    @Test
    public void fuelRefillsAndRepairRestores() {
        Vehicle car = car();
        Phone.set(car, "fuel", 1000f);
        // Fuel 1000 and durability 1000 are passed so that kind 1, fuel, can be chosen; picking it
        // up must raise fuel from 1000 to 3000.
        put(car, powerUp(1, 1000f, 1000f));
        car.checkHits();
        assertEquals(3000f, (Float) Phone.get(car, "fuel"), 0f);

        Phone.set(car, "durability", 400f);
        // With durability dropped to 400, kind 3 is asked for; picking it up must bring durability
        // back to 1000.
        put(car, powerUp(3, 3000f, 400f));
        car.checkHits();
        assertEquals(1000f, durability(car), 0f);
    }

    @Test
    public void nitroWaitsForFireThenDrivesTheCar() {
        Vehicle car = car();
        car.setControlEnabled(true);
        put(car, powerUp(0, 3000f, 1000f));
        car.checkHits();
        // The first 60 updates settle the car after the pickup; over the next 60 it must travel
        // under 100, so nitro alone does not drive it.
        for (int i = 0; i < 60; ++i) {
            car.update();
        }
        float[] before = car.center.clone();
        for (int i = 0; i < 60; ++i) {
            car.update();
        }
        assertTrue("no drive before fire", Math.hypot(car.center[0] - before[0], car.center[1] - before[1]) < 100);
        // Firing the held nitro must then carry the car more than 1000 within 60 updates.
        car.triggerAction();
        for (int i = 0; i < 60; ++i) {
            car.update();
        }
        assertTrue(Math.hypot(car.center[0] - before[0], car.center[1] - before[1]) > 1000);
    }

    @Test
    public void theHornSetsTheSheepRunningWhileTheyCannotHurtTheCar() {
        Vehicle car = car();
        put(car, powerUp(2, 3000f, 1000f));
        car.checkHits();
        PickupRules.onTargetReached(Checkpoint.get(2));
        Frame body = (Frame) Phone.get(((Object[]) Phone.get(PickupRules.class, "instances"))[0], "body");
        // The sheep is put 1000 across and 500 along from the car, off the car's position, so that
        // the direction it runs in can be checked.
        body.setTranslation(new float[] {car.center[0] + 1000, car.center[1] + 500, 0});
        car.triggerAction();
        float[] toCar = new float[3];
        GameUtil.subtractVectors(toCar, car.center, body.origin);
        GameUtil.normalize(toCar);
        // After the horn the sheep's state is 1, and its body x axis lies along the line between
        // it and the car (absolute dot product 1, either way along it).
        assertEquals(1, Phone.get(((Object[]) Phone.get(PickupRules.class, "instances"))[0], "state"));
        // It runs off along the line through the car.
        assertEquals(1f, Math.abs(GameUtil.dotProduct(toCar, body.axisX)), 0.001f);
        put(car, sheep(0));
        car.checkHits();
        // A running sheep must not hurt the car: durability stays 1000 after the hit check.
        assertEquals(1000f, durability(car), 0f);
    }
}
