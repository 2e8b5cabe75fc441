package com.pili.pldroid.playerdemo.iphelper;

/**
 * The device's public IP with its area and operator, saved as JSON under "deviceinfo".
 */
public class AreaInfo {
	private String ip;
	private String area;
	private String operator;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	@Override
	public String toString() {
		return "AreaInfo{ip='" + ip + "', area='" + area + "', operator='" + operator + "'}";
	}
}
