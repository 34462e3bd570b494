import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameController extends FullCanvas implements Runnable {
    static final byte[][] DEFAULT_PAIRS = {{40, 0}, {40, 0}, {15, 0}};
    public static boolean running;
    public static int gameState;
    public static Graphics g;
    public static byte screenId = -1;
    public static byte inputMask = -1;
    public static byte selection = -1;
    public static int blinkCounter;
    public static TileMap font;
    public static TileMap boardImage;
    public static TileMap barPanel;
    public static TileMap scorePanel;
    public static TileMap checkerSprite;
    public static TileMap barChecker;
    public static TileMap[] icons;
    public static TileMap[] extraSprites;
    public static int[] clipRects;
    public static int clipCount;
    public static int dirtyFlags;
    public static int frameCount;
    /**
     * Per-point flags: 1 and 2 request a redraw, 4 is a blinking highlight, 8 selected, 16 target.
     * Entries 25 and 27 drive the two bar panels.
     */
    public static byte[] pointFlags;
    /**
     * Signed counts, positive for side 1 and negative for side -1. Indices 0-23 are board points,
     * and 25+side (24 or 26) is that side's bar.
     */
    public static byte[] points;
    public static byte[] moveInfo;
    public static int die1;
    public static int die2;
    public static int doubleMoves;
    public static boolean die1Available;
    public static boolean die2Available;
    public static boolean doublingEnabled;
    public static boolean doubleAllowed;
    public static boolean gameOver;
    public static int moveIndex;
    public static int liftedCount;
    public static int currentPlayer;
    public static int cubePower;
    public static int cubeOwner;
    public static byte[] playerColors;
    public static int[] scores;
    public static byte gameMode;
    public static int messageId;
    public static int[] cursorX;
    public static int[] cursorY;
    public static int cursorPos;
    public static int difficulty;
    public static boolean cursorVisible;
    static long lastTime;

    // Intersects two rectangles given as {x1, y1, x2, y2}; returns null if they do not overlap.
    static int[] intersect(int[] rectA, int[] rectB) {
        // Bounds are inclusive, so rectangles that only share an edge still overlap, giving a
        // zero-width result.
        int[] result = new int[4];
        for (int axis = 0; axis < 2; axis++) {
            result[0 + axis] = rectA[0 + axis] > rectB[0 + axis] ? rectA[0 + axis] : rectB[0 + axis];
            result[2 + axis] = rectA[2 + axis] < rectB[2 + axis] ? rectA[2 + axis] : rectB[2 + axis];
            if (result[2 + axis] < result[0 + axis]) {
                return null;
            }
        }
        return result;
    }

    static void addClipRect(int x, int y, int width, int height) {
        // There is room for ten rectangles of four ints (x, y, width, height). Further requests
        // are dropped without notice, so drawClipped never clips to them.
        int offset = clipCount << 2;
        if (offset < 40) {
            clipRects[offset + 0] = x;
            clipRects[offset + 1] = y;
            clipRects[offset + 2] = width;
            clipRects[offset + 3] = height;
            clipCount++;
        }
    }

    // Registers the region as a clip rectangle and marks every board point it touches for redraw.
    static void markDirtyRegion(int[] region) {
        int[] area = new int[4];
        // The clip list takes width and height, while region and area use {x1, y1, x2, y2}.
        addClipRect(region[0], region[1], region[2] - region[0], region[3] - region[1]);
        area[0] = 43;
        area[1] = 9;
        area[2] = 78;
        area[3] = 26;
        int[] overlap = intersect(region, area);
        if (overlap != null) {
            // Each quadrant has six 6-pixel columns. Region x 50..60 touches columns (50-43)/6 = 1
            // to (60-43)/6 = 2, which are points 4 and 3; columns run right to left here, matching
            // pointX.
            int first = (overlap[0] - area[0]) / 6;
            int last = (overlap[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[5 - column] |= 3;
            }
        }
        area[0] = 3;
        area[1] = 9;
        area[2] = 38;
        area[3] = 26;
        int[] overlap2 = intersect(region, area);
        if (overlap2 != null) {
            int first = (overlap2[0] - area[0]) / 6;
            int last = (overlap2[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[11 - column] |= 3;
            }
        }
        area[0] = 3;
        area[3] = 54;
        area[2] = 38;
        area[1] = 37;
        int[] overlap3 = intersect(region, area);
        if (overlap3 != null) {
            int first = (overlap3[0] - area[0]) / 6;
            int last = (overlap3[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[12 + column] |= 3;
            }
        }
        area[0] = 43;
        area[3] = 54;
        area[2] = area[0] + 35;
        area[1] = area[3] - 17;
        int[] overlap4 = intersect(region, area);
        if (overlap4 != null) {
            int first = (overlap4[0] - area[0]) / 6;
            int last = (overlap4[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[18 + column] |= 3;
            }
        }
        // bar between the two board halves
        area[0] = 38;
        area[1] = 8;
        area[2] = 43;
        area[3] = 55;
        // Any overlap with the bar strip flags both bar stacks, 24 and 26.
        if (intersect(region, area) != null) {
            pointFlags[24] |= 3;
            pointFlags[26] |= 3;
        }
    }

    static void invalidateAll() {
        // One full-screen 96x65 clip replaces whatever was queued, and 63 sets every panel bit.
        clipCount = 1;
        clipRects[0] = 0;
        clipRects[1] = 0;
        clipRects[2] = 96;
        clipRects[3] = 65;
        dirtyFlags = 63;
        for (int point = 0; point < 28; point++) {
            pointFlags[point] |= 3;
        }
    }

    static void drawClipped(TileMap map, int x, int y) {
        for (int n = 0; n < clipCount; n++) {
            int offset = n << 2;
            g.setClip(clipRects[offset + 0], clipRects[offset + 1], clipRects[offset + 2], clipRects[offset + 3]);
            map.drawAll(x, y, 0);
        }
        // Once the clipped passes are done, the full clip is restored and the strips between the
        // two halves (y 27..36) are refilled on both sides of the bar.
        g.setClip(0, 0, 96, 65);
        g.setColor(56576);
        g.fillRect(3, 27, 35, 10);
        g.fillRect(43, 27, 35, 10);
    }

    static void drawPanels() {
        boolean oddPower = (cubePower & 1) == 1;
        // The message replaces both top panels only when both their bits are set and messageId is
        // not 23.
        boolean showMessage = messageId != 23 && (dirtyFlags & 8) != 0 && (dirtyFlags & 4) != 0;
        if (showMessage) {
            g.setColor(0);
            g.fillRect(1, 1, 79, 7);
            g.setColor(65280);
            g.drawRect(1, 1, 78, 6);
            font.drawText(getText(messageId), 40, 1, 1);
        } else {
            if ((dirtyFlags & 8) != 0 || (pointFlags[25] & 1) != 0) {
                barPanel.drawAll(41, 1, 0);
                g.setColor(14513971);
                g.drawLine(40, 1, 40, 7);
                drawBarCheckers(-1, 2);
                // Flag 16 outlines the panel in one colour and flag 4 in the other; 16 wins when
                // both are set.
                if ((pointFlags[25] & 0x14) != 0) {
                    g.setColor((pointFlags[25] & 0x10) != 0 ? 65280 : 16776960);
                    g.drawRect(41, 1, 38, 6);
                }
                pointFlags[25] &= ~1;
            }
            if ((dirtyFlags & 4) != 0) {
                scorePanel.drawAll(1, 1, 0);
                font.drawText(getText(scores[0]), 12, 1, 4);
                g.setColor(16768426);
                g.drawLine(0, 0, 0, 7);
                g.drawLine(1, 0, 10, 0);
                g.setColor(8925952);
                g.drawLine(2, 8, 8, 8);
            }
        }
        if ((dirtyFlags & 0x10) != 0) {
            scorePanel.drawAll(1, 56, 0);
            font.drawText(getText(scores[2]), 12, 56, 4);
            g.setColor(8925952);
            g.drawLine(1, 63, 16, 63);
            g.setColor(5574912);
            g.drawLine(1, 64, 16, 64);
            g.setColor(16768426);
            g.drawLine(0, 56, 0, 62);
        }
        if ((dirtyFlags & 0x20) != 0 || (pointFlags[27] & 1) != 0) {
            barPanel.drawAll(41, 56, 0);
            drawBarCheckers(1, 57);
            if ((pointFlags[27] & 0x14) != 0) {
                g.setColor((pointFlags[27] & 0x10) != 0 ? 65280 : 16776960);
                g.drawRect(41, 56, 38, 6);
            }
            // Redrawing the bottom bar panel also forces the side panel to repaint in this pass.
            dirtyFlags |= 2;
            pointFlags[27] &= ~1;
        }
        // side panel: doubling cube and dice
        if ((dirtyFlags & 2) != 0) {
            g.setColor(44949);
            g.fillRect(81, 0, 15, 65);
            g.setColor(100, 200, 200);
            g.drawLine(81, 9, 95, 9);
            g.drawLine(81, 27, 95, 27);
            g.drawLine(81, 40, 95, 40);
            boolean cubeOnTop = !((cubePower & 1) == cubeOwner && (cubePower != 0 || currentPlayer != -1));
            icons[3].drawTile(0, 81, cubeOnTop ? 0 : 56, 0);
            // The cube face shows 2 to the power cubePower; power 3 prints 8.
            font.drawText("" + (1 << cubePower), 87, cubeOnTop ? 1 : 57, 1);
            if ((currentPlayer == 1 || gameMode == 3) && (inputMask == 16 || inputMask == 4) && screenId == 6 && doubleAllowed && doublingEnabled) {
                icons[4].drawTile(0, 83, 43, 0);
            }
            icons[0].drawTile(0, 92, 62, 0);
            int[] dieX = {81, 89, 81, 89};
            int[] dieY = {12, 12, 20, 20};
            g.setColor(552024);
            for (int n = 0; n < 4; n++) {
                g.fillRect(dieX[n], dieY[n], 7, 7);
            }
            if (die1 == die2) {
                // For doubles, the low three bits of moveInfo count used moves, and that many of
                // the doubleMoves slots are drawn filled. For other rolls, bits 8 and 16 mark die1
                // and die2 as used.
                int used = moveInfo[moveIndex] & 7;
                for (int n = 0; n < doubleMoves; n++) {
                    if (n < used) {
                        g.setColor(16766254);
                        g.fillRect(dieX[n], dieY[n], 7, 7);
                        drawPips(dieX[n] - 1, dieY[n] - 1, die1, 351050);
                    } else {
                        drawPips(dieX[n] - 1, dieY[n] - 1, die1, 2089401);
                    }
                }
            } else {
                if (die1Available) {
                    if ((moveInfo[moveIndex] & 8) != 0) {
                        g.setColor(16766254);
                        g.fillRect(dieX[0], dieY[0], 7, 7);
                        drawPips(dieX[0] - 1, dieY[0] - 1, die1, 351050);
                    } else {
                        drawPips(dieX[0] - 1, dieY[0] - 1, die1, 2089401);
                    }
                }
                if (die2Available) {
                    if ((moveInfo[moveIndex] & 0x10) != 0) {
                        g.setColor(16766254);
                        g.fillRect(dieX[1], dieY[1], 7, 7);
                        drawPips(dieX[1] - 1, dieY[1] - 1, die2, 351050);
                    } else {
                        drawPips(dieX[1] - 1, dieY[1] - 1, die2, 2089401);
                    }
                }
            }
        }
        // All bits are cleared after one pass, including bit 8 if drawBarCheckers set it during
        // this call.
        dirtyFlags = 0;
    }

    static void drawBarCheckers(int side, int y) {
        int x = 74;
        // Side -1 reads points[25] and side 1 reads points[27].
        int count = Math.abs(points[26 + side]);
        int step = 3;
        // squeeze the checkers closer together until they fit the panel
        while ((count - 1) * step + 4 + 2 > 38) {
            step--;
            dirtyFlags |= 8;
        }
        barChecker.frame = playerColors[1 + side];
        for (int n = 0; n < count; n++) {
            barChecker.drawTile(0, x, y, 0);
            x -= step;
        }
    }

    static void drawCursor() {
        int[] rect = new int[4];
        if (!cursorVisible) {
            return;
        }
        rect[0] = cursorX[cursorPos];
        rect[1] = cursorY[cursorPos];
        // Marking this 6 by 5 box dirty repaints the area and the points under it on a later pass,
        // which is how the cursor is erased after it moves.
        rect[2] = rect[0] + 5 + 1;
        rect[3] = rect[1] + 4 + 1;
        checkerSprite.frame = playerColors[1 + currentPlayer];
        checkerSprite.drawTile(0, rect[0], rect[1], 0);
        markDirtyRegion(rect);
    }

    // Horizontal centre of the given board point.
    static int pointX(int point) {
        if (point < 6) {
            // Points 0-5 run right to left along the top right and 6-11 along the top left; 12-17
            // run left to right along the bottom left and 18-23 along the bottom right. Points 0
            // and 23 both give 75, and points 11 and 12 both give 5.
            return 43 + (5 - point) * 6 + 2;
        }
        if (point < 12) {
            return 3 + (11 - point) * 6 + 2;
        }
        if (point < 18) {
            return 3 + (point - 12) * 6 + 2;
        }
        return 43 + (point - 18) * 6 + 2;
    }

    static void drawPoints() {
        for (int point = 0; point < 24; point++) {
            // Flag 1, 4 or 16 redraws the stack. Only 2, 4 or 16 first repaint the board
            // background under it.
            if ((pointFlags[point] & 0x15) != 0) {
                int x = pointX(point);
                int tipY;
                int edgeY;
                int innerY;
                int outerY;
                if (point < 12) {
                    tipY = 26;
                    edgeY = 9;
                    innerY = edgeY + 10;
                    outerY = edgeY + 5;
                } else {
                    tipY = 37;
                    edgeY = 54;
                    innerY = edgeY - 10;
                    outerY = edgeY - 5;
                }
                if ((pointFlags[point] & 0x16) != 0) {
                    // Top points clip from the edge at y 9; bottom points clip from y 35, two
                    // pixels above the tip. Both are 20 pixels high.
                    int clipY = tipY > edgeY ? edgeY : tipY - 2;
                    int clipX = x - 2;
                    int clipWidth = 6;
                    // Points 6 and 17 border the bar at x 38, so their clip is one pixel narrower
                    // to keep the board redraw off the bar.
                    if (point == 6 || point == 17) {
                        clipWidth--;
                    }
                    g.setClip(clipX, clipY, clipWidth, 20);
                    boardImage.drawAll(0, 0, 0);
                    g.setClip(0, 0, 96, 65);
                }
                // blinking highlight of the point's triangle
                if ((pointFlags[point] & 4) != 0 && (blinkCounter >> 1 & 1) != 0) {
                    pointFlags[point] |= 2;
                    g.setColor(16776960);
                    g.drawLine(x, tipY, x, innerY);
                    g.drawLine(x - 1, innerY, x - 1, outerY);
                    g.drawLine(x + 1, innerY, x + 1, outerY);
                    g.drawLine(x - 2, outerY, x - 2, edgeY);
                    g.drawLine(x + 2, outerY, x + 2, edgeY);
                }
                drawStack(point, x - 2, edgeY, 17, point < 12);
            }
            // Flags 1 and 2 are cleared for every point on each pass, so a redraw request lasts
            // one pass; 4, 8 and 16 persist.
            pointFlags[point] &= ~3;
        }
        // Index 26 draws in the upper bar strip, growing upward from y 28. Index 24 draws in the
        // lower strip, growing downward from y 35.
        if ((pointFlags[26] & 0x11) != 0) {
            g.setClip(38, 8, 5, 21);
            boardImage.drawAll(0, 0, 0);
            g.setClip(0, 0, 96, 65);
            drawStack(26, 38, 28, 20, false);
            pointFlags[26] &= ~3;
        }
        if ((pointFlags[24] & 0x11) != 0) {
            g.setClip(38, 35, 5, 20);
            boardImage.drawAll(0, 0, 0);
            g.setClip(0, 0, 96, 65);
            drawStack(24, 38, 35, 20, true);
            pointFlags[24] &= ~3;
        }
    }

    static void drawStack(int point, int x, int y, int maxHeight, boolean fromTop) {
        // Only the low four bits count, so a stack shows at most 15 checkers. When count*4 exceeds
        // maxHeight the spacing shrinks: 6 checkers in 17 pixels give step (17-4)/5 = 2. With
        // heights 17 and 20 a single checker never takes that branch, so the divisor is never
        // zero.
        int count = Math.abs(points[point]) & 0xf;
        int owner = points[point] > 0 ? 1 : -1;
        if (count != 0) {
            int step;
            if (count * 4 > maxHeight) {
                step = (maxHeight - 4) / (count - 1);
            } else {
                step = 4;
            }
            boolean liftFromEnd = true;
            int drawY;
            int liftDir;
            if (fromTop) {
                drawY = y;
                liftDir = 1;
            } else {
                // Upward stacks drawn at full spacing start at the tip and lift their first
                // liftedCount checkers. Compressed ones start at the edge with a negative step and
                // lift their last ones. Either way the lifted checkers are those nearest the tip,
                // shifted one pixel toward the board centre.
                if (step == 4) {
                    drawY = y - 4 - step * (count - 1);
                    liftFromEnd = false;
                } else {
                    drawY = y - 4;
                    step = -step;
                }
                liftDir = -1;
            }
            boolean selected = (pointFlags[point] & 8) != 0;
            boolean target = (pointFlags[point] & 0x10) != 0;
            boolean outline = (blinkCounter & 1) == 0;
            int outlineColor = 16711680;
            if (!target) {
                outline = selected && outline;
                outlineColor = 16776960;
            }
            // Bar stacks take their colour from the index, not from the sign of the count.
            if (point >= 24) {
                owner = point < 26 ? -1 : 1;
            }
            for (int n = 0; n < count; n++) {
                int checkerY = drawY;
                if (target || selected) {
                    if (liftFromEnd) {
                        if (n >= count - liftedCount) {
                            checkerY += liftDir;
                        }
                    } else if (n < liftedCount) {
                        checkerY += liftDir;
                    }
                }
                checkerSprite.frame = playerColors[1 + owner];
                checkerSprite.drawTile(0, x, checkerY, 0);
                // Only lifted checkers get an outline, and only on even blinkCounter ticks.
                // Targets use one colour, selected non-targets the other, and other stacks get
                // none.
                if (checkerY != drawY && outline) {
                    g.setColor(outlineColor);
                    g.drawLine(x + 1, checkerY, x + 3, checkerY);
                    g.drawLine(x, checkerY + 1, x, checkerY + 3);
                    g.drawLine(x + 1, checkerY + 4, x + 3, checkerY + 4);
                    g.drawLine(x + 4, checkerY + 1, x + 4, checkerY + 3);
                }
                drawY += step;
            }
        }
    }

    // Draws the pips of a die face with the given value.
    static void drawPips(int x, int y, int value, int color) {
        g.setColor(color);
        if (value == 6) {
            // Zero-length lines plot single pixels on a 3x3 grid at offsets 2, 4 and 6. The cases
            // add up: 5 is two corners (>3), two more corners (>1) and the centre (odd).
            g.drawLine(x + 2, y + 4, x + 2, y + 4);
            g.drawLine(x + 6, y + 4, x + 6, y + 4);
        }
        if (value > 3) {
            g.drawLine(x + 6, y + 2, x + 6, y + 2);
            g.drawLine(x + 2, y + 6, x + 2, y + 6);
        }
        if (value > 1) {
            g.drawLine(x + 2, y + 2, x + 2, y + 2);
            g.drawLine(x + 6, y + 6, x + 6, y + 6);
        }
        if ((value & 1) == 1) {
            g.drawLine(x + 4, y + 4, x + 4, y + 4);
        }
    }

    static int stackHeight(int point, int maxHeight) {
        int count = Math.abs(points[point]);
        int height;
        if (count == 0) {
            height = 0;
        } else {
            // Unlike drawStack, the count is not masked here. Five checkers give 20, capped at 17.
            height = 4 * (count - 1) + 4;
            if (height > maxHeight) {
                height = maxHeight;
            }
        }
        return height;
    }

    static void markTime() {
        lastTime = System.currentTimeMillis();
    }

    // A checker may land on a point unless it is held by two or more opposing checkers.
    static boolean canLand(int from, int to) {
        if (to >= 0 && to < 24) {
            // An empty point, a single opposing checker, or own checkers leave the target open. An
            // empty from point never blocks, because the product is 0. Off-board targets return
            // false; bearing off is checked in canBearOff.
            if ((Math.abs(points[to]) & 0xf) > 1 && points[from] * points[to] < 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    static boolean canBearOff(int from, int die) {
        int farthest = farthestChecker(currentPlayer);
        if (currentPlayer == 1) {
            // Side 1 bears off from 18..23 with an exact die (24-from), or a larger one only from
            // its rearmost checker. From 21 a 3 fits, and a 5 fits only if 21 is rearmost. A
            // checker on the bar makes farthest 26, which fails the range.
            if (farthest >= 18 && farthest < 24 && (die == 24 - from || die > 24 - from && from == farthest)) {
                return true;
            }
        } else if (farthest >= 0 && farthest < 6 && (die == from + 1 || die > from + 1 && from == farthest)) {
            return true;
        }
        return false;
    }

    // Checks bearing off after temporarily moving checkers from one point to another.
    static boolean canBearOffAfterMove(int from, int die, int moveFrom, int moveTo, int count) {
        if (!canLand(moveFrom, moveTo)) {
            return false;
        }
        // The move is applied to the shared board only for the check, and both bytes are restored
        // exactly afterwards.
        int sign = points[moveFrom] > 0 ? 1 : -1;
        byte savedFrom = points[moveFrom];
        byte savedTo = points[moveTo];
        points[moveTo] += (byte) (count * sign);
        points[moveFrom] -= (byte) (count * sign);
        boolean result = canBearOff(from, die);
        points[moveFrom] = savedFrom;
        points[moveTo] = savedTo;
        return result;
    }

    static boolean hasAnyMove() {
        if (points[25 + currentPlayer] != 0) {
            int point;
            if (currentPlayer == -1) {
                point = 23;
            } else {
                point = 0;
            }
            int n = 0;
            while (n < 6) {
                // On the bar, any of the six entry points that is empty, own, or a single opposing
                // checker counts. Dice are not considered.
                if (points[point] * currentPlayer >= -1) {
                    return true;
                }
                n++;
                point += currentPlayer;
            }
            return false;
        }
        for (int point = 0; point < 24; point++) {
            if (points[point] * currentPlayer > 0) {
                int target = point + currentPlayer;
                for (int n = 0; n < 6 && target >= 0 && target < 24; n++, target += currentPlayer) {
                    if (points[target] * currentPlayer >= -1) {
                        return true;
                    }
                }
            }
        }
        // With no open point ahead, a side whose rearmost checker is in its home board can still
        // bear off.
        int farthest = farthestChecker(currentPlayer);
        if (currentPlayer == -1 && farthest < 6) {
            return true;
        }
        if (currentPlayer == 1 && farthest >= 18) {
            return true;
        }
        return false;
    }

    static boolean hasLegalMove() {
        // checkers on the bar must enter first
        if (points[25 + currentPlayer] != 0) {
            // Die d enters on d-1 for side 1 and on 24-d for side -1, so a 3 enters on 2 or 21.
            int entry1 = currentPlayer == 1 ? die1 - 1 : 24 - die1;
            if (die1Available && points[entry1] * currentPlayer >= -1) {
                return true;
            }
            int entry2 = currentPlayer == 1 ? die2 - 1 : 24 - die2;
            if (die2Available && points[entry2] * currentPlayer >= -1) {
                return true;
            }
            return false;
        }
        // Doubles check only die1 and use doubleMoves as the remaining count, not the availability
        // flags.
        if (die1 == die2) {
            if (doubleMoves == 0) {
                return false;
            }
            for (int point = 0; point < 24; point++) {
                if (points[point] * currentPlayer > 0 && (canLand(point, point + currentPlayer * die1) || canBearOff(point, die1))) {
                    return true;
                }
            }
            return false;
        }
        if (!die1Available && !die2Available) {
            return false;
        }
        for (int point = 0; point < 24; point++) {
            if (points[point] * currentPlayer > 0
                    && (die1Available && (canLand(point, point + currentPlayer * die1) || canBearOff(point, die1)) || die2Available && (canLand(point, point + currentPlayer * die2) || canBearOff(point, die2)))) {
                return true;
            }
        }
        return false;
    }

    // Returns the bar index if the side has checkers there, else its rearmost point, or -1.
    static int farthestChecker(int side) {
        // The bar comes first. Side -1 moves toward 0, so its rearmost point is the highest index,
        // while for side 1 it is the lowest; -1 means no checkers on the board.
        if (points[25 + side] != 0) {
            return 25 + side;
        }
        if (side == -1) {
            for (int point = 23; point >= 0; point--) {
                if (points[point] < 0) {
                    return point;
                }
            }
            return -1;
        }
        for (int point = 0; point < 24; point++) {
            if (points[point] > 0) {
                return point;
            }
        }
        return -1;
    }
}
