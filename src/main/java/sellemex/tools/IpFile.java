/*
 * Reads images from files or byte arrays into BufferedImages and writes them back to files or byte
 * arrays, all through static methods. Reading tries every ImageIO reader registered for the format
 * suffix, then JAI, then ImageTools.readJpegWithImageProJ, and stops at the first one that yields
 * an image. The "dcm" format goes instead to a DICOM class loaded by reflection. Writing takes the
 * format from its SUFFIXES index and tries each ImageIO writer for that suffix; for TIFF or JPEG
 * it can embed a dpi value through native metadata trees. Images decoded by ImageIO or JAI pass
 * through ImageTools.changeIndexToComponentCM, and writeImageToArray works through a temporary
 * file.
 */
package sellemex.tools;

import com.sun.media.imageio.plugins.tiff.BaselineTIFFTagSet;
import com.sun.media.imageio.plugins.tiff.TIFFTag;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import org.w3c.dom.Element;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Provides convenience IO methods to Image Processing.
 */
public class IpFile {

	/** Directory separator used in the file system of Java runtime
	 *	platform. */
	public static final String DIR_SEPARATOR = "/";

	// supported write formats; the index is used as nFormat
	private static final String[] SUFFIXES = new String[] { "tif", "jpg", "bmp", "png"} ;

	/** Default dpi value. */
	public static final int DEFAULT_DPI_VALUE = 96;

	/** Private constructor to avoid objects from this class. */
	private IpFile() {
	}

	// DICOM support is loaded through reflection
	private static BufferedImage readDicomImage(byte[] arrImage) throws Exception {
		// The DICOM class is looked up by name at run time through this class's loader, so a
		// missing class surfaces here as ClassNotFoundException; the steps are construct with no
		// arguments, loadImage(byte[]), then getImage, whose result is cast to BufferedImage.
		ClassLoader classLoader = IpFile.class.getClassLoader();
		Class<?> aClass = classLoader.loadClass("norlaza.client.DcmImage");			
		//called without arguments
		Constructor con = aClass.getDeclaredConstructor();
		//create an instance
		Object inst = con.newInstance(); 
		//method parse
		Method loadMethod = aClass.getDeclaredMethod("loadImage", arrImage.getClass());
		//call the load
		loadMethod.invoke(inst, new Object[] {arrImage});
		//get bufferedImage we can use
		Method getMethod = aClass.getDeclaredMethod("getImage");
		return (BufferedImage) getMethod.invoke(inst);
	} 

	/**
	 * Same reflective sequence as the byte-array variant, but the name is wrapped in a File and
	 * handed to loadFile(File); exceptions thrown inside the invoked methods reach the caller
	 * wrapped by Method.invoke.
	 */
	private static BufferedImage readDicomImage(String fileName) throws Exception {
		ClassLoader classLoader = IpFile.class.getClassLoader();
		Class<?> aClass = classLoader.loadClass("norlaza.client.DcmImage");			
		//called without arguments
		Constructor con = aClass.getDeclaredConstructor();
		//create an instance
		Object inst = con.newInstance();
		//need File object instead of string
		File f = new File(fileName);
		//method openfile
		Method loadMethod = aClass.getDeclaredMethod("loadFile", f.getClass());
		//call the load
		loadMethod.invoke(inst, f);
		//get bufferedImage we can use
		Method getMethod = aClass.getDeclaredMethod("getImage");
		return (BufferedImage) getMethod.invoke(inst);
	} 

