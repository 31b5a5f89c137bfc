package norlaza.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.display.SourceImage;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Turns the attributes of a received DICOM object into the patient and the image.
 */
public class StorageMsgIn {

	private StorageMsgIn() {
	}

	/**
	 * Patient Name "Family^Given" gives the last and first name; Patient ID is the external id, and
	 * also the person id when it is a number (else 0).
	 */
	public static CPatient patientFromAttribList(AttributeList list) {
		String[] name = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName).split("\\^", -1);
		String id = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID);
		return new CPatient(new Person(toInt(id), name.length > 1 ? name[1] : "", name[0], id));
	}

	/**
	 * Image id from Instance Number, date from Content Date (else Study Date), time (HHmmss) from
	 * Content Time, type from Modality, subtype from Image Type, format from Photometric
	 * Interpretation; the pixels are decoded unless headerOnly. A list without Rows is no image:
	 * null. arrImage, the object's bytes when it came as bytes, is not needed: the list holds the
	 * pixel data.
	 */
	public static CDecodedImage cdimageFromAttribList(AttributeList list, byte[] arrImage, boolean headerOnly) throws Exception {
		if (list.get(TagFromName.Rows) == null)
			return null;
		ImageInfo ii = new ImageInfo();
		ii.setImageID(toInt(Attribute.getSingleStringValueOrEmptyString(list, TagFromName.InstanceNumber)));
		String date = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentDate);
		ii.setImageDate(toInt(date.isEmpty() ? Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate) : date));
		String time = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentTime);
		ii.setImageTime(toInt(time.length() > 6 ? time.substring(0, 6) : time));
		ii.setImageType(Attribute.getSingleStringValueOrEmptyString(list, TagFromName.Modality));
		ii.setImageSubType(Attribute.getDelimitedStringValuesOrEmptyString(list, TagFromName.ImageType));
		ii.setImageFormat(Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PhotometricInterpretation));
		boolean hasPixels = !headerOnly && list.get(TagFromName.PixelData) != null;
		return new CDecodedImage(ii, hasPixels ? new SourceImage(list).getBufferedImage() : null);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
