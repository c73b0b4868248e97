package xjava.file;

import java.io.File;
import java.io.FileFilter;

/**
 * Files are judged by the end of their name only; the content is never checked.
 */
public class xImageFileFilter implements FileFilter {
    /**
     * Erweiterung zur Klasse java.io.FileFilter Diese Methode überprüft die
     * übergebene Datei. Gibt sie false zurück, wurde die Datei nicht
     * akzeptiert, bei true wurde sie akzeptiert. Hier wird überprüft, ob es
     * sich um eine Bilddatei handelt, die xImageVolIO lesen kann
     * (tif, tiff, fits, jpg, jpeg, pnm, pgm, ppm, bmp, png, dmp).
     *
     * @param file File der überprüft werden soll
     */
    public boolean accept(File file) {
        // The match is case-insensitive and must cover the whole name, so "A.TIF" passes while
        // "a.tif.bak" does not.
        String path;
        String name;
        //Pfad der zu überprüfenden Datei speichern
        path = file.getAbsolutePath();
        //Slashs ersetzen und den Dateinamen isolieren
        path = path.replace('\\', '/');
        // Only the part after the last separator is checked, so a directory with a matching name
        // is accepted as well.
        name = path.substring(path.lastIndexOf('/') + 1, path.length());
  
        //Überprüfen, ob der Dateityp Akzeptiert wird
        if (name.toLowerCase().matches(".*\\.(tif|tiff|fits|jpg|jpeg|pnm|pgm|ppm|bmp|png|dmp)")) {
            return true;
        } else {
            return false;
        }
    }
    
}
