/*
 * Drives a computer-controlled player one step at a time. act records whose turn it is and derives
 * a difficulty row from that lane's level. decide then tries, in order: placing a selected tile,
 * loading a drawn tile, a table-gated special action, taking a column, and finally asking for a
 * draw. Candidate moves are judged by copying a lane into the shared scratch hand and extra slot,
 * replaying the placement in scoreMove, and ranking the results with evaluate and bestIndex.
 * Chosen moves reach the game only through setCursor, setCurrentCode, setNextStep and
 * renderer.enqueue.
 */
package base;

public class Brain {
    private CardGame state;
    private int difficulty;
    private int position;
    /**
     * Refers to state.tempLane, so every simulation overwrites the game's temporary lane rather
     * than a private copy.
     */
    private MahjongHand scratch;
    /**
     * Refers to state.extraSlot; simulations load it with the tiles being placed.
     */
    private Slots cursor;
    /**
     * When false, scoreMove does not charge the empty-slot penalty; tryBuy clears it only around
     * its own simulation calls.
     */
    private boolean searching = true;

    /**
     * Set by the first constructor and markPending, and saved by serialize. decide clears it after
     * loading a drawn tile, a chosen action or a taken column, but not when it only requests a
     * draw, so the next idle call decides again.
     */
    private boolean pending = false;

    /**
     * One row per difficulty 0 to 9. Column 0 set to 1 makes tryTakeTruck decline while slots are
     * held. Columns 1 to 5 enable expand, barn move, exchange, buy and discard. Columns 7 to 10
     * are the wall-size limits below which the last four may be picked. Column 11 enables special
     * extraction in scoreMove. Column 12 is the cost per distinct tile in evaluate, and column 13
     * the cost per empty cursor slot. Row 0, for example, enables only expansion.
     */
    private byte[][] table = {
        {1, 1, -1, -1, -1, -1, 0, 0, 0, 0, 30, -1, 2, 0},
        {1, 1, -1, -1, -1, 1, 0, 0, 0, 0, 30, -1, 2, 0},
        {1, 1, 1, -1, -1, 1, 0, 50, 30, 0, 30, -1, 2, 0},
        {-1, 1, 1, -1, -1, 1, 0, 50, 60, 40, 25, -1, 2, 10},
        {-1, 1, 1, -1, 1, 1, 0, 50, 60, 40, 25, 1, 4, 8},
        {-1, 1, 1, 1, 1, 1, 0, 50, 60, 40, 25, 1, 4, 6},
        {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6},
        {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6},
        {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6},
        {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}
    };

    public Brain(CardGame g) {
        state = g;
        difficulty = 2;
        scratch = state.tempLane;
        cursor = state.extraSlot;
        pending = true;
    }

    /**
     * Restores from serialize output, so fields must be read in the order written: the difficulty
     * byte, then the pending flag.
     */
    public Brain(CardGame g, byte[] saveData) {
        state = g;
        ByteStream bs = new ByteStream(saveData);
        difficulty = bs.readByte();
        pending = bs.readBoolean();
        scratch = state.tempLane;
        cursor = state.extraSlot;
    }

    /**
     * Only difficulty and pending are stored; act recomputes difficulty from the lane level before
     * each decision.
     */
    public byte[] serialize() {
        ByteStream bs = new ByteStream(64);
        bs.writeByte((byte) difficulty);
        bs.writeBoolean(pending);
        return bs.toArray();
    }

    public void clearPending() {
        pending = false;
    }

    public void markPending() {
        pending = true;
    }

    // Returns 25 when no usable target exists.
    private int pickTarget(int[] emptyIndices, int posIdx) {
        // Chooses where the first tile of slot posIdx should go among the lane's empty indices. If
        // any of their rows already holds a tile with the same base value, that row's empty index
        // is used; otherwise a random empty index is used. A matching row with no empty index ends
        // the search instead of falling back to random.
        if (emptyIndices == null) return 25;

        MahjongHand h = state.getLane(posIdx);
        int cursorTile = h.toBaseTile(state.getSlot(posIdx).query(Slots.MODE_FIRST)[0]);

        for (int i = 0; i < emptyIndices.length; i++) {
            int row = h.getRowOf(emptyIndices[i]);
            for (int c = 0; c < h.slots[row].length; c++) {
                if (h.toBaseTile(h.slots[row][c]) == cursorTile) {
                    int dest = h.findEmptySlotIndex(row);
                    if (dest >= 0) {
                        return dest;
                    }
                    return 25;
                }
            }
        }

        // No row matched, so placements are spread randomly over the empty indices.
        return emptyIndices[GameCanvasView.randomInt(emptyIndices.length)];
    }

