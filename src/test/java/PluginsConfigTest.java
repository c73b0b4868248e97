/*
 * Checks the plugin menu file against the build output, so it needs compiled classes under target.
 * Each line that is not a comment or blank must end, after its last comma, with a class name whose
 * class file exists. It must also quote that name with underscores shown as spaces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The start: every class that plugins.config names is built into the jar, under ImageJ's default command name. */
public class PluginsConfigTest {

	@Test
	public void everyMenuEntryIsBuilt() throws Exception {
		List<String> lines = Files.readAllLines( Paths.get( "src/main/resources/plugins.config" ), StandardCharsets.UTF_8 );
		int entries = 0;
		for ( String line : lines ) {
			if ( line.startsWith( "#" ) || line.trim().isEmpty() ) continue;
			String cls = line.substring( line.lastIndexOf( ',' ) + 1 ).trim();
			assertTrue( cls + " is not built", new File( "target/classes/" + cls + ".class" ).isFile() );
			// For example, xCanny_Edge needs "xCanny Edge" in quotes on the same line.
			assertTrue( line, line.contains( "\"" + cls.replace( '_', ' ' ) + "\"" ) );
			entries++;
		}
		assertTrue( new File( "target/classes/plugins.config" ).isFile() );
		// The entry count is fixed, so adding or removing a menu entry means changing this number.
		assertEquals( 16, entries );
	}
}
