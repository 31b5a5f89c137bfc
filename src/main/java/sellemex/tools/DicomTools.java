package sellemex.tools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/** 
 * This class contains some DICOM related utility methods.
 */
public class DicomTools {
	
	// <p> Currently used transfer syntax:
	// <li> Implicit VR explicit VR float little endian TS_ImplicitVRLittleEndianID.
	// <li> Explicit VR explicit VR float little endian TS_ExplicitVRLittleEndianID.
	// <li> Explicit VR explicit VR float big endian TS_ExplicitVRBigEndianID.
	// <li> Deflated Explicit VR Little Endian Transfer Syntax TS_DeflatedExplicitVRLittleEndianID.
	// <li> PixelMed private Bzip2 compressed DICOM transfer syntax.
	public static final int TS_ImplicitVRLittleEndianID =	0;
	public static final int TS_ExplicitVRLittleEndianID =	1;
	public static final int TS_ExplicitVRBigEndianID =		2;
	
    public static final int TS_DeflatedExplicitVRLittleEndianID = 3;
	
    public static final int TS_PixelMedBzip2ExplicitVRLittleEndian = 4;
 
    // <b> Supplemented transfer syntaxes of this and additional DICOM libraries </b>
    // <p> The array is synchronized with above defined transfer syntax constants.
    public static final String[] TRANSFER_SYNTAXES = new String[5]; 
        
	static{
		TRANSFER_SYNTAXES[0] = "1.2.840.10008.1.2"; 		// TS_ImplicitVRLittleEndianID
        TRANSFER_SYNTAXES[1] = "1.2.840.10008.1.2.1";  		// TS_ExplicitVRLittleEndianID
        TRANSFER_SYNTAXES[2] = "1.2.840.10008.1.2.2";  		// TS_ExplicitVRBigEndianID
        TRANSFER_SYNTAXES[3] = "1.2.840.10008.1.2.1.99";
        TRANSFER_SYNTAXES[4] = "1.3.6.1.4.1.5962.300.1";
	}
	
	// Length of DICOM UID (including root, dots, and other information)
	private static final int LEN_DICOM_UID = 64;
	
	// <p> The root of the generated UID consists urn type, id, number, organization info 
	// and service info parts in it.
    private static final String PM_DICOM_UID_ROOT = "2.16.840.1.113669.632.10.";
    
	//  <p> Separator between the parts of a UID.
    private static final String UID_SEPARATOR = ".";
	
    // <p> Counter appended to generated UIDs.
    private static short m_Cnt = 1;
    
    /** Private constructor to prevent instantiation. */
    private DicomTools(){
    	
    }

    /**
     * <br> Generating a unique id. See DICOM 4.3.1 Unique Identifiers.
     * <br> Format: "2.16.840.1.113669.XXX.DATETIME.PMIMAGEID.COUNTER"
     * 
     */
    public static String generateUID (int id) {
        RxDateTime rxDateTime =  RxTimeTools.getRxDateTime();

        StringBuffer uid = new StringBuffer(LEN_DICOM_UID);

        uid.append (PM_DICOM_UID_ROOT);
        uid.append (rxDateTime.m_Date);          // 8*
        uid.append (UID_SEPARATOR);
        uid.append (rxDateTime.m_Time);          // 6*
        uid.append (UID_SEPARATOR);
        uid.append (id);                         // 10*
        uid.append (UID_SEPARATOR);
        if (m_Cnt % 10 == 0) m_Cnt++;            // a counter ending in 0 would equal a padded one
        uid.append (m_Cnt);                      // 4*

        // Must always be an even length of the string without the null char.
        if (uid.length() % 2 != 0) uid.append ("0");

        m_Cnt++;
        if (m_Cnt > 9999) m_Cnt = 0;

        return uid.toString();
    }	
	
