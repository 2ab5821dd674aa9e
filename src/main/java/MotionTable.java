final class MotionTable {
    int size;
    boolean[] active;
    int[] scaledPos;
    int[] startPos;
    int[] threshold;
    int[] pos;
    int[] endPos;
    int[] settleRate;
    int[] speed;
    int[] phase;

    public MotionTable(int size) {
        this.size = size;
        this.active = new boolean[size];
        this.scaledPos = new int[size];
        this.pos = new int[size];
        this.startPos = new int[size];
        this.endPos = new int[size];
        this.settleRate = new int[size];
        this.phase = new int[size];
        this.speed = new int[size];
        this.threshold = new int[size];
    }

    final void start(int slot, int from, int to, int rate, int thresholdPercent, int settleRate) {
        this.active[slot] = true;
        this.pos[slot] = from;
        // Positions are kept at 100x internally so the easing keeps fractional progress between
        // ticks.
        this.scaledPos[slot] = from * 100;
        this.startPos[slot] = this.scaledPos[slot];
        this.endPos[slot] = to * 100;
        this.settleRate[slot] = settleRate;
        this.speed[slot] = rate;
        this.phase[slot] = 0;
        // thresholdPercent is the share of the total travel after which phase 0 hands over to
        // settling. For example, 0 to 10 with 90 gives 900 in scaled units.
        this.threshold[slot] = Math.abs((this.endPos[slot] - this.startPos[slot]) * thresholdPercent / 100);
    }

    final int getPosition(int slot) {
        return this.pos[slot];
    }

    // Eases each active slot toward its end, then settles it around the end value
    final void advance() {
        for(int i = 0; i < this.size; ++i) {
            if (this.active[i]) {
                switch(this.phase[i]) {
                    case 0:
                        // Each tick moves speed percent of the remaining distance. With speed 0
                        // the slot never moves; if the threshold is above 0, it never finishes
                        // either.
                        this.scaledPos[i] += (this.endPos[i] - this.scaledPos[i]) * this.speed[i] / 100;
                        this.pos[i] = this.scaledPos[i] / 100;
                        if (this.threshold[i] <= Math.abs(this.scaledPos[i] - this.startPos[i])) {
                            this.phase[i] = 1;
                        }
                        break;
                    case 1:
                        // The offset from the end is mirrored and scaled by settleRate percent
                        // each tick, which oscillates around the end and, for values under 100,
                        // decays to it; the slot turns off only on an exact match.
                        this.scaledPos[i] = this.endPos[i] + (this.endPos[i] - this.scaledPos[i]) * this.settleRate[i] / 100;
                        this.pos[i] = this.scaledPos[i] / 100;
                        if (this.scaledPos[i] == this.endPos[i]) {
                            this.active[i] = false;
                        }
                }
            }
        }

    }
}