    /**
     * Scores a hand as {coins, points}. Full groups earn their groupRanges upper value and groups
     * one tile short earn the lower one; other partly filled groups earn their tile count only
     * when row 3 serves them. Each distinct special in row 3 adds 2, and each distinct tile among
     * the entries costs the difficulty's column 12.
     */
    public int[] evaluate(MahjongHand h) {
        int[] result = new int[2];
        result[0] = h.coins;

        int[] servedByStall = new int[5];
        // Row 3 decides which groups may score partial fills: its positions 1 or 2 serve group 0,
        // position 0 serves group 1, position 3 serves group 2 and position 4 serves group 4.
        if (h.slots[3][1] != -1 || h.slots[3][2] != -1) servedByStall[0] = 1;
        if (h.slots[3][0] != -1) servedByStall[1] = 1;
        if (h.slots[3][3] != -1) servedByStall[2] = 1;
        if (h.slots[3][4] != -1) servedByStall[4] = 1;

        for (int gi = 0; gi < h.slots.length; gi++) {
            if (gi == 3) continue;

            int slotLen = h.slots[gi].length;
            int fill = h.countTiles(gi);

            // Example: a group of length 3 holding 2 tiles gets groupRanges[gi][0]; holding 1
            // tile, it gets 1 point only if served.
            if (slotLen == fill) {
                result[1] += MahjongHand.groupRanges[gi][1];
            } else if (slotLen - 1 == fill) {
                result[1] += MahjongHand.groupRanges[gi][0];
            } else if (fill > 0 && servedByStall[gi] == 1) {
                result[1] += fill;
            }
        }

        int[] specialSeen = new int[4];
        for (int i = 0; i < h.slots[3].length; i++) {
            if (h.slots[3][i] != -1) {
                // Row 3 tiles are taken as values 8 to 11 and mapped to indices 0 to 3, so a
                // repeated special counts once.
                specialSeen[h.slots[3][i] - 8] = 1;
            }
        }

        int uniqueSpecials = 0;
        for (int i = 0; i < specialSeen.length; i++) {
            if (specialSeen[i] != 0) uniqueSpecials++;
        }
        result[1] += uniqueSpecials * 2;

        int[] distinct = new int[12];
        for (int i = 0; i < h.entryCount; i++) {
            int lo = h.counts[i][0];
            // Entry values of 20 or more are folded to their base tile so the distinct count stays
            // within the 12 slots.
            if (lo >= 20) {
                lo = h.toBaseTile(lo);
            }
            distinct[lo] = 1;
        }

        int uniqueCount = 0;
        for (int i = 0; i < distinct.length; i++) {
            if (distinct[i] != 0) uniqueCount++;
        }

        // Example: at difficulty 4, where column 12 is 4, three distinct tiles cost 12 points.
        result[1] -= uniqueCount * table[difficulty][12];

        return result;
    }

    /**
     * Replays placing up to three cursor tiles into scratch and scores the result; the caller must
     * load scratch and cursor first.
     */
    private int[] scoreMove() {
        int penalty = 0;

        for (int s = 0; s < 3; s++) {
            int tile = cursor.getSlot(s);
            if (tile == -1) {
                // An empty cursor position costs the column 13 value, except on the last round or
                // when searching is off.
                if (searching && !state.lastRound) {
                    penalty += table[difficulty][13];
                }
            } else {
                // Tile 12 becomes a coin instead of being placed.
                if (tile == 12) {
                    scratch.coins++;
                } else {
                    int[] mask = state.computeMask(2, 3);
                    int[] idxs = state.flagsToIndices(mask);
                    int dest = pickTarget(idxs, 3);

                    if (dest != 25) {
                        scratch.setSlot(dest, tile);

                        // With column 11 set, a row that now has mixed groups gives up its special
                        // tile, which goes into the row's hole or, lacking one, becomes a loose
                        // tile.
                        if (table[difficulty][11] == 1) {
                            int row = scratch.getRowOf(dest);
                            if (scratch.hasMixedGroups(row)) {
                                int holeIdx = scratch.findEmptySlotIndex(row);
                                int special = scratch.extractSpecial(row);
                                if (holeIdx != -1) {
                                    scratch.setSlot(holeIdx, special);
                                } else {
                                    scratch.addTile(special);
                                }
                            }
                        }
                    } else {
                        // With no target, the tile is kept as a loose tile.
                        scratch.addTile(tile);
                    }
                }
                cursor.clearFirst();
            }
        }

        int[] scores = evaluate(scratch);
        scores[1] -= penalty;
        return scores;
    }

