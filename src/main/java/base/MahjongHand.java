/*
 * Models one player's board and hand for a tile game: five board rows of 4, 5, 6, 5 and 5
 * positions, addressed either as row and position or as a flat adjacency index 0..24 through
 * slotPositions, with 25 standing for the hand, and a hand kept as up to 30 id/count pairs of
 * which entryCount are live. Placement and scoring compare tiles by the base id from toBaseTile. A
 * row exchange has two phases: exchangeSlots records every moving tile in pendingPositions and
 * empties both sides, then applyPending puts the tiles into their new rows. Hand-side operations
 * read the shared static CardGame.pendingTarget to choose which base id moves, and toBytes and
 * load use one fixed field order.
 */
package base;

public class MahjongHand {
	
	// 功能：构造函数。
	public MahjongHand(String playerName, boolean computer) {
		super();
		this.playerName = playerName;
		this.computer = computer;
		
		// The slots field allocates only the outer array, so each row is sized here before reset
		// fills every position with -1.
		slots[0] = new int[4];
		slots[1] = new int[5];
		slots[2] = new int[6];
		slots[3] = new int[5];		
		slots[4] = new int[5];
		
		for (int i = 0; i < counts.length; i++) {
			counts[i] = new int[2]; 
		}
		
		reset();
	}
	