	/**
	 * Generates a unique series id.
     * 
     * @param study  the CStudy for which a series id should be generated. 
     * The study's id should be already present since it is build a part 
     * of the returned id. 
     * 
     * @return a unique series id
	 */
	public static String generateStudySeriesUID(CStudy study){
		StringBuffer uid = new StringBuffer (LEN_DICOM_UID);

		uid.append (PM_DICOM_UID_ROOT);
		uid.append (study.getStudy().getStudyDate());
		uid.append (UID_SEPARATOR);
		uid.append (study.getStudy().getStudyTime());
		uid.append (UID_SEPARATOR);
		uid.append (study.getStudy().getStudyID());

		if (uid.length() % 2 != 0) {                 // Must always be even length
            if (uid.charAt(uid.length()-1) == '0'){  // Insert, since padding char '0' already present
            	uid.insert(uid.length()-1, m_Cnt);    
            	m_Cnt++;
                if (m_Cnt > 9999) m_Cnt = 0;             
            }
            else
            	uid.append ("0");
		}
		return uid.toString();
	}
	
    /**
     * Generate the Series Instance UID from the given <code>ImageInfo</code> data.
     * 
     * @param ii An image info, may be the info associated with a start image of a
     * volume.
     * 
     * @return A string which may be used as series instance UID of a series
     * (volume) of 2d images.
     */
    public static String generateImageInfoUID(ImageInfo ii){
    	StringBuffer uid = new StringBuffer (LEN_DICOM_UID);

    	uid.append(PM_DICOM_UID_ROOT);                                     // Root 
    	uid.append(Integer.toString(ii.getImageDate()));                   // Date 
        uid.append(UID_SEPARATOR);                                         // "."
        uid.append(Integer.toString(ii.getImageTime()));                   // Time
        uid.append(UID_SEPARATOR);                                         // "."
        uid.append(Integer.toString(ii.getImageID()));                     // Image id

        if (uid.length() % 2 != 0) uid.append("0");                        // Must always be even length
        
        return uid.toString();
    }
 
    /**
     * Generates a new sop instance id for the image. If the device serial number 
     * contains digits, they are used as the id part of the generated uid, otherwise 
     * the image id is used. 
     * 
     * @param cimage The input image for which a new sop instance id is stored.
     *  
     * @return The generated sop instanceId; also stored in the attributes of 
     *         <code>cimage</code>.
     */
    public static String generateImageInstanceUID(CImage cimage){
   
        int num = 0;
        
        // The device serial number is a user entry, which can be validated
        // by the data acquisition or simply used as an image id.
        String sNum = cimage.getStringParam(500);
        
        if (sNum != null){
            boolean numOnly = false;
            StringBuffer serialNum = new StringBuffer(sNum);
            
            // Remove all non digit characters from the string.
            
            while (!numOnly){
                numOnly = true;
                int idx = -1;
                int len = serialNum.length();
                
                for (int n=0; n<len; ++n){
                    char c = serialNum.charAt(n);
                    if (!Character.isDigit(c)){
                        idx = n;
                        break;
                    }
                }
                if (idx >= 0){
                    serialNum.deleteCharAt(idx);
                    numOnly = false;
                }
            }
            if (serialNum.length() > 0){
                try{
                    num = Integer.parseInt(serialNum.toString());
                }
                catch (Exception e){
                    System.out.println("getOrGenerateImageInstanceUID()\n" + e);
                }
            }
        }
         
        if (num == 0) num = cimage.getImageID();
        String sopInstanceUID = generateUID(num);
        
        cimage.replaceAttribute(3, sopInstanceUID);
        
        return sopInstanceUID;
    }    
    
	/**
	 * Add a constant to the given String.
     *   
	 * @param uid The original string.
	 * 
	 * @param c   An integer added to the string.
	 * 
	 * @return The changed String.
	 */
	public static String addConstantToUID(String uid, int c){
		StringBuffer sb = new StringBuffer(uid);
		sb.append(UID_SEPARATOR);
		sb.append(c);

		if (sb.length() % 2 != 0) sb.append ("0");              // Must always be even length
		return sb.toString();
	}
	
