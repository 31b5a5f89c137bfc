/*
 * Holds the data of one cloud case as a serializable bean with plain getters and setters. Each
 * date and time is kept twice, as the string given and an int supplied alongside it, and a single
 * setter sets both so the pair changes together. File type and size are taken as ints but stored
 * and returned as decimal strings.
 */
package solmetra.types;

import java.io.Serializable;

/**
 * class to store the data of one cloud case
 */
public class CCloudCase  implements Serializable
{
	private int userId;
	private String patientName;
	private String createDate;	
	/**
	 * Stays 0 until setCreateDate is called; the other int date and time fields likewise stay 0
	 * until their paired setter runs.
	 */
	private int createDateInt = 0;		
	private String createTime;
	private int createTimeInt = 0;
	private String downloadDate;
	private int downloadDateInt = 0;
	private String downloadTime;
	private int downloadTimeInt = 0;
	private String fileType;
	private String fileSize;
	private String fileStatus;
	private String URLpath;
	private String fileName;
	private String email;
	private String caseDescription;
	private String containerName;
	private String filePW;
	private int encMethod;
	
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getPatientName() {
		return patientName;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	
	/**
	 * Stores the string and its int form as given without checking one against the other, so
	 * callers must pass values that match.
	 */
	public void setCreateDate(String createDate, int iDate)
	{
		this.createDate = createDate;
		createDateInt = iDate;
	}	
	public String getCreateDate() {
		return createDate;
	}
	public int getCreateDateInt()
	{
		return createDateInt;
	}
	public void setCreateTime(String createTime, int iTime)
	{
		this.createTime = createTime;
		createTimeInt = iTime;
	}	
	public String getCreateTime() {
		return createTime;
	}
	public int getCreateTimeInt()
	{
		return createTimeInt;
	}
	public void setDownloadDate(String downloadDate, int iDate)
	{
		this.downloadDate = downloadDate;
		downloadDateInt = iDate;				
	}	
	public String getDownloadDate() {
		return downloadDate;
	}
	public int getDownloadDateInt()
	{
		return downloadDateInt;
	}
	public void setDownloadTime(String downloadTime, int iTime)
	{
		this.downloadTime = downloadTime;
		downloadTimeInt = iTime;
	}	
	public String getDownloadTime() {
		return downloadTime;
	}
	/**
	 * Returns the int passed to setDownloadTime, or 0 if that setter was never called.
	 */
	public int getDownLoadTimeInt()
	{
		return downloadTimeInt;
	}
	/**
	 * Converts the int to a decimal string, so 3 is stored as "3"; getFileType then returns the
	 * string, not the int.
	 */
	public void setFileType(int fileTypeInt) {
		this.fileType = Integer.toString(fileTypeInt);
	}
	public String getFileType() {
		return fileType;
	}
	/**
	 * Converts the size to a decimal string, so 2048 is stored and later returned as "2048".
	 */
	public void setFileSize(int fileSizeInt) {
		this.fileSize = Integer.toString(fileSizeInt);
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileStatus(String fileStatus) {
		this.fileStatus = fileStatus;
	}	
	public String getFileStatus() {
		return fileStatus;
	}
	public String getURLpath() {
		return URLpath;
	}
	public void setURLpath(String uRLpath) {
		URLpath = uRLpath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCaseDescription() {
		return caseDescription;
	}
	public void setCaseDescription(String caseDescription) {
		this.caseDescription = caseDescription;
	}
	public String getContainerName() {
		return containerName;
	}
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	public String getFilePW() {
		return filePW;
	}
	public void setFilePW(String filePW) {
		this.filePW = filePW;
	}
	public int getEncMethod() {
		return encMethod;
	}
	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}
	
}
