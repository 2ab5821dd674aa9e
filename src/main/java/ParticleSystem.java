/*
 * Runs a fixed pool of particles. Each one uses a sprite "path" picked at random from the sprite
 * id array, moves sideways at its own speed and, when wobble is on, bobs vertically through
 * Display.orbitY. The calls go in this order: constructor, setSprites, the three area setters,
 * spawnAll, and then update followed by render on every frame. Positions are stored relative to
 * the camera: update adds the camera offset when testing bounds, and render adds it when drawing.
 * A particle that leaves the bounds dies, and respawn revives a particle at the opposite edge.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem {

    /**
     * 0 moves left, 1 moves right, 2 picks a direction per particle, and 3 keeps particles still
     * while update still checks their bounds.
     */
    int mode;
    boolean wobble;
    int speedVariance;
    Sprite2 sheet;

    int count;
    boolean[] alive;
    int[] directions;
    int[] speeds;
    int[] posX;
    int[] posY;
    /**
     * posY plus the wobble offset; render draws at this value, while the bounds tests use posY.
     */
    int[] screenY;
    int[] frames;
    /**
     * Index into spriteIds, pathHalfWidths, pathHalfHeights, layers and baseSpeeds.
     */
    int[] pathIndex;
    int[] halfWidths;
    int[] halfHeights;
    int[] angles;
    int[] wobbleRadius;
    int[] wobbleStep;

    int[] spriteIds;
    int pathLength;
    int[] pathHalfWidths;
    int[] pathHalfHeights;
    int[] layers;
    int[] baseSpeeds;

    int minX;
    int minY;
    int maxX;
    int maxY;
    int spawnMinX;
    int spawnMinY;
    int spawnMaxX;
    int spawnMaxY;
    int respawnMinX;
    int respawnMinY;
    int respawnMaxX;
    int respawnMaxY;
    int cameraX;
    int cameraY;
    /**
     * Screen height, used as the y for particles respawned at the bottom edge.
     */
    int spawnOffsetY;

    /**
     * baseSpeeds holds one base speed per path and must be at least as long as the sprite id
     * array given to setSprites; speedVariance must be positive because it is passed to Display.random.
     */
    public ParticleSystem(int numParticles, int mode, boolean wobble, int[] baseSpeeds, int speedVariance) {
        this.count = numParticles;
        this.alive = new boolean[this.count];
        this.posX = new int[this.count];
        this.posY = new int[this.count];
        this.speeds = new int[this.count];
        this.directions = new int[this.count];
        this.frames = new int[this.count];
        this.pathIndex = new int[this.count];
        this.halfWidths = new int[this.count];
        this.halfHeights = new int[this.count];
        this.angles = new int[this.count];
        this.wobbleRadius = new int[this.count];
        this.wobbleStep = new int[this.count];
        this.screenY = new int[this.count];
        this.mode = mode;
        this.wobble = wobble;
        this.speedVariance = speedVariance;
        this.baseSpeeds = baseSpeeds;
        this.spawnOffsetY = Display.screenHeight;
    }

    /**
     * The three unused arrays are ignored. layerArray is indexed by path, so it needs at least
     * pathLength entries. render only tries layers 0 to layers.length - 1, so a path whose layer
     * value is that large or larger is never drawn.
     */
    final void setSprites(Sprite2 spriteSheet, int[] spriteIdArray, int[] unusedA, int[] unusedB, int[] unusedC, int[] layerArray) {
        this.sheet = spriteSheet;
        this.spriteIds = spriteIdArray;
        this.pathLength = this.spriteIds.length;
        this.pathHalfWidths = new int[this.pathLength];
        this.pathHalfHeights = new int[this.pathLength];
        this.layers = layerArray;
        int i = 0;
        while (i < this.pathLength) {
            // Half sizes are computed once per path with integer division; a frame 15 pixels wide
            // gives 7.
            this.pathHalfWidths[i] = spriteSheet.getFrameWidth(spriteIdArray[i]) / 2;
            this.pathHalfHeights[i] = spriteSheet.getFrameHeight(spriteIdArray[i]) / 2;
            i++;
        }
    }

    final void setSpawnArea(int minX, int minY, int maxX, int maxY) {
        this.spawnMinX = minX;
        this.spawnMinY = minY;
        this.spawnMaxX = maxX;
        this.spawnMaxY = maxY;
    }

    final void setRespawnArea(int minX, int minY, int maxX, int maxY) {
        this.respawnMinX = minX;
        this.respawnMinY = minY;
        this.respawnMaxX = maxX;
        this.respawnMaxY = maxY;
    }

    final void setCollisionBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minY = minY;
    }

    /**
     * Both spawn ranges must be non-empty, since their widths are passed to Display.random.
     */
    final void spawnAll() {
        int i = 0;
        while (i < this.count) {
            this.alive[i] = true;
            this.posX[i] = Display.random(this.spawnMaxX - this.spawnMinX) + this.spawnMinX;
            this.posY[i] = Display.random(this.spawnMaxY - this.spawnMinY) + this.spawnMinY;
            this.frames[i] = 0;
            // Mode 0 moves every particle left, mode 1 right and mode 2 picks a direction at
            // random; any other mode leaves the previous direction in place.
            switch (this.mode) {
                case 0: {
                    this.directions[i] = 0;
                    break;
                }
                case 1: {
                    this.directions[i] = 1;
                    break;
                }
                case 2: {
                    this.directions[i] = Display.random(2);
                    break;
                }
            }
            int path = Display.random(this.pathLength);
            this.pathIndex[i] = path;
            this.halfWidths[i] = this.pathHalfWidths[path];
            this.halfHeights[i] = this.pathHalfHeights[path];
            this.angles[i] = Display.random(360);
            // Spawn wobble radii are 6, 10 or 14, while respawn uses 2, 7, 12, 17 or 22.
            this.wobbleRadius[i] = Display.random(3) * 4 + 6;
            this.wobbleStep[i] = Display.random(5) + 5;
            // screenY gets its first value here so render has a y before the first update.
            this.screenY[i] = Display.orbitY(this.posY[i], this.angles[i], this.wobbleRadius[i]);
            // Each particle's speed is its path's base speed plus a random extra.
            this.speeds[i] = this.baseSpeeds[path] + Display.random(this.speedVariance);
            ++i;
        }
    }

    // edge: 0 = right, 1 = left, 2 = bottom, 3 = top; revives the first dead particle only
    private void respawn(int edge) {
        // Only the first dead slot is revived. After spawnAll every particle is alive, and update
        // kills one just before calling this, so the slot revived is the one just killed.
        int i = 0;
        while (i < this.count) {
            if (!this.alive[i]) {
                this.alive[i] = true;
                this.frames[i] = 0;
                int path = Display.random(this.pathLength);
                this.speeds[i] = this.baseSpeeds[path] + Display.random(this.speedVariance);
                this.pathIndex[i] = path;
                this.halfWidths[i] = this.pathHalfWidths[path];
                this.halfHeights[i] = this.pathHalfHeights[path];
                switch (this.mode) {
                    case 0: {
                        this.directions[i] = 0;
                        break;
                    }
                    case 1: {
                        this.directions[i] = 1;
                        break;
                    }
                    case 2: {
                        this.directions[i] = Display.random(2);
                        break;
                    }
                }
                this.angles[i] = Display.random(360);
                this.wobbleRadius[i] = Display.random(5) * 5 + 2;
                this.wobbleStep[i] = Display.random(5) + 5;
                // The right and bottom edges place the particle half its size beyond respawnMaxX
                // or the screen height. The left and top edges use 0 rather than respawnMinX or
                // respawnMinY.
                switch (edge) {
                    case 0: {
                        this.posX[i] = this.respawnMaxX + this.halfWidths[i];
                        this.posY[i] = Display.random(this.respawnMaxY - this.respawnMinY) + this.respawnMinY;
                        break;
                    }
                    case 1: {
                        this.posX[i] = -this.halfWidths[i];
                        this.posY[i] = Display.random(this.respawnMaxY - this.respawnMinY) + this.respawnMinY;
                        break;
                    }
                    case 2: {
                        this.posX[i] = Display.random(this.respawnMaxX - this.respawnMinX) + this.respawnMinX;
                        this.posY[i] = this.spawnOffsetY + this.halfHeights[i];
                        break;
                    }
                    case 3: {
                        this.posX[i] = Display.random(this.respawnMaxX - this.respawnMinX) + this.respawnMinX;
                        this.posY[i] = -this.halfHeights[i];
                        break;
                    }
                }
                // Converts to camera-relative storage. Example: respawnMaxX 240, halfWidth 8 and
                // cameraX -100 give posX 348, which update tests as 348 - 8 - 100 = 240, right on
                // maxX if that is also 240.
                this.posX[i] -= this.cameraX;
                this.posY[i] -= this.cameraY;
                this.screenY[i] = Display.orbitY(this.posY[i], this.angles[i], this.wobbleRadius[i]);
                break;
            }
            ++i;
        }
    }

    final void update(int cameraX, int cameraY) {
        // The camera is stored for respawn and render, so update must run before render on each
        // frame.
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        int i = 0;
        while (i < this.count) {
            if (this.alive[i]) {
                // Mode 3 skips movement and leaves screenY as it was, but the bounds checks below
                // still run.
                if (this.mode != 3) {
                    if (this.directions[i] == 0) {
                        this.posX[i] -= this.speeds[i];
                    } else {
                        this.posX[i] += this.speeds[i];
                    }
                    if (this.wobble) {
                        this.angles[i] = Display.wrapAngle(this.angles[i] + this.wobbleStep[i]);
                        this.screenY[i] = Display.orbitY(this.posY[i], this.angles[i], this.wobbleRadius[i]);
                    } else {
                        this.screenY[i] = this.posY[i];
                    }
                }
                // A particle whose left side passes maxX respawns from the left edge, and one
                // whose right side passes minX respawns from the right edge. Example: maxX 240,
                // posX 250, halfWidth 8 and cameraX 0 give 242 > 240, which calls respawn(1). The
                // else-if chain handles at most one exit per particle per frame.
                if (this.posX[i] - this.halfWidths[i] + cameraX > this.maxX) {
                    this.alive[i] = false;
                    this.respawn(1);
                } else if (this.posX[i] + this.halfWidths[i] + cameraX < this.minX) {
                    this.alive[i] = false;
                    this.respawn(0);
                } else if (this.posY[i] - this.halfHeights[i] + cameraY > this.maxY) {
                    this.alive[i] = false;
                    this.respawn(3);
                } else if (this.posY[i] + this.halfHeights[i] + cameraY < this.minY) {
                    this.alive[i] = false;
                    this.respawn(2);
                }
            }
            ++i;
        }
    }

    final void render(Graphics g) {
        // Layer 0 is drawn first, so particles on higher layers paint over it.
        for (int layer = 0; layer < this.layers.length; ++layer) {
            for (int i = 0; i < this.count; ++i) {
                if (!this.alive[i] || this.layers[this.pathIndex[i]] != layer) continue;
                // Every particle takes its frame from MainCanvas.frameCount, so all particles that
                // share a sprite id animate in step.
                this.sheet.drawAnimated(g, this.spriteIds[this.pathIndex[i]], MainCanvas.frameCount, this.posX[i] + this.cameraX, this.screenY[i] + this.cameraY);
            }
        }
    }
}