	/**
	 * Decodes only the first image (index 0) with the given reader on a seek-forward-only stream;
	 * setup failures are rethrown as IOException and decoding failures as a plain Exception, and
	 * the stream is closed after decoding either way.
	 */
	private static BufferedImage readAsBufferedImage(byte[] arrImage, ImageReader reader) throws IOException, Exception {
		BufferedImage image = null;
		ByteArrayInputStream bis = null;
		ImageInputStream iis = null;
		try {
			bis = new ByteArrayInputStream(arrImage);
			iis = new MemoryCacheImageInputStream(bis);
			reader.setInput(iis, true);
		} catch(Exception ex) {
			throw new IOException("Failed to read image" + ex.getMessage());
		}
		try {
			image = reader.read(0);
			image = ImageTools.changeIndexToComponentCM(image);
		} catch(Exception ex) {
			throw new Exception(ex.getMessage());
		} finally {
			iis.close();
		}
		return image;
	}

	/**
	 * File counterpart of the byte-array reader: a missing or unreadable file raises IOException
	 * with the file name appended after a newline, and both the ImageInputStream and the
	 * FileInputStream are closed after decoding, whether it succeeds or not.
	 */
	private static BufferedImage readAsBufferedImage(String strFileName, ImageReader reader) throws IOException, Exception {
		BufferedImage image = null;
		InputStream is = null;
		ImageInputStream iis = null;
		try {
			is = new FileInputStream(new File(strFileName));
			iis = ImageIO.createImageInputStream(is);
			reader.setInput(iis, true);
		} catch(IOException ex) {
			throw new IOException(ex.getMessage() + "\n" + strFileName );
		}
		try {
			image = reader.read(0);
			image = ImageTools.changeIndexToComponentCM(image);
		} catch(Exception ex) {
			throw new Exception(ex.getMessage() + "\n" + strFileName );
		} finally {
			iis.close();
			is.close();
		}
		return image;
	}

	/** Reads the image in the given format found in the given
	 *	file, and converts it to a buffered image. DICOM files
	 *	("dcm") are read through the DICOM library.
	 @param strFileName  image file name
	 @param strFormat  image format.*/
	public static BufferedImage readAsBufferedImage(

			String strFileName, String strFormat) throws IOException, Exception {
		// The format match is exact and case-sensitive, so "DCM" falls through to the ImageIO path
		// below.
		if(strFormat.equals("dcm")) {
			return IpFile.readDicomImage(strFileName);
		}
		BufferedImage image = null;
		ImageReader reader = null;
		Exception jai_exp = null;
		Iterator<ImageReader> it = null;
		try {
			// Readers are chosen by suffix, so strFormat must be a suffix such as "jpg" without
			// the dot; an unknown suffix gives an empty iterator, which skips the loop and goes
			// straight to the fallbacks.
			it = ImageIO.getImageReadersBySuffix(strFormat);
		} catch(Exception ex) {
			throw new IOException("readAsBufferedImage()/no reader for \n" + strFileName + " " + strFormat + "\n" + ex);
		}
		while(it.hasNext() && image == null) { // try all readers until one
			// works !
			reader = it.next();
			try {
				// A failing reader is logged and the loop moves on to the next one; dispose runs
				// for every reader tried, including the one that succeeded.
				image = readAsBufferedImage(strFileName, reader); // image is CM
				image = ImageTools.changeIndexToComponentCM(image);
			} catch(Exception ex) {
				image = null;
				System.out.println("IpFile:readAsBufferedImage:" + reader.getClass().getName() + ":unable to read:"
						+ ex.getMessage());
			} finally {
				reader.dispose();
			}
			reader = null;
		}

		if(image == null) {
			try {
				// JAI's "fileload" operation is the second attempt; its exception is kept only so
				// the final log line can show why it failed.
				PlanarImage pimage = JAI.create("fileload", strFileName);
				image = pimage.getAsBufferedImage();
				image = ImageTools.changeIndexToComponentCM(image);
			} catch(Exception e) {
				jai_exp = e;
			}
		}
		if(image == null) {
			// Last resort, tried with the file name whatever the format; a null result here leads
			// to the logged IOException below.
			image = ImageTools.readJpegWithImageProJ(strFileName);
		}
		if(image == null) {
			RxLogWriter.writeLogMsg("IpFile:readAsBufferedImage: imageProJ.dll:unable to read: "
					+ (jai_exp != null ? jai_exp.getMessage() : " noexp "));
			throw new IOException("readAsBufferedImage(), failed to read image " + strFileName + " " + strFormat);
		}
		return image;
	}