	// 功能：设置牌手数据初始值。	
	public void reset() {
		// Restores the starting state: 2 coins, every position -1 (empty), an empty hand, no
		// extension row, startCell 17, unlocked and ready; playerName, computer and level are
		// kept.
		coins = 2;
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++) {
				slots[i][j] = -1;
			}
		}
		
		for (int i = 0; i < counts.length; i++) {
			counts[i][0] = 0;
			counts[i][1] = 0;
		}
		
		entryCount = 0;
		
		hasExtension = false; 
		
		startCell = 17;		
		
		locked = false;
		
		ready = true;
	}
	
	
	// 功能：从字节数组读入全部内容。
	public MahjongHand(byte[] buffer) {
		
		// The shapes must match the other constructor, because load fills exactly 4+5+6+5+5 = 25
		// slot bytes by walking these arrays; counts already has its 30 pairs from the field
		// initializer.
		slots[0] = new int[4];
		slots[1] = new int[5];
		slots[2] = new int[6];
		slots[3] = new int[5];		
		slots[4] = new int[5];
		
		load(buffer);
	}

	
	// 功能：全部资料导出字节数组。
	public byte[] toBytes() {
		// Writes name, computer flag, coins, the 25 slot bytes row by row, entryCount, all 30
		// id/count pairs including the unused ones, then hasExtension, startCell, locked and
		// ready; load must read in the same order, and level and pendingPositions are not stored.
		ByteStream bs = new ByteStream(1024);
		
		bs.writeString(playerName); // 牌手昵称。
		bs.writeBoolean(computer);
		
		// Each value is cast to one byte, so coins and startCell keep 0..255 and slot ids keep
		// -128..127; the -1 empty marker comes back as -1 because load reads slots signed.
		bs.writeByte((byte)coins);

		// 已成组牌的编号，-1 表示空位。
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++)
				bs.writeByte((byte)slots[i][j]);
		}
		
		bs.writeByte((byte)entryCount);// counts[30][2]：手牌的编号与数量。
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < 2; j++)
				bs.writeByte((byte)counts[i][j]);
		}		 
		bs.writeBoolean(hasExtension);

		bs.writeByte((byte)startCell);
		
		bs.writeBoolean(locked);
	
		bs.writeBoolean(ready);
		
		return bs.toArray();
	}
	
	// 功能：字节数组转入到牌手资料。
	public void load(byte[] buffer) {
		// Fields are read in exactly the order toBytes writes them, so a change on one side has to
		// be mirrored on the other.
		ByteStream bs = new ByteStream(buffer);
		
		playerName = bs.readString(); // 牌手昵称。
		computer = bs.readBoolean();
		
		coins = bs.readUnsignedByte();

		// 已成组牌的编号，-1 表示空位。
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++)
				slots[i][j] = bs.readByte();
		}
		
		// Capping at 30 keeps every later loop over the live entries inside the counts array, even
		// if the stored byte is larger.
		entryCount = Math.min(bs.readUnsignedByte(), counts.length);// counts[30][2]：手牌的编号与数量。
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < 2; j++)
				counts[i][j] = bs.readByte();;
		}
		
		hasExtension = bs.readBoolean();		
		startCell = bs.readUnsignedByte();
		
		locked = bs.readBoolean();
	
		ready = bs.readBoolean();
	}
	
	// 功能：牌手资料内容复制至 member。	
	public void copyTo(MahjongHand member) {
		// Copies value by value into member's existing arrays, so member must already have rows of
		// the same lengths, which both constructors give; level and pendingPositions of member are
		// left as they were.
		member.playerName = playerName; 
		member.computer = computer; 
		
		member.coins = coins;
		
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++)
				member.slots[i][j] = slots[i][j];
		}
		
		for (int i = 0; i < counts.length; i++) {
			member.counts[i][0] = counts[i][0];
			member.counts[i][1] = counts[i][1];
		}
		member.entryCount = entryCount; 
		
		member.hasExtension = hasExtension;
		
		member.startCell = startCell;
		member.locked = locked;
		
		member.ready = ready;
	}
	
	// 功能：返回该列中牌 id 可放置的位置（1 为可放置）。
	// id == 12 不能放置；8..11 只能放在第 3 列，其他牌不能放在第 3 列。
	public int[] getAllowedTiles(int listIndex, int id) {		
		// 默认所有位置都不能放置。
		int[] allowedPos = new int[slots[listIndex].length];		
		
		if (id == 12)
			return allowedPos;		
		
		if (listIndex == 3 && (id < 8 || id > 11))
			return allowedPos;		
		
		if (listIndex != 3 && (id >= 8 && id <= 11))
			return allowedPos;		
			
		int hasTileCount = 0;
		int baseID = 0;
		// baseID ends up as the id in the last occupied position, and the row is compared through
		// that single tile.
		for (int i = 0; i < slots[listIndex].length; i++) {
			if (slots[listIndex][i] != -1) {			 
				baseID = slots[listIndex][i] ; // 存有牌。
				hasTileCount++;
			}
		}

		// 该列没有牌，所有位置都可以放置。
		if (hasTileCount == 0) { 
			for (int i = 0; i < allowedPos.length; i++) 
				allowedPos[i] = 1;						
			return allowedPos;
		}			

		// Example: with row 1 holding only 23 (base 3), asking for 43 (base 3) marks every empty
		// position 1, while asking for 5 leaves all zeros.
		if (toBaseTile(baseID) == toBaseTile(id)) {
			for (int i = 0; i < allowedPos.length; i++) 
				if (slots[listIndex][i] == -1) allowedPos[i] = 1; // 空位可放置。
		}

		return allowedPos;
	}
	
	// 功能：设置该邻接点信息。
	public void setSlot(int adjacentIndex, int val) {		
		// Unlike setSlotValue there is no check for 25, so adjacentIndex has to be 0..24.
		int []pos = slotPositions[adjacentIndex];
		slots[pos[0]][pos[1]] = val;
	}
	
	public int toBaseTile(int id) {
		// Reduces the id by 60, 40 and 20 in that order: 65 gives 5, 47 gives 7 and 23 gives 3.
		// The 8..11 grouping applies only to the raw id, so 28 gives 8 but 29 gives 9.
		int baseID = id;		
		if (id >= 8 && id <= 11) return 8; // 8..11 合为一类。
		if (baseID >= 60) baseID -= 60;		
		if (baseID >= 40) baseID -= 40;
		if (baseID >= 20) baseID -= 20;		
		
		return baseID;
	}
	
	// 功能：删除数量最少的一牌。
	public void removeLowestCount() {		
		// Searches the live entries for the smallest count, and on a tie the earliest entry wins.
		// Example: pairs {4:3},{7:1},{9:1} remove the 7 pair entirely and shift 9 down, leaving
		// two entries.
		int lowestIndex = 0;
		for (int i = 1; i < entryCount; i++) {
			if (counts[i][1] < counts[lowestIndex][1])
				lowestIndex = i;
		}
		
		if (counts[lowestIndex][1] > 1) {
			counts[lowestIndex][1]--;			
			return;
		}
		
		// With a single entry nothing needs moving; decrementing entryCount alone drops it.
		if (entryCount > 1) {
			int insertAt = 0;
			for (int i = 0; i < entryCount; i++) {			
				if (i != lowestIndex) {
					counts[insertAt][0] = counts[i][0];
					counts[insertAt][1] = counts[i][1];
					insertAt++;
				}
			}		
		}
		
		entryCount--;
	}
	
	// 功能：删除一牌(counts)。
	public void removeTile(int id) {
		// Does nothing when id is not among the live entries. Example: pairs {3:1},{5:2},{7:1}
		// with id 3 shift 5 and 7 one place left and leave two entries.
		int removeIndex = -1;
		for (int i = 0; i < entryCount; i++) {
			if (id == counts[i][0]) {
				if (counts[i][1] > 1) {
					counts[i][1]--;			
					return;				
				}
				else {
					removeIndex = i;
					break;
				}				
			}							
		} 		
		
		if (removeIndex != -1) {
			// Removing the last live entry needs no shift; only entryCount shrinks.
			if (removeIndex < entryCount - 1) {
				for (int i = removeIndex; i < entryCount; i++) {
					counts[i][0] = counts[i + 1][0];
					counts[i][1] = counts[i + 1][1];
				}
			}
			entryCount--;			
		}
	}
	
	// 功能：增加一牌(counts)。
	public void addTile(int id) {
		// addTile keeps each id in one pair: a known id gets its count raised, and a new id is
		// appended at entryCount with count 1.
		for (int i = 0; i < entryCount; i++) {
			if (counts[i][0] == id) {
				counts[i][1]++;
				return;				
			}				
		} 		
		
		counts[entryCount][0] = id;
		counts[entryCount][1] = 1;
		entryCount++;
	}
	
	// 功能：获取该邻接点所在列。 
	public int getRowOf(int adjacentIndex) {
		// Returning 5 lets callers pass the result straight to countTiles, indexOfEmpty and
		// placeTile, which treat row 5 as the hand.
		if (adjacentIndex == 25) return 5;// 牌堆。
		return slotPositions[adjacentIndex][0];
	}
	
	// 功能：获取该邻接点内的牌编号。牌堆为 -1。
	public int getSlot(int adjacentIndex) {
		// The hand has no single id, so 25 yields -1, the same value an empty position gives.
		if (adjacentIndex == 25) return -1;
		
		int []pos = slotPositions[adjacentIndex];
		return slots[pos[0]][pos[1]];
	}
	
	public void setSlotValue(int adjacentIndex, int val) {
		// Writes to 25 are ignored, so the hand is never changed through here.
		if (adjacentIndex == 25) return;// 牌堆。
		
		int []pos = slotPositions[adjacentIndex];
		slots[pos[0]][pos[1]] = val;
	}
	
	// 功能：某一列是否同时含有 20..39 和 40..59 的牌。
	public boolean hasMixedGroups(int rowIndex) {		
		boolean containsMale = false;
		boolean containsFemale = false;
		
		// Only the ranges 20..39 and 40..59 count; ids below 20 or from 60 up set neither flag.
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] != -1) {				
				if (slots[rowIndex][i] >= 20 && slots[rowIndex][i] < 40) containsMale = true;
				if (slots[rowIndex][i] >= 40 && slots[rowIndex][i] < 60) containsFemale = true;
			}
		}
		
		return containsMale && containsFemale;
	}
	
	// 功能：该列是否没有空位。
	public boolean isFull(int rowIndex) {
		// A row with no -1 position is full; getCandidateActions uses this to leave out a full row
		// 2.
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] == -1) return false;			
		}
		return true;
	}
	
	// 功能：将该列第一张 20..39 与第一张 40..59 的牌还原为基本编号，返回前者对应的 60 系编号（没有则为 -1）。
	public int extractSpecial(int rowIndex) {		
		boolean maleFound = false; // 20..39
		boolean femaleFound = false; // 40..59
		
		int special = -1;
		// Example: a row holding 23 and 43 becomes 3 and 3 and the call returns 63. Each range is
		// lowered at most once per call, and a 40..59 tile is still lowered when no 20..39 tile
		// exists, in which case -1 is returned.
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] != -1) {				
				if (!maleFound && slots[rowIndex][i] >= 20 && slots[rowIndex][i] < 40) {
					slots[rowIndex][i] -= 20;
					special = slots[rowIndex][i] + 60;
					maleFound = true;
				}				
				// A tile just lowered from 20..39 is now below 20, so this check cannot lower the
				// same tile again.
				if (!femaleFound && slots[rowIndex][i] >= 40 && slots[rowIndex][i] < 60) {
					slots[rowIndex][i] -= 40;
					femaleFound = true;
				}
			}
		}
		
		return special;
	}
	
	// 功能：获取第一个空位。
	public int findEmptySlotIndex(int rowIndex) {
		// Returns the flat adjacency index, not the position in the row that indexOfEmpty gives,
		// and -1 when the row is full.
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] == -1) {
				return indexOf(rowIndex, i);
			}
		}		
		
		return -1;
	}
	
	// 功能：牌 id 是否能放到某一列。
	private boolean hasAvailableTile(int id) {		
		// Flags are laid out by adjacency index, with rows starting at 0, 4, 9, 15 and 20 as in
		// slotPositions; row 4 is checked only when hasExtension is set, and index 25 stays 0.
		int []posFlag = new int[26];		
		
		int []allowedPos = getAllowedTiles(0, id);
		for (int i = 0; i < allowedPos.length; i++) {
			posFlag[i] = allowedPos[i];			
		}
		
		allowedPos = getAllowedTiles(1, id);
		for (int i = 0; i < allowedPos.length; i++) {
			posFlag[i + 4] = allowedPos[i];			
		}
		
		allowedPos = getAllowedTiles(2, id);
		for (int i = 0; i < allowedPos.length; i++) {
			posFlag[i + 9] = allowedPos[i];			
		}
		
		allowedPos = getAllowedTiles(3, id);
		for (int i = 0; i < allowedPos.length; i++) {
			posFlag[i + 15] = allowedPos[i];			
		}
		
		if (hasExtension) {
			allowedPos = getAllowedTiles(4, id);
			for (int i = 0; i < allowedPos.length; i++) {
				posFlag[i + 20] = allowedPos[i];			
			}
		}
				
		for (int i = 0; i < posFlag.length; i++) {
			if (posFlag[i] == 1) return true;
		}
		
		return false;
	}
	
	// 功能：该列有多少牌。
	public int countTiles(int listIndex) {
		// Row 5 counts every hand tile whose base id equals CardGame.pendingTarget, so the result
		// depends on that shared value at call time.
		if (listIndex == 5) {
			return countSuit(CardGame.pendingTarget);
		}
		
		int tileCount = 0;
		for (int i = 0; i < slots[listIndex].length; i++) {
			if (slots[listIndex][i] != -1) {				
				tileCount++;	
			}				
		}
		return tileCount;
	}
	
	// 功能：手牌中可以放到某一列的牌。
	public int[] getReadyTiles() { 			
		// Ids 8..11 are skipped because getAllowedTiles allows them only in row 3. Each live id
		// has one pair, so the result has no duplicates and fits in 30; null is returned instead
		// of an empty array.
		int[] readyIDs = new int[30];
		int readyCount = 0;
		
		for (int i = 0; i < entryCount; i++) {
			int id = counts[i][0];
			if (id <= 7 || id >= 12) {			
				if (hasAvailableTile(id)) readyIDs[readyCount++] = id;							
			}
		}
		
		if (readyCount == 0) return null;				
		
		int []ret = new int[readyCount];
		for (int i = 0; i < readyCount; i++)
			ret[i] = readyIDs[i];
		
		return ret;
	}
	
	// 功能：第 3 列有牌且未满时先返回其牌，再加上手牌中可放置的牌。
	public int[] getAvailableOutcomes() {
		int[] readyTiles = getReadyTiles();
		
		// stallTile takes the first occupied position of row 3 and stays -1 when row 3 is empty.
		int stallTile = -1;
		boolean stallHasRoom = false;
		for (int i = 0; i < slots[3].length; i++) {
			if (slots[3][i] != -1) {
				stallTile = slots[3][i];
				break;
			}
		}
		
		// The row-3 tile is offered only while that row has a free position, and it comes first.
		// Example: row 3 holding 9 in 2 of 5 positions and ready ids {3,14} give {9,3,14}.
		if (stallTile > 0) {
			for (int i = 0; i < slots[3].length; i++) {
				if (slots[3][i] == -1) {
					stallHasRoom = true; // 第 3 列未满。
					break;
				}
			}
		}
		
		int total = 0;
		int readyCount = 0;
		if (stallHasRoom) total++;
		if (readyTiles != null) readyCount = readyTiles.length;
		total += readyCount;
		
		if (total == 0) return null;
		
		int []ret = new int[total]; 
		int index = 0;
		
		if (stallHasRoom) {
			ret[index] = stallTile;
			index++;
		}
		
		for (int i = 0; i < readyCount; i++) {
			ret[index] = readyTiles[i];
			index++;
		}
		
		return ret;
	}
	
	// 功能：计算积分。返回 {coins, 积分}。
	public int[] calcScore() { 
		int[] ret = new int[2];
		ret[0] = coins;
		
		// A row that is neither full nor one short still scores its tile count when a matching
		// row-3 position is filled: position 1 or 2 serves row 0, 0 serves row 1, 3 serves row 2
		// and 4 serves row 4.
		int [] servedByStall = new int[5];  
		if (slots[3][1] != -1 || slots[3][2] != -1)
			servedByStall[0] = 1;
		if (slots[3][0] != -1)
			servedByStall[1] = 1;
		if (slots[3][3] != -1) 
			servedByStall[2] = 1;		
		if (slots[3][4] != -1) 
			servedByStall[4] = 1;
						
		for (int i = 0; i < slots.length; i++) {
			
			if (i == 3) continue;
			
			// Example for row 2 (6 positions, groupRanges {6,10}): 6 tiles add 10, 5 tiles add 6,
			// and 3 tiles add 3 only when row-3 position 3 is filled.
			int rangeLength = slots[i].length;
			if (rangeLength == countTiles(i))
				ret[1] += groupRanges[i][1];
			else if (rangeLength - 1 == countTiles(i))
				ret[1] += groupRanges[i][0];
			else if (countTiles(i) > 0 && servedByStall[i] == 1)
				ret[1] += countTiles(i);
		}
		
		// 第 3 列中每种不同的牌加 2 分。
		boolean[] stallKinds = new boolean[4];
		// Row-3 ids are 8..11 under getAllowedTiles, so id - 8 gives an index 0..3.
		for (int i = 0; i < slots[3].length; i++) {
			if (slots[3][i] != -1) {
				stallKinds[slots[3][i] - 8] = true;
			}
		}
		int stallKindCount = 0;
		for (int i = 0; i < 4; i++) {
			if (stallKinds[i]) stallKindCount++;;
		}
		
		ret[1] += (2 * stallKindCount);
				
		// 手牌中每种不同的牌扣 2 分。
		boolean[] barnKinds = new boolean[12];
		// Ids below 20 are used as they are and higher ids are reduced by toBaseTile; each index
		// has to be below 12. Example: a hand of 3, 23 and 43 is one kind and costs 2.
		for (int i = 0; i < entryCount; i++) {
			int id = counts[i][0];
			if (id >= 12 + 8) 
				id = toBaseTile(id);
			
			barnKinds[id] = true;
		}
		
		int barnKindCount = 0;
		for (int i = 0; i < barnKinds.length; i++) {
			if (barnKinds[i]) barnKindCount++;
		}
		
		ret[1] -= (2 * barnKindCount);
				
		return ret;
	}
	
	// 功能：全部有多少张牌。
	public int countAllTiles() {
		// Sums board rows 0..4 only, including row 4 whether or not hasExtension is set; hand
		// tiles are not counted.
		int tileCount = 0;
		for (int i = 0; i < 5; i++) 
			tileCount += countTiles(i);
		
		return tileCount;
	}
	
	// 功能：手牌中该基本编号的总张数。
	public int countSuit(int suit) { 
		int tileCount = 0;
		// Adds the count of every live entry whose base id equals suit, so 3, 23 and 43 all count
		// toward suit 3.
		for (int i = 0; i < entryCount; i++) {
			if (toBaseTile(counts[i][0]) == suit) tileCount += counts[i][1];								
		}
		
		return tileCount;		
	}
	
	// 功能：手牌中各基本编号的张数。返回牌编号，张数。
	public int[][] getAllCounts() {
		// toBaseTile never returns -1 for ids from 0 up, so for such ids no base id is excluded.
		return getCountsExcluding(-1);
	}

	// 功能：除了某一基本编号以外，手牌中各基本编号的张数。返回牌编号，张数。
	public int[][] getCountsExcluding(int specialSuit) {
		// Merges hand entries by base id in first-seen order and drops base ids 8..11. Example:
		// pairs {3:2},{23:1},{9:1},{5:1} give {{3,3},{5,1}}; null is returned when nothing
		// remains.
		int[][] all = new int[30][2];
		int index = 0;
		for (int i = 0; i < entryCount; i++) {
			int baseID = toBaseTile(counts[i][0]);
			
			if (baseID == specialSuit) continue;
			
			if (baseID <= 7 || baseID >= 12) {
				boolean repeat = false;
				for (int j = 0; j < index; j++) {
					if (all[j][0] == baseID) {
						all[j][1] += counts[i][1];
						repeat = true;
						break;
					}
				}
				
				if (!repeat) { 
					all[index][0] = baseID;
					all[index][1] = counts[i][1];
					index++;
				}
			}
			
		}
		
		if (index == 0) return null;		
		
		int[][] ret = new int[index][2];
		for (int i = 0; i < index; i++) {
			ret[i][0] = all[i][0];
			ret[i][1] = all[i][1];
		}
		
		return ret;
	}
			
	// 功能：返回可交换的列号（手牌为 5），少于两个时返回 null。
	public int[] getCandidateActions() {
		// 列号 0..4，5 为手牌；跳过第 3 列。
		int tradeCount = 0;
		// Candidates are listed in order 0, 1, 2, 4, then 5: a board row needs at least one tile,
		// row 4 needs hasExtension, a full row 2 is left out, row 3 is never listed, and the hand
		// needs a kind outside 8..11, so the hand is always last.
		int[] tradeRows = new int[5];
		int barnKindCount = 0;
		
		int[][] all = getAllCounts();
		if (all != null) barnKindCount = all.length;
		
		for (int i = 0; i < 6; i++) {
			if (i == 5) {
				if (barnKindCount != 0) 
					tradeRows[tradeCount++] = i;
			}
			else if (i == 4 && !hasExtension) continue;
			else if (i == 3) continue;
			else {
				if (countTiles(i) != 0 && !((i == 2) && (isFull(i))))
					tradeRows[tradeCount++] = i;
			}
		}
		
		if (tradeCount == 0) return null;
		
		int valuedCount = 0;
		int[]validRows = new int[tradeCount];
		for (int i = 0; i < tradeCount; i++) {
			validRows[i] = -1;
		}
				
		// The hand is kept whenever another candidate exists; a board row is kept when some other
		// row with a different base id has more positions than this row has tiles, or else when
		// the hand is a candidate. Example: row 0 with 2 tiles of base 3, row 1 with 3 of base 5
		// and a hand of base 7 give {0,1,5}.
		for (int i = 0; i < tradeCount; i++) {
			int bestRow = -1;// 列号。
			for (int j = 0; j < tradeCount; j++) {
				if (j != i) {		
					if (tradeRows[i] == 5) {
						bestRow = 5;
						break;
					}
					
					if (tradeRows[j] == 5) {
						bestRow = tradeRows[i];
						break;
					}
					
					// 基本编号相同的两列不交换。
					if (getGroupBase(tradeRows[i]) == getGroupBase(tradeRows[j])) continue;
					
					if (countTiles(tradeRows[i]) < slots[tradeRows[j]].length) {
						bestRow = tradeRows[i];
						break;
					}
				}
			}
			if (bestRow >= 0) {
				validRows[valuedCount++] = bestRow;
			}
		}
		
		if (valuedCount < 2) return null; // 没有可交易的列。
		// A result of only the hand and one row is refused when the hand holds a single base id,
		// all[0][0], equal to the base of the first listed candidate row.
		if (valuedCount == 2 && (validRows[0] == 5 || validRows[1] == 5) && barnKindCount == 1 && getGroupBase(tradeRows[0]) == all[0][0])
			return null; 
		
		int []ret = new int[valuedCount];		
		System.arraycopy(validRows, 0, ret, 0, valuedCount);
		return ret;
	}
	
	// 功能：该列第一张牌的基本编号，空列返回 -1。
	public int getGroupBase(int listIndex) {
		// Works for board rows 0..4 only; the first occupied position decides.
		int baseID = -1;
		for (int i = 0; i < slots[listIndex].length; i++) {
			if (slots[listIndex][i] != -1) return toBaseTile(slots[listIndex][i]);
		}
		
		return baseID;
	}
	
	// 功能：第 0、1、2、4 列中非空列的信息（跳过第 3 列）。
	// 返回：每列的基本编号、该列牌数、该列位置数。
	// 如果全部为空，返回 null。	
	public int[][] getGroupInfo() {
		int[][] ret = null;
		// groupSlots has room for the four rows looked at, and row 4 is reported whenever it holds
		// tiles, whatever hasExtension says. Example: row 1 holding 23 and 43 gives {3, 2, 5}.
		int[] groupSlots = new int[4];
		int valuedCount = 0;		
		for (int i = 0; i < 5; i++) {
			if (i == 3) continue;
			if (countTiles(i) > 0)
				groupSlots[valuedCount++] = i;			
		}
		
		if (valuedCount > 0) ret = new int[valuedCount][3];
				
		for (int i = 0; i < valuedCount; i++) {
			for (int j = 0; j < slots[groupSlots[i]].length; j++) {
				if (slots[groupSlots[i]][j] != -1) {
					ret[i][0] = toBaseTile(slots[groupSlots[i]][j]);
					ret[i][1] = countTiles(groupSlots[i]);
					ret[i][2] = slots[groupSlots[i]].length;
					break;
				}
			}
		}		
		
		return ret;
	}
	
	// 功能：把牌放到该列第一个空位，列 5 则加入手牌。
	public void placeTile(int listIndex, int tileID) {
		// A board row must have a free position, since indexOfEmpty returns -1 for a full row; for
		// row 5 the returned 25 is not used and the id goes into the hand.
		int slotIndex = indexOfEmpty(listIndex);		
				
		if (listIndex == 5)
			addTile(tileID);	
		else slots[listIndex][slotIndex] = tileID;
	}
	
	// 功能：该列第一个空位；牌堆表现为 25。
	public int indexOfEmpty(int listIndex) {
		// Returns the position inside the row, not the adjacency index.
		if (listIndex == 5) return 25;
		
		for (int i = 0; i < slots[listIndex].length; i++) {
			if (slots[listIndex][i] == -1) return i;
		}
		
		return -1;
	}
	
	// 功能：列出该列牌列表以及所在邻接点。	
	public int[][] listTilesInGroup(int listIndex) {
		// For the hand each copy of a tile with base CardGame.pendingTarget gets its own pair with
		// 25, so the length from countTiles(5) matches exactly. Example: hand {3:2},{23:1} with
		// pendingTarget 3 gives {3,25},{3,25},{23,25}.
		int[][] ret = new int[countTiles(listIndex)][2];
		
		int insertAt = 0;
		if (listIndex == 5) {
			int suit = CardGame.pendingTarget;
				
			for (int k = 0; k < entryCount; k++) {						
				if (toBaseTile(counts[k][0]) == suit) {

					int tileTimes = counts[k][1];											
					for (int i = 0; i < tileTimes; i++) {
						ret[insertAt][0] = counts[k][0];
						ret[insertAt][1] = 25;
						insertAt++;
					}					
				}
			}
			
			return ret;
		}
		
		for (int i = 0; i < slots[listIndex].length; i++) {						
			if (slots[listIndex][i] != -1) {
				ret[insertAt][0] = slots[listIndex][i];
				ret[insertAt][1] = indexOf(listIndex, i);
				insertAt++;
			}
		}
		
		return ret;
	}
		
	// 功能：把该列的牌记录为移往目标列，返回下一个写入位置。供 exchangeSlots 调用。
	public int collectPositions(int startIndex, int fromList, int toList) {
		// Writes [tile id, destination row] pairs into pendingPositions from startIndex on and
		// returns the next free index; pendingPositions must already be sized by exchangeSlots.
		int insertAt = startIndex;
		if (fromList == 5) { // 牌堆。
			int dstSlotCount = slots[toList].length;
			int suit = CardGame.pendingTarget;
			int totalSameSuit = countSuit(suit);
			
			if (totalSameSuit > dstSlotCount) {				
				totalSameSuit = dstSlotCount;
			}			

			int tileKinds = entryCount;
			// The decrements below work on this local copy, so the hand stays untouched until
			// removeTiles takes the tiles out.
			int[][] counts = new int[entryCount][2];
			
			for (int i = 0; i < tileKinds; i++) {
				counts[i][0] = this.counts[i][0];
				counts[i][1] = this.counts[i][1];
			}
			
			// Example: pendingTarget 3, hand {3:2},{23:4} and row 1 (5 positions) as destination
			// record 3, 3, 23, 23, 23.
			for (int k = 0; k < tileKinds; k++) {						
				if (toBaseTile(counts[k][0]) == suit) {

					int taken = 0;										
					for (int i = 0; i < totalSameSuit; i++) {
						pendingPositions[insertAt][0] = counts[k][0];
						pendingPositions[insertAt][1] = toList;
						insertAt++;
						taken ++;										
						counts[k][1] --; 
						
						if (counts[k][1] <= 0) break;
					}
					
					totalSameSuit -= taken;				
				}
				
				if (totalSameSuit <= 0) break;
			}
			
			return insertAt;
		}
		
		// A board row gives up every occupied position, in position order.
		for (int i = 0; i < slots[fromList].length; i++) {
			if (slots[fromList][i] != -1) {
				pendingPositions[insertAt][0] = slots[fromList][i];
				pendingPositions[insertAt][1] = toList;
				insertAt++;
			}
		}
		
		return insertAt;
	}	
	
	// 功能：从该列删除 count 张牌；列 5 时从手牌中删除当前基本编号的牌。
	public void removeTiles(int listIndex, int count) { 
		// Up to count tiles of base CardGame.pendingTarget are taken entry by entry; used-up
		// entries get id -1 and are squeezed out below. Example: pendingTarget 3, hand
		// {3:2},{5:1},{23:4}, count 5 leave {5:1},{23:1}.
		if (listIndex == 5) {			
			int suit = CardGame.pendingTarget;
			int totalSameSuit = countSuit(suit);
			if (totalSameSuit > count) totalSameSuit = count;
			int remainCount = totalSameSuit;

			for (int k = 0; k < entryCount; k++) {
				if (toBaseTile(counts[k][0]) == suit) {
					if (counts[k][1] > remainCount) {					
						counts[k][1] -= remainCount;
						if (counts[k][1] == 0) counts[k][0] = -1;		
						break;
					} else {
						remainCount -= counts[k][1];
						counts[k][0] = -1;
					}
				}
				
				if (remainCount == 0) break;
			}
			
			// 清除。
			int removeFrom = 0;
			for (int i = 0; i < entryCount; i++) {
				if (counts[i][0] != -1) {
					counts[removeFrom][0] = counts[i][0]; 
					counts[removeFrom][1] = counts[i][1]; 
					removeFrom++;					
				}				
			}
			entryCount = removeFrom;
			return;
		}
		
		// Only the first count positions are cleared; exchangeSlots passes the row length, which
		// clears the whole row.
		for (int i = 0; i < count; i++) 
			slots[listIndex][i] = -1;		
	}
	
	// 功能：交换两列的牌，结果暂存于 pendingPositions，由 applyPending 放置。
	public void exchangeSlots(int fromList, int toList) {
		// Both sides are collected before anything is removed, since collectPositions reads the
		// current contents. Example: row 0 holding 2, 2 and a hand of five 7s with pendingTarget 7
		// record six moves; the hand keeps one 7 and gains two 2s, and row 0 ends with four 7s.
		pendingPositions = new int[countTiles(fromList) + countTiles(toList)][2];
	
		int insertAt = collectPositions(0, fromList, toList);	
		insertAt = collectPositions(insertAt, toList, fromList);
		
		// 牌堆只移出目标列放得下的张数，去掉多余的空项。
		int[][] collected = new int[insertAt][2];
		System.arraycopy(pendingPositions, 0, collected, 0, insertAt);
		pendingPositions = collected;
		
		// The hand gives up only as many tiles as the other row can hold, matching the cap in
		// collectPositions.
		if (fromList == 5) removeTiles(fromList, slots[toList].length);
		else removeTiles(fromList, slots[fromList].length);
		
		if (toList == 5) removeTiles(toList, slots[fromList].length);
		else  removeTiles(toList, slots[toList].length);
	}
	
	// 功能：放置 exchangeSlots 暂存的牌。
	public void applyPending() {
		// Must follow exchangeSlots, which fills pendingPositions and empties both sides; each
		// tile goes to the first free position of its row, or into the hand for 5, and
		// pendingPositions is left as is.
		for (int i = 0; i < pendingPositions.length; i++) 
			placeTile(pendingPositions[i][1], pendingPositions[i][0]);			
	}
	
	// 功能：返回该列前 fromSize 个位置的邻接点编号。
	public int[] getGroupSlots(int rowIndex, int fromSize) {
		// The hand gets fromSize copies of 25, while a board row caps fromSize at its length.
		// Example: row 2 with fromSize 8 gives 9..14.
		int[] indexes = null;
		
		if (rowIndex == 5) {
			indexes = new int[fromSize];
			for (int i = 0; i < fromSize; i++) {
				indexes[i] = 25; // 25 代表牌堆。
			}
			return indexes;
		}		
	
		if (fromSize > slots[rowIndex].length)
			fromSize = slots[rowIndex].length;
		
		indexes = new int[fromSize];
		for (int i = 0; i < fromSize; i++) {
			indexes[i] = indexOf(rowIndex, i);
		}
		
		return indexes;
	}
	
	// 功能：获得数组编号 （别名：邻接点编号）。
	public int indexOf(int listIndex, int slotIndex) {
		// A linear search of slotPositions; a pair outside it, such as row 5 or position 4 of row
		// 0, gives -1.
		for (int i = 0; i < slotPositions.length; i++) {
			if (slotPositions[i][0] == listIndex && slotPositions[i][1] == slotIndex)
				return i;
		}
		
		return -1;
	}
	
	// 功能：每个邻接点编号对应的 {列, 位置}。
	private static final int[][] slotPositions = { 		
			{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, // 0
			{1, 2}, {1, 3}, {1, 4}, {2, 0}, {2, 1}, {2, 2}, // 6
			{2, 3}, {2, 4}, {2, 5}, {3, 0}, {3, 1}, {3, 2}, // 12
			{3, 3}, {3, 4}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, // 18
			{4, 4} // 24；编号 25 表示牌堆。
		};
	public String playerName;	
	public boolean computer;
	/**
	 * level is not touched by reset, toBytes, load or copyTo.
	 */
	public int level = 0;
	
	/**
	 * reset sets 2; calcScore returns it as its first value, and it is stored as one unsigned
	 * byte.
	 */
	public int coins;
	
	/**
	 * Both constructors allocate the five rows with 4, 5, 6, 5 and 5 positions; -1 marks an empty
	 * position.
	 */
	public int[][] slots = new int[5][];
	
	/**
	 * Only the first entryCount pairs are live.
	 */
	public int[][] counts = new int[30][2]; // 每种牌的编号与张数。
	public int entryCount = 0; // counts 中的有效项数。
		
	/**
	 * Enables row 4 in hasAvailableTile and getCandidateActions; countAllTiles and getGroupInfo
	 * read row 4 regardless.
	 */
	public boolean hasExtension;	
			
	/**
	 * reset sets 17 and it is stored as an unsigned byte; nothing else here reads it.
	 */
	public int startCell;
	
	public boolean locked;
	
	/**
	 * Per row, {score when one position short, score when full}, read by calcScore, which skips
	 * row 3.
	 */
	public static final int[][]groupRanges = {{4, 5}, {5, 8}, {6, 10}, {0, 0}, {5, 9}};
	private static final int[]groupKindRanges = {1, 2, 0, 0, 1};
	
	/**
	 * Holds the [tile id, destination row] pairs from exchangeSlots and stays null until the first
	 * exchange.
	 */
	private int[][] pendingPositions;
	/**
	 * reset sets it true; here it is only copied and serialized.
	 */
	public boolean ready;
}
