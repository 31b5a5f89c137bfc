package ralradex.tools;

/**
 * Instances of this class hold parameters which are associated to cloud cases
 * (or planned cases) in general.
 * <p>
 * Includes 
 * <li>- case encryption method
 * 
 */
public class CloudCaseParams {	
	public static final int ENC_LEVEL_BASIC = 1;
	public static final int ENC_LEVEL_AES = 2;
	public static final int ENC_LEVEL_AES256 = 3;
	
	private int encryptionMethod;
			
	/**
	 * Creates new instance with default values.
	 */
	public CloudCaseParams() {
		// Set parameter default values.
		encryptionMethod = ENC_LEVEL_BASIC;
	}
	
	/**
	 * Creates new instance.
	 * 
	 * @param encMethod Encryption method level (e.g: ENC_LEVEL_BASIC, ENC_LEVEL_AES256)
	 */
	public CloudCaseParams(int encMethod) {
		setEncryptionMethod(encMethod);
	}
	
	public int getEncryptionMethod() {
		return encryptionMethod;
	}
	
	public void setEncryptionMethod(int encMethod) {
		// If given encMethod not defined as AES (type 2 or 3), set to basic (type 1).
		if(encMethod >= ENC_LEVEL_AES256 )
			encryptionMethod = ENC_LEVEL_AES256;
		else if(encMethod == ENC_LEVEL_AES)
			encryptionMethod = ENC_LEVEL_AES;
		else
			encryptionMethod = ENC_LEVEL_BASIC;
	}
}