	/** Reads the image in the given format (passed in a byte
	 *	array) and converts it to a buffered image.
	 @param arrImage  image file content as byte array
	 @param strFormat  image format.*/
	public static BufferedImage readAsBufferedImage(
			byte[] arrImage, String strFormat) throws IOException, Exception {
		if(strFormat.equals("dcm")) {
			return IpFile.readDicomImage(arrImage);
		}
		BufferedImage image = null;
		ImageReader reader = null;
		Iterator<ImageReader> it = null;
		// Set when a reader reports 12-bit JPEG precision in a 64-bit process; in that case the
		// JAI stream attempt below is skipped and decoding goes directly to the temporary-file
		// fallback.
		boolean jpeg12on64 = false; // unsupported combination
		try {
			it = ImageIO.getImageReadersBySuffix(strFormat);
		} catch(Exception ex) {
			throw new IOException("readAsBufferedImage()/no reader for \n" + strFormat + "\n" + ex);
		}
		while(it.hasNext() && image == null) { // try all readers until one
			// works !
			reader = it.next();
			try {
				image = readAsBufferedImage(arrImage, reader);
				image = ImageTools.changeIndexToComponentCM(image);
			} catch(Exception ex) {
				image = null;
				String msg = ex.getMessage();
				System.out.println("IpFile:readAsBufferedImage:" + reader.getClass().getName() + ":unable to read:" + msg);
				// The check matches the start of the exception message, so it depends on the exact
				// wording the reader produces.
				if(msg != null && msg.startsWith("Unsupported JPEG data precision 12")) {
					if(RxTools.is64bitProcess()) {
						jpeg12on64 = true;
					}
				}
			} finally {
				reader.dispose();
			}
			reader = null;
		}
		if(image == null && jpeg12on64 == false) {
			ByteArrayInputStream bis = new ByteArrayInputStream(arrImage);
			try {
				// The second argument asks for a wrapper that can seek backwards, so JAI can move
				// freely within the array's bytes.
				SeekableStream ss = SeekableStream.wrapInputStream(bis, true);
				PlanarImage pimage = JAI.create("stream", ss);
				image = pimage.getAsBufferedImage();
				image = ImageTools.changeIndexToComponentCM(image);
			} catch(Exception ex) {
				image = null;
				System.out.println("IpFile:readAsBufferedImage:JAI unable to read:" + ex.getMessage());
			}
		}
		if(image == null) {
			// readJpegWithImageProJ takes only a file name, so the bytes are written to a
			// temporary file named from System.nanoTime plus the format suffix (e.g.
			// rx_temp123456.jpg), which is deleted right after the attempt.
			String strFileName = FileTools.getTempDir() + "rx_temp" + System.nanoTime() + "." + strFormat;
			FileTools.writeByteArr(strFileName, arrImage, false);
			image = ImageTools.readJpegWithImageProJ(strFileName);
			File f = new File(strFileName);
			f.delete();
		}

		if(image == null) {
			throw new IOException("readAsBufferedImage(), failed to read image " + strFormat);
		}
		return image;
	}

	/** Check if an image has an alpha channel and cast it
	 *	to a "normal" RGB image without alpha.
	 *
	 @param image  image to check. */
	private static BufferedImage checkAlpha(BufferedImage image) {
		// Only images whose color model has alpha are copied; the TYPE_INT_RGB target starts all
		// zero and drawing uses the default source-over compositing, so transparent pixels blend
		// toward black, e.g. a fully transparent pixel becomes 0x000000.
		if(image.getColorModel().hasAlpha()) {
			System.out.println("JPEG with transparency!!");
			int w = image.getWidth();
			int h = image.getHeight();
			int destType = BufferedImage.TYPE_INT_RGB;
			BufferedImage image2 = new BufferedImage(w, h, destType);
			image2.createGraphics().drawImage(image, null, 0, 0);
			image = image2;
		}
		return image;
	}

