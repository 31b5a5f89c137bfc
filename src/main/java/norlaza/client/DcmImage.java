package norlaza.client;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ProgressMonitor;

import norlaza.pmdicom.StorageMsgIn;

import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

/**
 * Holds the attribute list, patient and decoded image read from one DICOM file or byte array. In
 * header-only mode reading stops before the pixel data.
 */
public class DcmImage
{
	CPatient m_CPatient;
	CDecodedImage m_CDImage;
	
	private int m_DebugLevel = 0;

	/**
	 * Static, so setting it through any instance changes it for every DcmImage.
	 */
	public static ProgressMonitor m_ProgressMonitor = null;
	public static boolean m_DoGarbaceCollection = true;
	
	AttributeList m_AttributeList;
	boolean m_HeaderOnly = false;
	public DcmImage(){ }
	public DcmImage(boolean headeronly){m_HeaderOnly = headeronly;}
	
    public void setProgressMonitor(ProgressMonitor pm)
    {
    	m_ProgressMonitor = pm;
    }
    /**
     * No raw byte array is passed on. The file is kept so a stream without a meta header can be
     * reopened and parsed again.
     */
    public void loadFile(File file) throws Exception{
    	FileInputStream fis = new FileInputStream(file);
    	BufferedInputStream bis = new BufferedInputStream(fis);
        loadImage(bis, null, file);
	}
    /**
     * With no file to reopen, a stream without a meta header makes the first IOException
     * propagate.
     */
    public void loadImage(byte[] arrImage) throws Exception 
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(arrImage);
		loadImage(bais, arrImage, null);
	}
    private void loadImage(InputStream is, byte[] arrImage, File file) throws Exception 
	{
    // so first test to see whether the file has metaheader already
		DicomInputStream dis=null;
		try {
			dis = new DicomInputStream(is);
		}catch(IOException e){//whenever this raises an exception, so calling it again will raise it again!!!
			// The fallback needs the file because the failed stream is already consumed and only a
			// fresh stream can start again at byte 0.
			if(file != null){//this code is here only to support files without metaheader
				//so lets read some data for this first:
				FileInputStream fis = new FileInputStream(file);
				String transferSyntax = null;
				boolean bigendian = false;
				boolean explicitvr = false;
				byte[] header = new byte[8];
				
				// The first element's group number decides byte order. Group 0x0008 is 08 00 in
				// little endian but 00 08 in big endian, so header[0] < header[1]. For group 0000,
				// the 4-byte length is compared instead: 04 00 00 00 versus 00 00 00 04.
				if(fis.read(header, 0, 8) == 8){
					if (header[0] < header[1]) 
						bigendian = true; 
					else if (header[0] == 0 && header[1] == 0 && header[4] < header[7]) 
						bigendian = true;
					// In explicit VR, bytes 4-5 hold the two-letter VR code, such as "UL", in
					// uppercase ASCII.
					if (Character.isUpperCase((char)header[4]) && Character.isUpperCase((char)header[5])) //if the 5th and 6th letters of header are uppercase..
						explicitvr = true; //group length (4) VR (2) Length(2): VV
				}
				// Big endian is always taken as explicit VR, since DICOM defines no implicit big
				// endian syntax.
				if (bigendian)
	               transferSyntax = TransferSyntax.ExplicitVRBigEndian; //1.2.840.10008.1.2.2
				else if (explicitvr)
	               transferSyntax = TransferSyntax.ExplicitVRLittleEndian; //"1.2.840.10008.1.2.1";
				else
	               transferSyntax = TransferSyntax.ImplicitVRLittleEndian;
				// The 8 probe bytes were consumed, so the file is reopened to parse from its
				// start, and the first stream is closed.
				fis.close();
				is.close();
				is = new FileInputStream(file);
				// This pass expects no meta header and uses the guessed transfer syntax.
				dis = new DicomInputStream(is, transferSyntax, false); //try again
			}else
				throw e;
        }
		m_AttributeList = new AttributeList();

		// Header-only reads stop at PixelData, so the pixel bytes are never loaded.
		try {
			if(m_HeaderOnly)
				m_AttributeList.read(dis, TagFromName.PixelData);
			else
				m_AttributeList.read(dis);
		} finally {
			dis.close();
		}
			
		// Patient and image are both derived from the same attribute list just read.
		m_CPatient = StorageMsgIn.patientFromAttribList(m_AttributeList);
		m_CDImage = StorageMsgIn.cdimageFromAttribList(m_AttributeList, arrImage, m_HeaderOnly);
	}


	public AttributeList getAttributeList(){ return m_AttributeList;
	}
	public CPatient getPatient()
	{
		return m_CPatient;
	}
	public void setPatient(CPatient patient)
	{
		m_CPatient = patient;
	}
	public CDecodedImage getCDImage()
	{
		return m_CDImage;
	}
	/**
	 * The decoded image, null when only the header was read or the file holds no image.
	 */
	public BufferedImage getImage()
	{
		return m_CDImage != null ? m_CDImage.getImage() : null;
	}
	
}
