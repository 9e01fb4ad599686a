package base;

/**
 * Resembles a basic inventory system for items kept in the player's 
 * posession.
 */
public class Slots
{
	public static final int MODE_ALL        = 0;
	public static final int MODE_COUNT      = 1;
	public static final int MODE_FREE_INDEX = 2;
	public static final int MODE_FIRST      = 3;
	public static final int MODE_FILLED_INDEX = 4;
	
	/**
	 * Is some inventory behavior enabled?
	 */
	public boolean active;
	/**
	 * Holds exactly three slots. -1 marks a free slot and any other value is an item type.
	 */
	private int[] slots;
	
	public Slots()
	{
		active = true;
		slots = new int[3];
		
		for (int i = 0; i < 3; i++)
			slots[i] = -1;
	}

	
	/**
	 * Reads the layout written by toBytes: one boolean, then one byte per slot.
	 */
	public Slots(byte[] data)
	{
		ByteStream b = new ByteStream(data);

		active = b.readBoolean();
		
		slots = new int[3];
		// Slots are read back as signed bytes, so item types must lie in -128..127. The free
		// marker -1 survives the round trip.
		for(int i = 0; i < 3; i++)
			slots[i] = b.readByte();
		
	}
	
	
	public byte[] toBytes()
	{
		ByteStream b = new ByteStream(1024);
	
		b.writeBoolean(active);
		for (int i = 0; i < 3; i++)
			b.writeByte((byte)slots[i]);

		return b.toArray();
	}
	
	
	/**
	 * Copies all properties and data of this inventory into the given
	 * object instance.
	 * @param slots The inventory that receives the data of this instance.
	 */
	public void copyTo(Slots slots)
	{
		// The target's slot array must hold at least three entries.
		slots.active = this.active;
		
		for (int i = 0; i < 3; i++)
			slots.slots[i] = this.slots[i];
	}
	
	
	/**
	 * MODE_ALL returns three entries and every other known mode returns one. An unknown mode
	 * returns null. The index and first-item modes yield -1 when inactive or when nothing matches.
	 * MODE_COUNT ignores active.
	 */
	public int[] query(int mode)
	{
		int[] result = null;
		
		if (mode == Slots.MODE_ALL)
		{
			result = new int[3];
			for (int i = 0; i < 3; i++)
				result[i] = slots[i];
		}
		else if (mode == Slots.MODE_COUNT)
		{
			result = new int[1];
			result[0] = 0;
			
			for (int i = 0; i < 3; i++)
				if (slots[i] != -1)
					result[0]++;
		}
		else if (mode == Slots.MODE_FREE_INDEX)
		{
			result = new int[1];
			result[0] = -1;
			
			if (active)
			{
				for (int i = 0; i < 3; i++)
					if (slots[i] == -1)
					{
						result[0] = i;
						break;
					}
			}
		}
		else if (mode == Slots.MODE_FIRST)
		{
			result = new int[1];
			result[0] = -1;
			
			if (active)
			{
				for (int i = 0; i < 3; i++)
					if (slots[i] != -1)
					{
						result[0] = slots[i];
						break;
					}
			}
		}
		else if (mode == Slots.MODE_FILLED_INDEX)
		{
			result = new int[1];
			result[0] = -1;
			
			if (active)
			{
				for (int i = 0; i < 3; i++)
					if (slots[i] != -1)
					{
						result[0] = i;
						break;
					}
			}
		}

		return result;
	}
	
	
	/**
	 * Fetches the type of the object at the given slot. 
	 * @param slot The slot of the query. Counted from 0 to (slotCount - 1).
	 * @return The type of this slot. Or -1 if the slot is free.
	 */
	public int getSlot(int slot) 
	{
		return slots[slot];
	}
	
	/**
	 * Clears the slots back to starting values.
	 */
	public void reset()
	{
		active = true;
		for (int i = 0; i < 3; i++)
			slots[i] = -1;
	}
	
	/**
	 * Removes the first used slot of the given inventory (dumps it).
	 */
	public void clearFirst()
	{
		for (int i = 0; i < 3; i++)
			if (slots[i] != -1)
			{
				slots[i] = -1;
				break;				
			}
		
	}

	
	/**
	 * Adds the given object to the inventory.
	 * @param type The type of object to add.
	 */
	public void addItem(int type)
	{
		for (int j = 0; j < 3; j++)
		{
			if (slots[j] == -1)
			{
		    	// When no slot is free, the item is dropped without notice.
		    	slots[j] = type;
		    	break;
			}
		}
	}
	
}
