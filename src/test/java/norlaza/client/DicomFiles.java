/*
 * Builds an in-memory DICOM Part 10 file for tests with pixelmed. An AttributeList is filled with
 * patient, instance, date and image-geometry attributes, a 12-byte grey ramp is attached as pixel
 * data, file meta information is added, and the list is written to a byte array in explicit VR
 * little endian. The instance argument feeds both the SOP instance UID suffix and InstanceNumber,
 * so calls with different numbers give distinct instances.
 */
package norlaza.client;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import java.io.ByteArrayOutputStream;

/** Test helper: a small DICOM image (4x3, 8-bit gray, pixel i = 20*i) written with pixelmed. */
public class DicomFiles {

	public static byte[] image(String patientName, String patientID, int instance) throws Exception {
		AttributeList l = new AttributeList();
		String[][] values = { { "SOPClassUID", SOPClass.SecondaryCaptureImageStorage }, { "SOPInstanceUID", "1.2.3.4." + instance },
				{ "PatientName", patientName }, { "PatientID", patientID }, { "Modality", "IO" }, { "InstanceNumber", "" + instance },
				{ "ContentDate", "20240131" }, { "ContentTime", "134502.25" }, { "StudyDate", "20240130" },
				{ "Rows", "3" }, { "Columns", "4" }, { "BitsAllocated", "8" }, { "BitsStored", "8" }, { "HighBit", "7" },
				{ "PixelRepresentation", "0" }, { "SamplesPerPixel", "1" }, { "PhotometricInterpretation", "MONOCHROME2" } };
		// Each tag is looked up by reflection as the public static field of TagFromName named by
		// v[0]; a misspelled name throws NoSuchFieldException out of image().
		for (String[] v : values)
			l.putNewAttribute((AttributeTag) TagFromName.class.getField(v[0]).get(null)).addValue(v[1]);
		// ImageType is given two values, ORIGINAL then PRIMARY, so it is stored as one
		// multi-valued attribute.
		l.putNewAttribute(TagFromName.ImageType).addValue("ORIGINAL");
		l.get(TagFromName.ImageType).addValue("PRIMARY");
		// 12 bytes is Rows 3 times Columns 4 at one 8-bit sample per pixel.
		byte[] pixels = new byte[12];
		// The values run 0, 20, ..., 220; the cast keeps the low byte, so values above 127 are
		// stored as negative Java bytes but read back as unsigned 8-bit pixels.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (20 * i);
		OtherByteAttribute pd = new OtherByteAttribute(TagFromName.PixelData);
		pd.setValues(pixels);
		l.put(pd);
		FileMetaInformation.addFileMetaInformation(l, TransferSyntax.ExplicitVRLittleEndian, "IMAGING");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The first true writes the meta group added just above in front of the data set, which is
		// what makes the bytes a DICOM file.
		l.write(bos, TransferSyntax.ExplicitVRLittleEndian, true, true);
		return bos.toByteArray();
	}
}
