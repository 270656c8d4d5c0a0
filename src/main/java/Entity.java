/**
 * One car of the race: the player's (kind 0), a rival (kind 1) or the extra car (kind 2, kept hidden).
 *
 * Position: segment (0..cycleLength-1) and segmentProgress (0..1023 world units inside it) along the track,
 * worldZ across it (0 = road centre, positive = right), lap (0 = the run-up before the first crossing of
 * segment 0). Speeds are fixed-point metres per second (FontBank.fromKmh), times are fixed-point
 * seconds (FontBank.toSeconds): update(delta) gets the frame time in that unit. One world unit is taken
 * as one centimetre, so a segment is 10.24 m.
 */
final class Entity {

    // AI strength, set by FontBank.initRound between the Min and Max values. aiSpeed is the share of the
    // car's top speed a rival aims at (4096 = all of it), aiAccel its acceleration (fixed m/s per second),
    // aiSteer how fast it moves across the road (4096 = one road half width per second).
    static int aiSpeed = 3891;
    static int aiAccel = 28672;
    static int aiSteer = 3072;
    static int aiSpeedMin = 3482;
    static int aiSpeedMax = ScreenFlusher.fixedOne;
    static int aiAccelMin = 20480;
    static int aiAccelMax = 36864;
    static int aiSteerMin = 2048;
    static int aiSteerMax = ScreenFlusher.fixedOne;

    // Car sprites, set by FontBank.linkSprites. Rivals are drawn from the texture cache slots 2*index
    // (frame 4) and 2*index+1 (frame 1) that FontBank.initSpriteLayout fills from the same frames.
    static PngSpriteFont mainSprite;
    static PngSpriteFont secondSprite;
    static PngSpriteFont shadowSprite;
    static PngSpriteFont trailSprite;
    static PngSpriteFont hudSprite;
    static PngSpriteFont edgeSprite;
    static int frameDelay;

    // Model data shared by the cars; FontBank.releaseLevel drops it.
    static Object sharedVertices;
    static Object sharedFaces;
    static Object sharedModels;
    static Object sharedPoints;
    static Object sharedColors;
    static Object sharedFrames;

    // Set by FontBank.updateRace once the round has ended: the player's car then drives itself.
    static boolean raceOver;
    static int totalDistance;
    static int collisionCount;
    static int passCount;
    // World units the player has driven, for the wheel bob of its sprite.
    static int wheelTravel;
    // View index of the player's car, -2..2: dimensions[5 +- sideOffset] are its left and right extents.
    static int sideOffset;

    // Fixed seconds: a hard hit spins the car out of control for SPIN_TIME; a bump counts as one
    // collision for COLLISION_TIME.
    private static final int SPIN_TIME = 4096;
    private static final int COLLISION_TIME = 2048;
    // Fixed m/s lost per second: braking, rolling, and on the grass.
    private static final int BRAKE = 81920;
    private static final int DRAG = 12288;
    private static final int GRASS_DRAG = 61440;
    // The camera trails the player by this many world units (the race screens set FontBank.cameraDistance to 450); cars
    // nearer than 200 in front of it are not drawn.
    private static final int CAMERA_GAP = 250;
    private static final int GRID_GAP = 700;

    int kind;
    int index;
    String name;
    int modelId;
    int lane;
    int level;

    int segment;
    int segmentProgress;
    int worldZ;
    int lap;
    int prevFrameLap;
    int rank = -1;
    int speed;
    int peakSpeed;
    int targetSpeed;
    int gear;

    int topSpeed;
    int maxSpeed;
    int[] gearSpeeds;
    int[] gearTimes;
    int finalDrive;
    int shiftScale;
    int handling;
    int[] dimensions;

    boolean accel;
    boolean leftKey;
    boolean rightKey;
    int spin;
    int brake;
    int airTime;
    boolean landed;
    boolean crashed;
    boolean offTrack;
    int driftState;
    int collisionTimer;

    int state;
    int timer;
    boolean visible;
    boolean inRace;
    int rowIndex = -1;

    // Fixed-point part of a world unit not yet added to segmentProgress, the lane a rival keeps to, and
    // the rank seen at the last update.
    private int travelFraction;
    private int laneTarget;
    private int lastRank = -1;

