/*
 * Holds a tree of nodes (sections, assignments, comments and file roots) read from a
 * brace-and-semicolon text format and written back to it. The static factories create a root, wrap
 * a reader in a jptf_parse_state and call parse_section, which reads one character at a time. It
 * recurses into a new child on '{' and returns on '}', so nested calls share that state.
 * Slash-separated paths navigate the tree through find_or_build_path, and writer serialises a
 * subtree recursively. add_child and insert_child keep parent links consistent, while addElement
 * and the *_reference methods only touch the child list.
 */
package jptf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JOptionPane;

public class jptf_2
{
	/**
	 * Shared by every instance: when true, toString renders the whole subtree; when false, it
	 * renders only this node's own unit.
	 */
	public static boolean verboseToString = true;

	// PRIVATE INSTANCE VARIABLES
	protected Vector m_children;
	/**
	 * Set by the constructors, add_child and insert_child; addElement and the *_reference methods
	 * leave it unchanged.
	 */
	protected jptf_2 m_parent;
	protected String m_name;
	public String m_data;
	protected boolean m_is_section;
	protected boolean m_is_comment;
	protected boolean m_is_file;
	/**
	 * When false, writer skips this node and its entire subtree.
	 */
	protected boolean m_is_stored;

	/**
	 * Null suppresses the error dialog; any other value, including the initial one, lets
	 * default_parse_handler show it. The text itself is never read.
	 */
	private static String m_parse_handler = ""; // null, means suppress message

	/**
	 * All three kind flags are false, so is_assignment reports true for a node built this way.
	 */
	public jptf_2()
	{
		m_parent = null;
		m_name = "";
		m_data = "";
		m_is_section = false;
		m_is_file = false;
		m_is_comment = false;
		m_is_stored = true;
	}

	public jptf_2(jptf_2 Ptf) { this(Ptf, true); }

	/**
	 * In destructive mode the child is always taken from index 0. add_child detaches it from Ptf
	 * through delete_ptf, which shifts the next child down, and n was captured before the loop. In
	 * non-destructive mode each child is deep-copied recursively instead. Afterwards the new node
	 * takes Ptf's place in Ptf's parent. It is inserted at Ptf's index, which pushes Ptf one slot
	 * right, and then Ptf is removed by identity.
	 */
	public jptf_2(jptf_2 Ptf, boolean Destructive)
	{
		set_name(Ptf.get_name());
		set_data(Ptf.get_data());
		m_is_comment = Ptf.m_is_comment;
		m_is_file = Ptf.m_is_file;
		m_is_section = Ptf.m_is_section;
		m_is_stored = Ptf.m_is_stored;
		for (int i=0,n=Ptf.get_child_count(); i < n; i++)
		{
			jptf_2 Child = Ptf.get_child(Destructive ? 0 : i);
			if (!Destructive) Child = new jptf_2(Child, Destructive);
			add_child(Child);
		}
		if (Destructive)
		{
			jptf_2 Parent = Ptf.m_parent;
			if (Parent != null)
			{
				Parent.insert_child(this, Parent.get_children().indexOf(Ptf));
				Parent.delete_ptf(Ptf);
			}
		}
	}

	/**
	 * Records Parent but does not add itself to Parent's list; callers append it with addElement.
	 * A null Name or Data becomes "".
	 */
	public jptf_2(jptf_2 Parent, String Name, String Data)
	{
		m_parent = Parent;
		m_name = (Name == null) ? "" : Name;
		m_data = (Data == null) ? "" : Data;
		m_is_section = true;
		m_is_file = false;
		m_is_comment = false;
		m_is_stored = true;
	}

	// **** PRIVATE METHOD DEFINITIONS ****************************************
	private Vector get_children()
	{
		if (m_children == null)
			m_children = new Vector();
		return m_children;
	}

	public static void set_parse_handler(String Handler) { m_parse_handler = Handler; }

