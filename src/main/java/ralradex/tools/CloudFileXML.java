/*
 * Represents one cloud file record as a plain bean that the Simple XML framework maps to and from
 * XML through its field annotations: type becomes an attribute of the root element, and every
 * other field becomes a child element. Fields marked required=false may be missing from the input.
 * The rest must be present for deserialization to succeed. Getters and setters copy values without
 * any checks.
 */
package ralradex.tools;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CloudFileXML {
	/**
	 * Because type is an optional attribute, it stays null when the attribute is absent.
	 */
	@Attribute(required=false)
	private String type;
	
	/**
	 * userId is a boxed Integer, unlike the other numeric fields, so it can hold null in memory
	 * even though its element is required.
	 */
	@Element
	private Integer userId;
		
	@Element(required=false)
	private String patientName;
	
	/**
	 * Dates and times are kept as plain ints, and nothing here checks their format or range.
	 */
	@Element
	private int createDate;
	
	@Element
	private int createTime;
	
	@Element
	private int downloadDate;
	
	@Element
	private int downloadTime;
	
	@Element
	private int fileType;

	@Element
	private int fileSize;
	
	/**
	 * fileStatus is a primitive, so it reads as 0 when its optional element is missing.
	 */
	@Element(required=false)
	private int fileStatus;
	
	@Element(required=false)
	private String URLpath;
	
	@Element
	private String fileName;
	
	@Element
	private String receiverEmail;
	
	@Element(required=false)
	private String senderEmail;
	
	@Element(required=false)
	private String filePW;

	@Element(required=false)
	private String caseDescription;
	
	@Element(required=false)
	private String containerName;
	
	/**
	 * encMethod reads as 0 when absent, which matches none of the CloudCaseParams ENC_LEVEL
	 * constants. CloudCaseParams.setEncryptionMethod maps 0, or any value below 2, to
	 * ENC_LEVEL_BASIC, and any value of 3 or more to ENC_LEVEL_AES256.
	 */
	@Element(required=false)
	private int encMethod;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public void setUserId(Integer id) {
		this.userId = id;
	}
	
	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String idStr) {
		this.patientName = idStr;
	}
	
	public void setCreateDate(int date) {
		this.createDate = date;
	}
	
	public int getCreateDate() {
		return this.createDate;
	}
	
	public void setCreateTime(int time) {
		this.createTime = time;
	}
	
	public int getCreateTime() {
		return this.createTime;
	}
	
	public void setDownloadDate(int date) {
		this.downloadDate = date;
	}
	
	public int getDownloadDate() {
		return this.downloadDate;
	}
	
	public void setDownloadTime(int time) {
		this.downloadTime = time;
	}
	
	public int getDownloadTime() {
		return this.downloadTime;
	}
	
	public void setFileType(int type) {
		this.fileType = type;
	}
	
	public int getFileType() {
		return this.fileType;
	}
	
	public void setFileSize(int size) {
		this.fileSize  = size;
	}
	
	public int getFileSize() {
		return this.fileSize;
	}
	
	public void setFileStatus(int status) {
		this.fileStatus = status;
	}
	
	public int getFileStatus() {
		return this.fileStatus;
	}
	
	public String getURLpath() {
		return this.URLpath;
	}
	
	public void setURLpath(String url) {
		this.URLpath = url;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setFileName(String filename) {
		this.fileName = filename;
	}
	
	public String getReceiverEmail() {
		return this.receiverEmail;
	}
	
	public void setReceiverEmail(String mailAddr) {
		this.receiverEmail = mailAddr;
	}
	
	public String getSenderEmail() {
		return this.senderEmail;
	}
	
	public void setSenderEmail(String mailAddr) {
		this.senderEmail = mailAddr;
	}

	public String getCaseDescription() {
		return this.caseDescription;
	}

	public void setCaseDescription(String description) {
		this.caseDescription = description;
	}
	
	public String getFilePW() {
		return this.filePW;
	}
	
	public void setFilePW(String pw) {
		this.filePW = pw;
	}

	public String getContainerName() {
		return this.containerName;
	}
	
	public void setContainerName(String container) {
		this.containerName = container;
	}
	
	public int getEncMethod() {
		return encMethod;
	}

	/**
	 * Stores the value as given, without the clamping that CloudCaseParams applies.
	 */
	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}

}
