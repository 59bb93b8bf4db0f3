package net.talnonex.surveillance.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Camera description that can be passed in a Parcel.
 */
public class VECamera implements Parcelable {
	/**
	 * Every field is written to and read from the Parcel, so a new field needs both writeToParcel
	 * and the Parcel constructor changed.
	 */
	private String camId;
	private String camName;
	private String camUrl;
	private String isDef;
	private String camStatus;
	private String confServer;
	private double aspectRatio;
	
	/**
	 * @return the aspectRatio
	 */
	public double getAspectRatio() {
		return aspectRatio;
	}
	/**
	 * @param aspectRatio the aspectRatio to set
	 */
	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
	/**
	 * @return the confServer
	 */
	public String getConfServer() {
		return confServer;
	}
	/**
	 * @param confServer the confServer to set
	 */
	public void setConfServer(String confServer) {
		this.confServer = confServer;
	}
	/**
	 * @return the camId
	 */
	public String getCamId() {
		return camId;
	}
	/**
	 * @param camId the camId to set
	 */
	public void setCamId(String camId) {
		this.camId = camId;
	}
	/**
	 * @return the camName
	 */
	public String getCamName() {
		return camName;
	}
	/**
	 * @param camName the camName to set
	 */
	public void setCamName(String camName) {
		this.camName = camName;
	}
	/**
	 * @return the camUrl
	 */
	public String getCamUrl() {
		return camUrl;
	}
	/**
	 * @param camUrl the camUrl to set
	 */
	public void setCamUrl(String camUrl) {
		this.camUrl = camUrl;
	}
	/**
	 * @return the isDef
	 */
	public String getIsDef() {
		return isDef;
	}
	/**
	 * @param isDef the isDef to set
	 */
	public void setIsDef(String isDef) {
		this.isDef = isDef;
	}
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are carried, so no flags are set.
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order must match the read order in the private Parcel constructor exactly. A
		// mismatch shifts every later field.
		out.writeString(camId);
		out.writeString(camName);
		out.writeString(camUrl);
		out.writeString(isDef);
		out.writeString(camStatus);
		out.writeString(confServer);
		out.writeDouble(aspectRatio);
	}
	
	public static final Parcelable.Creator<VECamera> CREATOR
		= new Parcelable.Creator<VECamera>() {
	@Override
	public VECamera createFromParcel(Parcel in) {
	    return new VECamera(in);
	}
	@Override
	public VECamera[] newArray(int size) {
	    return new VECamera[size];
	}
	};
	
	/**
	 * Reads in the same order writeToParcel writes. Null strings round-trip as null.
	 */
	private VECamera(Parcel in){
		camId     = in.readString();
		camName   = in.readString();
		camUrl    = in.readString();
		isDef     = in.readString();
		camStatus = in.readString();
		confServer= in.readString();
		aspectRatio= in.readDouble();
	}
	
	/**
	 * Leaves every string null and aspectRatio at 0.
	 */
	public VECamera(){
		
	}
	/**
	 * @return the camStatus
	 */
	public String getCamStatus() {
		return camStatus;
	}
	/**
	 * @param camStatus the camStatus to set
	 */
	public void setCamStatus(String camStatus) {
		this.camStatus = camStatus;
	}
}