	/** Helper function that writes "image" to file with
	 *	given "strFileName" using "writer"; "nFormat" is index to SUFFIXES. */
	private static void writeImage(
			String strFileName, int nFormat, BufferedImage image,
			ImageWriter writer, float fCompressionQuality, boolean bSetReadOnly, int nDPIvalue)
	throws IOException, Exception {
		// nFormat selects the branch: 0 (tif) and 1 (jpg) can carry dpi metadata, while 2 (bmp)
		// and 3 (png) are written with the writer's default parameters.
		FileImageOutputStream fios = null;
		ImageWriteParam iwp = null;
		File file = null;
		try {
			file = new File(strFileName);
			fios = new FileImageOutputStream(file);
			writer.setOutput(fios);
			iwp = writer.getDefaultWriteParam();
			// For JPEG the default parameters are switched to explicit compression so that
			// fCompressionQuality, in the range 0.0 to 1.0 (e.g. 0.9 from writeImageToArray),
			// takes effect.
			if(nFormat == 1 && iwp != null) {
				iwp.setCompressionMode(iwp.MODE_EXPLICIT);
				iwp.getCompressionMode();
				iwp.setCompressionQuality(fCompressionQuality);
			}
		} catch(IOException ex) {
			System.out.println(ex);
			// An IOException while opening the output or setting parameters closes any opened
			// stream and is rethrown unchanged, which makes the public writeImage stop instead of
			// trying another writer.
			if(fios != null) {
				fios.close();
			}
			fios = null;
			throw ex;
		}
		try {
			if(iwp != null) {
				// The TIFF path writes the image with metadata built from the writer's defaults
				// for this image type plus the resolution fields; the write parameters in iwp are
				// not passed on this path.
				if(nFormat == 0 && nDPIvalue > 0) {
					ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromRenderedImage(image);
					IIOMetadata imageMetadata = writer.getDefaultImageMetadata(imageType, null);
					setDPIViaDOM(imageMetadata,nDPIvalue);
					IIOImage iioimage = new IIOImage(image, null, imageMetadata);
					writer.write(iioimage);
				} else if(nFormat == 1 && nDPIvalue > 0) {
					if(nDPIvalue == 0) {
						nDPIvalue = DEFAULT_DPI_VALUE;
					}
					ImageTypeSpecifier its = new ImageTypeSpecifier(image);
					IIOMetadata data = writer.getDefaultImageMetadata(its, iwp);
					// If the writer has no default metadata for this type and these parameters,
					// the image is written without density information.
					if(data == null) {
						System.out.println("IpFile:writeImage:" + its + ":" + iwp);
						IIOImage iioimage = new IIOImage(image, null, null);
						writer.write(null, iioimage, iwp);
					} else {
						// The app0JFIF node of the JPEG native tree gets the dpi in both
						// densities, and resUnits 1 marks them as dots per inch under the JFIF
						// standard, e.g. 300 writes Xdensity=300 and Ydensity=300.
						Element tree = (Element) data.getAsTree("javax_imageio_jpeg_image_1.0");
						Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
						jfif.setAttribute("Xdensity", Integer.toString(nDPIvalue));
						jfif.setAttribute("Ydensity", Integer.toString(nDPIvalue));
						jfif.setAttribute("resUnits", "1");
						data.mergeTree("javax_imageio_jpeg_image_1.0", tree);
						IIOImage iioimage = new IIOImage(image, null, data);
						writer.write(data, iioimage, iwp);
					}
				} else {
					IIOImage iioimage = new IIOImage(image, null, null);
					writer.write(null, iioimage, iwp);
				}
			} else {
				// A writer without default parameters writes the image with its own defaults.
				writer.write(image);
			}
			// The stream is closed before the read-only flag is set, so the file is complete when
			// it becomes read-only.
			fios.close();
			if(bSetReadOnly) {
				file.setReadOnly();
			}
		} catch(Exception ex) {
			// Any other failure during writing closes the stream and is rewrapped as a plain
			// Exception, which the public writeImage treats as a cue to try the next writer.
			ex.printStackTrace(System.out);
			fios.close();
			throw new Exception(ex.getMessage() + "\n" + strFileName );
		}
	}