	/**
	 * Reverse of storeCImageValues: reads the 3d views, annotations, image attributes 
     * and implants from the xml file stored next to the image file.
	 * 
	 * @param image The CImage, annotations, 3d views and implants are added to.
	 * @param pathName pathName of the image file.
	 */
	public static void setCImageValues(CImage image, String pathName){
		
		try{
			
			String name;
			File file;
			File xmlFile;
			
			file = new File(pathName);
			name = file.getName();
			
			if (name.toLowerCase().endsWith(".dcm"))
				name = name.substring(0,name.lastIndexOf(".")) + ".xml";
			else{
				if (!name.endsWith(".xml")) name += ".xml";
			}

			xmlFile = new File (file.getParent() + FileTools.getFileSeparator() + name);

			if (!xmlFile.exists()) return; 
			
			byte[] array = FileTools.readAsBytes (xmlFile);
			ByteArrayInputStream bais = new ByteArrayInputStream(array);
			
			XMLDecoder decoder = new XMLDecoder (new BufferedInputStream(bais));  
    		CImageContent pc  = (CImageContent) decoder.readObject(); 
			decoder.close();
			
    		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = pc.getCViews();
    		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = pc.getCAnnotations();
    		LinkedList<ImageAttrib> imgAttribs = pc.getImageAttribs();
            HashMap<Implant, Abutment> implantHash = pc.getImplants();
    		HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = pc.getImplantAttribs();
    		
    		//set 3dviews
    		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
    		Enumeration<View3d> views = viewHash.keys(); 
    		while (views.hasMoreElements()){
    			View3d view = views.nextElement();
    			LinkedList<ViewAttrib> viewAttribs = viewHash.get(view);
    			// reset the ids, so the view and its attributes are stored as new ones
    			view.setViewID(0);
    			
    			for (ViewAttrib attrib: viewAttribs) {attrib.setAttribID(0);}
    			
    			CView3d cview = new CView3d(view);
    			// view type 4 is stored as 444 in the xml file
    			if (view.getViewType() == 444)
    				cview.setViewType(4);
    			cview.setViewAttributes(viewAttribs);
    			cviews.add(cview);
    		}
    		image.set3DViews(cviews);
    		
    		//set annotations
    		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
    		Enumeration<Annotation> annos = annoHash.keys();
    		while (annos.hasMoreElements()){
    			Annotation anno = annos.nextElement();
    			LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
    			if (vertices.isEmpty()) vertices = null;
    			anno.setAnnotationID(0);
    			CAnnotation canno = new CAnnotation(anno, vertices);
    			cannos.add(canno);
    		}
    		image.setCAnnotations(cannos);
    		
    		// set image attributes    		
    		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    		 if (imgAttribs != null) {
    			ListIterator<ImageAttrib> itr = imgAttribs.listIterator();
    			while (itr.hasNext()){
    				ImageAttrib attrib = itr.next();
    				int attribType = attrib.getAttribType();
    				if (attribType == 1) continue;
    				if (isViewer || !CImage.isSTLImportAttrib(attribType)) {
    					attrib.setAttribID(0);
    					image.replaceAttribute(attrib);
    				}
    			}
    		}
    		
    		//set Implants
    		if (implantHash == null || implantHash.isEmpty()) return;
    			
		  	LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
		 	Iterator<Implant> it = implantHash.keySet().iterator();
			while (it.hasNext()) {
				Implant imp = it.next();
				if (imp == null) continue;
                imp.setUpdatedDate(0);   // Need to reset the timestamp.
				CImplant cimp = new CImplant(imp);
				Abutment abut = implantHash.get(imp);
				if (abut != null){
                    abut.setUpdatedDate(0);   // Need to reset the timestamp.
					cimp.setAbutment(abut);
				}
				
				// set implant surface data
				if (impAttribHash != null && !impAttribHash.isEmpty()) {
					LinkedList<ImplantAttrib> impAttrib = impAttribHash.get(imp);
					if (impAttrib != null)
						cimp.setImplantAttribs(impAttrib);
				}								
                cimplants.add(cimp);
			}
			image.setImplants(cimplants);
			
		}catch(Exception e){
			e.printStackTrace(System.out);
		}
	}

      
	public static void storeCImageValues(CImage image, String pathName,
                        boolean includeAnnotations, boolean nervesAndImplantsLicensed)
                        {
            
                        File xmlFile = null;
                        FileOutputStream xmlStream = null;
                        XMLEncoder encoder = null;

                        File file = new File(pathName);
                        String name = file.getName();

                        try {
                        if (file.isDirectory()) {	//e.g. for 3d-MPR Dir
                        xmlFile = new File (file.getAbsolutePath() + FileTools.getFileSeparator() + "view.xml");
                        } else {	
                        if (name.toLowerCase().endsWith(".dcm")) {
                                name = name.substring(0,name.lastIndexOf(".")) + ".xml";
                                xmlFile = new File (file.getParent() + FileTools.getFileSeparator() + name);
                        }
                        else {
                                if (!name.toLowerCase().endsWith(".xml")) {

                                // for 3d image temp dir
                                if (name.toLowerCase().endsWith("_")) {
                                       xmlFile = new File (file.getAbsolutePath() + "view.xml");
                                } else {
                                        xmlFile = new File (file.getAbsolutePath() + ".xml");
                                }
                                }
                                else xmlFile = file;
                        }
                        }

                        xmlStream = new FileOutputStream(xmlFile);
                        encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));

