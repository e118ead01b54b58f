/*
 * A plain holder for device power profile figures, with one field per entry, each set and read on
 * its own; it performs no calculation. Every figure is a boxed Double except SpeedSteps, so a
 * figure that was never set reads as null rather than 0. toString prints every field on its own
 * line for inspection. Callers fill what they can read and must handle nulls before doing
 * arithmetic.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.model;

public class PowerProfileValue {
	//power_profile.xml 中的各项耗电参数


    private int SpeedSteps;

    /**
     * toString prints this with an "mAh" suffix.
     */
    private Double Capacity;

    private Double Cpu_Idle;

    private Double Cpu_Awake;

    private Double Cpu_Active;

    /**
     * Holds one Double while SpeedSteps holds a separate int count; nothing here links the two.
     */
    private Double Cpu_Speeds;

    private Double Wifi_On;

    private Double Wifi_Scan;

    private Double Wifi_Active;

    private Double Wifi_BatchedScan;


    private Double Gps_On;

    private Double Bluetooth_On;

    private Double Bluetooth_Active;

    private Double Bluetooth_At;

    private Double Screen_On;

    private Double Screen_full;

    private Double Radio_On;

    private Double Radio_Scanning;

    private Double Radio_Active;

    private Double Dsp_Audio;

    private Double Dsp_Video;

    private Double Camera_Flashlight;

	public Double getBluetooth_Active() {
		return Bluetooth_Active;
	}

	public Double getBluetooth_At() {
		return Bluetooth_At;
	}

	public Double getBluetooth_On() {
		return Bluetooth_On;
	}

	public Double getCamera_Flashlight() {
		return Camera_Flashlight;
	}

	/**
	 * Returns null if never set; unboxing that into a double throws NullPointerException.
	 */
	public Double getCapacity() {
		return Capacity;
	}

	public Double getCpu_Active() {
		return Cpu_Active;
	}

	public Double getCpu_Awake() {
		return Cpu_Awake;
	}

	public Double getCpu_Idle() {
		return Cpu_Idle;
	}

	/**
	 * Returns the single stored value, or null if it was never set.
	 */
	public Double getCpu_Speeds() {
		return Cpu_Speeds;
	}

	public Double getDsp_Audio() {
		return Dsp_Audio;
	}

	public Double getDsp_Video() {
		return Dsp_Video;
	}

	public Double getGps_On() {
		return Gps_On;
	}

	public Double getRadio_Active() {
		return Radio_Active;
	}

	public Double getRadio_On() {
		return Radio_On;
	}

	public Double getRadio_Scanning() {
		return Radio_Scanning;
	}

	public Double getScreen_On() {
		return Screen_On;
	}

	public Double getScreen_full() {
		return Screen_full;
	}

	/**
	 * Being a primitive int, this returns 0, not null, when never set.
	 */
	public int getSpeedSteps() {
		return SpeedSteps;
	}

	public Double getWifi_Active() {
		return Wifi_Active;
	}

	public Double getWifi_BatchedScan() {
		return Wifi_BatchedScan;
	}

	public Double getWifi_On() {
		return Wifi_On;
	}

	public Double getWifi_Scan() {
		return Wifi_Scan;
	}

	public void setBluetooth_Active(Double bluetooth_Active) {
		Bluetooth_Active = bluetooth_Active;
	}

	public void setBluetooth_At(Double bluetooth_At) {
		Bluetooth_At = bluetooth_At;
	}

	public void setBluetooth_On(Double bluetooth_On) {
		Bluetooth_On = bluetooth_On;
	}

	public void setCamera_Flashlight(Double camera_Flashlight) {
		Camera_Flashlight = camera_Flashlight;
	}

	/**
	 * Accepts null or any value without a check, including a negative one.
	 */
	public void setCapacity(Double capacity) {
		Capacity = capacity;
	}

	public void setCpu_Active(Double cpu_Active) {
		Cpu_Active = cpu_Active;
	}

	public void setCpu_Awake(Double cpu_Awake) {
		Cpu_Awake = cpu_Awake;
	}

	public void setCpu_Idle(Double cpu_Idle) {
		Cpu_Idle = cpu_Idle;
	}

	public void setCpu_Speeds(Double cpu_Speeds) {
		Cpu_Speeds = cpu_Speeds;
	}

	public void setDsp_Audio(Double dsp_Audio) {
		Dsp_Audio = dsp_Audio;
	}

	public void setDsp_Video(Double dsp_Video) {
		Dsp_Video = dsp_Video;
	}

	public void setGps_On(Double gps_On) {
		Gps_On = gps_On;
	}

	public void setRadio_Active(Double radio_Active) {
		Radio_Active = radio_Active;
	}

	public void setRadio_On(Double radio_On) {
		Radio_On = radio_On;
	}

	public void setRadio_Scanning(Double radio_Scanning) {
		Radio_Scanning = radio_Scanning;
	}

	public void setScreen_On(Double screen_On) {
		Screen_On = screen_On;
	}

	public void setScreen_full(Double screen_full) {
		Screen_full = screen_full;
	}

	/**
	 * Stored as given; 0 cannot be told apart from unset.
	 */
	public void setSpeedSteps(int speedSteps) {
		SpeedSteps = speedSteps;
	}

	public void setWifi_Active(Double wifi_Active) {
		Wifi_Active = wifi_Active;
	}

	public void setWifi_BatchedScan(Double wifi_BatchedScan) {
		Wifi_BatchedScan = wifi_BatchedScan;
	}

	public void setWifi_On(Double wifi_On) {
		Wifi_On = wifi_On;
	}

	public void setWifi_Scan(Double wifi_Scan) {
		Wifi_Scan = wifi_Scan;
	}

	@Override
	public String toString() {
		// Unset fields print as "null", so a missing capacity shows as "nullmAh"; the closing
		// brace follows a final newline.
		return "PowerProfileValue{" + 
				"\nSpeedSteps=" + SpeedSteps +
				"\nCapacity=" + Capacity + "mAh"+
				"\nCpu_Idle=" + Cpu_Idle +
				"\nCpu_Awake=" + Cpu_Awake +
				"\nCpu_Active=" + Cpu_Active +
				"\nCpu_Speeds=" + Cpu_Speeds +
				"\nWifi_On=" + Wifi_On +
				"\nWifi_Scan=" + Wifi_Scan +
				"\nWifi_Active=" + Wifi_Active +
				"\nWifi_BatchedScan=" + Wifi_BatchedScan +
				"\nGps_On=" + Gps_On +
				"\nBluetooth_On=" + Bluetooth_On +
				"\nBluetooth_Active=" + Bluetooth_Active +
				"\nBluetooth_At=" + Bluetooth_At +
				"\nScreen_On=" + Screen_On +
				"\nScreen_full=" + Screen_full +
				"\nRadio_On=" + Radio_On +
				"\nRadio_Scanning=" + Radio_Scanning +
				"\nRadio_Active=" + Radio_Active +
				"\nDsp_Audio=" + Dsp_Audio +
				"\nDsp_Video=" + Dsp_Video +
				"\nCamera_Flashlight=" + Camera_Flashlight +
				"\n" + '}';
	}
}