    /**
     * Picks the row with the highest points*256+coins, so points decide unless coins differ by 256
     * or more, and ties keep the earlier row. Example: {3,1} gives 259 and {0,2} gives 512, so the
     * second wins. Empty input returns 0.
     */
    public static int bestIndex(int[][] scores) {
        int idx = 0;
        int top = -65536;

        for (int i = 0; i < scores.length; i++) {
            int goodness = scores[i][1] * 256 + scores[i][0];
            if (goodness > top) {
                top = goodness;
                idx = i;
            }
        }

        return idx;
    }

    /**
     * Considers taking one of the columns offered by mask 1 and points the cursor at it. Returns
     * false when no column is offered or when holding onto slots scores better.
     */
    private boolean tryTakeTruck() {
        int[] colMask = state.computeMask(1, position);
        int[] cols = state.indicesOfFlags(colMask);

        if (cols == null) return false;

        boolean holding = false;
        int occupied = 0;

        for (int sl = 0; sl < 3; sl++) {
            if (state.slots[sl].active && state.slots[sl].query(Slots.MODE_FREE_INDEX)[0] >= 0) {
                occupied++;
            }
        }

        // Free slots plus a non-empty wall mean the lane is still holding; if column 0 is 1, this
        // difficulty declines outright.
        if (occupied > 0 && state.wall.size > 0) {
            if (table[difficulty][0] == 1) return false;
            holding = true;
        }

        // Each active column is simulated and scored with the lane's tile count added; inactive
        // columns keep the score {0,0}.
        if (cols.length != 1 || holding) {
            int[][] sc = new int[cols.length][2];

            for (int i = 0; i < cols.length; i++) {
                if (state.slots[cols[i]].active) {
                    state.getLane(position).copyTo(scratch);
                    state.getSlotAt(cols[i]).copyTo(cursor);

                    int[] evaluation = scoreMove();
                    sc[i][0] = evaluation[0];
                    sc[i][1] = evaluation[1];
                    sc[i][1] = sc[i][1] + scratch.countAllTiles();
                }
            }

            int best = bestIndex(sc);
            int topScore = sc[best][1];

            // When holding, the current lane is kept unless the best column scores at least as
            // well.
            if (holding) {
                int[] emptyVal = state.getLane(position).calcScore();
                emptyVal[1] += state.getLane(position).countAllTiles();
                if (emptyVal[1] > sc[best][1]) return false;
            }

            // Cursor positions are the column index plus 2.
            int target = cols[best] + 2;
            state.setCursor(target);
        } else {
            int target = cols[0] + 2;
            state.setCursor(target);
        }

        state.setNextStep(3);
        return true;
    }

    /**
     * Expansion needs groups 0 to 2 to each hold a tile.
     */
    private boolean tryExpand() {
        MahjongHand h = state.getLane(position);
        for (int i = 0; i < 3; i++) {
            if (h.countTiles(i) == 0) return false;
        }
        state.setNextStep(7);
        return true;
    }

