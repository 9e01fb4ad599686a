package base;

public class MahjongHand {
	
	// 功能：构造函数。
	public MahjongHand(String playerName, boolean concealed) {
		super();
		this.playerName = playerName;
		this.concealed = concealed;
		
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
		handSize = 2;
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
		
		useSpecialGroup = false; 
		
		limit = 17;		
		
		locked = false;
		
		ready = true;
	}
	
	
	// 功能：从字节数组读入全部内容。
	public MahjongHand(byte[] buffer) {
		
		slots[0] = new int[4];
		slots[1] = new int[5];
		slots[2] = new int[6];
		slots[3] = new int[5];		
		slots[4] = new int[5];
		
		load(buffer);
	}

	
	// 功能：全部资料导出字节数组。
	public byte[] toBytes() {
		ByteStream bs = new ByteStream(1024);
		
		bs.writeString(playerName); // 牌手昵称。
		bs.writeBoolean(concealed);
		
		bs.writeByte((byte)handSize);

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
		bs.writeBoolean(useSpecialGroup);

		bs.writeByte((byte)limit);
		
		bs.writeBoolean(locked);
	
		bs.writeBoolean(ready);
		
		return bs.toArray();
	}
	
	// 功能：字节数组转入到牌手资料。
	public void load(byte[] buffer) {
		ByteStream bs = new ByteStream(buffer);
		
		playerName = bs.readString(); // 牌手昵称。
		concealed = bs.readBoolean();
		
		handSize = bs.readUnsignedByte();

		// 已成组牌的编号，-1 表示空位。
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++)
				slots[i][j] = bs.readByte();
		}
		
		entryCount = Math.min(bs.readUnsignedByte(), counts.length);// counts[30][2]：手牌的编号与数量。
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < 2; j++)
				counts[i][j] = bs.readByte();;
		}
		
		useSpecialGroup = bs.readBoolean();		
		limit = bs.readUnsignedByte();
		
		locked = bs.readBoolean();
	
		ready = bs.readBoolean();
	}
	
	// 功能：牌手资料内容复制至 member。	
	public void copyTo(MahjongHand member) {
		member.playerName = playerName; 
		member.concealed = concealed; 
		
		member.handSize = handSize;
		
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++)
				member.slots[i][j] = slots[i][j];
		}
		
		for (int i = 0; i < counts.length; i++) {
			member.counts[i][0] = counts[i][0];
			member.counts[i][1] = counts[i][1];
		}
		member.entryCount = entryCount; 
		
		member.useSpecialGroup = useSpecialGroup;
		
		member.limit = limit;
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

		if (toBaseTile(baseID) == toBaseTile(id)) {
			for (int i = 0; i < allowedPos.length; i++) 
				if (slots[listIndex][i] == -1) allowedPos[i] = 1; // 空位可放置。
		}

		return allowedPos;
	}
	
	// 功能：设置该邻接点信息。
	public void setSlot(int adjacentIndex, int val) {		
		int []pos = slotPositions[adjacentIndex];
		slots[pos[0]][pos[1]] = val;
	}
	
	public int toBaseTile(int id) {
		int baseID = id;		
		if (id >= 8 && id <= 11) return 8; // 8..11 合为一类。
		if (baseID >= 60) baseID -= 60;		
		if (baseID >= 40) baseID -= 40;
		if (baseID >= 20) baseID -= 20;		
		
		return baseID;
	}
	
	// 功能：删除数量最少的一牌。
	public void removeLowestCount() {		
		int lowestIndex = 0;
		for (int i = 1; i < entryCount; i++) {
			if (counts[i][1] < counts[lowestIndex][1])
				lowestIndex = i;
		}
		
		if (counts[lowestIndex][1] > 1) {
			counts[lowestIndex][1]--;			
			return;
		}
		
		if (entryCount > 1) {
			int insertForm = 0;
			for (int i = 0; i < entryCount; i++) {			
				if (i != lowestIndex) {
					counts[insertForm][0] = counts[i][0];
					counts[insertForm][1] = counts[i][1];
					insertForm++;
				}
			}		
		}
		
		entryCount--;
	}
	
	// 功能：删除一牌(counts)。
	public void removeTile(int id) {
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
		if (adjacentIndex == 25) return 5;// 牌堆。
		return slotPositions[adjacentIndex][0];
	}
	
	// 功能：获取该邻接点内的牌编号。牌堆为 -1。
	public int getSlot(int adjacentIndex) {
		if (adjacentIndex == 25) return -1;
		
		int []pos = slotPositions[adjacentIndex];
		return slots[pos[0]][pos[1]];
	}
	
	public void setSlotValue(int adjacentIndex, int val) {
		if (adjacentIndex == 25) return;// 牌堆。
		
		int []pos = slotPositions[adjacentIndex];
		slots[pos[0]][pos[1]] = val;
	}
	
	// 功能：某一列是否同时含有 20..39 和 40..59 的牌。
	public boolean hasMixedGroups(int rowIndex) {		
		boolean containWan = false;
		boolean containQuote = false;
		
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] != -1) {				
				if (slots[rowIndex][i] >= 20 && slots[rowIndex][i] < 40) containWan = true;
				if (slots[rowIndex][i] >= 40 && slots[rowIndex][i] < 60) containQuote = true;
			}
		}
		
		return containWan && containQuote;
	}
	
	// 功能：该列是否没有空位。
	public boolean isFull(int rowIndex) {
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] == -1) return false;			
		}
		return true;
	}
	
	// 功能：将该列第一张 20..39 与第一张 40..59 的牌还原为基本编号，返回前者对应的 60 系编号（没有则为 -1）。
	public int extractSpecial(int rowIndex) {		
		boolean containNegWan = false; // 20..39
		boolean containNegQuote = false; // 40..59
		
		int special = -1;
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] != -1) {				
				if (!containNegWan && slots[rowIndex][i] >= 20 && slots[rowIndex][i] < 40) {
					slots[rowIndex][i] -= 20;
					special = slots[rowIndex][i] + 60;
					containNegWan = true;
				}				
				if (!containNegQuote && slots[rowIndex][i] >= 40 && slots[rowIndex][i] < 60) {
					slots[rowIndex][i] -= 40;
					containNegQuote = true;
				}
			}
		}
		
		return special;
	}
	
	// 功能：获取第一个空位。
	public int findEmptySlotIndex(int rowIndex) {
		for (int i = 0; i < slots[rowIndex].length; i++) {
			if (slots[rowIndex][i] == -1) {
				return indexOf(rowIndex, i);
			}
		}		
		
		return -1;
	}
	
	// 功能：牌 id 是否能放到某一列。
	private boolean hasAvailableTile(int id) {		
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
		
		if (useSpecialGroup) {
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
		int[] ins = getReadyTiles();
		
		int subBodID = -1;
		boolean subBodReady = false;
		for (int i = 0; i < slots[3].length; i++) {
			if (slots[3][i] != -1) {
				subBodID = slots[3][i];
				break;
			}
		}
		
		if (subBodID > 0) {
			for (int i = 0; i < slots[3].length; i++) {
				if (slots[3][i] == -1) {
					subBodReady = true; // 第 3 列未满。
					break;
				}
			}
		}
		
		int len1 = 0;
		int len2 = 0;
		if (subBodReady) len1++;
		if (ins != null) len2 = ins.length;
		len1 += len2;
		
		if (len1 == 0) return null;
		
		int []ret = new int[len1]; 
		int index = 0;
		
		if (subBodReady) {
			ret[index] = subBodID;
			index++;
		}
		
		for (int i = 0; i < len2; i++) {
			ret[index] = ins[i];
			index++;
		}
		
		return ret;
	}
	
	// 功能：计算积分。返回 {handSize, 积分}。
	public int[] calcScore() { 
		int[] ret = new int[2];
		ret[0] = handSize;
		
		int [] rangeInfoHandle = new int[5];  
		if (slots[3][1] != -1 || slots[3][2] != -1)
			rangeInfoHandle[0] = 1;
		if (slots[3][0] != -1)
			rangeInfoHandle[1] = 1;
		if (slots[3][3] != -1) 
			rangeInfoHandle[2] = 1;		
		if (slots[3][4] != -1) 
			rangeInfoHandle[4] = 1;
						
		for (int i = 0; i < slots.length; i++) {
			
			if (i == 3) continue;
			
			int rangeLength = slots[i].length;
			if (rangeLength == countTiles(i))
				ret[1] += groupRanges[i][1];
			else if (rangeLength - 1 == countTiles(i))
				ret[1] += groupRanges[i][0];
			else if (countTiles(i) > 0 && rangeInfoHandle[i] == 1)
				ret[1] += countTiles(i);
		}
		
		// 第 3 列中每种不同的牌加 2 分。
		boolean[] allDarts = new boolean[4];
		for (int i = 0; i < slots[3].length; i++) {
			if (slots[3][i] != -1) {
				allDarts[slots[3][i] - 8] = true;
			}
		}
		int penaltyInHand = 0;
		for (int i = 0; i < 4; i++) {
			if (allDarts[i]) penaltyInHand++;;
		}
		
		ret[1] += (2 * penaltyInHand);
				
		// 手牌中每种不同的牌扣 2 分。
		boolean[] darts = new boolean[12];
		for (int i = 0; i < entryCount; i++) {
			int id = counts[i][0];
			if (id >= 12 + 8) 
				id = toBaseTile(id);
			
			darts[id] = true;
		}
		
		int handDartCount = 0;
		for (int i = 0; i < darts.length; i++) {
			if (darts[i]) handDartCount++;
		}
		
		ret[1] -= (2 * handDartCount);
				
		return ret;
	}
	
	// 功能：全部有多少张牌。
	public int countAllTiles() {
		int tileCount = 0;
		for (int i = 0; i < 5; i++) 
			tileCount += countTiles(i);
		
		return tileCount;
	}
	
	// 功能：手牌中该基本编号的总张数。
	public int countSuit(int suit) { 
		int tileCount = 0;
		for (int i = 0; i < entryCount; i++) {
			if (toBaseTile(counts[i][0]) == suit) tileCount += counts[i][1];								
		}
		
		return tileCount;		
	}
	
	// 功能：手牌中各基本编号的张数。返回牌编号，张数。
	public int[][] getAllCounts() {
		return getCountsExcluding(-1);
	}

	// 功能：除了某一基本编号以外，手牌中各基本编号的张数。返回牌编号，张数。
	public int[][] getCountsExcluding(int specialSuit) {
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
		int sequenceCount = 0;
		int[] potentialTrade = new int[5];
		int appropriateCount = 0;
		
		int[][] all = getAllCounts();
		if (all != null) appropriateCount = all.length;
		
		for (int i = 0; i < 6; i++) {
			if (i == 5) {
				if (appropriateCount != 0) 
					potentialTrade[sequenceCount++] = i;
			}
			else if (i == 4 && !useSpecialGroup) continue;
			else if (i == 3) continue;
			else {
				if (countTiles(i) != 0 && !((i == 2) && (isFull(i))))
					potentialTrade[sequenceCount++] = i;
			}
		}
		
		if (sequenceCount == 0) return null;
		
		int valuedCount = 0;
		int[]betterTrade = new int[sequenceCount];
		for (int i = 0; i < sequenceCount; i++) {
			betterTrade[i] = -1;
		}
				
		for (int i = 0; i < sequenceCount; i++) {
			int bestRow = -1;// 列号。
			for (int j = 0; j < sequenceCount; j++) {
				if (j != i) {		
					if (potentialTrade[i] == 5) {
						bestRow = 5;
						break;
					}
					
					if (potentialTrade[j] == 5) {
						bestRow = potentialTrade[i];
						break;
					}
					
					// 基本编号相同的两列不交换。
					if (getGroupBase(potentialTrade[i]) == getGroupBase(potentialTrade[j])) continue;
					
					if (countTiles(potentialTrade[i]) < slots[potentialTrade[j]].length) {
						bestRow = potentialTrade[i];
						break;
					}
				}
			}
			if (bestRow >= 0) {
				betterTrade[valuedCount++] = bestRow;
			}
		}
		
		if (valuedCount < 2) return null; // 没有可交易的列。
		if (valuedCount == 2 && (betterTrade[0] == 5 || betterTrade[1] == 5) && appropriateCount == 1 && getGroupBase(potentialTrade[0]) == all[0][0])
			return null; 
		
		int []ret = new int[valuedCount];		
		System.arraycopy(betterTrade, 0, ret, 0, valuedCount);
		return ret;
	}
	
	// 功能：该列第一张牌的基本编号，空列返回 -1。
	public int getGroupBase(int listIndex) {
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
		int slotIndex = indexOfEmpty(listIndex);		
				
		if (listIndex == 5)
			addTile(tileID);	
		else slots[listIndex][slotIndex] = tileID;
	}
	
	// 功能：该列第一个空位；牌堆表现为 25。
	public int indexOfEmpty(int listIndex) {
		if (listIndex == 5) return 25;
		
		for (int i = 0; i < slots[listIndex].length; i++) {
			if (slots[listIndex][i] == -1) return i;
		}
		
		return -1;
	}
	
	// 功能：列出该列牌列表以及所在邻接点。	
	public int[][] listTilesInGroup(int indexOfList) {
		int[][] ret = new int[countTiles(indexOfList)][2];
		
		int insertForm = 0;
		if (indexOfList == 5) {
			int suit = CardGame.pendingTarget;
				
			for (int k = 0; k < entryCount; k++) {						
				if (toBaseTile(counts[k][0]) == suit) {

					int tileTimes = counts[k][1];											
					for (int i = 0; i < tileTimes; i++) {
						ret[insertForm][0] = counts[k][0];
						ret[insertForm][1] = 25;
						insertForm++;
					}					
				}
			}
			
			return ret;
		}
		
		for (int i = 0; i < slots[indexOfList].length; i++) {						
			if (slots[indexOfList][i] != -1) {
				ret[insertForm][0] = slots[indexOfList][i];
				ret[insertForm][1] = indexOf(indexOfList, i);
				insertForm++;
			}
		}
		
		return ret;
	}
		
	// 功能：把该列的牌记录为移往目标列，返回下一个写入位置。供 exchangeSlots 调用。
	public int collectPositions(int startIndex, int idsOfList, int dstIDsOfList) {
		int insertForm = startIndex;
		if (idsOfList == 5) { // 牌堆。
			int dstSlotCount = slots[dstIDsOfList].length;
			int suit = CardGame.pendingTarget;
			int totalSameSuit = countSuit(suit);
			
			if (totalSameSuit > dstSlotCount) {				
				totalSameSuit = dstSlotCount;
			}			

			int tileKinds = entryCount;
			int[][] counts = new int[entryCount][2];
			
			for (int i = 0; i < tileKinds; i++) {
				counts[i][0] = this.counts[i][0];
				counts[i][1] = this.counts[i][1];
			}
			
			for (int k = 0; k < tileKinds; k++) {						
				if (toBaseTile(counts[k][0]) == suit) {

					int taken = 0;										
					for (int i = 0; i < totalSameSuit; i++) {
						pendingPositions[insertForm][0] = counts[k][0];
						pendingPositions[insertForm][1] = dstIDsOfList;
						insertForm++;
						taken ++;										
						counts[k][1] --; 
						
						if (counts[k][1] <= 0) break;
					}
					
					totalSameSuit -= taken;				
				}
				
				if (totalSameSuit <= 0) break;
			}
			
			return insertForm;
		}
		
		for (int i = 0; i < slots[idsOfList].length; i++) {
			if (slots[idsOfList][i] != -1) {
				pendingPositions[insertForm][0] = slots[idsOfList][i];
				pendingPositions[insertForm][1] = dstIDsOfList;
				insertForm++;
			}
		}
		
		return insertForm;
	}	
	
	// 功能：从该列删除 count 张牌；列 5 时从手牌中删除当前基本编号的牌。
	public void removeTiles(int listIndex, int count) { 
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
		
		for (int i = 0; i < count; i++) 
			slots[listIndex][i] = -1;		
	}
	
	// 功能：交换两列的牌，结果暂存于 pendingPositions，由 applyPending 放置。
	public void exchangeSlots(int idsOfList, int dstIDsOfList) {
		pendingPositions = new int[countTiles(idsOfList) + countTiles(dstIDsOfList)][2];
	
		int insertForm = collectPositions(0, idsOfList, dstIDsOfList);	
		insertForm = collectPositions(insertForm, dstIDsOfList, idsOfList);
		
		// 牌堆只移出目标列放得下的张数，去掉多余的空项。
		int[][] collected = new int[insertForm][2];
		System.arraycopy(pendingPositions, 0, collected, 0, insertForm);
		pendingPositions = collected;
		
		if (idsOfList == 5) removeTiles(idsOfList, slots[dstIDsOfList].length);
		else removeTiles(idsOfList, slots[idsOfList].length);
		
		if (dstIDsOfList == 5) removeTiles(dstIDsOfList, slots[idsOfList].length);
		else  removeTiles(dstIDsOfList, slots[dstIDsOfList].length);
	}
	
	// 功能：放置 exchangeSlots 暂存的牌。
	public void applyPending() {
		for (int i = 0; i < pendingPositions.length; i++) 
			placeTile(pendingPositions[i][1], pendingPositions[i][0]);			
	}
	
	// 功能：返回该列前 fromSize 个位置的邻接点编号。
	public int[] getGroupSlots(int rowIndex, int fromSize) {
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
	public boolean concealed;
	public int phase = 0;
	
	public int handSize;
	
	public int[][] slots = new int[5][];
	
	public int[][] counts = new int[30][2]; // 每种牌的编号与张数。
	public int entryCount = 0; // counts 中的有效项数。
		
	public boolean useSpecialGroup;	
			
	public int limit;
	
	public boolean locked;
	
	public static final int[][]groupRanges = {{4, 5}, {5, 8}, {6, 10}, {0, 0}, {5, 9}};
	private static final int[]groupKindRanges = {1, 2, 0, 0, 1};
	
	private int[][] pendingPositions;
	public boolean ready;
}
