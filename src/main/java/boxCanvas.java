/*
 * Draws a grid game from a BoxModel onto an MIDP Canvas and turns directional key presses into
 * moves. paint scales the grid to the largest square cell that fits, centres it, and draws only
 * the cells inside the clip through drawBlock. drawBlock picks colours from the cell type and from
 * whether a worker or box is there; drawCube gives boxes and holders a bevelled look. keyPressed
 * asks the model to move, then requests repaints of up to three cells along the move direction,
 * and calls the Sokoban object's levelCleared when the model reports it is finished. tBlkSize,
 * tStartX and tStartY are written by paint and read by invalidBlock, so repaint rectangles are
 * only meaningful after a paint has run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class boxCanvas
        extends Canvas {
    private Sokoban sokoban;
    private BoxModel boxModel;
    /**
     * Cell size and top-left offset of the grid, recomputed on every paint; before the first paint
     * they are 0, so invalidBlock would request empty rectangles.
     */
    private int tBlkSize = 0;
    private int tStartX = 0;
    private int tStartY = 0;
    private static int wallColor = 0xff0000;
    private static int insideColor = 0xffffff;
    private static int outsideColor = 0xffffff;
    private static int workerColor = 0xff;
    private static int boxColor = 0x303030;
    private static int holderColor = 0xff00;
    private static int boxHolderColor = 0xff;

    /**
     * Each 1/2 pair is a light and a dark edge colour: the light one goes on the top and left
     * edges and the dark one on the bottom and right, which gives a raised look.
     */
    private static int wallColor1 = 0xffbebe;
    private static int wallColor2 = 0x500000;
    private static int boxColor1 = 0xdcdcdc;
    private static int boxColor2 = 0x303030;
    private static int holderColor1 = 0x005000;
    private static int holderColor2 = 0xbeffbe;
    private static int boxHolderColor1 = 0xbebeff;
    private static int boxHolderColor2 = 0x000050;

    public boxCanvas(Sokoban sokoban, BoxModel model) {
        boxModel = model;
        this.sokoban = sokoban;

        addCommand(new Command("Undo", Command.CANCEL, 1));
        addCommand(new Command("Restart", Command.SCREEN, 2));
        addCommand(new Command("Previous", Command.SCREEN, 4));
        addCommand(new Command("Next", Command.SCREEN, 5));
        addCommand(new Command("Stage", Command.SCREEN, 6));
        addCommand(new Command("Package", Command.SCREEN, 7));
        addCommand(new Command("Package Info", Command.SCREEN, 8));
        addCommand(new Command("Help", Command.SCREEN, 9));
        addCommand(new Command("Exit", Command.EXIT, 10));

        // The commands added above reach the Sokoban instance passed in, which handles their
        // actions.
        setCommandListener(sokoban);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(outsideColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        BoxModel.Position maxCord = boxModel.GetMaxCord();
        // An empty grid leaves only the cleared background, and returning here also avoids
        // dividing by zero just below.
        if ((maxCord.x == 0) || (maxCord.y == 0)) {
            return;
        }

        // Example: a 240x300 canvas with a 20x16 grid gives min(240/20, 300/16) = min(12, 18) =
        // 12, so tStartX = (240-240)/2 = 0 and tStartY = (300-192)/2 = 54.
        tBlkSize = Math.min(getWidth() / maxCord.x, getHeight() / maxCord.y);
        tStartX = (getWidth() - maxCord.x * tBlkSize) / 2;
        tStartY = (getHeight() - maxCord.y * tBlkSize) / 2;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();

        int clipRight = clipX + graphics.getClipWidth() - 1;
        int clipBottom = clipY + graphics.getClipHeight() - 1;

        // only redraw the cells that intersect the clip region
        int firstCol = Math.max((clipX - tStartX) / tBlkSize, 0);
        // Clips that start in the margin give negative offsets; with tStartY = 54 and clipY = 0,
        // -54/12 = -4 is clamped to row 0.
        int firstRow = Math.max((clipY - tStartY) / tBlkSize, 0);

        // Clamping to the last index keeps margin pixels from addressing cells beyond the grid. A
        // clip wholly above the grid, such as clipBottom = 40, gives (40-54)/12 = -1, so the loops
        // below do not run.
        int lastCol = Math.min((clipRight - tStartX) / tBlkSize, maxCord.x - 1);
        int lastRow = Math.min((clipBottom - tStartY) / tBlkSize, maxCord.y - 1);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                BoxModel.Position cell = new BoxModel.Position(col, row);
                drawBlock(graphics, cell, tBlkSize);
            }
        }
    }

    /**
     * Requests a repaint of one cell's square using the offsets from the last paint; the platform
     * later calls paint with that rectangle as the clip.
     */
    private void invalidBlock(BoxModel.Position position) {
        repaint(tStartX + position.x * tBlkSize, tStartY + position.y * tBlkSize, tBlkSize,
                tBlkSize);
    }

    private void drawBlock(Graphics graphics, BoxModel.Position position, int size) {
        int x = size * position.x + tStartX;
        int y = size * position.y + tStartY;
        switch (boxModel.GetCellType(position)) {
            case BoxModel.CellType.cellWall:
                graphics.setColor(wallColor);
                graphics.fillRect(x, y, size, size);

                // The light left edge is drawn only at the grid border or next to a non-wall cell,
                // so runs of adjacent walls look like one block with highlights only on exposed
                // sides.
                if ((position.x == 0) || ((position.x > 0) && (boxModel
                        .GetCellType(new BoxModel.Position(position.x - 1, position.y)) !=
                        BoxModel.CellType.cellWall))) {
                    graphics.setColor(wallColor1);
                    graphics.drawLine(x, y, x, y + size - 1);
                }

                if ((position.y == 0) || ((position.y > 0) && (boxModel
                        .GetCellType(new BoxModel.Position(position.x, position.y - 1)) !=
                        BoxModel.CellType.cellWall))) {
                    graphics.setColor(wallColor1);
                    graphics.drawLine(x, y, x + size - 1, y);
                }

                // GetMaxCord().x - 1 is the last column, so the dark right edge appears at the
                // right border or beside a non-wall cell.
                if ((position.x == boxModel.GetMaxCord().x - 1) ||
                        ((position.x < boxModel.GetMaxCord().x - 1) &&
                                (boxModel.GetCellType(new BoxModel.Position(position.x + 1,
                                        position.y)) != BoxModel.CellType.cellWall))) {
                    graphics.setColor(wallColor2);
                    graphics
                            .drawLine(x + size - 1, y, x + size - 1, y + size - 1);
                }

                if ((position.y == boxModel.GetMaxCord().y - 1) ||
                        ((position.y < boxModel.GetMaxCord().y - 1) &&
                                (boxModel.GetCellType(new BoxModel.Position(position.x,
                                        position.y + 1)) != BoxModel.CellType.cellWall))) {
                    graphics.setColor(wallColor2);
                    graphics
                            .drawLine(x, y + size - 1, x + size - 1, y + size - 1);
                }

                break;

            case BoxModel.CellType.cellInside:
                // The worker is a filled circle covering the cell. Inside and outside cells use
                // the same checks and differ only in background colour.
                if (boxModel.IsWorkerHere(position)) {
                    graphics.setColor(workerColor);
                    graphics.fillArc(x, y, size, size, 0, 360);
                } else if (boxModel.HasBox(position)) {
                    drawCube(graphics, x, y, size, boxColor, boxColor1, boxColor2);
                } else {
                    graphics.setColor(insideColor);
                    graphics.fillRect(x, y, size, size);
                }

                break;

            case BoxModel.CellType.cellOutside:
                if (boxModel.IsWorkerHere(position)) {
                    graphics.setColor(workerColor);
                    graphics.fillArc(x, y, size, size, 0, 360);
                } else if (boxModel.HasBox(position)) {
                    drawCube(graphics, x, y, size, boxColor, boxColor1, boxColor2);
                } else {
                    graphics.setColor(outsideColor);
                    graphics.fillRect(x, y, size, size);
                }

                break;

            // On a holder a box is checked before the worker. Floor cells check the worker first.
            case BoxModel.CellType.cellBoxHolder:
                if (boxModel.HasBox(position)) {
                    drawCube(graphics, x, y, size, boxHolderColor, boxHolderColor1,
                            boxHolderColor2);
                } else if (boxModel.IsWorkerHere(position)) {
                    graphics.setColor(workerColor);
                    graphics.fillArc(x, y, size, size, 0, 360);
                } else {
                    // An empty holder is still drawn as a bevelled cube, in its own colours, so it
                    // stays visible.
                    drawCube(graphics, x, y, size, holderColor, holderColor1, holderColor2);
                }

                break;
        }
    }

    /**
     * Draws a one-pixel light top and left edge, a dark bottom and right edge, and fills the
     * interior. With size 12 at x = 0, the fill covers pixels 1 to 10 in each direction, and the
     * bottom-left corner pixel ends up dark.
     */
    private void drawCube(Graphics graphics, int x, int y, int size,
                          int fillColor, int lightColor, int darkColor) {
        int right = x + size - 1;
        int bottom = y + size - 1;

        graphics.setColor(lightColor);
        graphics.drawLine(x, y, right, y);
        graphics.drawLine(x, y, x, bottom - 1);

        graphics.setColor(darkColor);
        graphics.drawLine(x, bottom, right, bottom);
        graphics.drawLine(right, y + 1, right, bottom);

        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, size - 2, size - 2);
    }


    protected void keyPressed(int keyCode) {
        boolean moved = false;

        int dx = 0;
        int dy = 0;
        // A copy of the worker's position is taken before Move, so the cell the worker leaves can
        // still be repainted afterwards.
        BoxModel.Position pos = new BoxModel.Position(boxModel.GetWorkerPos().x,
                boxModel.GetWorkerPos().y);
        // getGameAction maps device key codes to directions; any other key leaves moved false and
        // nothing is repainted.
        switch (getGameAction(keyCode)) {
            case UP:
                moved = boxModel.Move(BoxModel.MovingDir.moveUp);
                dy = -1;
                break;
            case LEFT:
                moved = boxModel.Move(BoxModel.MovingDir.moveLeft);
                dx = -1;
                break;
            case RIGHT:
                moved = boxModel.Move(BoxModel.MovingDir.moveRight);
                dx = 1;
                break;
            case DOWN:
                moved = boxModel.Move(BoxModel.MovingDir.moveDown);
                dy = 1;
                break;
            default:
                break;
        }
        if (moved) {
            // Three cells are invalidated along the move: the old worker cell, the new one, and
            // the one beyond it, where a pushed box may now sit. Example: a worker at (3,4) moving
            // right repaints (3,4), (4,4) and (5,4).
            invalidBlock(pos);
            pos.x += dx;
            pos.y += dy;

            invalidBlock(pos);
            pos.x += dx;
            pos.y += dy;

            invalidBlock(pos);
        }

        // This check runs after every key press, including keys that did not move the worker.
        if (boxModel.IsFinished()) {
            sokoban.levelCleared();
        }
    }
}