    /**
     * Needs every group but row 3 to hold a tile, plus a ready tile. One ready tile is picked at
     * random and placed where pickTarget sends it from slot 3.
     */
    private boolean tryMoveFromBarn() {
        MahjongHand h = state.getLane(position);
        for (int i = 0; i < h.slots.length; i++) {
            if (i != 3 && h.countTiles(i) == 0) return false;
        }

        int[] ready = state.getLane(position).getReadyTiles();
        if (ready == null) return false;

        int pick = ready[GameCanvasView.randomInt(ready.length)];
        h.copyTo(scratch);
        cursor.reset();
        cursor.addItem(pick);

        int[] mask = state.computeMask(2, 3);
        int[] idxs = state.flagsToIndices(mask);
        int dest = pickTarget(idxs, 3);

        if (dest == 25) return false;

        state.renderer.enqueue(new int[]{4, 0});
        state.renderer.enqueue(new int[]{36, pick});
        state.renderer.enqueue(new int[]{1, dest});
        state.renderer.enqueue(new int[]{40, 35, dest});

        // A static field, so the chosen tile is shared by every CardGame.
        CardGame.pendingTarget = pick;
        state.setCurrentCode(dest);
        state.setNextStep(4);
        return true;
    }

    /**
     * Moves one candidate group's tiles into another when they exactly fill that group's length
     * and it is not full; candidate 5 never takes part.
     */
    private boolean tryExchange() {
        MahjongHand h = state.getLane(position);
        int[] cats = h.getCandidateActions();
        if (cats == null || cats.length < 2) return false;

        boolean hasWild = false;
        for (int ci = 0; ci < cats.length; ci++) {
            if (cats[ci] == 5) {
                hasWild = true;
                break;
            }
        }
        // With only one ordinary candidate beside 5, there is no pair to swap.
        if (hasWild && cats.length == 2) return false;

        int[][] groups = h.slots;
        for (int fi = 0; fi < cats.length; fi++) {
            int from = cats[fi];
            if (from == 5) continue;

            int fromFill = h.countTiles(from);
            for (int ti = 0; ti < cats.length; ti++) {
                int to = cats[ti];
                if (to == from || to == 5) continue;

                int toFill = h.countTiles(to);
                // Each side's tiles must fit the other group, and groups of equal length are
                // skipped.
                if (fromFill > groups[to].length || toFill > groups[from].length) continue;
                if (groups[from].length == groups[to].length) continue;

                // Proceeds only if one side exactly fills the other and that other group is not
                // full. Example: from has length 5 and holds 3 tiles, to has length 3 and holds 1,
                // so from relocates into to.
                if (fromFill != groups[to].length || h.isFull(to)) {
                    if (toFill != groups[from].length || h.isFull(from)) continue;
                }

                state.renderer.enqueue(new int[]{38, 1});

                if (fromFill == groups[to].length) {
                    state.queueRelocation(from, to);
                } else {
                    state.queueRelocation(to, from);
                }

                // The first qualifying pair ends the search.
                return true;
            }
        }

        return false;
    }

    /**
     * Works like tryMoveFromBarn, but the tile comes from collectStealable and is chosen by
     * simulation rather than at random.
     */
    private boolean tryBuy() {
        MahjongHand h = state.getLane(position);
        for (int i = 0; i < h.slots.length; i++) {
            if (i != 3 && h.countTiles(i) == 0) return false;
        }

        int[][] stealable = state.collectStealable();
        int[][] sc = new int[stealable.length][2];
        int[] baseline = h.calcScore();

        for (int si = 0; si < stealable.length; si++) {
            int t = stealable[si][0];
            h.copyTo(scratch);
            cursor.reset();
            cursor.addItem(t);

            // Purchases are scored without the empty cursor penalty.
            searching = false;
            int[] eval = scoreMove();
            searching = true;

            sc[si][0] = eval[0];
            sc[si][1] = eval[1] + scratch.countAllTiles();
        }

        int bestIdx = bestIndex(sc);
        // Declines when the lane as it stands scores above the best purchase.
        if (baseline[1] > sc[bestIdx][1]) return false;

        int pick = stealable[bestIdx][0];
        // Reloads scratch and cursor with only the chosen tile before asking pickTarget for its
        // destination.
        h.copyTo(scratch);
        cursor.reset();
        cursor.addItem(pick);

        int[] mask = state.computeMask(2, 3);
        int[] idxs = state.flagsToIndices(mask);
        int dest = pickTarget(idxs, 3);

        if (dest == 25) return false;

        state.renderer.enqueue(new int[]{4, 0});
        state.renderer.enqueue(new int[]{37, pick});
        state.renderer.enqueue(new int[]{1, dest});
        state.renderer.enqueue(new int[]{40, 34, dest});

        CardGame.pendingTarget = pick;
        state.setCurrentCode(dest);
        state.setNextStep(4);
        return true;
    }

