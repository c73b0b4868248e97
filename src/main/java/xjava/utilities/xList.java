/*
 * Collects file paths for processing. listFiles turns a path, or an array of paths, into one flat
 * list; for directories it calls addFiles, which recurses and appends into a single shared list,
 * so the results come out depth-first and in name order. listWildFiles lists one directory and
 * keeps the files whose names match a glob. Every public method returns an empty array, never
 * null, for null input or for a directory that cannot be listed.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class xList {

	// a directory gives its accepted files sorted by name, a file gives itself; never null
	public static String[] listFiles ( String path, FileFilter f ) {
		return listFiles( path, f, false );
	}

	// recursive: descend into subdirectories as well
	public static String[] listFiles ( String path, FileFilter f, boolean recursive ) {
		if ( path == null ) return new String[0];
		ArrayList<String> l = new ArrayList<String>();
		File p = new File( path );
		// A path that names a file is returned as given, without the filter, so the filter only
		// applies to the contents of directories.
		if ( p.isFile() ) return new String[] { path };
		addFiles( p, f, recursive, l );
		return l.toArray( new String[0] );
	}

	public static String[] listFiles ( String[] paths, FileFilter f, boolean recursive ) {
		if ( paths == null ) return new String[0];
		ArrayList<String> l = new ArrayList<String>();
		for ( int i = 0; i < paths.length; i++ )
			l.addAll( Arrays.asList( listFiles( paths[i], f, recursive ) ) );
		return l.toArray( new String[0] );
	}

	private static void addFiles ( File dir, FileFilter f, boolean recursive, ArrayList<String> l ) {
		File[] fs = dir.listFiles();
		// File.listFiles gives null when dir is not a directory or cannot be read, and that case
		// adds nothing.
		if ( fs == null ) return;
		Arrays.sort( fs );
		for ( int i = 0; i < fs.length; i++ ) {
			// The contents of a subdirectory are inserted where its name sorts, for example a,
			// b/x, c.
			if ( fs[i].isFile() && ( f == null || f.accept( fs[i] ) ) ) l.add( fs[i].getPath() );
			else if ( recursive && fs[i].isDirectory() ) addFiles( fs[i], f, recursive, l );
		}
	}

	// expands '*' and '?' in the file name part of pattern; sorted by name, never null
	public static String[] listWildFiles ( String pattern ) {
		if ( pattern == null ) return new String[0];
		String p = pattern.replace( '\\', '/' );
		int s = p.lastIndexOf( '/' );
		File dir = new File( s < 0 ? "." : ( s == 0 ? "/" : p.substring( 0, s ) ) );
		PathMatcher m = FileSystems.getDefault().getPathMatcher( "glob:" + p.substring( s + 1 ) );
		ArrayList<String> l = new ArrayList<String>();
		File[] fs = dir.listFiles();
		if ( fs == null ) return new String[0];
		Arrays.sort( fs );
		// Each result keeps the pattern's directory prefix as written, after the backslashes are
		// replaced.
		for ( int i = 0; i < fs.length; i++ )
			if ( fs[i].isFile() && m.matches( Paths.get( fs[i].getName() ) ) )
				l.add( s < 0 ? fs[i].getName() : p.substring( 0, s + 1 ) + fs[i].getName() );
		return l.toArray( new String[0] );
	}

}
