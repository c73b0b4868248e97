import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The start: every class that plugins.config names is built into the jar or still on the pom's exclude list. */
public class PluginsConfigTest {

	@Test
	public void everyMenuEntryIsBuiltOrExcluded() throws Exception {
		String pom = new String( Files.readAllBytes( Paths.get( "pom.xml" ) ), StandardCharsets.UTF_8 );
		List<String> lines = Files.readAllLines( Paths.get( "src/main/resources/plugins.config" ), StandardCharsets.UTF_8 );
		int entries = 0;
		for ( String line : lines ) {
			if ( line.startsWith( "#" ) || line.trim().isEmpty() ) continue;
			String cls = line.substring( line.lastIndexOf( ',' ) + 1 ).trim();
			boolean built = new File( "target/classes/" + cls + ".class" ).isFile();
			boolean excluded = pom.contains( "<exclude>" + cls + ".java</exclude>" );
			assertTrue( cls + " is neither built nor excluded", built || excluded );
			entries++;
		}
		assertTrue( new File( "target/classes/plugins.config" ).isFile() );
		assertTrue( entries == 16 );
	}
}
