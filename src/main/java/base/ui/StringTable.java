package base.ui;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Text resources of the whole game. Can also be retrieved in
 * specific languages.
 */
public class StringTable
{	
	public static final char SEPARATOR = ':';
	public Hashtable entries = new Hashtable();

	/**
	 * Constructs a StringTable instance and fills it the given resource.
	 */
	public StringTable(String url, boolean binaryFile)
		throws IOException
	{
		load(url, binaryFile);
	}


	/**
	 * Tries to read the next text line in the given stream.
	 * @param datastream The stream to read from.
	 * @return The text line or null if EndOfStream is encountered.
	 * @throws IOException If a bad read operation happened.
	 */
	public static final String readLine(DataInputStream datastream, boolean binaryFile)
		throws IOException
	{
		// In binary files each entry is one UTF string. The end of the stream throws EOFException,
		// which load treats as the end of reading.
		if(binaryFile)
			return datastream.readUTF();
		else
		{	
			StringBuffer buffer = new StringBuffer();
			try
			{
				byte b;
	
				// Text lines must end in CR LF. The byte after CR is skipped without checking, and
				// each byte becomes one char.
				while((b = datastream.readByte()) != '\r')
				{
					buffer.append((char)b);
				}
				datastream.readByte();
			}
			catch (Exception ex)
			{
				// At the end of the stream, an unterminated last line is still returned. null
				// comes only when nothing was read.
				if (buffer.length() == 0)
					return null;
			}
			
			return buffer.toString ();	
		}
		
	}

	/**
	 * Loads the given locale file, listing the resources of a language.
	 * @param url The URL of the resource file.
	 * @throws IOException If an error occurs during loading.
	 */
	protected void load(String url, boolean binaryFile)
		throws IOException
	{
		InputStream inputstream = getClass().getResourceAsStream(url);
		// A missing resource leaves the table empty without an error.
		DataInputStream datastream = new DataInputStream(inputstream);

		if (inputstream != null)
		{
			try
			{
				String line;
	
				// Keys end at the first colon, so keys cannot contain one but values can. When a
				// key repeats, the later line wins.
				while ((line = readLine(datastream, binaryFile)) != null)
				{
					// get pos of the separator.
					int separator = line.indexOf(SEPARATOR);
	
					//check of whether a separator was really found.
					if (separator > -1)
					{
						// get key 
						String key = line.substring(0, separator);
						// get value, consider that separator is followed by space char.
						String value = line.substring(Math.min(separator + 2, line.length()), line.length());
	
						// store this mapping
						entries.put(key, value);
					}				
				}
			}
			catch (EOFException ex)
			{
				// just finish reading
			}
			finally
			{
				// close the stream, it is not needed anymore
				datastream.close();
			}
			
			// get rid of reference to stream and demand a cleanup 
			datastream = null;
			System.gc ();		
		}		
	}

	/**
	 * Retrieves the content of a string resource under the given ID.
	 */
	public final String getString(String key)
	{
		// A missing key returns the key itself, so absent text shows its ID.
		if(entries.get (key) == null)
			return key;
		else	
			return ((String)entries.get (key));
	}
	
	/**
	 * Retrieves an integer from the string resources.
	 */	
	public final int getInt(String key, int defaultValue)
	{
		int result;
		
		if(entries.get (key) == null)
			return defaultValue;
		else
		{
			try
			{
				// A value that does not parse as an int yields defaultValue.
				result = Integer.parseInt( (String)entries.get (key));
			}
			catch(Exception ex)
			{
				result = defaultValue;
			}
		
			return result;
		}
		
	}


	/**
	 * Breaks a string into tokens.
	 *
	 * @param toTokenize String to break down into tokens
	 * @param divider    separator character
	 * @return String array containing the tokens
	 */
	public final static String[] split(String toTokenize, char divider)
	{
		// get # of separators en return at least one instance in any case!
		int elementCount = 1;
		
		// There are always separator count + 1 tokens: "a,b,,c" gives a, b, "", c, and "" gives
		// one empty token.
		for (int i = 0; i < toTokenize.length(); i++)
			if (toTokenize.charAt(i) == divider)
				elementCount++;

		// create array from elementCount (holding at least one element!)
		String[] tokens = new String[elementCount];

		// as we always know the number of separators, we can iterate backwards the list
		// to simplify things
		while(--elementCount > 0)
		{
			// get substring right of the last separator
			tokens[elementCount] = toTokenize.substring(toTokenize.lastIndexOf(divider) + 1);

			// cut this part of the remaining string
            toTokenize =
                toTokenize.substring(0, toTokenize.lastIndexOf(divider));
            		
		}

		// rest is the first item
		tokens[0] = toTokenize;

		return tokens;
	}	
}
