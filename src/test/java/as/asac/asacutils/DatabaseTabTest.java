/*
 * Runs SQL through the database tab. The update action executes statements and shows the table
 * with its columns, the query action renders rows as an HTML table, and failures come back as
 * exception text in a pre block with class sql-exception.
 */
package as.asac.asacutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DatabaseTabTest {

	@BeforeAll
	public static void start() throws Exception {
		PortalPage.start();
	}

	@Test
	public void updateFillsATableThatQueryReads() throws Exception {
		// DROP TABLE IF EXISTS keeps the test independent of a table left from an earlier run; the
		// three statements are separated by newlines.
		String page = PortalPage.action("database", "update", "sql", "DROP TABLE IF EXISTS asac_test;\nCREATE TABLE asac_test (id INT, name VARCHAR(20));\nINSERT INTO asac_test VALUES (1, 'uno'), (2, 'dos')");
		assertFalse(page.contains("sql-exception"), page);
		assertTrue(page.contains("<b>asac_test</b>: id, name"));

		page = PortalPage.action("database", "query", "sql", "SELECT name FROM asac_test ORDER BY id");
		// Whitespace is stripped so only the markup counts: a header row for name, then uno and
		// dos in id order.
		assertTrue(page.replaceAll("\\s+", "").contains("<tr><th>name</th></tr><tr><td>uno</td></tr><tr><td>dos</td></tr>"), page);
	}

	@Test
	public void statementsWithAnErrorComeBackInSqlException() throws Exception {
		// (?s) lets .* span newlines in the page, and \w+Exception accepts any java.sql exception
		// class named in the text.
		assertTrue(PortalPage.action("database", "update", "sql", "DROP TABLE asac_missing").matches("(?s).*<pre class=\"sql-exception\">java.sql.\\w+Exception: .*asac_missing.*"));
		assertTrue(PortalPage.action("database", "query", "sql", "SELECT * FROM asac_missing").matches("(?s).*<pre class=\"sql-exception\">java.sql.\\w+Exception: .*asac_missing.* doesn.*t exist.*"));
	}

}