    /**
     * Discarding needs at least two entries in the lane.
     */
    private boolean tryDiscard() {
        if (state.getLane(position).entryCount < 2) return false;
        state.setNextStep(9);
        return true;
    }

    /**
     * Expansion is tried first whenever flagged and enabled. Otherwise one eligible action is
     * drawn at random and its result is final, so a failed pick does not fall back to another.
     */
    private boolean chooseAction() {
        int[] p = state.buildActionFlags();

        if (p[0] == 1 && table[difficulty][1] == 1) {
            if (tryExpand()) return true;
        }

        int[] pool = new int[4];
        int poolCount = 0;

        // Example: at difficulty 3, a barn move is eligible only while the wall holds fewer than
        // 50 tiles.
        if (p[1] == 1 && table[difficulty][2] == 1 && state.wall.size < table[difficulty][7]) {
            pool[poolCount++] = 1;
        }
        if (p[2] == 1 && table[difficulty][3] == 1 && state.wall.size < table[difficulty][8]) {
            pool[poolCount++] = 2;
        }
        if (p[3] == 1 && table[difficulty][4] == 1 && state.wall.size < table[difficulty][9]) {
            pool[poolCount++] = 3;
        }
        if (p[4] == 1 && table[difficulty][5] == 1 && state.wall.size < table[difficulty][10]) {
            pool[poolCount++] = 4;
        }

        if (poolCount > 0) {
            int choice = pool[GameCanvasView.randomInt(poolCount)];
            switch (choice) {
                case 1 -> { return tryMoveFromBarn(); }
                case 2 -> { return tryExchange(); }
                case 3 -> { return tryBuy(); }
                case 4 -> { return tryDiscard(); }
            }
        }

        return false;
    }

    /**
     * Points the cursor at a random offered column that still has a free index, then moves to step
     * 2.
     */
    private void loadDrawnTile() {
        int[] mask = state.computeMask(1, position);
        int[] cols = state.indicesOfFlags(mask);
        int[] filtered = new int[cols.length];
        int fc = 0;

        for (int i = 0; i < cols.length; i++) {
            if (state.slots[cols[i]].query(Slots.MODE_FREE_INDEX)[0] >= 0) {
                filtered[fc++] = cols[i];
            }
        }

        int col = filtered[GameCanvasView.randomInt(fc)];
        state.setCursor(col + 2);
        state.setNextStep(2);
    }

    /**
     * A selected slot is placed first even without pending. Only a pending brain goes on to the
     * drawn tile, an action, a column and, last, a draw request.
     */
    private void decide() {
        if (state.getSelectedSlot() != -1) {
            // The selected tile goes to pickTarget's choice within this player's own lane.
            int[] mask = state.computeMask(2, position);
            int[] idxs = state.flagsToIndices(mask);
            int target = pickTarget(idxs, position);
            state.setCurrentCode(target);
            state.renderer.enqueue(new int[]{1, target});
            state.setNextStep(4);
            return;
        }

        if (!pending) return;

        int pendingCode = state.getPendingIndex();
        if (pendingCode != -1) {
            loadDrawnTile();
            pending = false;
            return;
        }

        int[] mask = state.computeMask(1, position);
        if (mask[0] == 1 && chooseAction()) {
            pending = false;
            return;
        }

        if (tryTakeTruck()) {
            pending = false;
            return;
        }

        // Requesting a draw leaves pending set.
        if (mask[1] == 1 && state.wall.size > 0) {
            state.setNextStep(1);
            return;
        }
    }

    /**
     * Runs one decision for player, but only when the renderer is idle. Difficulty is half the
     * lane level, capped at 9 to stay within the table: level 7 gives 3 and level 25 gives 9.
     */
    public void act(int player) {
        if (!state.renderer.isIdle()) return;

        position = player;
        difficulty = state.lanes[player].level >> 1;
        if (difficulty > 9) difficulty = 9;

        decide();
    }
}