	/**
	 * Writes image to strFileName in the SUFFIXES format at index nFormat (0 tif, 1 jpg, 2 bmp, 3
	 * png), trying each ImageIO writer for that suffix until one succeeds; an nDPIvalue above zero
	 * adds resolution metadata for TIFF and JPEG, and bSetReadOnly marks the finished file
	 * read-only.
	 */
	public static void writeImage(
			BufferedImage image, String strFileName, int nFormat, float fCompressionQuality,
			boolean bSetReadOnly, int nDPIvalue) throws IOException {
		// JPEG cannot hold an alpha channel
		if(nFormat == 1) {
			image = checkAlpha(image);
		}
		ImageWriter writer = null;
		Iterator<ImageWriter> it = null;
		boolean bWritten = false;
		try {
			// An nFormat outside 0 to 3 throws ArrayIndexOutOfBoundsException here, which the
			// catch turns into an IOException.
			it = ImageIO.getImageWritersBySuffix(SUFFIXES[nFormat]);
		} catch(Exception ex) {
			throw new IOException("writeImage() " + ex);
		}
		while(it.hasNext() && bWritten == false) { // try all writers until one works
			writer = it.next();
			try {
				writeImage(strFileName, nFormat, image,
						writer, fCompressionQuality, bSetReadOnly,nDPIvalue);
				bWritten = true;
			} catch(IOException ex) {
				// An IOException from the helper aborts the whole write, while other exceptions
				// are only printed and the loop continues with the next writer.
				ex.printStackTrace(System.out);
				writer.dispose();
				throw ex;
			} catch(Exception ex) {
				ex.printStackTrace(System.out);
			} finally {
				writer.dispose();
			}
			writer = null;
		}
		// Reached when the suffix has no writers or every writer failed with a non-IO exception.
		if(bWritten == false) {
			throw new IOException("writeImage() failed for: " + strFileName); 
		}
	}

	/** Converts an image to a byte array.

	 @param image  image to write
	 @param format  image format (jpg+xtras) */
	public static byte[] writeImageToArray(
			BufferedImage image, String format) throws IOException, Exception {
		// Fixed JPEG quality; dpi 0 is passed below, so neither the TIFF nor the JPEG metadata
		// branch runs.
		float fCompressionQuality = 0.9F;
		File file = File.createTempFile("_PM_TMP_", "." + format);
		int nFormat = -1;
		// Maps the format string to its SUFFIXES index by exact match, e.g. "png" gives 3;
		// anything else, such as "jpeg" or "PNG", leaves -1 and is rejected after the temp file is
		// deleted.
		for(int n = 0; n < SUFFIXES.length; n++) {
			if(format.equals(SUFFIXES[n])) {
				nFormat = n;
			}
		}
		if(nFormat < 0) {
			file.delete();
			throw new Exception("Invalid image format " + format);
		}
		String strFileName = file.getAbsolutePath();

		try {
			IpFile.writeImage(image, strFileName, nFormat, fCompressionQuality, false, 0);
		} catch(IOException ex) {
			file.delete();
			throw ex;
		}
		// The temp file is read back into memory and then deleted; on a write failure it is
		// deleted before the IOException propagates.
		byte [] arrImage = FileTools.readAsBytes(strFileName);
		file.delete();
		return arrImage;
	}

