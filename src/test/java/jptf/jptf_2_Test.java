/*
 * Exercises the jptf_2 tree of sections, assignments and comments: each test builds a tree from a
 * string, stream, classpath resource or temporary file, then checks lookups, edits, merges, copies
 * and the text forms it prints. set_up runs before every test and resets static state that all
 * jptf_2 objects share. write_file and parse_error are helpers: the first saves text to a
 * temporary file and returns its path, the second calls parse_section directly so the raw
 * exception message can be compared.
 */
package jptf;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jptf_2_Test
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Tests compare toStringDeep output with this text, so it must keep the exact layout jptf_2
	 * prints, including the three-space indent per nesting level and the escaped quotes and
	 * backslash.
	 */
	private static final String EXAMPLE = "# top\nserver main\n{\n   port = \"8080\";\n   inner deep\n   {\n      motto = \"say \\\"hi\\\" \\\\ back\";\n   }\n}\n";

	@Before
	public void set_up()
	{
		// Both settings are static, and write_forms_and_file_round_trip turns verboseToString off,
		// so without this reset one test's change would leak into later tests.
		jptf_2.set_parse_handler(null);
		jptf_2.verboseToString = true;
	}

	private String write_file(String Name, String Text) throws Exception
	{
		// TemporaryFolder.newFile fails if the name already exists, so each test passes distinct
		// names.
		File F = m_folder.newFile(Name);
		FileWriter W = new FileWriter(F);
		W.write(Text);
		W.close();
		return F.getPath();
	}

	private static String parse_error(String Text)
	{
		try
		{
			new jptf_2(null, "t", "").parse_section(new jptf_parse_state(new BufferedReader(new StringReader(Text))));
		}
		catch (Exception Ex)
		{
			return Ex.getMessage();
		}
		return null;
	}

	@Test
	public void main_prints_each_file_and_goes_on_after_errors() throws Exception
	{
		String Bad = write_file("bad.ptf", "a = \"x\";\nb = c = d;\n");
		String Good = write_file("good.ptf", EXAMPLE);
		PrintStream Out = System.out;
		ByteArrayOutputStream Buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(Buffer, true));
		// The "-v" flag is consumed rather than opened as a file, and the bad and missing files do
		// not stop the good one from printing.
		try { jptf_2.main(new String[] { "-v", Bad, "missing.ptf", Good }); }
		finally { System.setOut(Out); }
		String Printed = Buffer.toString();
		assertTrue(Printed.startsWith("jptf.main(): Exception with file " + Bad + ":\n  java.lang.Exception: Line 2: Second equals"));
		assertTrue(Printed.contains("\njptf.main(): bad or missing file missing.ptf\n" + EXAMPLE + "\n"));
		assertFalse(Printed.contains("-v"));
	}

	@Test
	public void read_from_file() throws Exception
	{
		String Name = write_file("a.ptf", EXAMPLE);
		// A missing path still yields a file node with no children, while parse_file on that path
		// returns false.
		jptf_2 Ptf = jptf_2.new_jptf_from_file(Name);
		assertTrue(Ptf.is_file());
		assertEquals(Name, Ptf.get_name());
		assertEquals("8080", Ptf.get_data("server main/port"));
		assertEquals(EXAMPLE, jptf_2.new_jptf_from_file_validated(Name).toStringDeep());
		Ptf.add_comment("extra");
		// Re-parsing replaces the children: the added comment is gone, leaving the "# top" comment
		// and the server section.
		assertTrue(Ptf.parse_file());
		assertEquals(2, Ptf.get_child_count());
		// A node from the plain constructor is not a file node, so parse_file refuses it even
		// though the path exists.
		assertFalse(new jptf_2(null, Name, "").parse_file());
		String Missing = new File(m_folder.getRoot(), "none.ptf").getPath();
		assertFalse(jptf_2.new_jptf_file(Missing).parse_file());
		Ptf = jptf_2.new_jptf_from_file(Missing);
		assertTrue(Ptf.is_file());
		assertEquals(0, Ptf.get_child_count());
	}

	@Test
	public void read_from_string()
	{
		// A single top-level section is returned itself; several top-level items are wrapped in a
		// node named tmp_ptf.
		jptf_2 One = jptf_2.new_jptf_from_string("a x { b = \"1\"; }");
		assertEquals("a x", One.toStringUnit());
		assertEquals("1", One.get_data("b"));
		jptf_2 Two = jptf_2.new_jptf_from_string("a = \"1\"; # note");
		assertEquals("tmp_ptf", Two.get_name());
		assertEquals("# note", Two.get_child(1).toStringUnit());
		assertNull(jptf_2.new_jptf_from_string("  "));
		assertNull(jptf_2.new_jptf_from_string("a = \"x"));
	}

	@Test
	public void read_from_stream_and_resource()
	{
		assertEquals(EXAMPLE, jptf_2.new_jptf_from_file(new ByteArrayInputStream(EXAMPLE.getBytes())).toStringDeep());
		assertNull(jptf_2.new_jptf_from_file((InputStream)null));
		// This relies on a classpath resource jptf/resource.ptf whose section s holds a = "1"; a
		// resource that is absent gives null.
		assertEquals("1", jptf_2.new_jptf_from_url("jptf/resource.ptf").get_data("s/a"));
		assertNull(jptf_2.new_jptf_from_url("jptf/none.ptf"));
	}

	@Test
	public void parse_errors_give_line_and_unit()
	{
		assertEquals("Line 1: Unterminated quote\n\na = \"x", parse_error("a = \"x"));
		assertEquals("Line 2: Second equals (=) in assignment; possible missing semicolon\n\nb = c =", parse_error("a = \"1\";\nb = c = d;"));
		assertTrue(parse_error("= \"x\";").startsWith("Line 1: Missing assignment-name"));
		assertTrue(parse_error("a = b {").startsWith("Line 1: Section begins inside of assignment"));
		assertTrue(parse_error("s { a = b }").startsWith("Line 1: End-of-section before end-of-assignment"));
		assertTrue(parse_error("a = \"x\" \"y\";").startsWith("Line 1: Expecting semicolon after assignment data"));
		assertTrue(parse_error("a = \"1\";\r\n\r\n!b = 1;").startsWith("Line 3: Invalid or unexpected character \"!\""));
	}

	@Test
	public void parse_errors_with_handler_null_give_null() throws Exception
	{
		Object Data = new Object();
		assertSame(Data, jptf_2.default_parse_handler(new Exception("x"), Data, "msg"));
		assertNull(jptf_2.new_jptf_from_file(write_file("bad.ptf", "a = b = c;")));
		assertNull(jptf_2.new_jptf_from_file(new ByteArrayInputStream("a = b = c;".getBytes())));
	}

	@Test
	public void parse_keeps_comment_inside_assignment_and_unknown_escapes()
	{
		// The comment inside the assignment becomes child 0, before the assignment. An unknown
		// escape such as \n keeps its backslash, while a doubled backslash becomes one.
		jptf_2 Ptf = jptf_2.new_jptf_from_string("a = # why\n \"x\\ny\\\\z\";");
		assertEquals("# why", Ptf.get_child(0).toStringUnit());
		assertEquals("x\\ny\\z", Ptf.get_data("a"));
	}

	@Test
	public void write_forms_and_file_round_trip() throws Exception
	{
		jptf_2 Ptf = jptf_2.new_jptf_from_file(write_file("a.ptf", EXAMPLE));
		jptf_2 Inner = Ptf.get_child_by_path("server/inner");
		// toStringWide keeps the escapes, while toStringUnit shows the stored value unescaped.
		assertEquals("inner deep {  motto = \"say \\\"hi\\\" \\\\ back\"; } ", Inner.toStringWide());
		assertEquals("motto = \"say \"hi\" \\ back\";", Inner.get_child(0).toStringUnit());
		assertEquals(Inner.toStringDeep(), Inner.toString());
		jptf_2.verboseToString = false;
		assertEquals("inner deep", Inner.toString());
		String Copy = new File(m_folder.getRoot(), "copy.ptf").getPath();
		assertTrue(Ptf.write_ptf_file(Copy));
		assertFalse(Ptf.write_ptf_file(new File(m_folder.getRoot(), "none/copy.ptf").getPath()));
		assertEquals("say \"hi\" \\ back", jptf_2.new_jptf_from_file(Copy).get_data("server/inner/motto"));
		// Marking the "# top" comment as not stored leaves it out of the write, so the re-read
		// text lacks its first 6 characters.
		Ptf.get_child(0).set_is_stored(false);
		Ptf.write_ptf_file();
		assertEquals(EXAMPLE.substring(6), jptf_2.new_jptf_from_file(Ptf.get_name()).toStringDeep());
	}

	@Test
	public void build_and_edit_tree()
	{
		jptf_2 Root = new jptf_2(null, "root", "");
		jptf_2 A = new jptf_2(null, "a", "");
		jptf_2 B = new jptf_2(null, "b", "");
		Root.add_child(A);
		Root.insert_child(B, 0);
		// Adding B under A moves it out of Root, so b appears only inside a.
		A.add_child(B);
		assertSame(A, B.get_parent());
		Root.add_comment("end");
		Root.insert_comment("start", 0);
		// As the expected text shows, this two-argument call yields a section "x 1", while the
		// indexed call below yields an assignment. set_data creates section s on demand and stores
		// 5 as "5" and true as "1".
		Root.add_child_data("x", "1");
		Root.add_child_data("y", "2", 1);
		Root.set_data("s/n", 5);
		Root.set_data("s/f", true);
		Root.set_data("s/t", "t");
		assertTrue(Root.get_section_by_path("x").is_section());
		assertEquals("root { #start y = \"2\"; a { b { } } #end x 1 { } s { n = \"5\"; f = \"1\"; t = \"t\"; } } ", Root.toStringWide().replaceAll(" +", " "));
		assertTrue(Root.delete_ptf(A));
		assertNull(A.get_parent());
		assertFalse(Root.delete_ptf(A));
		jptf_2 S = Root.get_child_by_path("s");
		// Removed children lose their parent, and S also loses its own children.
		Root.delete_children();
		assertEquals(0, Root.get_child_count());
		assertNull(S.get_parent());
		assertEquals(0, S.get_child_count());
	}

	@Test
	public void look_up_by_path()
	{
		jptf_2 Root = jptf_2.new_jptf_from_string("r { s one { a = \"1\"; } s two { a = \"2\"; } }");
		assertEquals("1", Root.get_data("s/a"));
		assertEquals("2", Root.get_data("s two/a"));
		// A "*" name matches any section, and a name followed by data, such as "s two", picks that
		// particular section; "s" alone takes the first match.
		assertEquals("2", Root.get_data("/* two/a"));
		assertSame(Root, Root.get_child_by_path("/"));
		assertNull(Root.get_child_by_path("s three/a"));
		assertNull(Root.get_child_by_path("s/b"));
		// A missing assignment reads as an empty string, not null.
		assertEquals("", Root.get_data("s/b"));
		// "\\/" in a path is a literal slash inside the name, and the second call reuses the
		// section the first one created.
		Root.set_data("srv http:\\/\\/h/port", 80);
		Root.set_data("srv http:\\/\\/h/host", "a");
		assertEquals("srv http://h {  port = \"80\";  host = \"a\"; } ", Root.get_child(2).toStringWide());
	}

	@Test
	public void search_by_assignment()
	{
		jptf_2 Root = jptf_2.new_jptf_from_string("r { id = \"0\"; s one { id = \"1\"; t { id = \"2\"; } } s two { id = \"1\"; } c { } }");
		// The search checks the starting node first and then goes depth first, so "1" finds "s
		// one" before "s two". A section without id matches the empty value.
		assertSame(Root, Root.find_section_by_assignment("id", "0"));
		assertEquals("one", Root.find_section_by_assignment("id", "1").get_data());
		assertEquals("c", Root.find_section_by_assignment("id", "").get_name());
		assertNull(Root.find_section_by_assignment("id", "9"));
		assertEquals(2, Root.get_sections_with_assignment("id", "1").size());
		// A null value matches every section holding id: r, s one, t and s two.
		assertEquals(4, Root.get_sections_with_assignment("id", null).size());
		assertTrue(Root.get_child_by_path("s/id").get_sections_with_assignment("id", null).isEmpty());
	}

	@Test
	public void merge_keeps_existing_values()
	{
		jptf_2 Mine = jptf_2.new_jptf_from_string("r { a = \"1\"; s x { b = \"1\"; } }");
		jptf_2 Theirs = jptf_2.new_jptf_from_string("r { a = \"2\"; c = \"3\"; # note\n s x { b = \"2\"; d = \"4\"; } s y { e = \"5\"; } }");
		// Only missing assignments and sections are added, after the existing children. Existing
		// values win, comments are skipped, and Theirs keeps its children.
		Mine.merge_ptf(Theirs);
		assertEquals("r { a = \"1\"; s x { b = \"1\"; d = \"4\"; } c = \"3\"; s y { e = \"5\"; } } ", Mine.toStringWide().replaceAll(" +", " "));
		assertEquals(1, Theirs.get_child_by_path("s y").get_child_count());
	}

	@Test
	public void copy_nodes()
	{
		jptf_2 Root = jptf_2.new_jptf_from_string("r { a = \"1\"; s x { # c\n b = \"2\"; } z = \"3\"; }");
		jptf_2 S = Root.get_child_by_path("s");
		String Text = Root.toStringDeep();
		// The false flag makes a detached deep copy whose children point to the copy.
		jptf_2 Deep = new jptf_2(S, false);
		assertSame(S, Root.get_child(1));
		assertEquals(S.toStringDeep(), Deep.toStringDeep());
		assertSame(Deep, Deep.get_child(1).get_parent());
		jptf_2 Copy = new jptf_2(null, "t", "");
		S.copy_ptf(Copy);
		assertEquals("t { # c b = \"2\"; } ", Copy.toStringWide().replaceAll(" +", " "));
		// This constructor takes S's place in Root and its children, leaving S empty and the
		// printed tree unchanged.
		jptf_2 Taken = new jptf_2(S);
		assertSame(Taken, Root.get_child(1));
		assertSame(Root, Taken.get_parent());
		assertEquals(0, S.get_child_count());
		assertEquals(Text, Root.toStringDeep());
	}

	@Test
	public void path_to_root()
	{
		jptf_2 Root = jptf_2.new_jptf_from_string("r { s x { a = \"1\"; } }");
		// The path includes the tmp_ptf wrapper and ends with the assignment's own text.
		assertEquals("tmp_ptf/r/s x/a = \"1\";", Root.get_child_by_path("s/a").get_path_to_root());
	}
}
