/*
 * Manages iOS devices by device id: a device is created under a security group principal, and its
 * X509 certificate and IosDeviceInfo are stored and read back through that same id.
 */
package ch.soltelin.sense.common.services;

import java.io.Serializable;
import java.security.cert.X509Certificate;

import unnamed.NamePrincipal;

public interface IosMdmDeviceService {

	void createDevice(final NamePrincipal securityGroupPrincipal, final String deviceId);

	void updateCertificate(final String deviceId, final X509Certificate x509Certificate);
	
	X509Certificate getCertificate(final String deviceId);
	
	IosDeviceInfo getDeviceInfos(final String deviceId);
	
	void updateDeviceInfo(final String deviceId, final IosDeviceInfo deviceInfo);
	
	static class IosDeviceInfo implements Serializable {
	}
}
