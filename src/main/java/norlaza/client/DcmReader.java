/*
 * Walks one source directory and writes a UTF-8 text info file for each DICOM image found there
 * into a separate info directory. Each image is read with DcmImage in header-only mode, and its
 * patient data and ImageInfo fill a [PATIENT] and an [IMAGE] section. Names with a listed
 * non-image extension are skipped, as are later frames of numbered single-frame series. An image
 * is also skipped when a .txt file with the same base name already sits in the source directory.
 */
package norlaza.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;

import norlaza.pmdicom.StorageMsgIn;

import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class DcmReader {

	public static void main(String[] args) {
		       
		// Lists the .txt files already present in the source directory, matching the extension
		// case-insensitively.
		FilenameFilter txtFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".txt")) {
                    return true;
                }
                return false;
            }
        };

		FilenameFilter acceptableFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
            	String lwName = name.toLowerCase();
                if (lwName.endsWith(".dcm") || lwName.endsWith(".")) {
                    return true;
                }
                return false;
            } 
        }; 
        
        String infoDir = ""; //where the info files are written
  	    File sourceDir = null;
        
        System.out.println("Starting");
        
        // Exactly two leading arguments are used, and fewer ends the program with status 1.
        if(args.length < 2) 
        {
	         System.out.println("Usage: source_directory info_directory");
	         System.out.println("\n---Example---");
	         System.out.println("../images %temp%/infos");
	         System.exit(1);
        }
        
		// A slash is appended when missing so file names can be joined directly, e.g. "../images"
		// becomes "../images/".
		String srcDir = "";
		if (args[0].endsWith("/"))
			srcDir = args[0];
		else
			srcDir = args[0] + "/";
		
		infoDir = "";
		if (args[1].endsWith("/"))
			infoDir = args[1];
		else
			infoDir = args[1] + "/";

		System.out.println("Info path: " + infoDir);
		System.out.println("Image path: " + srcDir);
		
		sourceDir = new File(srcDir);
		
		
  	    if(sourceDir != null)
   		{
   		    String[] fileList = null;
   		    String[] txtList = new String[] {""};
   		    // File.list returns null when the path is not a readable directory, which is checked
   		    // below.
   		    fileList = sourceDir.list();
   		    txtList = sourceDir.list(txtFilter);
   		    
   		    if (fileList == null)
   		    {
   		    	System.out.println("filesList == Null! SourceDir was: " + sourceDir.getPath());
   		    	System.exit(0);
   		    }
   		    // Creates the info directory and any missing parents before writing starts.
   		    File target = new File(infoDir); 
   		    target.mkdirs();
   		 	for (String fileName: fileList) 
   		 	{
         	    boolean found = false;
   		 		File sourceImage = null;
   		 		boolean isSingleFrame = false;
   		 		
   		 		String dcmWithoutExtension = "";
   		 		String dcmName = fileName.toLowerCase();
   		 		// Any run of three digits marks a single-frame series file. Of these, only names
   		 		// containing "001" but not "_[1-9]001" or "dcm[1-9]001" pass the next check:
   		 		// "ct_001.dcm" is read, while "ct_002.dcm" and "ct_2001.dcm" are skipped.
   		 		if(dcmName.matches(".*\\d{3}.*"))
   		 		{
   		 			isSingleFrame = true;
   		 		}   		 		
   		 		
   		 		if (dcmName.endsWith(".txt") || dcmName.endsWith(".xml") || dcmName.endsWith(".pro")
   		 				|| dcmName.endsWith(".stl") || dcmName.endsWith(".jar") || dcmName.endsWith(".bat"))
   		 			continue;
   		 		
   		 		// of a single-frame series only the first frame (...001...) is read
   		 		if (isSingleFrame && !(dcmName.matches(".*001.*") && !dcmName.matches(".*_[1-9]001.*") && !dcmName.matches(".*dcm[1-9]001.*")))
   		 			continue;
   		 		
   		 		// A single-frame name without ".dcm" keeps its whole name as the key, so "ct.001"
   		 		// is compared as "ct.001" rather than "ct".
   		 		if (isSingleFrame && dcmName.endsWith(".dcm"))
   		 			dcmWithoutExtension = removeExtension(dcmName);
   		 		else if (isSingleFrame)
	   		 			dcmWithoutExtension = dcmName;
   		 		else 
	   		 			dcmWithoutExtension = removeExtension(dcmName);
				
				// skip images that already have an info file
				for (int j = 0; j < txtList.length; j++)
				{
					// Both sides are lowercased, so case is ignored.
					if (removeExtension(txtList[j].toLowerCase()).equals(dcmWithoutExtension))
					{
						// A matching info file was found, so this image is not read again.
						found = true;
						break;
					}
				}
				if (found)
					continue;
				else
				{
					System.out.println("Reading file: " + fileName);
					sourceImage = new File(srcDir + fileName);
    		 	}				
  
				// Header-only mode stops parsing at the pixel data, which keeps reading fast for
				// large images.
				DcmImage infoImage = new DcmImage(true);
   		 		// A load failure is only printed, and the loop goes on with this file.
   		 		try {
    		 		infoImage.loadFile(sourceImage);
				} catch (Exception e) {
					System.out.println("LoadFile error: " + fileName);
				}

				CPatient patientInfo = StorageMsgIn.patientFromAttribList(infoImage.getAttributeList());
    			ImageInfo imgInfo = null;
    			// The info file is written only when a decoded image object was built. Otherwise
    			// nothing is written for this file.
    			if (infoImage.getCDImage() != null)
    			{
    				try 
    				{
    					 imgInfo = infoImage.getCDImage().getImageInfo();
					} catch (Exception e) 
					{
						System.out.println("Error getting image info: " + e.toString());
						// Moves to the next file without writing any info file.
						continue;
					}
	    			try 
	        		{
	        		    // The info file is named after the source file minus its extension, e.g.
	        		    // "img001.dcm" gives infoDir + "img001.txt". An existing file of that name
	        		    // in the info directory is overwritten.
	        		    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
	        		    new FileOutputStream(infoDir + removeExtension(fileName) + ".txt"),"UTF8"));
	        		    System.out.println(patientInfo.getFirstName());
	        		    
	        		    out.write("[PATIENT]\n");
	        		    out.write("PATIENT_ID=" + patientInfo.getPersonID() + "\n");
	        		    out.write("FIRST_NAME=" + patientInfo.getFirstName() + "\n");
	        		    out.write("FAMILYNAME=" + patientInfo.getLastName() + "\n");
	        		    out.write("EXTERNAL_ID=" + patientInfo.getExternalID() + "\n\n");
	        		    
	        		    out.write("[IMAGE]\n");
	        		    out.write("DATE=" + imgInfo.getImageDate() + "\n");
	        		    out.write("IMAGE_TYPE=" + imgInfo.getImageType() + "\n");
	        		    out.write("IMAGE_SUBTYPE=" + imgInfo.getImageSubType() + "\n");
	        		    out.write("IMAGE_FORMAT=" + imgInfo.getImageFormat() + "\n");
	        		    // This marker line appears only for files detected as single-frame series.
	        		    if (isSingleFrame)
	        		    	out.write("IMAGE_IS_SINGLEFRAME=1\n");
	        		    out.close();
					} catch (Exception e) 
					{
	        		    // Write errors go to stderr, and the loop continues with the next file.
	        		    System.err.println("Error: " + e.getMessage());
					}
    			}   		 				
   		 	}
   		}
		
		
	}

    
    /**
     * Cuts off everything up to the last platform file separator, then everything from the last
     * dot. A name without a dot comes back whole, and "scan." becomes "scan".
     */
    public static String removeExtension(String s) 
    {
        String separator = System.getProperty("file.separator");
        String filename;

        // Remove the path upto the filename.
        int lastSeparatorIndex = s.lastIndexOf(separator);
        if (lastSeparatorIndex == -1) 
        	filename = s;
        else 
        	filename = s.substring(lastSeparatorIndex + 1);

        // Remove the extension.
        int extensionIndex = filename.lastIndexOf('.');
        if (extensionIndex == -1) 
        	return filename;
        return filename.substring(0, extensionIndex);
    }

}
