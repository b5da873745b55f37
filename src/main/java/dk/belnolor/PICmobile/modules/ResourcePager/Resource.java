/*
 * Holds one resource row from the pager XML, with its attributes and time blocks, filled in by
 * ResourceXmlParser as it streams.
 */
package dk.belnolor.PICmobile.modules.ResourcePager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Resource {
	String name;
	String color;
	boolean editable = false;
	boolean clickable = false;
	List<Block> blocks = new ArrayList<>();
	Block currentBlock = null;

	void finishBlock() {
		if(currentBlock != null)
			blocks.add(currentBlock);

		currentBlock = null;
	}

	void startBlock() {
		// An unfinished block is kept rather than dropped when another starts; finishBlock then
		// clears the slot, so a block is never added twice.
		if(currentBlock != null)
			blocks.add(currentBlock);
		
		currentBlock = new Block();
	}
	
	Block getCurrentBlock() {
		return currentBlock;
	}

	public class Block {
		Calendar start;
		Calendar end;
		String text;
		boolean editable = false;
	}

}
