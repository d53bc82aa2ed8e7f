package jptf;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * The reader, line number and unit text that parse_section and its nested calls share.
 */
public class jptf_parse_state
{
	public int lineNumber = 1;
	public String unit = "";
	private BufferedReader m_reader;

	public jptf_parse_state(BufferedReader Reader)
	{
		m_reader = Reader;
	}

	public int read() throws IOException
	{
		return m_reader.read();
	}
}
