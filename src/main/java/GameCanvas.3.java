import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All board state lives in static arrays. pointCounts holds signed checker counts: 0..23 are the
 * board points, 24 and 26 the bars for the -1 and +1 sides, and 25 and 27 the stacks drawn in the
 * top and bottom strips. The sign gives the owner, and direction is the side to move. In
 * pointFlags, bits 1 and 2 mark an entry for repaint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused;
    public static Graphics graphics;
    public static byte gameMode;
    public static byte gameState;
    public static int flags;
    public static long deadlineMillis;
    public static byte[] buffer;

    public static Sprite backgroundLayer;
    public static Sprite cursorSprite;
    public static Sprite currentState;
    public static Sprite barSprite;
    public static Sprite fontAlt;
    public static Sprite cursorSprite2;
    public static Sprite diceSprite;
    public static Sprite[] iconSprites;
    public static Sprite board;
    public static Sprite[] arrowSprites;

    public static int[] clipRects;
    public static int clipCount;
    public static int redrawFlags;
    public static int fromPoint;
    public static int hoverPoint;
    public static int moveStart;
    public static int moveEnd;
    public static int prevPips;
    public static byte[] pointFlags;
    public static byte[] pointCounts;
    public static byte[] usedDice;
    public static int dice1;
    public static int dice2;
    public static int diceCount;
    public static boolean canDouble;
    public static boolean canDoubleB;
    public static boolean canDoubleRoll;
    public static boolean canDoubleBonus;
    public static int moveIndex;
    public static int moveCount;
    public static int hitCount;
    public static int[] handLimits;
    public static int direction;
    public static int cubeLevel;
    public static int cubeOwner;
    public static byte[] barPoints;
    public static int[] cursorLetters;
    public static byte gamePhase;
    public static int messageIndex;
    public static int[] pathX;
    public static int[] pathY;
    public static int pathIndex;
    public static boolean pieceVisible;

    private static void moveChecker(int from, int to, boolean animate) {
        if (from == to) return;
        int dir = (pointCounts[from] > 0) ? 1 : -1;
        if (animate) {
            pointFlags[from] &= ~0x18;
            pointFlags[to] |= 0x10;
        }
        pointFlags[from] |= 3;
        pointFlags[to] |= 3;
        pointCounts[from] -= direction * moveCount;
        // A move off the bar starts just outside the board. Side -1 enters from 24 downward and
        // side +1 from -1 upward, so the die arithmetic below lands on the entry points.
        if (from >= 24) {
            if (from < 26) {
                dir = -1;
                from = 24;
            } else {
                dir = 1;
                from = -1;
            }
        }
        // With doubles, every intermediate stop one die apart is checked for a blot until the
        // target is reached or the walk leaves the board. For example, from 3 with 2-2 to 9, it
        // checks 5, 7 and 9.
        if (dice1 == dice2) {
            int pos = from;
            do {
                pos += dir * dice1;
                if (0 > pos || pos >= 24) break;
                tryHitBlot(pos);
            } while (pos != to);
        } else if (to < 24) {
            tryHitBlot(to);
            // A non-double move that uses both dice passes one intermediate point. The dice1 stop
            // is tried first, and the dice2 stop is used only if the first stop had nothing to
            // hit.
            if ((to - from) * dir == dice1 + dice2) {
                if (!tryHitBlot(from + dice1 * dir)) {
                    tryHitBlot(from + dice2 * dir);
                }
            }
        } else {
            // A move off the board (to >= 24) checks intermediate hits only when both single-die
            // stops are on the board.
            int pos = from + dice1 * dir;
            int pos2 = from + dice2 * dir;
            if (0 <= pos && pos < 24 && 0 <= pos2 && pos2 < 24) {
                if (!tryHitBlot(pos)) {
                    tryHitBlot(pos2);
                }
            }
        }
        // The target is filled only after the hits, so a blot on the target is removed before the
        // mover's checkers are added.
        pointCounts[to] += direction * moveCount;
    }

    private static boolean tryHitBlot(int index) {
        // A blot is exactly one opposing checker. It goes to the opponent's bar at 25 - direction,
        // and the point drops to zero.
        if (pointCounts[index] * direction == -1) {
            pointCounts[25 - direction] += -direction;
            pointFlags[25 - direction] |= 1;
            pointCounts[index] -= -direction;
            pointFlags[index] |= 3;
            // Each hit point is recorded so undoMove can put the blot back. hitCount is reset only
            // by undoMove.
            handLimits[hitCount] = index;
            hitCount++;
            return true;
        }
        return false;
    }

    private static void undoMove(int from, int to) {
        if (from == to) return;
        pointFlags[to] &= ~0x10;
        pointFlags[to] |= 3;
        pointFlags[from] |= 0x13;
        pointCounts[to] -= direction * moveCount;
        pointCounts[from] += direction * moveCount;
        // Every recorded hit is reversed: the blot returns to its point and leaves the opponent's
        // bar.
        for (int i = 0; i < hitCount; i++) {
            pointCounts[handLimits[i]] += -direction;
            pointCounts[25 - direction] -= -direction;
            pointFlags[handLimits[i]] |= 1;
            pointFlags[25 - direction] |= 1;
        }
        hitCount = 0;
    }

    /**
     * Rectangles here are corner pairs {x1, y1, x2, y2}, not x/y/width/height. Edges that only
     * touch still count as overlapping. For example, {0,0,10,10} and {5,5,20,20} give {5,5,10,10}.
     * Null means no overlap.
     */
    private static int[] intersectRects(int[] a, int[] b) {
        int[] result = new int[4];
        for (int i = 0; i < 2; i++) {
            result[0 + i] = (a[0 + i] > b[0 + i]) ? a[0 + i] : b[0 + i];
            result[2 + i] = (a[2 + i] < b[2 + i]) ? a[2 + i] : b[2 + i];
            if (result[2 + i] < result[0 + i]) return null;
        }
        return result;
    }

    private static void addClipRect(int x, int y, int w, int h) {
        int base = clipCount << 2;
        // At most 10 rectangles fit (4 ints each). Further ones are dropped silently, so clipRects
        // must hold at least 40 ints.
        if (base < 40) {
            clipRects[base + 0] = x;
            clipRects[base + 1] = y;
            clipRects[base + 2] = w;
            clipRects[base + 3] = h;
            clipCount++;
        }
    }

    private static void markValidZones(int[] clipRect) {
        int[] zone = new int[4];
        // Converts the corner rectangle to width/height for addClipRect.
        addClipRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
        // Top-right region points 5..0
        zone[0] = 58; zone[1] = 9; zone[2] = 93; zone[3] = 26;
        int[] hits;
        if ((hits = intersectRects(clipRect, zone)) != null) {
            // Each quarter has six 6 px columns. For example, a hit spanning x 64..75 in the
            // top-right zone gives columns 1..2, which are points 4 and 3.
            int first = (hits[0] - zone[0]) / 6;
            int last = (hits[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                pointFlags[5 - i] |= 3;
            }
        }
        // Top-left region points 11..6
        zone[0] = 18; zone[1] = 9; zone[2] = 53; zone[3] = 26;
        int[] hits2;
        if ((hits2 = intersectRects(clipRect, zone)) != null) {
            int first = (hits2[0] - zone[0]) / 6;
            int last = (hits2[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                pointFlags[11 - i] |= 3;
            }
        }
        // Bottom-left region points 12..17
        zone[0] = 18; zone[3] = 54; zone[2] = 53; zone[1] = 37;
        int[] hits3;
        if ((hits3 = intersectRects(clipRect, zone)) != null) {
            int first = (hits3[0] - zone[0]) / 6;
            int last = (hits3[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                pointFlags[12 + i] |= 3;
            }
        }
        // Bottom-right region points 18..23
        zone[0] = 58; zone[3] = 54; zone[2] = zone[0] + 35; zone[1] = zone[3] - 17;
        int[] hits4;
        if ((hits4 = intersectRects(clipRect, zone)) != null) {
            int first = (hits4[0] - zone[0]) / 6;
            int last = (hits4[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                pointFlags[18 + i] |= 3;
            }
        }
        // Bars (bar points 24 and 26)
        zone[0] = 53; zone[1] = 8; zone[2] = 58; zone[3] = 55;
        int[] hits5;
        // The bar strip covers both bars, so any overlap repaints both 24 and 26.
        if ((hits5 = intersectRects(clipRect, zone)) != null) {
            pointFlags[24] |= 3;
            pointFlags[26] |= 3;
        }
    }

    private static void resetClips() {
        // Resets to one full-screen clip, sets all six redraw bits and marks all 28 entries dirty.
        clipCount = 1;
        clipRects[0] = 0;
        clipRects[1] = 0;
        clipRects[2] = 96;
        clipRects[3] = 65;
        redrawFlags = 0x3F;
        for (int i = 0; i < 28; i++) {
            pointFlags[i] |= 3;
        }
    }

    private static void drawClipped(Sprite sprite, int x, int y) {
        for (int i = 0; i < clipCount; i++) {
            int base = i << 2;
            graphics.setClip(clipRects[base + 0], clipRects[base + 1], clipRects[base + 2], clipRects[base + 3]);
            sprite.drawCells(x, y, 0);
        }
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(0x00DD00);
        graphics.fillRect(x + 3, 27, 35, 10);
        graphics.fillRect(x + 43, 27, 35, 10);
    }

    private static void paintFrame() {
        // When both top-strip bits are set and messageIndex is not 23, the message box replaces
        // the top stack and label.
        boolean emptyBar = (messageIndex != 23) && (redrawFlags & 8) != 0 && (redrawFlags & 4) != 0;

        if (emptyBar) {
            graphics.setColor(0);
            graphics.fillRect(16, 1, 79, 7);
            graphics.setColor(0xFF00);
            graphics.drawRect(16, 1, 78, 6);
            cursorSprite.drawString(readString(messageIndex), 55, 1, 1);
        } else {
            if ((redrawFlags & 8) != 0 || (pointFlags[25] & 1) != 0) {
                barSprite.drawCells(56, 1, 0);
                graphics.setColor(0xDD7733);
                graphics.drawLine(55, 1, 55, 7);
                drawStack(-1, 2);
                if ((pointFlags[25] & 0x14) != 0) {
                    graphics.setColor((pointFlags[25] & 0x10) != 0 ? 0xFF00 : 0xFFFF00);
                    graphics.drawRect(56, 1, 38, 6);
                }
                pointFlags[25] &= ~1;
            }
            if ((redrawFlags & 4) != 0) {
                fontAlt.drawCells(16, 1, 0);
                cursorSprite.drawString(readString(cursorLetters[0]), 27, 1, 4);
                graphics.setColor(0xFFDDAA);
                graphics.drawLine(15, 0, 15, 7);
                graphics.drawLine(16, 0, 25, 0);
                graphics.setColor(0x883300);
                graphics.drawLine(17, 8, 23, 8);
            }
        }

        if ((redrawFlags & 0x10) != 0) {
            fontAlt.drawCells(16, 56, 0);
            cursorSprite.drawString(readString(cursorLetters[2]), 27, 56, 4);
            graphics.setColor(0x883300);
            graphics.drawLine(16, 63, 31, 63);
            graphics.setColor(0x551100);
            graphics.drawLine(16, 64, 31, 64);
            graphics.setColor(0xFFDDAA);
            graphics.drawLine(15, 56, 15, 62);
        }

        if ((redrawFlags & 0x20) != 0 || (pointFlags[27] & 1) != 0) {
            barSprite.drawCells(56, 56, 0);
            drawStack(1, 57);
            if ((pointFlags[27] & 0x14) != 0) {
                graphics.setColor((pointFlags[27] & 0x10) != 0 ? 0xFF00 : 0xFFFF00);
                graphics.drawRect(56, 56, 38, 6);
            }
            // Repainting the bottom stack also forces the left panel to repaint. This block must
            // come before the 0x2 check for that to take effect in the same frame.
            redrawFlags |= 0x2;
            pointFlags[27] &= ~1;
        }

        if ((redrawFlags & 0x2) != 0) {
            graphics.setColor(0xAF95);
            graphics.fillRect(0, 0, 15, 65);
            graphics.setColor(100, 200, 200);
            graphics.drawLine(0, 9, 14, 9);
            graphics.drawLine(0, 27, 14, 27);
            graphics.drawLine(0, 40, 14, 40);
            // Picks whether the cube is drawn at the top (y 0) or the bottom (y 56). The cube face
            // shows 2^cubeLevel; for example, level 3 shows 8.
            int sel = ((cubeLevel & 1) == cubeOwner && (cubeLevel != 0 || direction != -1)) ? 0 : 1;
            iconSprites[3].drawCell(0, 4, sel != 0 ? 0 : 56, 0);
            cursorSprite.drawString("" + (1 << cubeLevel), 10, sel != 0 ? 1 : 57, 1);
            if ((direction == 1 || gamePhase == 3)
                    && (gameState == 16 || gameState == 4)
                    && gameMode == 6
                    && canDoubleBonus && canDoubleRoll) {
                iconSprites[4].drawCell(0, 4, 43, 0);
            }
            iconSprites[0].drawCell(0, 0, 62, 0);

            int[] xs = {0, 8, 0, 8};
            int[] ys = {12, 12, 20, 20};
            graphics.setColor(0x086C58);
            for (int i = 0; i < 4; i++) {
                graphics.fillRect(xs[i], ys[i], 7, 7);
            }

            if (dice1 == dice2) {
                // For doubles, the low 3 bits give how many dice are used. That many squares are
                // drawn lit.
                int lit = usedDice[moveIndex] & 7;
                for (int i = 0; i < diceCount; i++) {
                    if (i < lit) {
                        graphics.setColor(0xFFD52E);
                        graphics.fillRect(xs[i], ys[i], 7, 7);
                        drawPips(xs[i] - 1, ys[i] - 1, dice1, 0x055B4A);
                    } else {
                        drawPips(xs[i] - 1, ys[i] - 1, dice1, 0x1FE1B9);
                    }
                }
            } else {
                if (canDouble) {
                    // For a plain roll, bit 8 marks the first die as used and bit 0x10 the second.
                    if ((usedDice[moveIndex] & 8) != 0) {
                        graphics.setColor(0xFFD52E);
                        graphics.fillRect(xs[0], ys[0], 7, 7);
                        drawPips(xs[0] - 1, ys[0] - 1, dice1, 0x055B4A);
                    } else {
                        drawPips(xs[0] - 1, ys[0] - 1, dice1, 0x1FE1B9);
                    }
                }
                if (canDoubleB) {
                    if ((usedDice[moveIndex] & 0x10) != 0) {
                        graphics.setColor(0xFFD52E);
                        graphics.fillRect(xs[1], ys[1], 7, 7);
                        drawPips(xs[1] - 1, ys[1] - 1, dice2, 0x055B4A);
                    } else {
                        drawPips(xs[1] - 1, ys[1] - 1, dice2, 0x1FE1B9);
                    }
                }
            }
        }

        redrawFlags = 0;
    }

    private static void drawStack(int index, int count) {
        int y = 89;
        int abs = Math.abs(pointCounts[26 + index]);
        int step = 3;
        // The stack step shrinks from 3 px until the stack fits the 38 px strip. For example, 15
        // checkers give 48 px at step 3, so the step becomes 2 (34 px). Shrinking also sets the
        // top-strip bit.
        while ((abs - 1) * step + 4 + 2 > 38) {
            step--;
            redrawFlags |= 0x08;
        }
        diceSprite.paletteIndex = barPoints[1 + index];
        for (int n = 0; n < abs; n++) {
            // The loop variable named y is passed as the horizontal coordinate, so stacks grow
            // leftward from 89. The count argument is the row.
            diceSprite.drawCell(0, y, count, 0);
            y -= step;
        }
    }

    private static void drawSelectedPiece() {
        int[] pos = new int[4];
        if (!pieceVisible) return;
        pos[0] = pathX[pathIndex];
        pos[1] = pathY[pathIndex];
        // Uses a 6x5 bounding box so the points and bars under the moving piece repaint next
        // frame.
        pos[2] = pos[0] + 5 + 1;
        pos[3] = pos[1] + 4 + 1;
        cursorSprite2.paletteIndex = barPoints[1 + direction];
        cursorSprite2.drawCell(0, pos[0], pos[1], 0);
        markValidZones(pos);
    }

    private static int pointToX(int index) {
        // Returns the x of a point's column centre. For example, point 0 gives 90, point 5 gives
        // 60, and points 11 and 12 both give 20.
        if (index < 6) return 58 + (5 - index) * 6 + 2;
        if (index < 12) return 18 + (11 - index) * 6 + 2;
        if (index < 18) return 18 + (index - 12) * 6 + 2;
        return 58 + (index - 18) * 6 + 2;
    }

    private static void drawPoints() {
        for (int i = 0; i < 24; i++) {
            if ((pointFlags[i] & 0x15) != 0) {
                int anchorX = pointToX(i);
                int topY, endY, midY, bottomY;
                if (i < 12) {
                    topY = 26; endY = 9; midY = 19; bottomY = 14;
                } else {
                    topY = 37; endY = 54; midY = 44; bottomY = 49;
                }

                if ((pointFlags[i] & 0x16) != 0) {
                    // Top points clear from y 9 and bottom points from y 35, 20 px tall.
                    int clipY = (topY > endY) ? endY : topY - 2;
                    int clipX = anchorX - 2;
                    int clipW = 6;
                    // Points 6 and 17 sit next to the bar at x 53. One pixel narrower keeps their
                    // clip off the bar.
                    if (i == 6 || i == 17) clipW--;
                    graphics.setClip(clipX, clipY, clipW, 20);
                    currentState.drawCells(15, 0, 0);
                    graphics.setClip(0, 0, 96, 65);
                }

                if ((pointFlags[i] & 0x04) != 0 && (((flags >> 0x01) & 0x01) != 0)) {
                    pointFlags[i] |= 0x02;
                    int color = 0xFFFF00;
                    graphics.setColor(color);
                    graphics.drawLine(anchorX, topY, anchorX, midY);
                    graphics.drawLine(anchorX - 1, midY, anchorX - 1, bottomY);
                    graphics.drawLine(anchorX + 1, midY, anchorX + 1, bottomY);
                    graphics.drawLine(anchorX - 2, bottomY, anchorX - 2, endY);
                    graphics.drawLine(anchorX + 2, bottomY, anchorX + 2, endY);
                }

                drawCheckers(i, anchorX - 2, endY, 17, i < 12);
            }
            // Dirty bits are cleared on every point, painted or not.
            pointFlags[i] &= ~0x03;
        }

        if ((pointFlags[0x1a] & 0x11) != 0) {
            graphics.setClip(53, 8, 5, 21);
            currentState.drawCells(15, 0, 0);
            graphics.setClip(0, 0, 96, 65);
            drawCheckers(0x1a, 53, 28, 20, false);
            pointFlags[0x1a] &= ~0x3;
        }

        if ((pointFlags[0x18] & 0x11) != 0) {
            graphics.setClip(53, 35, 5, 20);
            currentState.drawCells(15, 0, 0);
            graphics.setClip(0, 0, 96, 65);
            drawCheckers(0x18, 53, 35, 20, true);
            pointFlags[0x18] &= ~0x3;
        }
    }

    private static void drawCheckers(int point, int x, int yBase, int span, boolean upward) {
        int count = Math.abs(pointCounts[point]) & 0xF;
        int sign = (pointCounts[point] > 0) ? 1 : -1;
        if (count == 0) return;

        int step;
        // The stack compresses to fit the span. For example, span 17 with 5 checkers gives step
        // 13/4 = 3. Compression needs count*4 > span, so count - 1 is never zero here.
        if (count * 4 > span) step = (span - 4) / (count - 1);
        else step = 4;

        int pos, delta;
        boolean compact = true;
        if (upward) {
            pos = yBase; delta = 1;
        } else {
            // Bottom stacks grow up from yBase. An uncompressed stack is laid out top-down from
            // its highest checker, and a compressed one bottom-up with a negative step.
            if (step == 4) { pos = yBase - 4 - step * (count - 1); compact = false; }
            else { pos = yBase - 4; step = -step; }
            delta = -1;
        }

        boolean hasFlagA = (pointFlags[point] & 0x08) != 0;
        boolean hasFlagB = (pointFlags[point] & 0x10) != 0;
        boolean showHint = (flags & 0x01) == 0;
        int color = 0xFF0000;
        if (hasFlagB == false) {
            showHint = showHint && hasFlagA;
            color = 0xFFFF00;
        }
        // Bar checkers take their colour from the bar index, not from the count's sign.
        if (point >= 24) sign = (point < 26) ? -1 : 1;

        for (int k = 0; k < count; k++) {
            int y = pos;
            if ((hasFlagB || hasFlagA)) {
                if (compact) {
                    // In both layouts these are the moveCount checkers at the tip of the stack.
                    // They are shifted 1 px toward the board middle.
                    if (k >= count - moveCount) y += delta;
                } else {
                    if (k < moveCount) y += delta;
                }
            }
            cursorSprite2.paletteIndex = barPoints[1 + sign];
            cursorSprite2.drawCell(0, x, y, 0);
            if (y != pos && showHint) {
                graphics.setColor(color);
                graphics.drawLine(x + 1, y, x + 3, y);
                graphics.drawLine(x, y + 1, x, y + 3);
                graphics.drawLine(x + 1, y + 4, x + 3, y + 4);
                graphics.drawLine(x + 4, y + 1, x + 4, y + 3);
            }
            pos += step;
        }
    }

    private static void drawPips(int x, int y, int n, int color) {
        graphics.setColor(color);
        // Pips sit on a 3x3 grid at offsets 2, 4 and 6. For example, 5 draws the centre and the
        // four corners.
        if (n == 6) {
            graphics.drawLine(x + 2, y + 4, x + 2, y + 4);
            graphics.drawLine(x + 6, y + 4, x + 6, y + 4);
        }
        if (n > 3) {
            graphics.drawLine(x + 6, y + 2, x + 6, y + 2);
            graphics.drawLine(x + 2, y + 6, x + 2, y + 6);
        }
        if (n > 1) {
            graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
            graphics.drawLine(x + 6, y + 6, x + 6, y + 6);
        }
        if ((n & 1) == 1) {
            graphics.drawLine(x + 4, y + 4, x + 4, y + 4);
        }
    }

    private static int stackHeightClamped(int index, int limit) {
        int abs = Math.abs(pointCounts[index]);
        int height;

        if (abs == 0) {
            height = 0;
        } else {
            // Each checker takes 4 px, so 3 checkers give 12, capped at limit.
            height = 4 * (abs - 1) + 4;
            if (height > limit) {
                height = limit;
            }
        }
        return height;
    }

    private static void tickTime() {
        System.currentTimeMillis();
    }

    private static boolean canLandOn(int from, int to) {
        if (to < 0 || to >= 24) return false;
        int count;
        // A point is blocked only by two or more checkers of the other sign. Off-board targets are
        // always refused.
        if ((count = Math.abs(pointCounts[to]) & 0xF) > 1 && pointCounts[from] * pointCounts[to] < 0) {
            return false;
        }
        return true;
    }

    private static boolean isLegalMove(int from, int to) {
        int landing;
        landing = findNextPoint(direction);
        if (direction == 1) {
            if (landing >= 0x12 && landing < 0x18) {
                // Here to is a pip count. It must be the exact distance off the board, or a larger
                // count only when from equals landing.
                if (to == 0x18 - from || (to > 0x18 - from && from == landing)) return true;
            }
        }
        else {
            if (landing >= 0 && landing < 0x6) {
                if (to == from + 1 || (to > from + 1 && from == landing)) return true;
            }
        }
        return false;
    }

    private static boolean canMoveWithDie(int from, int to, int a, int b, int die) {
        if (!canLandOn(a, b)) {
            return false;
        }

        int sign = (pointCounts[a] > 0) ? 1 : -1;
        // The trial change is undone from the saved bytes, so the board is unchanged whatever
        // isLegalMove returns.
        byte saveA = pointCounts[a];
        byte saveB = pointCounts[b];

        pointCounts[b] += (byte) (die * sign);
        pointCounts[a] -= (byte) (die * sign);
        boolean legal = isLegalMove(from, to);
        pointCounts[a] = saveA;
        pointCounts[b] = saveB;
        return legal;
    }

    private static boolean hasLegalMove() {
        // The mover's bar is 25 + direction: 26 for side +1 and 24 for side -1.
        if (pointCounts[25 + direction] == 0) {
            for (int i = 0; i < 24; i++) {
                if (pointCounts[i] * direction > 0) {
                    int j = i + direction;
                    // This checks distances 1..6 regardless of the rolled dice. A point is open
                    // when empty, own, or holding a single blot.
                    for (int k = 0; k < 6 && j >= 0 && j < 24; k++, j += direction) {
                        if (pointCounts[j] * direction >= -1) {
                            return true;
                        }
                    }
                }
            }
            int landing;
            landing = findNextPoint(direction);
            if (direction == -1 && landing < 6) {
                return true;
            }
            if (direction == 1 && landing >= 0x12) {
                return true;
            }
            return false;
        } else {
            // A checker on the bar must re-enter on one of the six home points
            int pos;
            if (direction == -1) {
                pos = 0x17;
            } else {
                pos = 0;
            }
            int n = 0;
            while (n < 6) {
                if (pointCounts[pos] * direction >= -1) {
                    return true;
                }
                n++;
                pos += direction;
            }
            return false;
        }
    }
}
