/*
 * Builds, shuffles, saves and deals a 90-tile wall kept as an int array with a live count:
 * buildDeck fills and shuffles it, drawTile takes tiles from the end, and toBytes and the
 * byte-array constructor store it as a count byte followed by one byte per tile.
 */
package base;

public class TileWall {	
	// 功能：构造函数。
	public TileWall() {
		buildDeck();
	}

	// 功能：从字节数组读入牌墙。
	public TileWall(byte[] buffer) {
		deck = new int[90];
		ByteStream bs = new ByteStream(buffer);

		// Capping the count at 90 keeps a larger stored count from overrunning deck.
		size = Math.min(bs.readUnsignedByte(), deck.length);
		for (int i = 0; i < size; i++) {
			deck[i] = bs.readUnsignedByte();
		}
	}
	
	// 功能：全部资料导出字节数组。
	public byte[] toBytes() {
		ByteStream bs = new ByteStream(size + 1);
		bs.writeByte((byte)size); // 有多少张牌。
		
		for (int i = 0; i < size; i++) {
			bs.writeByte((byte)deck[i]);
		}
		
		return bs.toArray();	
	}

	// 功能：生成一副 90 张的牌并洗牌。
	public void buildDeck() {		
		deck = new int[90];
		size = 0;
		
		// 种类 0..7。
		int []kinds = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
		int tmp = 0;
		
		// 打乱种类顺序。
		for (int i = 0; i < 40; i++) {
			int pos = GameCanvasView.randomInt(kinds.length); 
			tmp = kinds[pos]; 
			kinds[pos] = kinds[0];
			kinds[0] = tmp; 
		}		
				
		// 取前 6 个种类，每种 11 张。
		for (int i = 0; i < 6; i++) { 
			for (int j = 0; j < 11; j++) {
				deck[size++] = kinds[i];
				
				// Of each kind's 11 tiles, positions 4-5 get +20 and 6-7 get +40, e.g. kind 3
				// yields seven 3s, two 23s and two 43s.
				if (j >= 4 && j <= 5) deck[size - 1] += 20;
				if (j >= 6 && j <= 7) deck[size - 1] += 40;
			}			 
		}	
		
		// 8..11 各 3 张。
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {				
				deck[size++] = 8 + j;
			}			 
		}	
		
		// 编号 12 的牌 12 张。
		for (int i = 0; i < 12; i++) {			
			// Here 66 + 12 + 12 tiles fill all 90 slots.
			deck[size++] = 12;
		}
		
		for (int i = 0; i < 5; i++) {
			shuffleDeck(); 
		}			
	}
	
	// 功能：洗牌。
	private void shuffleDeck() {
		int tmp = 0;
		for (int i = 0; i < size; i++) {
			int pos = GameCanvasView.randomInt(size);
			tmp = deck[pos]; 
			deck[pos] = deck[i]; 
			deck[i] = tmp;			
		}
	}
	
	// 功能：从牌墙末尾取一张牌。
	public int drawTile() { 
		if (size != 0) 
			size--;
			
		return deck[size];		
	}
	
	public int size;
	private int[] deck;
}