	/**
	 * Native metadata format name of the TIFF plugin, used both to read and to replace the tree in
	 * setDPIViaDOM.
	 */
	static private String METADATA_NAME =
		"com_sun_media_imageio_plugins_tiff_image_1.0";

	/** Load the dpi value into a IIOMetadata. */
	static private void setDPIViaDOM(IIOMetadata imageMetadata, int nDPIval)
			throws IIOInvalidTreeException {

		// The tree is the writer's default TIFF metadata; the first TIFFIFD node gets X and Y
		// resolution fields appended, each the rational dpi/1 (e.g. 300 becomes "300/1"), and
		// setFromTree then replaces the metadata with the modified tree.
		IIOMetadataNode root =
			(IIOMetadataNode) imageMetadata.getAsTree(METADATA_NAME);

		IIOMetadataNode ifd = (IIOMetadataNode) root.getElementsByTagName("TIFFIFD").item(0);

		BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
		// Tag names and numbers come from the baseline TIFF tag set rather than being written out
		// by hand.
		TIFFTag tagXRes = base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
		TIFFTag tagYRes = base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);

		IIOMetadataNode nodeXRes =
			createRationalNode(tagXRes.getName(), tagXRes.getNumber(), nDPIval, 1);
		IIOMetadataNode nodeYRes =
			createRationalNode(tagYRes.getName(), tagYRes.getNumber(),nDPIval, 1);

		ifd.appendChild(nodeXRes);
		ifd.appendChild(nodeYRes);

		imageMetadata.setFromTree(METADATA_NAME, root);
	}

	/** Helper for setDPIViaDOM. */
	private static IIOMetadataNode createRationalNode(String tagName,
			int tagNumber, int numerator, int denominator) {

		// Builds a TIFFField element holding one TIFFRational inside TIFFRationals, with the value
		// written as "numerator/denominator".
		IIOMetadataNode field = new IIOMetadataNode("TIFFField");
		field.setAttribute("name", tagName);
		field.setAttribute("number", "" + tagNumber);

		IIOMetadataNode rational = new IIOMetadataNode("TIFFRational");
		rational.setAttribute("value", "" + numerator + "/" + denominator);

		IIOMetadataNode rationals = new IIOMetadataNode("TIFFRationals");
		rationals.appendChild(rational);

		field.appendChild(rationals);

		return field;
	}

	/** get some more info on buffered image: note - color model is general*/
	private static void show_stat(BufferedImage image) {
		// Prints the dimensions, the BufferedImage type constant and the bit size of each color
		// model component, e.g. 8, 8, 8 for three 8-bit components.
		int [] sizes = null;
		if(image != null) {
			System.out.println("Width: " + image.getWidth());
			System.out.println("Heigth: " + image.getHeight());
			System.out.println("Type: " + image.getType());

			ColorModel cm = image.getColorModel();
			sizes = cm.getComponentSize();
			for(int n = 0;n < sizes.length;n++) {
				System.out.println(n + " size: " + sizes[n]);
			}

			if(sizes != null) {
				System.out.println("Len " + sizes.length);
			}
		}
	}

	/** Returns debugging data: the current time as hour:minute:second:millisecond. */
	public static String getDebugTimeString() {
		// Calendar.HOUR is the 12-hour field (0 to 11) and no part is zero-padded, so 3:07:05.042
		// pm yields "3:7:5:42".
		Calendar rightNow = Calendar.getInstance();
		String strHour = Integer.toString( rightNow.get( Calendar.HOUR ));
		String strMinute = Integer.toString( rightNow.get( Calendar.MINUTE ));
		String strSecond = Integer.toString( rightNow.get( Calendar.SECOND ));
		String strMS = Integer.toString( rightNow.get( Calendar.MILLISECOND ));
		return strHour + ":" + strMinute + ":" + strSecond + ":" + strMS;
	}
} //~IpFile
