package base.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A proportional font.
 */
public final class BitmapFont
{
	/**
	 * The left margin of a single line string. Depends on the alignment
	 * and is set on each call to drawString.
	 */
	public static int lastX = 0;
	
	/** Font page definitions */
	private Image[] pages;
	
	/** Offset (right margin) of each character in the current font page */
	private int[][] offsets;
	
	/** Width of each character in the current page */
	private byte[][] widths;	

	/** Deactivate the bitmap fonts and switch to the
	 *	systen default font.
	 */
	public boolean useSystemFont = false;

	/** Vertical spacing between the lines.
	 *	Only applies during text rendering!
	 */
	public int lineHeight = 2;
	
	/** horizontal spacing */
	private int spacing = 0;
	
	/** the width of the space character */
	private int spaceWidth = 2;

	/** page management */
	private int pageCount = 0;
	
	/** Character selection in the different pages */
	public String[] charMaps;
	
	/** vertical text alignment? */
	private boolean vertical = false;

	/**
	 * Loads an image from JAR and initializes the instance.
	 */
	public void load(MIDlet midlet, String n, boolean vertical_)
	{
		//get some parameters		
		this.vertical = vertical_;
		
		// With the system font set, pages, offsets and widths are never created, so the bitmap
		// paths need load to run with this flag false.
		if(!useSystemFont)
		{
			pageCount = 0;
			charMaps = new String[1];
			
			// init background
			pages = new Image[1];
			// init char offset
			offsets = new int[1][];
			// init char width
			widths = new byte[1][];
			
			for(int i = 0; i < pages.length; i++)
			{
				try
				{									
					pages[i] = Image.createImage(n + "font_" + i + ".png");
					
					// temp char selection
					String charTemp = "";
					StringBuffer charSelBuffer = new StringBuffer();
					
					// offset management
					DataInputStream tempDataStream =  new DataInputStream(
						midlet.getClass().getResourceAsStream(n + "font_" + i + ".dat"));
	
					try
					{
						// font header
						int size = tempDataStream.readByte() & 0xFF;					
						// Header order: glyph count as an unsigned byte (0..255), then spacing,
						// space width and line height as signed bytes. lineHeight is overwritten
						// here.
						spacing = tempDataStream.readByte();
						spaceWidth = tempDataStream.readByte();
						lineHeight = tempDataStream.readByte();
						
						// One extra entry so that offsets holds running sums. Widths 3,5,4 give
						// offsets 0,3,8,12, and the last value is the total strip width.
						offsets[i] = new int[size + 1];
						widths[i] = new byte[size + 1];
						
						// real data
						for (int h = 0; h < size; h++)
						{
							// Each entry must be exactly one character, so that a character's
							// position in charMaps equals its glyph index in widths and offsets.
							charSelBuffer.append(tempDataStream.readUTF());			
							widths[i][h] = tempDataStream.readByte();						
							offsets[i][h + 1] = offsets[i][h] + widths[i][h];
						}
	
						tempDataStream.close();
						
						// Only pages whose data was read in full are counted. Drawing and
						// measuring search only the first pageCount pages.
						pageCount++;
					}
					catch (Exception ex) 
					{						
					}
					
					charMaps[i] = charSelBuffer.toString();
				}
				catch (Exception e)
				{
				}
			}
		}
	}


	/**
	 * Draws a text on the given position with the set proportional characters.
	 * @param g The Graphics object to draw on.
	 * @param text The text to render.
	 * @param x The horizontal position of the text.
	 * @param y The vertical position of the text.
	 * @param anchor The anchor to use for alignment of the text.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if(!useSystemFont)
		{
			// clip of Graphics
			int startX = g.getClipX(), startY = g.getClipY();
			int width = g.getClipWidth(), height = g.getClipHeight();

			// horizontal anchor?
			if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
				x = x - (getStringWidth(text) >> 1);
			// HCENTER subtracts half the width: 41 px of text at x=120 starts at 100.
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
				x = x - getStringWidth(text);

			// vertical anchor?
			if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
				y = y - (getLineHeight () - lineHeight);
			// BASELINE moves up by the glyph image height less the line spacing. BOTTOM moves up
			// by the full image height.
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
				y = y - getLineHeight();

			// update last draw x coordinate
			lastX = x;
			
			int currentPage = -1;

			// walk the string
			for (int i = 0; i < text.length(); i++)
			{
				// A space advances by spaceWidth only, without spacing. A character found on no
				// page is skipped and does not advance x.
				if (text.charAt(i) == ' ')
				{					
					x += spaceWidth;
				}
				else
				{
					for (int j = 0; j < pageCount; j++)
					{
						int index = charMaps[j].indexOf(text.charAt(i));

						if(index != -1)
						{
							// The glyph height is trimmed so that the bottom stays inside the
							// clip. With the clip bottom at 100, y=95 and height 12, only 5 rows
							// are drawn.
							int h = pages[j].getHeight();
							int dy = 0;
							
							int clippedY;
							if(y < startY)
								clippedY = startY;
							else
								clippedY = y;
							
							// cut the glyph at the bottom of the clip area
							if(y + h > startY + height)
								h = pages[j].getHeight() - ((y + h) - (startY + height));
				
							if(h < 0)
								h = 0;
		
							g.drawRegion
								(
									pages[j], 
									offsets[j][index], dy, widths[j][index], h,
									0, x, y,
									0
								);

							// advance coordinates
							x += widths[j][index] + spacing;
							
							// succesful so far
							break;
						}

					}
				}
			}
		}	
		else
		{
			try
			{
				g.drawString(text, x, y, anchor);
			}
			catch(Exception ex)
			{
			}
		}
	}


	/** Returns the line height of the current page 
	 */	
	public int getLineHeight()
	{
		// For vertical fonts the image width serves as the line height.
		if(useSystemFont)
			return Font.getDefaultFont().getHeight();
		else
			return vertical ? pages[0].getWidth() : pages[0].getHeight();		
	}


	/** Returns the width of the given text. */
	public int getStringWidth(String text)
	{
		if(useSystemFont)
			return Font.getDefaultFont().stringWidth(text);
		else
		{		
			int width = 0, maxWidth = 0;
	
			for(int i = 0; i < text.length(); i++)
			{
				// The sum includes spacing after the last glyph, matching how far drawString
				// advances x.
				if (text.charAt(i) == ' ')
				{					
					width += spaceWidth;
				}
				else
				{				
					for (int j = 0; j < pageCount; j++)
					{
						int index = charMaps[j].indexOf(text.charAt(i));
			            
						// was the char found on this page?
						if(index != -1)
						{
							width += widths[j][index] + spacing;
							break;
						}
					}
				}
			}
	
			return width;
		}		
	}
}