    Entity() {
        this(1);
    }

    Entity(int kind) {
        this.kind = kind;
        state = 1;
        inRace = true;
        visible = kind != 2;
    }

    static boolean isBusy() {
        return false;
    }

    // The car of that rank, or null.
    static Entity findCar(int rank) {
        Entity[] cars = FontBank.carList;
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                if (cars[i] != null && cars[i].rank == rank) {
                    return cars[i];
                }
            }
        }
        return null;
    }

    static void resetStatics() {
        raceOver = false;
        totalDistance = 0;
        collisionCount = 0;
        passCount = 0;
    }

    static void resetPlayerView() {
        wheelTravel = 0;
        sideOffset = 0;
    }

    // Puts the player into the slot FontBank.initSlots leaves for it, orders the list by index (the player
    // last) and lines the cars up on the grid before segment 0, two abreast, rank = list position.
    static void resetOpponents() {
        Entity[] cars = FontBank.carList;
        Entity player = FontBank.player;
        if (cars == null) {
            return;
        }
        if (player != null) {
            boolean listed = false;
            for (int i = 0; i < cars.length; i++) {
                listed |= cars[i] == player;
            }
            if (!listed) {
                cars[cars.length - 1] = player;
            }
            player.index = cars.length - 1;
        }
        for (int i = 1; i < cars.length; i++) {
            for (int j = i; j > 0 && cars[j - 1].index > cars[j].index; j--) {
                Entity swap = cars[j];
                cars[j] = cars[j - 1];
                cars[j - 1] = swap;
            }
        }
        int half = roadHalf();
        int start = cycle() << 10;
        for (int i = 0; i < cars.length; i++) {
            Entity car = cars[i];
            int back = start - (i / 2 + 1) * GRID_GAP;
            car.reset(back >> 10, back & 1023, (i & 1) == 0 ? -half / 2 : half / 2, 0, 0);
            car.rank = i;
            car.lastRank = i;
            car.inRace = true;
            car.visible = true;
            car.state = 1;
        }
    }

    void reset(int segment, int segmentProgress, int worldZ, int lap, int speed) {
        this.segment = segment;
        this.segmentProgress = segmentProgress;
        this.worldZ = worldZ;
        this.lap = lap;
        this.speed = speed;
        prevFrameLap = lap;
        laneTarget = worldZ;
        travelFraction = 0;
        gear = 0;
        peakSpeed = 0;
        targetSpeed = 0;
        accel = false;
        leftKey = false;
        rightKey = false;
        spin = 0;
        brake = 0;
        airTime = 0;
        landed = false;
        crashed = false;
        offTrack = false;
        driftState = 0;
        collisionTimer = 0;
        timer = 0;
    }

    // A rival of list slot `slot` drives the player's model (a one-make field, as its sprites are the
    // player's in other colours).
    void setCarSlot(int slot) {
        Entity player = FontBank.player;
        index = slot;
        kind = 1;
        if (player != null) {
            modelId = player.modelId;
            lane = player.lane;
            topSpeed = player.topSpeed;
            maxSpeed = player.maxSpeed;
            gearSpeeds = player.gearSpeeds;
            gearTimes = player.gearTimes;
            finalDrive = player.finalDrive;
            shiftScale = player.shiftScale;
            handling = player.handling;
            dimensions = player.dimensions;
        }
        reset(0, 0, 0, 0, 0);
        state = 1;
        inRace = true;
        visible = true;
    }

    void update(int delta) {
        prevFrameLap = lap;
        timer += delta;
        landed = false;
        airTime = 0;
        if (kind == 2 && !visible) {
            return;
        }
        if (!inRace && kind != 0) {
            // Out of the race (elimination): the car leaves the road.
            speed = 0;
            visible = false;
            return;
        }
        int half = roadHalf();
        int curve = curveAt(segment);
        boolean human = kind == 0 && !raceOver;
        boolean gas;
        boolean stop;
        boolean left;
        boolean right;
        int limit = topSpeed;
        if (human) {
            gas = ScreenFlusher.isKeyDown(1) || ScreenFlusher.isKeyDown(8) || ScreenFlusher.isKeyDown(5) || ScreenFlusher.isKeyDown(11);
            stop = ScreenFlusher.isKeyDown(2) || ScreenFlusher.isKeyDown(14);
            left = ScreenFlusher.isKeyDown(3) || ScreenFlusher.isKeyDown(10);
            right = ScreenFlusher.isKeyDown(4) || ScreenFlusher.isKeyDown(12);
        } else {
            int target = aiTargetSpeed();
            if (target > maxSpeed && maxSpeed > 0) {
                target = maxSpeed;
            }
            limit = ScreenFlusher.max(topSpeed, target);
            gas = speed < target;
            stop = speed > target + (target >> 3);
            aiChooseLane(half);
            int tolerance = half >> 4;
            left = worldZ > laneTarget + tolerance;
            right = worldZ < laneTarget - tolerance;
        }
        if (spin > 0) {
            // Spinning after a hard hit: no control until it ends.
            spin = ScreenFlusher.max(0, spin - delta);
            crashed = spin > 0;
            gas = false;
            stop = true;
            left = false;
            right = false;
        }
        accel = gas;
        leftKey = left;
        rightKey = right;
        brake = stop ? 1 : 0;

        // Speed: the gear's pull while on the throttle, else brakes or rolling drag; the grass slows the
        // car down to a third of its top speed.
        if (gas) {
            speed += ScreenFlusher.fixedMul(human ? gearAcceleration() : aiAccel, delta);
        } else if (stop) {
            speed -= ScreenFlusher.fixedMul(BRAKE, delta);
        } else {
            speed -= ScreenFlusher.fixedMul(DRAG, delta);
        }
        if (offTrack && speed > topSpeed / 3) {
            speed -= ScreenFlusher.fixedMul(GRASS_DRAG, delta);
        }
        if (speed > limit) {
            speed = limit;
        }
        if (speed < 0) {
            speed = 0;
        }
        updateGear();
        if (speed > peakSpeed) {
            peakSpeed = speed;
        }

        // Across the road: steering (weak at low speed) and, for the player, the pull out of curves.
        int quarter = ScreenFlusher.max(topSpeed >> 2, 1);
        int grip = ScreenFlusher.min(speed, quarter);
        int steer = human ? half * 3 / 2 : ScreenFlusher.fixedMul(aiSteer, half);
        steer = (int) ((long) steer * grip / quarter);
        int move = ScreenFlusher.fixedMul(steer, delta);
        if (left) {
            worldZ -= move;
        }
        if (right) {
            worldZ += move;
        }
        if (human) {
            worldZ += (int) ((long) curve * (speed >> 12) * half / 300 * delta >> 12);
            sideOffset = left ? -2 : right ? 2 : 0;
        }
        driftState = human && ScreenFlusher.abs(curve) >= 3 && speed > topSpeed * 3 / 4 && (curve > 0 && left || curve < 0 && right) ? 1 : 0;

        // Off the road on the grass; the barrier half a road width further out stops the car.
        offTrack = worldZ < -half || worldZ > half;
        int wall = half + (half >> 1);
        if (collisionTimer > 0) {
            collisionTimer = ScreenFlusher.max(0, collisionTimer - delta);
        }
        if (worldZ < -wall || worldZ > wall) {
            // The first touch costs a quarter of the speed (a fast one spins the car); scraping on costs
            // nothing more than the grass.
            worldZ = worldZ < 0 ? -wall : wall;
            boolean hard = speed > topSpeed * 4 / 5;
            if (collisionTimer == 0) {
                speed = speed * 3 / 4;
            }
            hit(hard, false);
        }
        collide();

        // Along the track.
        // speed and delta both have 12 fraction bits; a metre is 100 units.
        long travel = (long) speed * delta * 100 + travelFraction;
        int units = (int) (travel >> 24);
        travelFraction = (int) (travel & 0xFFFFFF);
        segmentProgress += units;
        if (kind == 0) {
            totalDistance += units;
            wheelTravel += units;
            if (lastRank != -1 && rank < lastRank) {
                passCount += lastRank - rank;
            }
        }
        lastRank = rank;
        int cycle = cycle();
        while (segmentProgress >= 1024) {
            segmentProgress -= 1024;
            if (++segment >= cycle) {
                segment = 0;
                lap++;
            }
        }
    }

    // Fixed m/s gained per second on the throttle in the current gear: the gear's speed band over its time.
    private int gearAcceleration() {
        if (gearSpeeds == null || gearTimes == null || gearSpeeds.length < 2) {
            return aiAccel;
        }
        int g = ScreenFlusher.max(1, ScreenFlusher.min(gear, gearSpeeds.length - 1));
        int time = g < gearTimes.length ? gearTimes[g] : 0;
        if (time <= 0) {
            return aiAccel;
        }
        return (int) (((long) (gearSpeeds[g] - gearSpeeds[g - 1]) << 12) / time);
    }

    // Automatic gearbox: the lowest gear whose top speed is above the car's; 0 when standing.
    private void updateGear() {
        if (speed == 0 || gearSpeeds == null) {
            gear = 0;
            return;
        }
        int g = 1;
        while (g < gearSpeeds.length - 1 && speed >= gearSpeeds[g]) {
            g++;
        }
        gear = g;
    }

    private int aiTargetSpeed() {
        int target = ScreenFlusher.fixedMul(aiSpeed, topSpeed);
        // Rivals differ a little from each other: -3%..+3% by slot.
        target += target * ((index & 3) * 2 - 3) / 100;
        if (state == 2) {
            // Far ahead of the player: ease off.
            target -= target >> 3;
        } else if (state == 3) {
            // Far behind: push.
            target += target >> 3;
        }
        // Slow for the sharpest curve of the next three segments.
        int bend = 0;
        for (int i = 0; i < 3; i++) {
            bend = ScreenFlusher.max(bend, ScreenFlusher.abs(curveAt((segment + i) % cycle())));
        }
        return target * (64 - ScreenFlusher.min(bend * 3, 32)) / 64;
    }

    // A rival keeps to its own lane, and moves over while a car close ahead is in the way.
    private void aiChooseLane(int half) {
        int target = ((index % 3) - 1) * (half >> 1);
        Entity[] cars = FontBank.carList;
        if (cars != null) {
            int width = halfWidth() * 3;
            int edge = half * 3 / 4;
            for (int i = 0; i < cars.length; i++) {
                Entity other = cars[i];
                if (other == this || other == null || !other.visible) {
                    continue;
                }
                int ahead = other.distanceTo(this);
                if (ahead > 0 && ahead < 2048 && ScreenFlusher.abs(other.worldZ - target) < width) {
                    target = other.worldZ > 0 ? other.worldZ - width : other.worldZ + width;
                    target = ScreenFlusher.max(-edge, ScreenFlusher.min(edge, target));
                }
            }
        }
        laneTarget = target;
    }

    // Bumping into a car ahead: this car drops behind its speed and is pushed to the side.
    private void collide() {
        Entity[] cars = FontBank.carList;
        if (cars == null) {
            return;
        }
        int length = dimensions != null ? dimensions[11] : 250;
        for (int i = 0; i < cars.length; i++) {
            Entity other = cars[i];
            if (other == this || other == null || !other.visible || !other.inRace) {
                continue;
            }
            int gap = other.distanceTo(this);
            int side = worldZ - other.worldZ;
            int reach = halfWidth() + other.halfWidth();
            if (gap >= 0 && gap < length && ScreenFlusher.abs(side) < reach) {
                if (speed > other.speed) {
                    speed = other.speed - (other.speed >> 4);
                }
                worldZ += side < 0 ? -(reach + side) / 2 : (reach - side) / 2;
                hit(false, true);
            }
        }
    }

    // A new bump of the player shakes the screen and counts; one into another car also costs the
    // scoring penalty (FontBank.carHitPenaltyPending).
    private void hit(boolean hard, boolean withCar) {
        if (collisionTimer == 0 && kind == 0) {
            collisionCount++;
            FontBank.carHitPenaltyPending |= withCar;
            FontBank.startVibration(1228, 1, 1, 4);
        }
        collisionTimer = COLLISION_TIME;
        if (hard) {
            spin = SPIN_TIME;
            crashed = true;
        }
    }

    private int halfWidth() {
        return dimensions != null ? dimensions[5] : 80;
    }

    void draw() {
        int slot = rowIndex;
        if (slot < 0 || slot >= 19 || mainSprite == null) {
            return;
        }
        int[] spot = project(slot);
        if (spot == null) {
            return;
        }
        int turn = leftKey ? 1 : rightKey ? 2 : 0;
        int flags = turn == 1 ? 1 : 0;
        if (kind == 0) {
            // The player's car is always the same distance from the camera: drawn at the sprite's size,
            // bobbing a pixel as the wheels turn.
            int y = spot[1] - ((wheelTravel >> 7) & 1);
            int frame = turn != 0 ? 1 : 4;
            mainSprite.drawGlyph(ScreenFlusher.graphics, frame, spot[0], y, flags);
            if (secondSprite != null) {
                secondSprite.drawGlyph(ScreenFlusher.graphics, frame, spot[0], y, flags);
            }
            return;
        }
        // Rivals are scaled against the road width at the player's car.
        Entity player = FontBank.player;
        int[] reference = player != null && player.rowIndex >= 0 && player.rowIndex < 19 ? player.project(player.rowIndex) : null;
        int scale = reference != null && reference[2] > 0 ? ScreenFlusher.toFixed(spot[2]) / reference[2] : ScreenFlusher.fixedOne;
        FontBank.drawScaledSprite(index * 2 + (turn != 0 ? 1 : 0), scale, spot[0], spot[1], flags);
    }

    // Screen x, y and road width at this car, between the near edge of road slice `slot` and its far edge
    // (FontBank's projected road slices), or null when the slice is not on screen.
    private int[] project(int slot) {
        int[] xs = FontBank.screenXs;
        int[] ys = FontBank.screenYs;
        int[] widths = FontBank.screenWidths;
        int near = widths[slot];
        int far = widths[slot + 1];
        if (near <= 0 || far <= 0) {
            return null;
        }
        // Perspective-correct weights: the width falls as 1/depth.
        long a = (long) (1024 - segmentProgress) * far;
        long b = (long) segmentProgress * near;
        if (a + b == 0) {
            return null;
        }
        int left = (int) ((xs[slot] * a + xs[slot + 1] * b) / (a + b));
        int y = (int) ((ys[slot] * a + ys[slot + 1] * b) / (a + b));
        int width = (int) ((long) near * far * 1024 / (a + b));
        int half = roadHalf();
        int x = left + (int) ((long) width * (worldZ + half) / (half << 1));
        return new int[]{x, y, width};
    }

    // The camera's road slice (rows 0 and 10) also holds cars behind the camera: those are left out.
    boolean acceptsRow(int row) {
        Entity player = FontBank.player;
        return row % 10 != 0 || player == null || distanceTo(player) > -CAMERA_GAP;
    }

    // Signed distance along the track in world units (1024 a segment), laps counted: > 0 when this car
    // is ahead of the other.
    int distanceTo(Entity other) {
        int cycle = cycle();
        return ((lap * cycle + segment) << 10) + segmentProgress - ((other.lap * cycle + other.segment) << 10) - other.segmentProgress;
    }

    // The rank of the car just behind or just ahead, for findCar.
    int rankBehind() {
        return rank + 1;
    }

    int rankAhead() {
        return rank - 1;
    }

    // Cars always run forward along the segment numbers (forks are not taken).
    int getDirection() {
        return 1;
    }

    private static int cycle() {
        return ScreenFlusher.max(FontBank.cycleLength, 1);
    }

    private static int roadHalf() {
        return FontBank.roadHalfWidth > 0 ? FontBank.roadHalfWidth : 400;
    }

    // The curve of a segment in whole degrees per segment (positive bends left, pushing the car right).
    private static int curveAt(int segment) {
        int[] curves = FontBank.segmentCurves;
        return curves != null && segment >= 0 && segment < curves.length ? curves[segment] >> 12 : 0;
    }
}