	/**
	 * Always returns Data unchanged. A modal error dialog appears only when a handler is set and
	 * Ex is an Exception. Carriage returns and tabs become spaces so the message lays out on the
	 * dialog. Callers pass null Data, so their factories return null on error.
	 */
	public static Object default_parse_handler(Object Ex, Object Data, String Msg) // Convenience method to deal with any problems
	{
		if (m_parse_handler == null) return Data;
		if (Ex instanceof Exception)
		{
			Exception E = (Exception)Ex;
			Msg = Msg + E.getMessage();
			Msg = Msg.replace('\r', ' ');
			Msg = Msg.replace('\t', ' ');
			JOptionPane.showOptionDialog(null, Msg, "Error parsing PTF", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
		}
		return Data;
	}

	public static jptf_2 new_jptf_from_file(String Filename)
	{
		try
		{
			File f = new File(Filename);
			// A missing file yields an empty file root rather than an error, so a new file can be
			// filled in and then written.
			if (!f.exists()) return new_jptf_file(Filename);
			return new_jptf_from_file_validated(Filename);
		}
		catch (Exception Ex)
		{
			return (jptf_2)default_parse_handler(Ex, null, "The following error was encountered when reading\nthe file: " + Filename + ":\n\n");
		}
	}

	/**
	 * Unlike new_jptf_from_file, this lets parse exceptions reach the caller.
	 */
	public static jptf_2 new_jptf_from_file_validated(String Filename) throws Exception
	{
		jptf_2 Ptf = new jptf_2(null, Filename, "");
		Ptf.m_is_file = true;
		if (!Ptf.parse_file(Filename)) return null;
		return Ptf;
	}

	public static jptf_2 new_jptf_from_url(String Url)
	{
		jptf_2 Ptf = new jptf_2(null, Url, "");
		Ptf.m_is_file = true; // By default
		// The Url is looked up as a system class-path resource; null is returned when no such
		// resource exists.
		InputStream Is = ClassLoader.getSystemResourceAsStream(Url);
		if (Is == null) return null;
		BufferedReader br = new BufferedReader(new InputStreamReader(Is));
		jptf_parse_state State = new jptf_parse_state(br);
		try (BufferedReader Closed = br) { return Ptf.parse_section(State); }
		catch (Exception Ex)
		{
			return (jptf_2)default_parse_handler(Ex, null, "The following error was encountered when reading\nthe URL: " + Url + ":\n\n");
		}
	}

	public static jptf_2 new_jptf_from_file(InputStream Is)
	{
		// The stream is not closed here; the caller keeps ownership of it.
		jptf_2 Ptf = new jptf_2(null, "", "");
		Ptf.m_is_file = true; // By default
		if (Is == null) return null;
		BufferedReader br = new BufferedReader(new InputStreamReader(Is));
		jptf_parse_state State = new jptf_parse_state(br);
		try { return Ptf.parse_section(State); }
		catch (Exception Ex)
		{
			return (jptf_2)default_parse_handler(Ex, null, "The following error was encountered when reading\nan InputStream:\n\n");
		}
	}

	/**
	 * Parses into a temporary root. Exactly one top-level item is returned by itself, zero items
	 * give null, and several give the temporary root. For example, "a { x = 1; }" returns section
	 * a, while "x = 1; y = 2;" returns the root with two assignments. A lone returned item still
	 * has the temporary root as its parent.
	 */
	public static jptf_2 new_jptf_from_string(String PtfString)
	{
		BufferedReader br = new BufferedReader(new StringReader(PtfString));
		jptf_parse_state State = new jptf_parse_state(br);
		jptf_2 Ptf = new jptf_2(null, "tmp_ptf", "");
		try
		{
			Ptf = Ptf.parse_section(State);
			int NChildren = Ptf.get_child_count();
			if (NChildren == 1) Ptf = Ptf.get_child(0);
			else Ptf = (NChildren == 0) ? null : Ptf;
			return Ptf;
		}
		catch (Exception Ex)
		{
			System.out.println("jptf.new_jptf_from_string: Exception occurred while parsing "+PtfString);
			System.out.println(Ex.toString());
		}
		return null;
	}

	public static jptf_2 new_jptf_file(String Filename)
	{
		jptf_2 NewPtf = new jptf_2(null, Filename, "");
		NewPtf.m_is_file = true;
		return NewPtf;
	}

	// **** PUBLIC PTF-SPECIFIC METHOD DEFINITIONS ****************************
	public void addElement(Object C) { if (C instanceof jptf_2) get_children().addElement(C); else System.out.println("jptf.addElement:  Attempt to add non-jptf object"); }
	public void setElementAt(Object C, int Index) { get_children().setElementAt(C, Index); }
	public void removeElementAt(int Index) { get_children().removeElementAt(Index); }
	public void insertElementAt(Object C, int Index) { get_children().insertElementAt(C, Index); }
	public void remove(Object C) { get_children().remove(C); }
	public void removeElement(Object C) { get_children().removeElement(C); }
	public void removeAllElements() { get_children().removeAllElements(); }
	public int indexOf(Object C) { return get_children().indexOf(C); }
	public boolean add(Object C) { return get_children().add(C); }

	/**
	 * Detaching first keeps a node in only one parent's list. Adding a node that is already a
	 * child of this node moves it to the end.
	 */
	public void add_child(jptf_2 Child)
	{
		if (Child == null) return;
		if (Child.m_parent != null)
			Child.m_parent.delete_ptf(Child);
		addElement(Child);
		Child.set_parent(this);
	}
	public void add_comment(String Comment) { insert_comment(Comment, -1); }
	public void insert_comment(String Comment, int Index)
	{
		// The constructor already points Child at this node, so add_child or insert_child calls
		// delete_ptf here. That call finds nothing and returns false before the child is placed.
		jptf_2 Child = new jptf_2(this, "", Comment);
		Child.m_is_comment = true;
		Child.m_is_section = false;
		Child.m_is_file = false;
		if (Index >= 0)
			insert_child(Child, Index);
		else
			add_child(Child);
	}

	/**
	 * Index counts positions after Child has been detached. Vector throws if Index is greater than
	 * the current size.
	 */
	public void insert_child(jptf_2 Child, int Index)
	{
		if (Child == null) return;
		if (Child.m_parent != null)
			Child.m_parent.delete_ptf(Child);
		get_children().insertElementAt(Child, Index);
		Child.set_parent(this);
	}

	/**
	 * Neither detaches nor re-parents, so the node can sit in two lists while its m_parent still
	 * names the first one.
	 */
	public void add_child_reference(jptf_2 Child)
	{
		if (Child == null) return;
		addElement(Child);
	}

	public void insert_child_reference(jptf_2 Child, int Index)
	{
		if (Child == null) return;
		get_children().insertElementAt(Child, Index);
	}

	public boolean add_child_data(String Path, String Data) { return add_child_data(Path, Data, -1); }
	/**
	 * Creates any missing steps, then turns the final node into an assignment. With Index >= 0,
	 * insert_child detaches that node from its own parent, so even a nested node ends up as a
	 * direct child of this node at Index.
	 */
	public boolean add_child_data(String Path, String Data, int Index)
	{
		jptf_2 Ptf = find_or_build_path(Path, true);
		if (Ptf != null)
		{
			Ptf.m_is_section = false;
			Ptf.set_data(Data);
			if (Index >= 0)
			{
				remove_child(Ptf);
				insert_child(Ptf, Index);
			}
			return true;
		}
		return false;
	}

	private static void set_stringbuffer(StringBuffer Sb, String Value)
	{
		Sb.setLength(0);
		Sb.append(Value);
	}

	/**
	 * Splits at the first LoChar not preceded by a backslash. The loop's final i++ leaves i one
	 * past the match. For "a\/b/c" with "/", the slash at index 2 is skipped; the one at index 4
	 * gives Lo "a\/b" and Hi "c". Without a match, Lo gets the whole line and Hi gets "".
	 */
	private static void break_string(String Line, String LoChar, StringBuffer Lo, StringBuffer Hi)
	{
		int i, Len;
		boolean Found;
		String c;
		Len = Line.length();
		Found = false;
		for (i=0; i < Len && !Found; i++)
		{
			c = Line.substring(i, i+1);
			Found = c.equals(LoChar);
			if (Found && i > 0 && (Line.charAt(i-1) == '\\'))
				Found = false;
		}
		if (Found)
		{
			set_stringbuffer(Lo, Line.substring(0, i-1));
			set_stringbuffer(Hi, Line.substring(i));
		}
		else
		{
			set_stringbuffer(Lo, Line);
			set_stringbuffer(Hi, "");
		}
	}

	/**
	 * Puts a backslash before each backslash and double quote so that parse_section reads the text
	 * back unchanged; for example, a"b becomes a\"b.
	 */
	private static String insert_escape_characters(String S)
	{
		String Z = "";
		char c;
		for (int i=0; i < S.length(); i++)
		{
			c = S.charAt(i);
			if (c == '\\' || c == '"')
				Z += '\\';
			Z += c;
		}
		return Z;
	}

	/**
	 * Never creates nodes; returns null as soon as any step has no match.
	 */
	public jptf_2 get_child_by_path(String Path) { return find_or_build_path(Path, false); }
	/**
	 * Creates missing steps and forces the final node to be a section, even if it was an
	 * assignment.
	 */
	public jptf_2 get_section_by_path(String Path)
	{
		jptf_2 Ptf = find_or_build_path(Path, true);
		Ptf.m_is_section = true;
		return Ptf;
	}


	/**
	 * Merges the given PTF into this PTF, unifying this PTF's
	 * hierarchy with that of the given oPtf's.  During the
	 * merge, duplicate entries will be omitted.
	 */
	public void merge_ptf(jptf_2 oPtf)
	{
		if (oPtf == null) return;
		for (int ico=0; ico<oPtf.get_child_count(); ico++)
		{
			jptf_2 oChild = oPtf.get_child(ico);
			jptf_2 thisChild = null;

			// Sections match only when both name and data are equal; a match is merged
			// recursively, otherwise a full copy is appended.
			if (oChild.is_section())
			{
				for (int ic=0; ic<get_child_count(); ic++)
				{
					jptf_2 thisC = get_child(ic);
					if (thisC.is_section() && thisC.get_name().equals(oChild.get_name()))
					{
						if (thisC.get_data().equals(oChild.get_data()))
						{
							thisChild = thisC;
							break;
						}
					}
				}
				if (thisChild != null)
				{
					thisChild.merge_ptf(oChild);
				}
				else
				{
					jptf_2 sectionCopy = new jptf_2(this, oChild.get_name(), oChild.get_data());
					// copy_ptf writes from its receiver into its argument, so this fills
					// sectionCopy from oChild.
					oChild.copy_ptf(sectionCopy);
					addElement(sectionCopy);
				}
			}
			else if (!(oChild.is_comment() || oChild.is_file()))
			{
				// The assignment's name is used as a path, so a slash or space in it splits into
				// steps. An existing value is kept rather than overwritten.
				thisChild = get_child_by_path(oChild.get_name());
				if (thisChild == null)
				{
					add_child_data(oChild.get_name(), oChild.get_data());
				}
			}
		}
	}


	/**
	 * Each step is "name" or "name data". Name "*" matches any child; empty data matches the first
	 * child with that name. A missing step is built as a section holding the unescaped data, and
	 * descent continues into it. For "a/b x\/y", step a is found, then b is matched against a
	 * child whose data "x/y" escapes to "x\/y". An empty path or "/" returns this node.
	 */
	public jptf_2 find_or_build_path(String Path, boolean BuildIfNotFound)
	{
		int i, Count;
		jptf_2 PreviousPtf, CurrentPtf, Child;
		StringBuffer Name = new StringBuffer("");
		StringBuffer Data = new StringBuffer("");
		String Line;
		Child = CurrentPtf = this;
		if (Path.startsWith("/")) Path = Path.substring(1);

		for (;;)
		{
			if (Path.length() <= 0) break; // If there's nothing left to parse
			PreviousPtf = CurrentPtf;
			break_string(Path, "/", Name, Data);
			Line = Name.toString();
			// Path must be read out of Data before the next break_string reuses both buffers for
			// the name and data split.
			Path = Data.toString();
			Count = CurrentPtf.get_child_count();
			break_string(Line, " ", Name, Data);
			for (i = 0; i < Count; i++) // Look for match of specified child-path
			{
				Child = CurrentPtf.get_child(i);
				if (Name.toString().equals("*") || Child.get_name().equals(Name.toString()))
					if (Data.length() == 0 || Child.get_data().replaceAll("/", "\\\\/").equals(Data.toString()))
						break; // Match found
			}
			if (i == Count)
			{
				if (!BuildIfNotFound) return null;
				CurrentPtf = new jptf_2(CurrentPtf, Name.toString(), Data.toString().replace("\\/", "/"));
				CurrentPtf.m_is_section = true;
				PreviousPtf.addElement(CurrentPtf);
			}
			else CurrentPtf = Child;
		}
		return CurrentPtf; // found or not found (possibly) based on BuildIfNotFound parameter
	}

	public String get_data_by_path(String Path)
	{
		return get_data(Path);
	}

	/**
	 * A missing path and empty data both give "", so callers cannot tell them apart.
	 */
	public String get_data(String Path)
	{
		jptf_2 Ptf = get_child_by_path(Path);
		if (Ptf == null) return "";
		return Ptf.get_data();
	}

	public jptf_2 get_parent()
	{
		return m_parent;
	}

	public void set_parent(jptf_2 Parent)
	{
		m_parent = Parent;
	}

	public String get_name()
	{
		// Constructors replace nulls, so null can arrive only through set_name, set_data or the
		// copy constructor.
		return (m_name == null) ? "." : m_name;
	}

	public String get_data()
	{
		return (m_data == null) ? "" : m_data;
	}

	public jptf_2 get_child(int Index)
	{
		// An out-of-range index gives null instead of throwing.
		if (Index < 0 || Index >= get_child_count()) return null;
		return (jptf_2)get_children().get(Index);
	}

	/**
	 * Depth-first and pre-order, returning the first hit, with this node checked before its
	 * children. AssignmentName may be a path. Because a missing path reads as "", an empty
	 * AssignmentData matches any section lacking that entry.
	 */
	public jptf_2 find_section_by_assignment(String AssignmentName, String AssignmentData)
	{
		jptf_2 Ptf, Child;
		if (AssignmentData.equals(get_data_by_path(AssignmentName)))
			return this;
		for (int i = 0; i < get_child_count(); i++)
		{
			Ptf = get_child(i);
			if (Ptf.is_section())
			{
				Child = Ptf.find_section_by_assignment(AssignmentName, AssignmentData);
				if (Child != null)
					return Child; // found it
			}
		}
		return null; // not found
	}


	/**
	 * Collects nothing unless this node is a section; file roots count, because they are built as
	 * sections.
	 */
	public Collection get_sections_with_assignment(String AssignmentName, String AssignmentData)
	{
		Vector Sections = new Vector();
		if (this.is_section())
			this.recurse_sections_for_assignment(Sections, AssignmentName, AssignmentData);
		return Sections;
	}


	private void recurse_sections_for_assignment(Vector Sections, String AssignmentName, String AssignmentData)
	{
		jptf_2 Ptf = get_child_by_path(AssignmentName);
		// A null AssignmentData matches any value. A section lands in the list before its
		// descendants.
		if (Ptf != null && (AssignmentData == null || AssignmentData.equals(Ptf.m_data)))
			Sections.add(this);

		jptf_2 Child;
		for (int i=0; i<get_child_count(); i++)
		{
			Child = get_child(i);
			if (Child.is_section())
				Child.recurse_sections_for_assignment(Sections, AssignmentName, AssignmentData);
		}
	}


	public void set_name(String Name)
	{
		m_name = Name;
	}

	public void set_data(String Data)
	{
		m_data = Data;
	}

	public void set_data(String Path, String Data)
	{
		// Creates missing steps and makes the final node an assignment; booleans are stored as "1"
		// or "0".
		jptf_2 SubPtf = find_or_build_path(Path, true);
		SubPtf.set_data(Data);
		SubPtf.set_is_section(false);
	}

	public void set_data(String Path, int Value) { set_data(Path, Integer.toString(Value)); }
	public void set_data(String Path, boolean B) { set_data(Path, B ? "1" : "0"); }

	public boolean is_section() { return m_is_section; }
	public void set_is_section(boolean Flag) { m_is_section = Flag; }

	public boolean is_stored() { return m_is_stored; }
	public void set_is_stored(boolean Flag) { m_is_stored = Flag; }

	public void set_is_file(boolean Flag)
	{
		// Setting the file flag also makes the node a section; clearing it leaves the section flag
		// alone.
		if (Flag)
			set_is_section(true);
		m_is_file = Flag;
	}
	public boolean is_file() { return m_is_file; }

	public boolean is_comment() { return m_is_comment; }

	public boolean is_assignment() { return (!m_is_comment && !m_is_file && !m_is_section); }

	public int get_child_count() { return (m_children == null) ? 0 : get_children().size(); }

	public boolean parse_file()
	{
		// Only file roots reparse, using their name as the filename; any exception becomes false.
		boolean ParseResult = false;
		if (m_is_file)
			try { ParseResult = parse_file(m_name); }
			catch (Exception Ex) { return false; }
		return ParseResult;
	}

	public boolean parse_file(String Filename) throws Exception
	{
		// The reader opens before the children are cleared, so a missing file throws without
		// touching the tree. An exception during parsing leaves whatever children were parsed up
		// to that point.
		BufferedReader br = new BufferedReader(new FileReader(new File(Filename)));
		get_children().clear();
		m_name = Filename;
		m_data = "";
		jptf_parse_state State = new jptf_parse_state(br);
		jptf_2 Ptf;
		try { Ptf = parse_section(State); }
		finally { br.close(); }
		return (Ptf != null);
	}

	/**
	 * Removes every double quote, not only the outer ones, then trims; for example, "my name"
	 * becomes my name.
	 */
	String trim_and_dequote(String S)
	{ int q;
		for (;;)
		{
			q = S.indexOf("\"");
			if (q < 0) break;
			S = S.substring(0, q)+S.substring(q+1);
		}
		return S.trim();
	}

	boolean is_eol(char c)
	{
		return (c == '\n' || c == '\r');
	}

	/**
	 * Never returns normally. A positive line number adds a "Line n:" prefix, and the unit
	 * collected so far is appended.
	 */
	protected boolean assert_error(jptf_parse_state State, String ErrorMessage) throws Exception
	{
		if (State.lineNumber > 0)
			ErrorMessage = "Line "+Integer.toString(State.lineNumber)+": "+ErrorMessage + "\n\n"+State.unit;
		throw (new Exception(ErrorMessage));
	}

	// PRIVATE PARSE CONFIGURATION
	private final int PARSE_INIT=0, PARSE_CHARS=1, PARSE_COMMENT=2;

	/**
	 * Each unit collects in State.unit until '{', ';' or '}'. Text pending at end of input without
	 * one of these is dropped. A '}' at the top level also ends parsing and returns this node.
	 */
	protected jptf_2 parse_section(jptf_parse_state State) throws Exception
	{
		char c, prev;
		int r;
		boolean inQuote, afterCloseQuote, Escaped, InAssign;
		prev = '\0';
		int Mode = PARSE_INIT;
		String commentText = "";

		inQuote = afterCloseQuote = Escaped = InAssign = false;
		State.unit = "";
		for (;;)
		{
			r = State.read();
			// In comment mode, end of input is not handled here; it falls through so that the
			// pending comment gets stored first.
			if (r == -1 && Mode != PARSE_COMMENT)
			{
				if (Mode == PARSE_CHARS && inQuote)
					assert_error(State, "Unterminated quote");
				return this;
			}
			c = (char)r;

			boolean IsSpace = Character.isWhitespace(c);
			// The first character kept in a unit must be a letter, a digit, '$', '.' or '_'.
			boolean IsAlNum = Character.isLetterOrDigit(c) || c == '$' || c == '.' || c == '_';
			// A CR LF pair counts as one line, and a lone CR or LF counts as one line each.
			if (is_eol(c) && !(c=='\n' && prev == '\r'))
				State.lineNumber++;
			switch (Mode)
			{
				case PARSE_INIT:
				{ inQuote = afterCloseQuote = Escaped = InAssign = false;
					State.unit = "";
					Mode = PARSE_CHARS;
				}
				// fall through
				case PARSE_CHARS:
				{
					if (!Escaped)
					{
						// A backslash is held back. The next character skips the delimiter checks
						// and is appended. A quote or backslash is kept alone, anything else keeps
						// its backslash: \" gives ", while \; stays \; and does not end the unit.
						if (c == '\\') Escaped = true;
						else if (c == '"')
						{
							if (afterCloseQuote) assert_error(State, "Expecting semicolon after assignment data or backslash-escaped double-quote");
							// After a closing quote, any further quote before the unit ends raises
							// an error; afterCloseQuote clears only when a new unit starts.
							if (inQuote) afterCloseQuote = true;
							inQuote = !inQuote;
						}

						if (!inQuote)
						{
							// Splits the trimmed header at its first space, so "name some data"
							// gives name "name" and data "some data". The nested call consumes
							// input through the matching '}'.
							if (c == '{')
							{
								if (InAssign) assert_error(State, "Section begins inside of assignment");
								State.unit = State.unit.trim();
								String Name, Data;
								Name = State.unit;
								Data = "";
								int SpacePos = State.unit.indexOf(' ');
								if (SpacePos != -1)
								{
									Name = State.unit.substring(0, SpacePos);
									Data = State.unit.substring(SpacePos+1, State.unit.length());
								}
								Name = trim_and_dequote(Name);
								Data = trim_and_dequote(Data);
								jptf_2 NewSection = new jptf_2(this, Name, Data);
								if (NewSection.parse_section(State) != null)
									addElement(NewSection);
								Mode=PARSE_INIT;
							}
							else if (c == '}')
							{
								if (InAssign) assert_error(State, "End-of-section before end-of-assignment");
								// Ends this level; the caller resumes with Mode reset to
								// PARSE_INIT.
								return this;
							}
							else if (c == ';')
							{
								// Splits at the first '='; "flag;" gives an assignment with empty
								// data. Traced: a = "x\"y"; collects a = "x"y", so the data
								// becomes x"y, the inverse of insert_escape_characters.
								State.unit = State.unit.trim();
								String Name, Data;
								Name = State.unit;
								Data = "";
								int EqualsPos = State.unit.indexOf('=');
								if (EqualsPos != -1)
								{
									Name = State.unit.substring(0, EqualsPos);
									Data = State.unit.substring(EqualsPos+1);
								}

								Name = trim_and_dequote(Name);

								// Only the surrounding quotes are stripped from the data
								Data = Data.trim();
								if (Data.startsWith("\""))
									Data = Data.substring(1);
								if (Data.endsWith("\""))
									Data = Data.substring(0, Data.length()-1);

								jptf_2 NewPtf = new jptf_2(this, Name, Data);
								NewPtf.m_is_section = false;
								addElement(NewPtf);
								Mode=PARSE_INIT;
							}
							else if (c == '=')
							{
								if (InAssign)
								{
									// The '=' is appended first so the error message shows it.
									State.unit += c;
									assert_error(State, "Second equals (=) in assignment; possible missing semicolon");
								}
								if (State.unit.length() == 0)
									assert_error(State, "Missing assignment-name");
								InAssign = true;
							}
							else if (c == '#')
							{
								// Mode moves to PARSE_COMMENT, so '#' is not appended. The pending
								// unit survives the comment line and can still be finished
								// afterwards, with the comment node added before it.
								Mode = PARSE_COMMENT;
								commentText = "";
							}
						}
					}
					else
					{
						Escaped = false;

						if (c != '"' && c != '\\')
							State.unit += "\\";
					}

					// A backslash only sets the Escaped flag above;
					// it is not appended here.
					if (!Escaped && Mode == PARSE_CHARS)
					{
						if (State.unit.length() == 0)
						{
							if (!inQuote && IsSpace)
								break; // skip leading blanks
							if (!IsAlNum)
								assert_error(State, "Invalid or unexpected character \""+c+"\"");
						}
						State.unit += c;
					}
					break;
				}
				case PARSE_COMMENT:
				{
					// The check on r comes first because the char cast of -1 is not a line end.
					// The line break itself is not stored in the comment.
					if (r != -1 && c != '\n' && c != '\r')
					{
						commentText += c;
						break;
					}

					jptf_2 NewPtf = new jptf_2(this, "", commentText);
					NewPtf.m_is_section = false;
					NewPtf.m_is_comment = true;
					addElement(NewPtf);
					// Returns to PARSE_CHARS, not PARSE_INIT, keeping any unit begun before the
					// '#'.
					Mode = PARSE_CHARS;
					break;
				}
				default:
					break;
			} // end switch(Mode)
			prev = c;
		}
	}

	/**
	 * One-line mode replaces each line separator with a space.
	 */
	private static void appendln(StringBuffer Dest, String Data, boolean OneLine)
	{
		Dest.append(Data);
		if (OneLine)
			Dest.append(" ");
		else
			Dest.append(System.getProperty("line.separator"));
	}

	/**
	 * Indentation grows by three spaces per level, or one in one-line mode. A file root writes no
	 * header or braces and adds no indent, so its children start at column zero. Data is escaped;
	 * assignment data is quoted and section data is not. Names and comments are written as they
	 * are.
	 */
	private void writer(StringBuffer Dest, String Indent, boolean OneLine)
	{
		if (!m_is_stored) return;
		String lineName, lineData;

		if (is_comment())
			appendln(Dest, Indent+"#"+m_data, OneLine);
		else
		{
			lineData = m_data != null ? m_data : "";
			lineData = insert_escape_characters(lineData);
			lineName = get_name();

			if (is_section() && !is_file())
			{
				appendln(Dest, Indent+lineName+" "+lineData, OneLine);
				appendln(Dest, Indent+"{", OneLine);
			}
			else if (is_assignment())
				appendln(Dest, Indent+lineName+" = \""+lineData+"\";", OneLine);
		}

		int Count = get_child_count();
		for (int i=0; i<Count; i++)
		{
			jptf_2 Child = get_child(i);
			if (Child != null)
				Child.writer(Dest, Indent+((is_file()) ? "" : (OneLine ? " " : "   ")), OneLine);
			else
			{
				System.out.println("jptf.writer: null child-node at index #"+Integer.toString(i) +
					" in " + toStringUnit());
			}
		}
		if (is_section() && !is_file())
			appendln(Dest, Indent+"}", OneLine);
	}

	/**
	 * Renders one line for this node only, with no escaping and no children; get_path_to_root and
	 * writer's messages rely on it.
	 */
	public String toStringUnit()
	{
		if (m_is_comment)
			return "#" + m_data;
		if (m_is_section)
			return m_name + (m_data.equals("") ? "" : " "+m_data);
		return m_name+" = \""+m_data+"\";";
	}

	public String toString()
	{
		String sVal;
		if (verboseToString)
			sVal = toStringDeep();
		else
			sVal = toStringUnit();
		return sVal;
	}

	public String toStringWide()
	{
		StringBuffer sbVal = new StringBuffer("");

		writer(sbVal, "", true);
		return sbVal.toString();
	}

	public String toStringDeep()
	{
	  StringBuffer sbVal = new StringBuffer("");
		
		writer(sbVal, "", false);
		return sbVal.toString();
	}

	/**
	 * Returns false, after printing a message, when the file cannot be written.
	 */
	public boolean write_ptf_file(String Filename)
	{
		String filedata = toStringDeep();
		try
		{
			File f = new File(Filename);
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			bw.write(filedata);
			bw.flush();
			bw.close();
			return true;
		}
		catch (Exception Ex)
		{
			System.out.println("jptf.write_ptf_file: Unable to write file ("+Filename+")");
			return false;
		}
	}

	/**
	 * File roots read from disk carry their filename as their name, so they write back to the same
	 * file.
	 */
	public boolean write_ptf_file() { return write_ptf_file(get_name()); }

	/**
	 * Copies this node's kind flags and children into the argument, which keeps its own name, data
	 * and existing children. Sections are copied deeply, while each other child becomes a plain
	 * assignment or comment. m_is_stored is not copied.
	 */
	public void copy_ptf(jptf_2 Original)
	{
		jptf_2 OldChild, NewChild;
		Original.m_is_section = this.m_is_section;
		Original.m_is_file = this.m_is_file;
		Original.m_is_comment = this.m_is_comment;
		for (int i=0; i < get_child_count(); i++)
		{
			OldChild = get_child(i);
			if (OldChild.is_section())
			{
				NewChild = new jptf_2(Original, OldChild.m_name, OldChild.m_data);
				NewChild.m_is_section = true;
				Original.addElement(NewChild);
				OldChild.copy_ptf(NewChild);
			}
			else if (!OldChild.is_comment())
			{
				NewChild = new jptf_2(Original, OldChild.m_name, OldChild.m_data);
				NewChild.m_is_section = false;
				Original.addElement(NewChild);
			}
			else
			{
				NewChild = new jptf_2(Original, "", OldChild.m_data);
				NewChild.m_is_section = false;
				NewChild.m_is_comment = true;
				Original.addElement(NewChild);
			}
		}
	}

	protected jptf_2 remove_child(int i)
	{
		// The removed node keeps its m_parent link.
		jptf_2 Ptf = get_child(i);
		removeElementAt(i);
		return Ptf;
	}

	protected jptf_2 remove_child(jptf_2 Ptf)
	{
		// Matches by identity, not equals.
		for (int i=0; i<get_child_count(); i++)
			if (get_child(i) == Ptf)
			{
				removeElementAt(i);
				return Ptf;
			}
		return null; // Not found
	}

	/**
	 * Clears parent links and child lists throughout the subtree.
	 */
	protected void remove_references()
	{
		for (int i=0; i < get_children().size(); i++)
			get_child(i).remove_references();
		m_parent = null;
		get_children().removeAllElements();
	}

	public boolean delete_children()
	{
		while (get_children().size() > 0)
		{
			get_child(0).remove_references();
			removeElementAt(0);
		}
		return true;
	}

	public boolean delete_ptf(jptf_2 ChildPtf)
	{
		// A null argument removes every child. A node that is not a direct child gives false; on
		// success, only the parent link is cleared and the subtree is kept.
		if (ChildPtf == null) return delete_children();

		jptf_2 Ptf=null;
		int i;
		for (i = 0; i < get_child_count(); i++)
		{
			Ptf = get_child(i);
			if (ChildPtf == Ptf)
				break;
			Ptf = null;
		}
		if (i >= get_child_count() || ChildPtf != Ptf)
		{
			// Path not found
			return false;
		}

		removeElementAt(i);
		ChildPtf.m_parent = null; // Essentially de-parent it
		return true;
	}

	public String get_path_to_root()
	{
		jptf_2 Ptf = this;
		// Joins the toStringUnit of each ancestor with '/', starting from the root. Assignment
		// units contain quotes and '=', so the result is not a path that find_or_build_path
		// accepts.
		String Path = toStringUnit();
		while ((Ptf = Ptf.get_parent()) != null)
			Path = Ptf.toStringUnit() + "/" + Path;
		return Path;
	}

	public static void dump_message(String Title, Object Message) { JOptionPane.showOptionDialog(null, Message, Title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null); }

	public static void main(String args[])
	{
		String Filename;
		jptf_2 Ptf;

		for (int i=0; i < args.length; i++)
		{
			Filename = args[i];
			// Arguments starting with '-' are skipped; each existing file is parsed and printed,
			// and exceptions are reported per file.
			if (!Filename.startsWith("-"))
			{
				File f = new File(Filename);
				if (f.exists())
				{
					try
					{
						Ptf = new_jptf_from_file_validated(Filename);
						System.out.println(Ptf.toStringDeep());
					}
					catch (Exception ExErr)
					{
						System.out.println("jptf.main(): Exception with file "+Filename+":");
						System.out.println("  "+ExErr.toString());
					}
				}
				else
					System.out.println("jptf.main(): bad or missing file " + Filename);
			}
		}
	}
}
