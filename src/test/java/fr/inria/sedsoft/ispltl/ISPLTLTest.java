/*
 * These tests run the translator end to end. translate writes a property's observers to a
 * temporary file, checks that every observer name it reads is also declared, and splits the text
 * into blocks keyed by observer name. Observer numbering follows the parser's traversal, so find
 * locates an observer by a fragment of its text instead of guessing its number. printed captures
 * standard output so that the messages ErrorReporter prints can be compared exactly. The tests
 * cover operator translation, syntax errors with positions, a missing argument and the byte order
 * mark.
 */
package fr.inria.sedsoft.ispltl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ISPLTLTest {

	/**
	 * Translates the property into a temporary file and returns its observers by name, each with
	 * its header line and rules. Every flag or output that a rule reads must be declared.
	 */
	static Map<String, String> translate(String property) {
		String text;
		try {
			File file = File.createTempFile("observer", ".txt");
			file.deleteOnExit();
			new ISPLTL().createAutomataFile(file.getPath(), property);
			text = Files.readString(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Any word of the form obs, digits, underscore, word, or the word decided counts as a
		// read; it is declared only if it starts a line and is followed by " : ".
		Matcher read = Pattern.compile("\\b(obs\\d+_\\w+|decided)\\b").matcher(text);
		while (read.find()) {
			assertTrue(read.group(1) + " is not declared", text.contains("\n" + read.group(1) + " : "));
		}
		Map<String, String> observers = new HashMap<>();
		// A block starts at a header "observer NAME", a tab and a comment ending in CRLF, and runs
		// lazily to the first endobserver. Text written with bare LF line endings would yield no
		// blocks.
		Matcher block = Pattern.compile("observer (\\w+)\t// [^\\r]*\\r\\n(?s:.*?)endobserver").matcher(text);
		while (block.find()) {
			observers.put(block.group(1), block.group());
		}
		return observers;
	}

	/** The name of the one observer whose text holds the given part. */
	static String find(Map<String, String> observers, String part) {
		String found = null;
		for (Map.Entry<String, String> entry : observers.entrySet()) {
			if (entry.getValue().contains(part)) {
				// The first match leaves found null and passes; a second match fails because found
				// is already set.
				assertEquals("more than one observer holds " + part, null, found);
				found = entry.getKey();
			}
		}
		assertTrue("no observer holds " + part, found != null);
		return found;
	}

	/** What the action prints on standard output. */
	static String printed(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure everything printed is in the buffer before it is read back.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			// Restoring in finally keeps a failing action from leaving later tests writing into
			// the buffer.
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void translatesTemporalOperatorsIntoObservers() {
		Map<String, String> obs = translate("(F <= # 3 a) & ((G <= # 4 b) & (X <= # 2 (c U <= # 5 d)))");
		// Four atoms, three temporal observers (F, G and a single X(until)), two ands and the
		// score make 10.
		assertEquals(10, obs.size());
		String a = find(obs, "' = a);"), b = find(obs, "' = b);"), c = find(obs, "' = c);"), d = find(obs, "' = d);");
		String f = find(obs, "// finally"), g = find(obs, "// globally"), xu = find(obs, "// X(until)");
		assertTrue(obs.get(f).contains(f + "_count : [0..3];") && obs.get(f).contains("& " + a + "_output ->"));
		assertTrue(obs.get(g).contains(g + "_count : [0..4];") && obs.get(g).contains("& !" + b + "_output ->"));
		// The X bound of 2 gives the lower limit -2 and the U bound of 5 the upper limit 5.
		assertTrue(obs.get(xu).contains(xu + "_count : [-2..5];")
				&& obs.get(xu).contains("!" + d + "_output & " + c + "_output & " + xu + "_count < 5"));
		// The top and reads the finally and the inner and, which reads the globally and the X(until).
		assertTrue(obs.get("obs0").startsWith("observer obs0\t// and"));
		String inner = find(obs, "observer obs1\t// and");
		assertTrue(obs.get("obs0").contains(f + "_decided") && obs.get("obs0").contains(inner + "_output"));
		assertTrue(obs.get(inner).contains(g + "_output") && obs.get(inner).contains(xu + "_output"));
		assertTrue(obs.get("score").contains("(score' = obs0_output ? 1 : 0);"));
	}

	@Test
	public void syntaxErrorIsReportedWithLineAndColumnAndWritesNoObserver() {
		String property = "// check\nF <= # 10 /* x\n */ (x";
		List<Map<String, String>> written = new ArrayList<>();
		// The list carries translate's result out of the lambda while printed collects what it
		// writes.
		String out = printed(() -> written.add(translate(property)));
		assertEquals("-- line 3 col 7: expecting \")\"", out.trim());
		// An empty map means the file holds no observer block after the error.
		assertTrue(written.get(0).isEmpty());
		Parser parser = new Parser(new ByteSource(property.getBytes()));
		printed(parser::parse);
		// Only one error is counted, with no cascade after end of input.
		assertEquals(1, parser.errors.count);
	}

	@Test
	public void mainWithoutArgumentSaysSo() {
		assertEquals("-- no input supplied", printed(() -> ISPLTL.main(new String[0])).trim());
	}

	@Test
	public void byteOrderMarkIsSkippedAndABadOneRejected() {
		byte[] text = "/* \u00e9t\u00e9 */ F <= # 2 (x".getBytes(StandardCharsets.UTF_8);
		byte[] marked = new byte[text.length + 3];
		// These three bytes are the UTF-8 byte order mark.
		marked[0] = (byte) 0xEF;
		marked[1] = (byte) 0xBB;
		marked[2] = (byte) 0xBF;
		System.arraycopy(text, 0, marked, 3, text.length);
		Parser parser = new Parser(new ByteSource(marked));
		// Columns count characters from after the mark, so each accented letter takes one.
		assertEquals("-- line 1 col 22: expecting \")\"", printed(parser::parse).trim());
		try {
			// A first byte of 0xEF that is not followed by the rest of the mark makes the
			// constructor throw ParseError.
			new ByteSource(new byte[] { (byte) 0xEF, 'a', 'b' });
			fail("a bad mark is accepted");
		} catch (ParseError expected) {
		}
	}
}
