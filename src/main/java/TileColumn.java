/*
 * A scrolling column whose segment layout comes from the sheet data for one column index. paint
 * draws each segment of tile kind 0 to 2 as stacked 40-pixel strips topped by the tile's module,
 * then draws decoration 2. It sets state to -1 once the camera is 150 pixels past the column.
 * contains and heightAt give the ground height for a world x inside the column's 100-pixel block.
 * setSheet and setTileSet must be called before painting.
 */
import javax.microedition.lcdui.Graphics;

public final class TileColumn extends Sprite {

    Sprite2 sheet, tileSet;
    int column, segmentCount, frameCounter;
    /**
     * Candidate frames for each decoration slot, one picked at random per slot. A -1 pick means
     * that slot draws nothing.
     */
    static final int[][] SEQUENCES = {{19, 20, 21, 22, -1, -1}, {17, 18, -1}, {29, 29, -1, -1}};
    boolean bottomCapped, topCapped;
    int offsetX[];
    int offsetY[];
    int tileType[];

    public TileColumn(int x, int y, int col, int swType) {
        baseX = x;
        baseY = y;
        id = col;
        column = id;
        initArrays();
    }

    private void initArrays() {
        offsetX = new int[SEQUENCES.length];
        offsetY = new int[SEQUENCES.length];
        tileType = new int[SEQUENCES.length];
        for (int i = 0; i < SEQUENCES.length; i++) {
            offsetX[i] = Display.random(20, 80);
            offsetY[i] = Display.random(35, 150);
            tileType[i] = SEQUENCES[i][Display.random(SEQUENCES[i].length)];
        }
    }

    public final void reset() {
    }

    public final void setSheet(Sprite2 sheet) {
        this.sheet = sheet;
        // Cached here, since paint loops over this count every frame.
        segmentCount = this.sheet.data.segmentCount(column);

    }

    public final void setTileSet(Sprite2 tileSet) {
        this.tileSet = tileSet;
    }

    public final int handleEvent(int type, int x, int y, int param) {
        return 0;
    }

    public final void tick() {
        frameCounter++;
    }

    private void paintTile(Graphics g, int camX, int camY, int decoration) {
        int yOff = sheet.data.topOf(column);
        int height = sheet.getFrameHeight(column) + yOff;
        int tw;
        int th;
        int cellcol;
        int cellrow;
        if (tileType[decoration] < 0) {
            return;
        }

        if (decoration == 1) {

            int drawX = baseX - camX + offsetX[decoration];
            int drawY = baseY - camY - offsetY[decoration];
            tileSet.drawFrame(g, tileType[decoration], drawX, drawY + yOff, Graphics.TOP | Graphics.LEFT);
        } else if (decoration == 0) {

            tw = tileSet.getFrameWidth(tileType[decoration]);
            th = tileSet.getFrameHeight(tileType[decoration]);
            // Snaps the decoration to the tile grid. For example, baseX plus offset 130 with tile
            // width 40 gives column 3 and x 120 before the camera shift.
            cellcol = (baseX + offsetX[decoration]) / tw; // select tile column
            cellrow = (baseY - offsetY[decoration] + yOff) / th; // select tile row
            int drawX = cellcol * tw - camX;
            int drawY = cellrow * th - camY;
            tileSet.drawFrame(g, tileType[decoration], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else if (decoration == 2) {
            int drawX = baseX - camX + offsetX[decoration];
            int drawY = baseY - camY + offsetY[decoration];
            tileSet.drawFrame(g, tileType[decoration], drawX, drawY + height, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        int tile, i, k, slotX, slotY, tileHeight, tileWidth, delta, segs;

        // Skip drawing if off-screen
        if (baseX > camX + 240) {
            return;
        }

        // Draw tiles
        for (i = 0; i < segmentCount; i++) {
            tile = sheet.data.tileAt(column, i);
            if ((tile == 0) | (tile == 1) | (tile == 2)) {

                slotX = sheet.data.tileX(column, i);
                slotY = sheet.data.tileY(column, i);
                tileHeight = sheet.data.tileHeight(tile);
                tileWidth = sheet.data.tileWidth(tile);
                int posX = baseX - camX + slotX;
                int bodyTop = baseY - camY + slotY + tileHeight;
                // Strips are laid from y 300 upward in 40-pixel steps and clipped between bodyTop
                // and the screen bottom. For example, bodyTop 200 with camY 0 gives offset 100 and
                // 4 strips at y 300, 260, 220 and 180.
                int offset = 300 - bodyTop - camY;
                if (posX > 240 || posX + tileWidth < 0) {
                    continue;
                }
                g.setClip(posX, bodyTop, tileWidth + 15, 300 - bodyTop);

                segs = (offset / 40 + 2);
                for (k = 0; k < segs; k++) {
                    delta = 300 - (k * 40);
                    if (delta <= 300 && delta + 40 >= 0) {

                        // top or bottom capped segments use a special frame
                        if (i == 5 && topCapped) {
                            sheet.drawFrame(g, 46, posX, delta - camY, Graphics.TOP | Graphics.LEFT);
                        } else if (i == segmentCount - 1 && bottomCapped) {
                            sheet.drawFrame(g, 47, posX - 13, delta - camY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            sheet.drawFrame(g, 45, posX, delta - camY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // The clip starts at the tile's top, tileHeight above bodyTop, so the module is
                // drawn over the upper end of the strips.
                int clipY = bodyTop - tileHeight;
                g.setClip(posX, clipY, tileWidth, 300 - clipY);
                g.setColor(0x222222);
                sheet.drawModule(g, tile, posX, clipY);
                g.setClip(0, 0, 240, 300);

            }
            g.setClip(0, 0, 240, 300);
        }

        paintTile(g, camX, camY, 2);

        // Column has scrolled far behind the camera
        if (camX - 150 > baseX) {
            state = -1;
        }
    }

    public final boolean contains(int x, int y) {
        // y holds 1000 after a miss and heightAt(x) after a hit. An x is inside the column when it
        // shares baseX's 100-pixel block; for example, baseX 300 covers 300 to 399.
        this.y = 1000;
        // Check horizontal range
        if (baseX / 100 != x / 100) {
            return false;
        }
        this.y = heightAt(x);

        return true;
    }

    public final int heightAt(int x) {

        int top;
        int segment;

        // Check horizontal range to get corresponding tile column
        if (baseX / 100 != x / 100) {
            return 0;
        }

        // Select tile column
        segment = (x % 100) / 20;
        top = sheet.data.tileY(column, segment);

        // Return column top at the given X position
        return top + baseY;
    }
}
