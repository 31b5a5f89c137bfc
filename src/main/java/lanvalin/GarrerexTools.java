package lanvalin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static file and platform helpers; it cannot be instantiated.
 */
public class GarrerexTools 
{
    private GarrerexTools() {}

    /**
     * @param filename the path to the file to read
     * @return the file as a byte block
     * @throws IOException if the file cannot be found, permission problems, ...
     */
    public static byte[] readAsBytes(String filename) throws IOException
    {     
        return readAsBytes(new File(filename));
    }
    
    /**
     * @param file the path to the file to read
     * @return the file as a byte block
     * @throws IOException if the file cannot be found, permission problems, ...
     */
    public static byte[] readAsBytes(File file) throws IOException
    {
        // The result is sized from the file length at call time. The loop copies 1 MB chunks into
        // it until read returns -1.
        int size = (int)file.length();
        byte data[] = new byte[size];
        
        byte[]buf = new byte[1048576]; //1MB;
        int addr=0;
        int bytesread=1;
        try (FileInputStream fis = new FileInputStream(file))
        {
            while(bytesread>0)
            {
                bytesread = fis.read(buf);
                if (bytesread>0)
                {
                    System.arraycopy(buf, 0, data, addr, bytesread);
                    addr+=bytesread;
                }
            }
        }
        return data;
    }

    /**
     * Uses the platform default charset. With addEmptyLines false, only zero-length lines are
     * skipped, and lines holding only spaces are kept.
     */
    public static LinkedList<String> readTextFile(File file, boolean addEmptyLines) throws IOException
    {
        LinkedList<String> lines = new LinkedList<String>();
        
        BufferedReader reader = null;
        try 
        {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while((line = reader.readLine()) != null) 
            {
                if (!addEmptyLines)
                {
                    if (line.length()<=0) continue;
                }
                lines.add(line);
            }
        } finally 
        {
            if(reader != null) 
            {
                reader.close();
            }
        }
        return lines;
    }
    
    /**
     * Determine if this process is 32-bit or 64-bit, no matter what OS
     * @return true if the process is 64-bit, false otherwise.
     */
    public static boolean is64bitProcess()
    {
        boolean is64Bit = false;
        // When this JVM property is absent, the process is reported as 32-bit.
        String prop = System.getProperty("sun.arch.data.model");
        if (prop != null && prop.contains("64"))
        {
            is64Bit = true;
        }

        return is64Bit;
    }
    
    /**
     * Determine if this process is 32-bit or 64-bit, windows OS only.
     * @return true if the windows process is 64-bit, false otherwise.
     */
    public static boolean is64bitWindowsProcess()
    {
        if(isWindowsOS() && is64bitProcess())
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Determine if this process runs on windows or not.
     * @return true if the process is windows, false otherwise.
     */
    public static boolean isWindowsOS()
    {
        boolean isWindows = false;
        String os = System.getProperty("os.name");
        // Matches "win" anywhere in os.name, ignoring case.
        if(os!=null && os.toLowerCase().indexOf("win")>=0)
        {
            isWindows = true;
        }
        return isWindows;
    }
    
    /**
     * Determine if this process is mac osx or not, false for windows or linux.
     * @return true if the process is mac osx, false otherwise.
     */
    public static boolean isMacOS()
    {
        boolean isMac = false;
        String os = System.getProperty("os.name");
        if(os!=null && os.toLowerCase().indexOf("mac")>=0)
        {
            isMac = true;
        }
        return isMac;
    }

    /**
     * copyFolder must end with a separator, because entry names are joined by plain concatenation,
     * e.g. "out/" + "a/b.txt".
     */
    public static LinkedList<String> unZipFile(String filename, String copyFolder) throws IOException
    {
        final int BUFFER = 2048;

        // Null arguments return null, not an empty list.
        if (filename==null || copyFolder==null)
        {
            return null;
        }
        
        LinkedList<String> unzippedFiles = new LinkedList<String>();

        BufferedOutputStream dest = null;
        FileInputStream fis = new FileInputStream(filename);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

        ZipEntry entry;

        try
        {
            while ((entry = zis.getNextEntry()) != null) 
            {

                if (entry.isDirectory())
                {
                    // Every entry path is checked before anything is created, so an entry such as
                    // "../x" aborts the extraction with IOException.
                    File dir = resolveZipEntry(copyFolder, entry.getName());
                    dir.mkdirs();
                } else
                {
                    File file = resolveZipEntry(copyFolder, entry.getName());
                    File parentDir = file.getParentFile();
                    parentDir.mkdirs();

                    int count;
                    byte data[] = new byte[BUFFER];

                    String destFilename = copyFolder+entry.getName();
                    FileOutputStream fos = new FileOutputStream(destFilename);
                    dest = new BufferedOutputStream(fos, BUFFER);
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zis.read(data, 0, BUFFER)) != -1)
                    {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                    // Only written file paths are collected; directories are not added.
                    unzippedFiles.add(destFilename);
                 }
            }
        } finally
        {
            zis.close();
            if (dest != null)
            {
                dest.close();
            }
        }
        return unzippedFiles;
    }

    /**
     * Resolves a zip entry name against the destination folder and makes sure
     * the result stays inside that folder.
     */
    private static File resolveZipEntry(String copyFolder, String entryName) throws IOException
    {
        // Canonical forms resolve ".." and symbolic links before the comparison.
        File base = new File(copyFolder).getCanonicalFile();
        File target = new File(copyFolder + entryName).getCanonicalFile();
        // Path.startsWith compares whole name components, so "/out/ab" is not inside "/out/a".
        if (!target.toPath().startsWith(base.toPath()))
        {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return target;
    }


    /**
     * If no '/' or '\' at the end of the specified path, this separator (as
     * specific for the OS we are running) will be added
     * @param path 
     */
    public static String addFileSeparatorIfNeeded(String path)
    {
        if (path==null) return null;
        
        String newPath = path;
        // Either slash counts as present, so "dir/" is kept as is on Windows too.
        if (!newPath.endsWith("/") && !newPath.endsWith("\\"))
        {
            newPath+=File.separator;
        }
        
        return newPath;
    }
}