                        CImageContent  cimgContent = new CImageContent();
                        // Fill the CImageContent.
                        // Set the <code>CView3ds</code>.
                        LinkedList<CView3d> cviews = image.get3DViews();
                        ListIterator<CView3d> itr = cviews.listIterator();
                        Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = new Hashtable<View3d, LinkedList<ViewAttrib>>();

                        while (itr.hasNext()){
                        CView3d view = itr.next();

                        // view type 4 is stored as a copy with view type 444.
                        if (view.getViewType() != 4) {
                                viewHash.put(view.getView3d(), view.getViewAttributes());
                        } else {
                                View3d v3d = new View3d(view.getView3d());	

                                v3d.setViewType(444);
                                viewHash.put(v3d, view.getViewAttributes());
                        }
                        }
                        cimgContent.setCViews(viewHash);

                        if (includeAnnotations) {
                        LinkedList<CAnnotation> cannos = image.getCAnnotations();                      	
                        if (cannos != null ) { 
                                ListIterator<CAnnotation> annoItr = cannos.listIterator();
                                Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
                                while (annoItr.hasNext()){
                                CAnnotation anno = annoItr.next();
                                if (anno != null && anno.getAnnotation() != null) {
                                        if (nervesAndImplantsLicensed 
                                        || anno.getAnnotation().getAnnotationType() != 13) {
                                                LinkedList<AnnotationVertex> vertices = anno.getVertices();
                                                if (vertices == null) {vertices = new LinkedList<AnnotationVertex>();}
                                                annoHash.put(anno.getAnnotation(),vertices);
                                        }
                                }
                                }
                                if (!annoHash.isEmpty()) cimgContent.setCAnnotations(annoHash);
                        }
                        }

                        // 
                        // Set Image attributes
                        //
                        LinkedList<ImageAttrib> imgAttribs = image.getAttributes();
                        cimgContent.setImageAttribs(imgAttribs);

                        // 
                        // Handling Implants
                        //
                        if (includeAnnotations && nervesAndImplantsLicensed) { 
                        LinkedList<CImplant> implants = image.getImplants();

                        HashMap<Implant, Abutment> implantHash = new HashMap<Implant, Abutment>();
                        HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = new HashMap<Implant, LinkedList<ImplantAttrib>>();
                        
                        Iterator<CImplant> it = implants.iterator();

                        while (it.hasNext()) {
                                CImplant cimp = it.next(); 
                                
                                if (cimp.hasAbutment ())
                                        implantHash.put(cimp.getImplant(), cimp.getAbutment());
                                else
                                        implantHash.put(cimp.getImplant(), null);
                                
                                // set implant surface data
                                if (cimp.isSurfaceScan()) {
                                        impAttribHash.put(cimp.getImplant(), cimp.getImplantAttribs());
                                }
                        }
                        cimgContent.setImplants(implantHash);
                        cimgContent.setImplantAttribs(impAttribHash);
                        }
                        encoder.writeObject(cimgContent);
                        encoder.close();
                        
                        } catch (IOException ioe){
                                ioe.printStackTrace(System.out);
                        } finally {
                        try {
                                if (xmlStream != null) {xmlStream.close(); xmlStream = null;}
                        } catch (IOException e){}
                        }
                        }

	public static void main(String[] args){
		String s1 = DicomTools.generateUID(1234567891);
		System.out.println(s1 + " len " + s1.length());
		s1 = DicomTools.generateUID(11);
		System.out.println(s1 + " len " + s1.length());
	}
}
