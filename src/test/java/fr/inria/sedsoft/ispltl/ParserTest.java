/*
 * These tests check parsing decisions through what they produce: the observers written for a
 * property, or the messages printed when it is rejected. They cover how X combines with U, which X
 * is strict, missing bounds, when non-temporal sides merge into one atom, and the typing of
 * relations. errors parses without translating and asserts that the printed text and the error
 * count agree.
 */
package fr.inria.sedsoft.ispltl;

import static fr.inria.sedsoft.ispltl.ISPLTLTest.find;
import static fr.inria.sedsoft.ispltl.ISPLTLTest.printed;
import static fr.inria.sedsoft.ispltl.ISPLTLTest.translate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class ParserTest {

	/** What parsing the property prints; with no error it is empty. */
	private static String errors(String property) {
		Parser parser = new Parser(new ByteSource(property.getBytes()));
		String out = printed(parser::parse);
		// The count is positive exactly when something was printed; on a mismatch the printed text
		// is shown.
		assertEquals(out, parser.errors.count > 0, !out.isEmpty());
		return out;
	}

	@Test
	public void nextOverUntilInsideAndIsReadAsItsOperand() {
		Map<String, String> obs = translate("(X (a U <= # 3 b)) & c");
		String xu = find(obs, "// X(until)"), c = find(obs, "' = c);");
		String and = obs.get("obs0");
		assertTrue(and.startsWith("observer obs0\t// and"));
		assertTrue(and.contains(xu + "_output") && and.contains(xu + "_decided") && and.contains(c + "_output"));
		assertFalse(and.contains("& obs0_output"));
		obs = translate("X (a U <= # 3 b)");
		// An X without a bound counts one step, hence the lower limit -1.
		assertTrue(obs.get("obs0").startsWith("observer obs0\t// X(until)") && obs.get("obs0").contains("[-1..3]"));
	}

	@Test
	public void onlyTopLevelNextIsStrict() {
		assertTrue(translate("X <= # 2 a").get("obs0")
				.contains("[] !decided & obs0_count = 2 -> (obs0_output' = obs1_output) & (decided' = true);"));
		assertTrue(translate("F <= # 5 (X a)").get("obs1")
				.contains("[] obs1_count = 1 -> (obs1_decided' = true) & (obs1_output' = obs2_output);"));
	}

	@Test
	public void missingBoundIsReportedWithoutException() {
		// Column 3 is where a is found in place of "<=".
		assertEquals("-- line 1 col 3: expecting \"<=\"", errors("F a").trim());
		assertEquals("-- line 1 col 8: expecting number", errors("G <= # p").trim());
		assertEquals("-- line 1 col 8: expecting \"#\"", errors("a U <= b").trim());
		// A missing bound writes no observers at all.
		assertTrue(translate("X <= # b").isEmpty());
	}

	@Test
	public void untilIsNextUntilOnlyUnderNext() {
		Map<String, String> obs = translate("(X a) & (b U <= # 3 c)");
		String until = obs.get(find(obs, "// until"));
		// Splitting on "[] " and subtracting one counts the rules; a plain until has three.
		assertEquals(3, until.split("\\[\\] ").length - 1);
		obs = translate("X <= # 2 (a U <= # 3 b)");
		// With a bound of 2 on X, the X(until) counter starts at -2.
		assertTrue(obs.get("obs0").startsWith("observer obs0\t// X(until)") && obs.get("obs0").contains("[-2..3]"));
	}

	@Test
	public void onlySidesWithoutTemporalPartMerge() {
		Map<String, String> obs = translate("a | (b | (X <= # 2 d))");
		assertTrue(obs.get("obs0").contains("// or") && obs.get("obs0").contains(find(obs, "' = a);") + "_output"));
		obs = translate("((F <= # 3 c) | b) & a");
		assertTrue(obs.get("obs0").contains("// and") && obs.get("obs0").contains(find(obs, "' = a);") + "_output"));
		// One atomic observer and the score observer.
		for (String atom : new String[] { "false => b", "true | false", "a => b", "a | true" }) {
			// Formulas made only of atoms and constants collapse into a single atomic observer.
			assertEquals(atom, 2, translate(atom).size());
		}
		assertTrue(translate("(F <= # 3 a) & b").get("obs0").contains("// and"));
		// An and over an or with a temporal side is rejected, as is an implication with a temporal
		// right side under G.
		assertFalse(errors("a & ((F <= # 3 b) | c)").isEmpty());
		assertFalse(errors("G <= # 5 (a => (F <= # 2 b))").isEmpty());
	}

	@Test
	public void relationsTakeNumericExpressions() {
		for (String relation : new String[] { "x > 3", "temp <= 30", "2 * x >= y / 3", "x * 2 = 4", "2 * 3 > 4" }) {
			Map<String, String> obs = translate(relation);
			// A relation is copied verbatim into the atomic observer's output assignment.
			assertTrue(relation, obs.get("obs0").contains("(obs0_output' = " + relation + ");"));
		}
		assertTrue(translate("F <= # 10 (x > 3)").get("obs1").contains("(x > 3)"));
		assertTrue(errors("(true) > x").contains("expecting numeric"));
		assertTrue(errors("(true) * 2").contains("expecting numeric"));
		// Comparing a boolean operand with a number is reported as a type mismatch, even when the
		// boolean side is a temporal formula.
		assertTrue(errors("(true) = 3").contains("type mismatch"));
		assertTrue(errors("(F <= # 2 a) = 3").contains("type mismatch"));
	}
}
